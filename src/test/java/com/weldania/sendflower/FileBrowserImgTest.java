/*
 * Robolectric tests for the image file browser. After the storage choices, it lists a folder as a
 * header row, then its subfolders, then its image files; the image extensions are matched without
 * regard to case and other files are skipped. Tapping an image finishes with its path under
 * "fname". A tap on a header row moves up a level, and a folder that cannot be listed sends the
 * user back to a storage list.
 */
package com.weldania.sendflower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserImgTest {

	@Test
	public void listsFoldersThenImagesAndReturnsTheImageTapped() throws Exception {
		File ext = Ui.card("pics/a.JPG", "pics/b.png", "pics/c.bmp", "pics/notes.txt", "pics/sub/d.png", "top.jpeg");
		FileBrowserImg f = Ui.open(FileBrowserImg.class, new Intent());
		assertEquals(Arrays.asList(f.getResources().getStringArray(R.array.int_memory_title)), Ui.rows(f));

		Ui.tap(f, 0, true);
		List<String> root = Arrays.asList("/", "pics", "top.jpeg");
		assertEquals(root, Ui.rows(f));
		Ui.tap(f, 1, true);
		List<String> rows = Ui.rows(f);
		// Subfolders come before images. The images are compared as a set because their order is
		// not fixed; notes.txt is dropped while the upper-case a.JPG is kept.
		assertEquals(Arrays.asList("/pics", "sub"), rows.subList(0, 2));
		assertEquals(new HashSet<String>(Arrays.asList("a.JPG", "b.png", "c.bmp")), new HashSet<String>(rows.subList(2, rows.size())));

		// At /pics, tapping the header row lists the parent, which is the card root.
		Ui.tap(f, 0, true);
		assertEquals(root, Ui.rows(f));
		// At the root, the header tap leaves the folder and shows a three-row storage list whose
		// first row lists the card again.
		Ui.tap(f, 0, false);
		assertEquals(3, Ui.rows(f).size());

		Ui.tap(f, 0, true);
		Ui.tap(f, 2, false);
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals(new File(ext, "top.jpeg").getPath(), shadowOf(f).getResultIntent().getStringExtra("fname"));
	}

	@Test
	public void theFourthRowDoesNothingAndAFolderThatCannotBeListedLeadsBackToTheStorages() throws Exception {
		Ui.card("top.jpeg");
		// With the data folder gone, row 1 of the storage list has nothing to list.
		Ui.DATA.delete();
		FileBrowserImg f = Ui.open(FileBrowserImg.class, new Intent());
		// Row 3 of the first, four-row list has no effect.
		Ui.tap(f, 3, false);
		assertEquals(4, Ui.rows(f).size());
		Ui.tap(f, 1, true);
		assertEquals(f.getString(R.string.failed), Ui.toast());
		// After the failed listing, the failed toast is shown and a three-row storage list
		// replaces the folder.
		assertEquals(3, Ui.rows(f).size());
		Ui.tap(f, 0, true);
		assertEquals(Arrays.asList("/", "top.jpeg"), Ui.rows(f));
	}
}
