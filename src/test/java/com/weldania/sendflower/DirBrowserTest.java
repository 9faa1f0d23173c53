/*
 * Robolectric tests that drive the folder browser as a user would. The first list holds the
 * storage choices, and tapping the first one lists the mounted card's root. Tapping a folder opens
 * a dialog whose buttons list that folder, move up a level, or return the folder as the result.
 * Each test mounts storage through Ui.card, and relies on Ui.tap and Ui.buttonLists waiting for
 * the adapter to be replaced whenever a step lists a folder.
 */
package com.weldania.sendflower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirBrowserTest {

	private static List<String> storages(Activity a) {
		// Only the first three titles of the array are used here, because this browser's top list
		// has exactly these three rows. FileBrowserImgTest compares against the whole array
		// instead.
		return Arrays.asList(a.getResources().getStringArray(R.array.int_memory_title)).subList(0, 3);
	}

	@Test
	public void browsesTheCardAndReturnsTheFolderShown() throws Exception {
		File ext = Ui.card("pics/sub/a.png", "docs/x.png", "top.png");
		DirBrowser b = Ui.open(DirBrowser.class, new Intent());
		assertEquals(storages(b), Ui.rows(b));

		Ui.tap(b, 0, true);
		List<String> rows = Ui.rows(b);
		assertEquals("/", rows.get(0));
		// The root listing has a "/" header and then folders only, in no guaranteed order, so they
		// are compared as a set; top.png is a file and is left out, which makes three rows.
		assertEquals(new HashSet<String>(Arrays.asList("docs", "pics")), new HashSet<String>(rows.subList(1, 3)));
		assertEquals(3, rows.size());

		Ui.tap(b, rows.indexOf("pics"), false);
		assertEquals("/pics", Ui.title());
		// The negative button lists the tapped folder itself: the "/pics" header followed by its
		// one subfolder.
		Ui.buttonLists(b, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("/pics", "sub"), Ui.rows(b));

		Ui.tap(b, 1, false);
		assertEquals("/pics/sub", Ui.title());
		// The positive button moves up a level, so from the /pics/sub dialog the list shows /pics
		// again.
		Ui.buttonLists(b, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("/pics", "sub"), Ui.rows(b));

		// Tapping the header row opens the dialog for the folder being shown, and its neutral
		// button finishes with that folder's full path under "imgdir".
		Ui.tap(b, 0, false);
		Ui.button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(new File(ext, "pics").getPath(), shadowOf(b).getResultIntent().getStringExtra("imgdir"));
	}

	@Test
	public void theRootLeadsBackToTheStorages() throws Exception {
		Ui.card("pics/a.png");
		DirBrowser b = Ui.open(DirBrowser.class, new Intent());
		Ui.tap(b, 0, true);
		Ui.tap(b, 0, false);
		assertEquals("/", Ui.title());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(storages(b), Ui.rows(b));

		// Storage row 2 finishes with RESULT_OK but no "imgdir"; MyGridViewTest relies on this to
		// bring back the built-in pictures.
		Ui.tap(b, 2, false);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertNull(shadowOf(b).getResultIntent().getStringExtra("imgdir"));
	}

	@Test
	public void aMissingCardIsRefused() {
		DirBrowser b = Ui.open(DirBrowser.class, new Intent());
		// No card is mounted here, so the tap only shows the nosd toast and the storage list stays
		// as it was.
		Ui.tap(b, 0, false);
		assertEquals(b.getString(R.string.nosd), Ui.toast());
		assertEquals(storages(b), Ui.rows(b));
	}
}
