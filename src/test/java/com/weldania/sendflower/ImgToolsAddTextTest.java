/*
 * Robolectric tests for the picture editor, which draws a greeting over a picture. Its view is
 * drawn onto Drawn, a recording canvas, to read back the picture pixel and width, plus the first
 * text with its position, size, colour and angle. Touches on the view open dialogs: a touch at
 * (10,10) gives the option list, and the one at (50,60) offers to move the text. The editor is
 * opened either from the launcher grid with a built-in index or with an "fname" extra naming a
 * file. Sending saves into a folder taken from the "imgdir" preference, or picked in DirBrowser,
 * and then starts the composer.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImgToolsAddTextTest {

	/** A canvas that keeps what the editor's picture view draws on it. */
	private static class Drawn extends Canvas {
		/**
		 * Only the first string drawn is kept, so any later drawText call cannot overwrite the
		 * greeting's values.
		 */
		String text;
		float x, y, size, deg;
		/**
		 * pixel is sampled at (160,120) of the bitmap drawn, to be compared with pixelOf; width
		 * shows how far a large photo was scaled down.
		 */
		int color, pixel, width;

		Drawn() {
			// The 400x500 bitmap only gives the canvas real bounds; the overridden drawBitmap
			// records values and draws nothing.
			super(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap b, float left, float top, Paint p) {
			// (160,120) is the same point pixelOf samples, so matching values mean the same source
			// picture is being shown.
			pixel = b.getPixel(160, 120);
			width = b.getWidth();
		}

		@Override
		public void drawText(String s, float x, float y, Paint p) {
			if (text == null) {
				text = s;
				this.x = x;
				this.y = y;
				size = p.getTextSize();
				color = p.getColor();
			}
		}

		@Override
		public void rotate(float d) {
			// The angle is recorded first, and the call still rotates so that later drawing uses
			// the rotated matrix.
			deg = d;
			super.rotate(d);
		}
	}

	/**
	 * Creates the app's data folder before each test and deletes its files afterwards.
	 */
	@Rule
	public final TestRule data = Ui.dataFolder();

	private static View view(Activity a) {
		// The first child of the content frame is the editor's own view, the one that draws the
		// picture and words.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static Drawn drawn(Activity a) {
		Drawn d = new Drawn();
		view(a).draw(d);
		return d;
	}

	private static void touch(Activity a, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN is dispatched; idling afterwards lets any dialog the touch opens get
		// shown.
		view(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Ui.idle();
	}

	/** Picks an option of the dialog a touch opens. */
	private static void option(Activity a, int which) {
		// In these tests a touch at (10,10) opens the option list instead of the move-text prompt;
		// item then clicks option `which`.
		touch(a, 10, 10);
		Ui.item(which);
	}

	/** Types into the field of the dialog shown, and presses OK. */
	private static void enter(String s) {
		((EditText) ((ViewGroup) shadowOf(Ui.dialog()).getView()).getChildAt(0)).setText(s);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
	}

	/** Opens the editor from the launcher's grid, on built-in picture n. */
	private static ImgTools_addText fromGrid(int n) {
		MyGridView g = Ui.open(MyGridView.class, new Intent());
		((GridView) g.findViewById(R.id.GridView01)).performItemClick(null, n, n);
		return Ui.open(ImgTools_addText.class, shadowOf(g).getNextStartedActivity());
	}

	private static int pixelOf(int res) {
		// Decodes the drawable itself, to give the expected pixel at the point Drawn samples.
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), res)
				.getPixel(160, 120);
	}

	@Test
	public void opensOnThePictureTappedAndMovesTheGreetingToATouch() {
		ImgTools_addText a = fromGrid(5);
		Drawn d = drawn(a);
		assertEquals(pixelOf(R.drawable.f5), d.pixel);
		assertEquals(a.getString(R.string.initwords), d.text);
		// Before any touch the greeting sits at the default (1,20).
		assertEquals(1f, d.x, 0);
		assertEquals(20f, d.y, 0);

		touch(a, 50, 60);
		// The prompt title is movetextto followed by the touched coordinates, and confirming it
		// moves the text there.
		assertEquals(a.getString(R.string.movetextto) + " (50,60)?", Ui.title());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		d = drawn(a);
		assertEquals(50f, d.x, 0);
		assertEquals(60f, d.y, 0);
	}

	@Test
	public void theOptionsChangeTheWordsTheirSizeColourAndAngle() {
		ImgTools_addText a = fromGrid(0);
		// Option 0 sets the words, 1 the size, 2 the colour (item 2 gives blue) and 3 the angle.
		option(a, 0);
		enter("Happy day");
		option(a, 1);
		enter("40");
		option(a, 2);
		Ui.item(2);
		option(a, 3);
		View rotate = shadowOf(Ui.dialog()).getView();
		((SeekBar) rotate.findViewById(R.id.sbdeg)).setProgress(30);
		assertEquals("30", ((TextView) rotate.findViewById(R.id.degval)).getText().toString());
		RadioGroup g = (RadioGroup) rotate.findViewById(R.id.cw).getParent();
		((RadioButton) g.getChildAt(1)).setChecked(true);
		Ui.button(AlertDialog.BUTTON_POSITIVE);

		Drawn d = drawn(a);
		assertEquals("Happy day", d.text);
		assertEquals(40f, d.size, 0);
		assertEquals(Color.BLUE, d.color);
		assertEquals(-30f, d.deg, 0);
	}

	@Test
	public void blankWordsAndSizesOutOfRangeAreRefused() {
		ImgTools_addText a = fromGrid(0);
		option(a, 0);
		// Words that are only spaces are refused with the cancel toast.
		enter("  ");
		assertEquals(a.getString(R.string.cancel), Ui.toast());
		// An empty size, 4, 301 and a non-number are each refused, while 40 in the previous test
		// is accepted. The toast only has to start with cancel, and the size stays at the default
		// 15.
		for (String size : new String[] { "", "4", "301", "x" }) {
			option(a, 1);
			enter(size);
			assertTrue(size, Ui.toast().startsWith(a.getString(R.string.cancel)));
		}
		Drawn d = drawn(a);
		assertEquals(a.getString(R.string.initwords), d.text);
		assertEquals(15f, d.size, 0);
	}

	@Test
	public void aPhotoPickedInTheBrowserReplacesThePictureAndCanBeDeleted() throws Exception {
		File photo = new File(Ui.card("pics/p.png"), "pics/p.png");
		ImgTools_addText a = fromGrid(5);
		// Option 5 starts FileBrowserImg for a result and opens it with the intent the editor
		// gave.
		option(a, 5);
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FileBrowserImg.class.getName(), pick.intent.getComponent().getClassName());
		FileBrowserImg f = Ui.open(FileBrowserImg.class, pick.intent);
		Ui.tap(f, 0, true);
		Ui.tap(f, 1, true);
		// In /pics, row 0 is the header, so row 1 is p.png.
		Ui.tap(f, 1, false);
		shadowOf(a).receiveResult(pick.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		// Card files are copies of f3, so the replaced picture samples like R.drawable.f3.
		assertEquals(pixelOf(R.drawable.f3), drawn(a).pixel);
		assertNull(Ui.toast());
		option(a, 5);
		// A cancelled pick shows the cancel toast and leaves the picture unchanged.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(a.getString(R.string.cancel), Ui.toast());

		// Option 4 asks to delete, with the photo's path as the title; confirming removes the file
		// and finishes the editor.
		option(a, 4);
		assertEquals(photo.getPath(), Ui.title());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(photo.exists());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aBigPhotoIsDecodedHalvedUntilItNearsTheScreen() throws Exception {
		// Calling Ui.card() with no names only mounts the storage.
		File photo = new File(Ui.card(), "big.png");
		ImageIO.write(new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB), "png", photo);
		ImgTools_addText a = Ui.open(ImgTools_addText.class, new Intent().putExtra("fname", photo.getPath()));
		// Halving the 2000-pixel side three times gives 2000, then 1000, 500 and 250; under the
		// test screen size, decoding stops at 250.
		assertEquals(250, drawn(a).width);
	}

	@Test
	public void aBuiltInPictureIsNotDeleted() {
		ImgTools_addText a = fromGrid(5);
		// A built-in picture has no file to delete, so option 4 only shows the cancel toast and
		// the editor stays open.
		option(a, 4);
		assertEquals(a.getString(R.string.cancel), Ui.toast());
		assertFalse(a.isFinishing());
	}

	private static String saved(File dir) {
		// The saved picture is named with fourteen digits and ".png", which leaves keep.png out of
		// the filter; exactly one must match.
		String[] names = dir.list((d, n) -> n.matches("\\d{14}\\.png"));
		assertEquals(1, names.length);
		return new File(dir, names[0]).getPath();
	}

	@Test
	public void sendSavesInThePickedFolderAndOpensTheComposer() throws Exception {
		File dir = new File(Ui.card("out/keep.png"), "out");
		ImgTools_addText a = fromGrid(5);
		touch(a, 10, 10);
		// The neutral button of the option dialog sends. With no stored folder it asks for one
		// with a toast and starts DirBrowser for request code 2.
		Ui.button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(a.getString(R.string.picksavingdir), Ui.toast());
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DirBrowser.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(2, pick.requestCode);
		// Ui.pickFolder runs DirBrowser on the started intent, and its result is fed back so the
		// save continues.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Ui.pickFolder(pick.intent, "out"));

		String fpath = saved(dir);
		// The chosen folder is stored under "imgdir" in the preferences named after app_name, so
		// the next send saves at once.
		assertEquals(dir.getPath(), a.getSharedPreferences(a.getString(R.string.app_name), Context.MODE_PRIVATE)
				.getString("imgdir", null));
		// The composer is started with "fname" set to the saved file, and its attachment label
		// shows that file's name.
		Intent email = shadowOf(a).getNextStartedActivity();
		assertEquals(fpath, email.getStringExtra("fname"));
		SendEmail_main s = Ui.open(SendEmail_main.class, email);
		assertEquals(new File(fpath).getName(), ((TextView) s.findViewById(R.id.attachfn)).getText().toString());
	}

	@Test
	public void aStoredFolderSavesAtOnceAndAMissingOneSavesNothing() throws Exception {
		File dir = new File(Ui.card("out/keep.png"), "out");
		Context ctx = RuntimeEnvironment.getApplication();
		// With a folder already stored, the send skips DirBrowser and saves straight into that
		// folder.
		ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
				.putString("imgdir", dir.getPath()).commit();
		ImgTools_addText a = fromGrid(5);
		touch(a, 10, 10);
		Ui.button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(saved(dir), shadowOf(a).getNextStartedActivity().getStringExtra("fname"));

		ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
				.putString("imgdir", new File(dir, "gone").getPath()).commit();
		a = fromGrid(5);
		touch(a, 10, 10);
		Ui.button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(a.getString(R.string.cancel), Ui.toast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
