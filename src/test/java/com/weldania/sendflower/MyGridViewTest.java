/*
 * Robolectric tests for the launcher grid. It shows 72 built-in pictures, with an ad banner above
 * the grid's layout when a network is active. Tapping a picture starts the editor with "imgidx"
 * for a built-in picture or "fname" for a file. The folder menu starts DirBrowser, and a folder
 * picked there replaces the grid with its images and is stored under "imgdir"; reload reads that
 * folder again. Exit only finishes through the help dialog.
 */
package com.weldania.sendflower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyGridViewTest {

	private MyGridView start() {
		Context ctx = RuntimeEnvironment.getApplication();
		// This confirms that the package's launch intent resolves to MyGridView before the
		// activity is opened with it.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(MyGridView.class.getName(), launch.getComponent().getClassName());
		return Ui.open(MyGridView.class, launch);
	}

	private static int pictures(Activity a) {
		return ((GridView) a.findViewById(R.id.GridView01)).getAdapter().getCount();
	}

	private static Intent next(Activity a, Class<?> c) {
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return it;
	}

	@Test
	public void launcherShowsTheBuiltInPicturesUnderTheBanner() {
		MyGridView a = start();
		assertEquals(72, pictures(a));
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// With a network, the banner comes first and the ll layout second under the content root.
		assertTrue(root.getChildAt(0) instanceof AdView);
		assertEquals(R.id.ll, root.getChildAt(1).getId());
		// The banner is 50 dp tall, so its pixel height is 50 times the display density, rounded;
		// the grid must also have been laid out with a positive height.
		assertEquals(Math.round(50 * a.getResources().getDisplayMetrics().density), root.getChildAt(0).getHeight());
		assertTrue(a.findViewById(R.id.GridView01).getHeight() > 0);
	}

	@Test
	public void withoutNetworkTheGridStandsAlone() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network there is no banner, and the ll layout itself is the root.
		shadowOf(cm).setActiveNetworkInfo(null);
		MyGridView a = start();
		LinearLayout root = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.id.ll, root.getId());
		assertEquals(72, pictures(a));
	}

	@Test
	public void tappingAPictureOpensTheEditorOnIt() {
		MyGridView a = start();
		((GridView) a.findViewById(R.id.GridView01)).performItemClick(null, 5, 5);
		// The tapped position goes to the editor unchanged as "imgidx"; -1 would mean the extra is
		// missing.
		assertEquals(5, next(a, ImgTools_addText.class).getIntExtra("imgidx", -1));
	}

	@Test
	public void aFolderPickedFromTheMenuFillsTheGrid() throws Exception {
		// The three images use extensions in mixed case; notes.txt is not an image, so the grid
		// shows 3 pictures.
		File ext = Ui.card("pics/a.jpg", "pics/b.PNG", "pics/c.jpeg", "pics/notes.txt");
		String dir = new File(ext, "pics").getPath();
		MyGridView a = start();
		shadowOf(a).clickMenuItem(R.id.mndirbrowser);
		Intent started = next(a, DirBrowser.class);
		// DirBrowser is started with the byte "whichapp" set to 3.
		assertEquals(3, started.getByteExtra("whichapp", (byte) 0));
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, Ui.pickFolder(started, "pics"));

		assertEquals(3, pictures(a));
		// The picked folder's path becomes the title and is stored under "imgdir" in the
		// preferences named after app_name.
		assertEquals(dir, a.getTitle());
		assertEquals(dir, a.getSharedPreferences(a.getString(R.string.app_name), Context.MODE_PRIVATE)
				.getString("imgdir", null));
		((GridView) a.findViewById(R.id.GridView01)).performItemClick(null, 0, 0);
		// Which image sits at position 0 is not fixed, so the test only checks that it lies in the
		// folder and is not the text file.
		String fname = next(a, ImgTools_addText.class).getStringExtra("fname");
		assertTrue(fname, fname.startsWith(dir + File.separator) && !fname.endsWith(".txt"));

		// A picture added afterwards appears only once reload reads the folder again.
		Ui.picture(new File(dir, "d.png"));
		shadowOf(a).clickMenuItem(R.id.mnreload);
		assertEquals(4, pictures(a));
	}

	@Test
	public void aFolderWithoutPicturesAsksAgainAndNoDirectoryBringsBackTheBuiltIns() throws Exception {
		Ui.card("empty/notes.txt");
		MyGridView a = start();
		shadowOf(a).clickMenuItem(R.id.mndirbrowser);
		Intent started = next(a, DirBrowser.class);
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, Ui.pickFolder(started, "empty"));
		// A folder with no pictures gives the nophoto toast and an empty grid, and DirBrowser is
		// started again.
		assertEquals(a.getString(R.string.nophoto), Ui.toast());
		assertEquals(0, pictures(a));

		Intent again = next(a, DirBrowser.class);
		DirBrowser b = Ui.open(DirBrowser.class, again);
		// Storage row 2 returns no "imgdir", and that result brings back all 72 built-in pictures.
		Ui.tap(b, 2, false);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertNull(shadowOf(b).getResultIntent().getStringExtra("imgdir"));
		shadowOf(a).receiveResult(again, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		assertEquals(72, pictures(a));
	}

	@Test
	public void exitLeavesThroughTheHelpDialog() {
		MyGridView a = start();
		shadowOf(a).clickMenuItem(R.id.mnexit);
		// Exit first shows the help dialog; only its negative button finishes the activity.
		assertFalse(a.isFinishing());
		Ui.button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}
}
