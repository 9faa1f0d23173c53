/*
 * User-level helpers shared by the tests. They open fully set-up activities, run the main looper,
 * press dialog buttons or items on the latest dialog, and read the latest toast. A browser tap
 * that lists a folder is followed by polling until the list adapter has been replaced; tap and
 * buttonLists wait this way for a screen's worker thread to finish. card and picture lay out files
 * on mounted external storage as copies of a drawable, and dataFolder makes and empties the app's
 * data folder around a test.
 */
package com.weldania.sendflower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests do as a user: open screens, tap rows, press dialog buttons, read toasts. */
final class Ui {
	/** The app's data folder, which Android makes at install and the tests make themselves. */
	static final File DATA = new File("/data/data/com.weldania.sendflower");

	private Ui() {
	}

	static <T extends Activity> T open(Class<T> c, Intent it) {
		// setup runs the create, start, resume and visible steps, so the views are ready to be
		// tapped.
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static void idle() {
		// Runs the tasks posted to the main looper, such as showing a dialog or applying a new
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, while a screen's worker thread runs. */
	static void waitFor(BooleanSupplier done) {
		// The deadline is ten seconds. The first idle may already satisfy the condition; after
		// that the loop sleeps 10 ms between idles, so the worker thread can post its result.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	static AlertDialog dialog() {
		// The cast assumes that the latest dialog shown is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	static void button(int which) {
		// Idling afterwards runs whatever the click posted, such as the next dialog or a new list.
		dialog().getButton(which).performClick();
		idle();
	}

	static void item(int which) {
		shadowOf(dialog()).clickOnItem(which);
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps a row of a browser, and waits for the new list where the tap lists a folder. */
	static void tap(ListActivity a, int row, boolean lists) {
		// The adapter is compared by reference: a listing must install a new adapter, otherwise
		// waitFor times out after ten seconds.
		ListAdapter before = a.getListAdapter();
		a.getListView().performItemClick(null, row, row);
		if (lists)
			waitFor(() -> a.getListAdapter() != before);
		else
			idle();
	}

	/** Presses a button of a browser's folder dialog that lists a folder, and waits for the list. */
	static void buttonLists(ListActivity a, int which) {
		ListAdapter before = a.getListAdapter();
		button(which);
		waitFor(() -> a.getListAdapter() != before);
	}

	static List<String> rows(ListActivity a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			l.add(((String) a.getListAdapter().getItem(i)).trim());
		return l;
	}

	/** External storage, mounted, holding the named files, each a copy of a built-in picture. */
	static File card(String... names) throws Exception {
		// This marks the storage as mounted on every call; names are paths relative to it, and any
		// missing parent folders are created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File ext = Environment.getExternalStorageDirectory();
		for (String n : names)
			picture(new File(ext, n));
		return ext;
	}

	static File picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		// The copy is made from a path relative to the working directory. Files.copy throws if the
		// target already exists, so each name may be laid out only once per test.
		Files.copy(Paths.get("src/main/res/drawable/f3.png"), f.toPath());
		return f;
	}

	/** Picks folder "/name" of external storage in DirBrowser with Show photos. */
	static Intent pickFolder(Intent started, String name) {
		DirBrowser b = open(DirBrowser.class, started);
		// Row 0 lists the card root. Tapping the named folder opens its dialog, and neutral
		// returns that folder as "imgdir".
		tap(b, 0, true);
		tap(b, rows(b).indexOf(name), false);
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		return shadowOf(b).getResultIntent();
	}

	/** Makes the app's data folder for a test, and empties it after. */
	static TestRule dataFolder() {
		return new ExternalResource() {
			@Override
			protected void before() {
				DATA.mkdirs();
			}

			@Override
			protected void after() {
				// Only the folder's direct entries are deleted; File.delete fails on a subfolder
				// that is not empty, so such a folder would stay.
				File[] fs = DATA.listFiles();
				if (fs != null)
					for (File f : fs)
						f.delete();
			}
		};
	}
}
