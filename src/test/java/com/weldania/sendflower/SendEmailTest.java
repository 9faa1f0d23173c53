/*
 * Robolectric tests for the composer SendEmail_main and the contact-list editor EmailList.
 * Contacts live in a text file in the app's data folder, one "name,address" per line. The
 * recipients field shows the picked names joined by ";". Send, once confirmed, starts a chooser
 * around an ACTION_SEND that carries the addresses, subject, body and attachment, with a MIME type
 * taken from the attachment's extension. When the user leaves, the body is kept as a draft in
 * preferences and offered back on return.
 */
package com.weldania.sendflower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SendEmailTest {

	/**
	 * The contact file that the composer and EmailList read and write in the app's data folder.
	 */
	static final File CONTACTS = new File(Ui.DATA, "9sEmails.txt");

	/**
	 * Makes the data folder before each test and deletes its files afterwards, so contact lists
	 * and pictures do not carry over between tests.
	 */
	@Rule
	public final TestRule data = Ui.dataFolder();

	static void contacts(String s) throws Exception {
		// Writes the text as UTF-8, replacing any earlier content.
		Files.write(CONTACTS.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static String contacts() throws Exception {
		return new String(Files.readAllBytes(CONTACTS.toPath()), StandardCharsets.UTF_8);
	}

	private static String text(SendEmail_main s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	/** Taps the recipients, checks the rows given in the picker, and presses OK. */
	private static void pick(SendEmail_main s, int... rows) {
		// Tapping the recipients field opens a multiple-choice list; rows are checked by position
		// and OK writes the chosen names into the field.
		s.findViewById(R.id.edt_Recipient).performClick();
		Ui.idle();
		ListView lv = (ListView) shadowOf(Ui.dialog()).getView();
		for (int r : rows)
			lv.setItemChecked(r, true);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
	}

	/** Presses send and confirms; returns the e-mail inside the chooser, or null if none started. */
	private static Intent send(SendEmail_main s) {
		s.findViewById(R.id.btn_SendEMail).performClick();
		Ui.idle();
		// This confirms the send prompt; when the send was refused, no chooser is started and the
		// method returns null.
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		if (chooser == null)
			return null;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real e-mail in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	/** The email-options button, then one of its items. */
	private static void emailOption(SendEmail_main s, int which) {
		s.findViewById(R.id.btnemaillist).performClick();
		Ui.idle();
		Ui.item(which);
	}

	private static void attachOption(SendEmail_main s, int which) {
		s.findViewById(R.id.attachment).performClick();
		Ui.idle();
		Ui.item(which);
	}

	private static SendEmail_main compose() {
		return Ui.open(SendEmail_main.class, new Intent());
	}

	@Test
	public void recipientsArePickedFromTheContactList() throws Exception {
		SendEmail_main s = compose();
		// Opening the composer without a contact file writes a single demo entry.
		assertEquals("demo,contact@demo.example\n", contacts());

		contacts("a,a@x.org\nb,b@x.org\nc@x.org\nc,c@x.org\n");
		pick(s, 0, 2);
		assertEquals("a;c", text(s, R.id.edt_Recipient));

		// Option 0 reopens the picker. Checking and then unchecking row 1 leaves the earlier
		// choice, so OK keeps "a;c".
		emailOption(s, 0);
		ListView lv = (ListView) shadowOf(Ui.dialog()).getView();
		lv.setItemChecked(1, true);
		lv.setItemChecked(1, false);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("a;c", text(s, R.id.edt_Recipient));
	}

	@Test
	public void aListOfBlankLinesAsksForANewAddress() throws Exception {
		// When the list holds only blank lines, tapping the recipients field goes straight to the
		// new-address dialog.
		contacts("\n\n");
		SendEmail_main s = compose();
		s.findViewById(R.id.edt_Recipient).performClick();
		Ui.idle();
		assertEquals(s.getString(R.string.createanewemail), Ui.title());
	}

	/** Fills the new-address dialog and presses OK. */
	private static void newAddress(SendEmail_main s, String nick, String user, String domain) {
		// Option 2 opens the new-address dialog: child 1 is the name, and child 3 is a row holding
		// the user part at 0 and the domain at 2.
		emailOption(s, 2);
		ViewGroup ll = (ViewGroup) shadowOf(Ui.dialog()).getView();
		ViewGroup email = (ViewGroup) ll.getChildAt(3);
		((EditText) ll.getChildAt(1)).setText(nick);
		((EditText) email.getChildAt(0)).setText(user);
		((EditText) email.getChildAt(2)).setText(domain);
		Ui.button(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void aNewAddressIsAddedToTheList() throws Exception {
		contacts("a,a@x.org\n");
		SendEmail_main s = compose();
		// The name " A(n)n, B: " has its brackets, comma and colon removed and is trimmed, giving
		// "Ann B". The address is joined as user@domain and the new line is added at the end of
		// the list.
		newAddress(s, " A(n)n, B: ", "ann", "y.org");
		assertEquals(s.getString(R.string.saved), Ui.toast());
		assertEquals("a,a@x.org\nAnn B,ann@y.org\n", contacts());

		pick(s, 1);
		assertEquals("Ann B", text(s, R.id.edt_Recipient));
		// Option 1 clears the recipients field.
		emailOption(s, 1);
		assertEquals("", text(s, R.id.edt_Recipient));
	}

	@Test
	public void aNewAddressWithoutAllItsPartsIsRefused() throws Exception {
		contacts("a,a@x.org\n");
		SendEmail_main s = compose();
		// These are refused: a name that is empty once stripped, an empty user or domain, and an
		// "@" typed into either part. Each gets the cancel toast and the file is not changed.
		String[][] bad = { { ",()@:", "ann", "y.org" }, { "Ann", "", "y.org" }, { "Ann", "ann", "" },
				{ "Ann", "ann@y", "y.org" }, { "Ann", "ann", "@y.org" } };
		for (String[] b : bad) {
			newAddress(s, b[0], b[1], b[2]);
			assertEquals(String.join("|", b), s.getString(R.string.cancel), Ui.toast());
		}
		assertEquals("a,a@x.org\n", contacts());
	}

	@Test
	public void theContactListIsEditedAsText() throws Exception {
		contacts("a,a@x.org\nb,b@x.org\n");
		SendEmail_main s = compose();
		// Option 3 opens EmailList on the contact text.
		emailOption(s, 3);
		Intent it = shadowOf(s).getNextStartedActivity();
		EmailList e = Ui.open(EmailList.class, it);
		EditText list = (EditText) e.findViewById(R.id.email_list);
		assertEquals("a,a@x.org\nb,b@x.org\n", list.getText().toString());

		list.setText("c,c@x.org\n");
		e.findViewById(R.id.save).performClick();
		assertEquals(e.getString(R.string.saved), Ui.toast());
		assertEquals("c,c@x.org\n", contacts());
		e.findViewById(R.id.back).performClick();
		assertTrue(e.isFinishing());

		e = Ui.open(EmailList.class, it);
		((EditText) e.findViewById(R.id.email_list)).setText("");
		e.findViewById(R.id.save).performClick();
		// Saving an empty text deletes the contact file instead of writing an empty one.
		assertFalse(CONTACTS.exists());
	}

	@Test
	public void aMissingOrEmptyContactListClosesTheEditor() throws Exception {
		EmailList e = Ui.open(EmailList.class, new Intent());
		// With no contact file, EmailList shows the noemail toast and finishes; an empty file also
		// finishes it.
		assertEquals(e.getString(R.string.noemail), Ui.toast());
		assertTrue(e.isFinishing());

		contacts("");
		e = Ui.open(EmailList.class, new Intent());
		assertTrue(e.isFinishing());
	}

	@Test
	public void anAttachmentPickedFromTheAppsFolderIsSentWithItsType() throws Exception {
		File photo = Ui.picture(new File(Ui.DATA, "flower.png"));
		contacts("a,a@x.org\n");
		SendEmail_main s = compose();
		// Attachment option 0 starts FileBrowserImg with request code 1; in that browser, storage
		// row 1 lists the app's data folder.
		attachOption(s, 0);
		IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(FileBrowserImg.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(1, pick.requestCode);
		FileBrowserImg f = Ui.open(FileBrowserImg.class, pick.intent);
		Ui.tap(f, 1, true);
		Ui.tap(f, Ui.rows(f).indexOf("flower.png"), false);
		shadowOf(s).receiveResult(pick.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		// A file picked in the browser is shown by its name without the extension.
		assertEquals("flower", text(s, R.id.attachfn));

		pick(s, 0);
		Intent mail = send(s);
		// The .png extension gives the type image/png, and the stream is the file's Uri.
		assertEquals("image/png", mail.getType());
		assertEquals(Uri.fromFile(photo), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void anAttachmentOfAnUnknownTypeGoesAsAnyAndARemovedOneNotAtAll() throws Exception {
		File doc = Ui.picture(new File(Ui.DATA, "notes.xyz"));
		contacts("a,a@x.org\n");
		Intent it = new Intent().putExtra("fname", doc.getPath());
		SendEmail_main s = Ui.open(SendEmail_main.class, it);
		assertEquals("notes.xyz", text(s, R.id.attachfn));
		pick(s, 0);
		assertEquals("*/*", send(s).getType());

		s = Ui.open(SendEmail_main.class, it);
		// Attachment option 1 removes the file, so the mail goes as text/plain with no stream.
		attachOption(s, 1);
		assertEquals("", text(s, R.id.attachfn));
		pick(s, 0);
		Intent mail = send(s);
		assertEquals("text/plain", mail.getType());
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sendStartsTheChooserWithTheWholeMessage() throws Exception {
		File photo = Ui.picture(new File(Ui.DATA, "f.png"));
		contacts("a,a@x.org\nb,b@x.org\nc,c@x.org\n");
		SendEmail_main s = Ui.open(SendEmail_main.class, new Intent().putExtra("fname", photo.getPath()));
		pick(s, 0, 2);
		((EditText) s.findViewById(R.id.edt_Subject)).setText("Hi");
		((EditText) s.findViewById(R.id.edt_Content)).setText("A flower");
		Intent mail = send(s);
		// The addresses come from the picked rows, in the same order.
		assertArrayEquals(new String[] { "a@x.org", "c@x.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A flower", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/png", mail.getType());
		assertEquals(Uri.fromFile(photo), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// After a send the attachment label is cleared.
		assertEquals("", text(s, R.id.attachfn));
	}

	@Test
	public void sendIsRefusedWithoutPickedRecipientsOrWithAGoneAttachment() throws Exception {
		File photo = Ui.picture(new File(Ui.DATA, "f.png"));
		contacts("a,a@x.org\n");
		SendEmail_main s = Ui.open(SendEmail_main.class, new Intent().putExtra("fname", photo.getPath()));
		s.findViewById(R.id.btn_SendEMail).performClick();
		Ui.idle();
		// With no recipients picked, send shows the cancel toast and no confirm dialog is left
		// showing.
		assertEquals(s.getString(R.string.cancel), Ui.toast());
		assertFalse(Ui.dialog() != null && Ui.dialog().isShowing());

		((TextView) s.findViewById(R.id.edt_Recipient)).setText("a");
		// A name typed into the field without being picked is still refused.
		assertNull(send(s));
		assertEquals(s.getString(R.string.cancel), Ui.toast());

		pick(s, 0);
		photo.delete();
		// An attachment deleted after it was picked also makes the send refuse.
		assertNull(send(s));
		assertEquals(s.getString(R.string.cancel), Ui.toast());
	}

	private static SharedPreferences drafts(SendEmail_main s) {
		// The preferences that hold the draft body under "msg".
		return s.getSharedPreferences("9semail", Context.MODE_PRIVATE);
	}

	/** Leaves the composer with the body given, and comes back to it. */
	private static void leaveAndComeBack(ActivityController<SendEmail_main> c, String body) {
		((EditText) c.get().findViewById(R.id.edt_Content)).setText(body);
		// Pausing and stopping stores the body. Clearing the field before restarting shows that
		// the body really comes back from the draft.
		c.pause().stop();
		((EditText) c.get().findViewById(R.id.edt_Content)).setText("");
		c.restart().start().resume();
		Ui.idle();
	}

	@Test
	public void aDraftIsKeptAndOfferedBack() {
		ActivityController<SendEmail_main> c = Robolectric.buildActivity(SendEmail_main.class).setup();
		SendEmail_main s = c.get();
		s.findViewById(R.id.attachment).performClick();
		Ui.idle();
		// Dismissing the attachment dialog starts nothing, so the later stop still stores a draft.
		// Leaving for the file browser, at the end of the next test, stores none.
		Ui.button(AlertDialog.BUTTON_NEGATIVE);
		leaveAndComeBack(c, "Dear Ann");
		assertEquals("Dear Ann", drafts(s).getString("msg", null));
		// On return the composer offers the draft, with msgbeforepause as the title, and positive
		// restores it.
		assertEquals(s.getString(R.string.msgbeforepause) + " ?", Ui.title());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Dear Ann", text(s, R.id.edt_Content));
	}

	@Test
	public void aDraftGoesFrontOrEndIsDeletedOrKept() {
		ActivityController<SendEmail_main> c = Robolectric.buildActivity(SendEmail_main.class).setup();
		SendEmail_main s = c.get();
		EditText body = (EditText) s.findViewById(R.id.edt_Content);
		leaveAndComeBack(c, "old");
		body.setText("new");
		// Because the body is not empty, accepting asks where the draft goes: positive puts the
		// old text before the new, and neutral puts it after.
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(s.getString(R.string.insert) + " ?", Ui.title());
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("old\nnew", body.getText().toString());

		leaveAndComeBack(c, "old");
		body.setText("new");
		Ui.button(AlertDialog.BUTTON_POSITIVE);
		Ui.button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("new\nold", body.getText().toString());

		leaveAndComeBack(c, "old");
		// Negative leaves the body empty but keeps the draft in storage.
		Ui.button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("old", drafts(s).getString("msg", null));
		assertEquals("", body.getText().toString());

		c.pause().stop().restart().start().resume();
		// When the draft is offered again, neutral deletes it.
		Ui.button(AlertDialog.BUTTON_NEUTRAL);
		assertNull(drafts(s).getString("msg", null));

		body.setText("kept");
		attachOption(s, 0);
		// Leaving to pick an attachment stores no draft, even though the body holds text.
		c.pause().stop();
		assertNull(drafts(s).getString("msg", null));
	}

	@Test
	public void helpAndExitOfferTheHelpDialogWhoseExitCloses() {
		SendEmail_main s = compose();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL }) {
			// Both the positive and the neutral button of the options dialog open the help dialog,
			// titled with the app name; that dialog's negative button finishes the composer.
			s.findViewById(R.id.btnemaillist).performClick();
			Ui.idle();
			Ui.button(which);
			assertTrue(Ui.title().startsWith(s.getString(R.string.app_name)));
		}
		assertFalse(s.isFinishing());
		Ui.button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
	}
}
