/*
 * Composes an email and hands it to another app through an ACTION_SEND chooser. Recipients come
 * from a contacts file of "name,email" lines in the app's private data directory: the picked
 * addresses go into RxEmails and the picked names go into the recipient label. An attachment path
 * arrives either as the "fname" launch extra or as a FileBrowserImg result with request code 1.
 * Its extension sets the MIME type in itType, and hasAttachment is set with it. The message body
 * is saved under SharedPreferences "9semail"/"msg" on pause and offered back on resume, and isOpen
 * turns this off while the attachment browser is open.
 */
package com.weldania.sendflower;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class SendEmail_main extends Activity {
	/**
	 * Banner ad view. It is created in onCreate only when a network is active, otherwise it stays
	 * null, which onDestroy checks.
	 */
	private AdView av;
	/**
	 * True from the moment the attachment browser is launched until onActivityResult runs. While
	 * true, onPause drops the saved draft and onResume skips the draft prompt.
	 */
	private boolean isOpen = false;
	/**
	 * Set by setAttachment and by onActivityResult case 1, and cleared by clearAttachment.
	 * sendingEmail adds attachFP as EXTRA_STREAM only while this is true.
	 */
	private boolean hasAttachment = false;
	/**
	 * Addresses checked in the picker, in list order. Null or empty means nobody is chosen, and
	 * sendingEmail then refuses to send.
	 */
	private String[] RxEmails;
	private String attachFP;
	/**
	 * MIME type for the send intent. It is derived from the attachment's extension, and
	 * sendingEmail replaces it with text/plain when there is no attachment.
	 */
	private String itType;
	
	/**
	 * Shows the help layout. The positive button just closes it, and the negative button finishes
	 * the whole activity.
	 */
	public void showDialogHelp() {
		AlertDialog.Builder dialog2 = new AlertDialog.Builder(this);
		View seldlg = getLayoutInflater().inflate(R.layout.help, (ViewGroup) findViewById(R.id.llhelp));
		dialog2.setView(seldlg);
		// The title is the app name, five spaces, then the version in parentheses.
		dialog2.setTitle(getString(R.string.app_name) +"     "+ "(" + 
				getString(R.string.app_ver) + ")");
		dialog2.setPositiveButton(R.string.cancel, null);
		dialog2.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener () {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		dialog2.show();
	}

	/**
	 * Each line of the contacts file is "name,email", and a line without a comma is skipped. The
	 * name is the text before the first comma and the email is the rest. The name and email lists
	 * stay index-aligned, so position i in the picker maps to ema.get(i).
	 */
	private void RecipientOnClick() {
		// An IOException while reading is swallowed, so neither dialog opens.
		try {
			// The same path is used by onCreate, which seeds the file, and by saveNewEmail, which
			// appends to it.
			String strdir = "/data/data/"+getPackageName()+"/9sEmails.txt";
			File f = new File(strdir);
			if (f.exists()) {
				ArrayList<String> name = new ArrayList<String>();
				ArrayList<String> ema = new ArrayList<String>();
				BufferedReader br = new BufferedReader(new FileReader(f));
				while (true) {   
					String s = br.readLine();
					if (s==null) break;
					if (s.indexOf(',')<0) continue;
					name.add(s.substring(0, s.indexOf(',')));
					ema.add(s.substring(s.indexOf(',')+1));
				}
				br.close();
				// A file without a "name,email" line behaves like a missing file and goes straight
				// to creating a new address.
				if (name.size()==0) {
					dlgCreateNewEmail();
				} else {
					// The names are copied into an array because the list adapter in
					// dlgPickRecipients takes a String[].
					String[] sa = new String[name.size()];
					for (int i=0; i<name.size(); i++) 
						sa[i] = name.get(i); 				
					dlgPickRecipients(sa, ema);
				}
			} else 
				dlgCreateNewEmail();
		} catch (IOException e) {}
	}

	/**
	 * Launches FileBrowserImg for a result, and jid becomes the request code. onActivityResult
	 * treats 1 as an attachment pick and 0 as a .txt file to open or delete.
	 */
	private void goPage(int jid) {
		Intent it = new Intent();
		it.setClass(this, FileBrowserImg.class);
		startActivityForResult(it, jid);		
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		// requestFeature has to run before any setContentView call below, and the icon is set only
		// after the content view exists.
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		// With a network, the main layout is wrapped in a RelativeLayout so the banner can be
		// pinned to the bottom. Without one, the plain layout is used and av stays null.
		if (isNetworkAvailable()) {
			RelativeLayout ll = new RelativeLayout(this);
			View rl = getLayoutInflater().inflate(R.layout.sendemail_main, (ViewGroup) findViewById(R.id.rl));
			ll.addView(rl);
			// Create an ad.
		    av = new AdView(
		    		this,
		    		AdSize.BANNER,
		    		getString(R.string.admobid));
		    // Add the AdView to the bottom of the view hierarchy.
		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		            RelativeLayout.LayoutParams.WRAP_CONTENT,
		            RelativeLayout.LayoutParams.WRAP_CONTENT);
		    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    ll.addView(av, lp);
		    setContentView(ll);
		    // Initiate a generic request to load it with an ad.
		    AdRequest req = new AdRequest();
		    av.loadAd(req);
		} else 
	        setContentView(R.layout.sendemail_main);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo48);

		Intent it = getIntent();
		// A caller can pre-attach a file through the "fname" extra, and setAttachment then works
		// out its type.
		attachFP = it.getStringExtra("fname");
		if (attachFP != null) setAttachment();
		
		TextView edt_Recipient = (TextView) findViewById(R.id.edt_Recipient);
		edt_Recipient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RecipientOnClick();
			}
		});

		ImageButton btn_emaillist = (ImageButton) findViewById(R.id.btnemaillist);
		btn_emaillist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlgEmailOptions();
			}
		});

		ImageButton btnattach = (ImageButton) findViewById(R.id.attachment);
		btnattach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlgAttachOptions();
			}
		});

		ImageButton btn_SendEMail = (ImageButton) findViewById(R.id.btn_SendEMail);
		btn_SendEMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlgConfirmSendMail();
			}
		});

		// On first launch the contacts file is seeded with one example line, so the picker has an
		// entry. An existing file is left untouched, and errors are ignored.
		try {
			String strdir = "/data/data/"+getPackageName()+"/9sEmails.txt";
			File f = new File(strdir);
			if (!f.exists()) {
				f.createNewFile();
				FileWriter fos = new FileWriter(f, true);
				String s = "demo,contact@demo.example\n";
				fos.write(s, 0, s.length());
				fos.flush();
				fos.close();
			}
		} catch (IOException e) {}
	}

	/**
	 * Builds the ACTION_SEND intent from RxEmails, the optional attachment and the subject and
	 * body fields. If there are no recipients, or the attached file is missing, it stops with a
	 * toast and changes nothing.
	 */
	private void sendingEmail() {
		if (RxEmails == null || RxEmails.length==0) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.cancel), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent_SendMail = new Intent(Intent.ACTION_SEND);
		intent_SendMail.putExtra(Intent.EXTRA_EMAIL, RxEmails);
		if (hasAttachment) {
			File f = new File(attachFP);
			// The file may have been removed since it was picked, so it is checked again here.
			if (!f.exists()) {
				Toast.makeText(getApplicationContext(), 
						getString(R.string.cancel), Toast.LENGTH_SHORT).show();
				return;
			}
			intent_SendMail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		} else {
			itType = "text/plain";
		}
		intent_SendMail.setType(itType);
		
		EditText edt_Subject = (EditText) findViewById(R.id.edt_Subject);
		String strEmailSubject = edt_Subject.getText().toString();
		
		EditText edt_Content = (EditText) findViewById(R.id.edt_Content);
		String strEmailBody = edt_Content.getText().toString();
		
		intent_SendMail.putExtra(Intent.EXTRA_SUBJECT, strEmailSubject);
		intent_SendMail.putExtra(Intent.EXTRA_TEXT, strEmailBody);

		// The chooser only hands the intent on. The attachment is cleared as soon as the chooser
		// starts, whether or not mail is actually sent, while the recipients are kept for the next
		// message.
		startActivity(Intent.createChooser(intent_SendMail, getString(R.string.sending)));
		clearAttachment();
	}

	/**
	 * Returns true for any external storage state other than MEDIA_MOUNTED, so a read-only card
	 * also counts as no SD.
	 */
	private boolean noSD() {
	    boolean mExternalStorageAvailable = true;
	    String state = Environment.getExternalStorageState();
	    //We can read and write the media
	    if (state.equals(Environment.MEDIA_MOUNTED)) {}
	    else mExternalStorageAvailable = false;
	    return !mExternalStorageAvailable;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is ignored unless it is RESULT_OK, but isOpen is reset at the end in every
		// case.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				// Request code 0 accepts only names ending in ".txt", then asks whether to open
				// the file into the body or delete it.
				String fname = data.getStringExtra("fname");
				if (!fname.endsWith(".txt")) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.txtfileonly), Toast.LENGTH_SHORT).show();					
					return;
				}
				dlgOpenOrDel(fname);
				break;
			case 1:
				attachFP = data.getStringExtra("fname");
				String fext = attachFP.substring(attachFP.lastIndexOf(".")+1);
				if (fext.equals("txt")) {
					itType = "text/plain";
				} else if (fext.equals("mid")) {
					itType = "audio/midi";
				} else if (fext.equals("midi")) {
					itType = "application/x-midi";
				} else if (fext.equals("mp3")) {
					itType = "audio/mp3";
				} else if (fext.equals("wav")) {
					itType = "audio/wav";
				} else if (fext.equals("wma") || fext.equals("Wma")) {
					itType = "audio/x-ms-wma";
				} else if (fext.equals("qt") || fext.equals("mov")) {
					itType = "video/quicktime";
				} else if (fext.equals("3gp")) {
					itType = "video/3gpp";
				} else if (fext.equals("3g2")) {
					itType = "video/3gpp";
				} else if (fext.equals("mpg")) {
					itType = "video/mpeg";
				} else if (fext.equals("mpeg")) {
					itType = "video/mpeg";
				} else if (fext.equals("flv")) {
					itType = "video/x-flv";
				} else if (fext.equals("f4v")) {
					itType = "video/mp4";
				} else if (fext.equals("f4p")) {
					itType = "video/mp4";
				} else if (fext.equals("f4a")) {
					itType = "audio/mp4";
				} else if (fext.equals("f4b")) {
					itType = "audio/mp4";
				} else if (fext.equals("pdf")) {
					itType = "application/pdf";
				} else if (fext.equals("doc")) {
					itType = "application/msword";
				} else if (fext.equals("xls")) {
					itType = "application/vnd.ms-excel";
				} else if (fext.equals("jpg")) {
					itType = "image/jpeg";
				} else if (fext.equals("jpeg")) {
					itType = "image/jpeg";
				} else if (fext.equals("bmp")) {
					itType = "image/bmp";
				} else if (fext.equals("png")) {
					itType = "image/png";
				} else if (fext.equals("ppt") || fext.equals("pps")) {
					itType = "application/vnd.ms-powerpoint";
				} else if (fext.equals("avi")) {
					itType = "video/avi";
				} else if (fext.equals("html")) {
					itType = "text/html";
				} else if (fext.equals("htm")) {
					itType = "text/html";
				} else if (fext.equals("htmls")) {
					itType = "text/html";
				} else if (fext.equals("gzip")) {
					itType = "application/x-gzip";
				} else if (fext.equals("gz")) {
					itType = "application/x-gzip";
				} else if (fext.equals("tar")) {
					itType = "application/x-tar";
				} else if (fext.equals("zip")) {
					itType = "application/x-compressed";
				} else itType = "*/*";
		        hasAttachment = true;
		        TextView tv = (TextView) findViewById(R.id.attachfn);
		        // The label shows the name without its directory or its last extension, so
		        // "/sdcard/docs/report.v2.pdf" becomes "report.v2".
		        String fn = attachFP.substring(attachFP.lastIndexOf(File.separator)+1);
		        tv.setText(fn.lastIndexOf(".")<0 ? fn : fn.substring(0, fn.lastIndexOf(".")));
				break;
			default:
				break;
			}
		}
		isOpen = false;
    }
	
	/**
	 * Appends na_email exactly as given, so the caller must supply the full "name,email\n" line. A
	 * toast reports whether it was saved or failed.
	 */
	private void saveNewEmail(String na_email) {
		try {
			String strdir = "/data/data/"+getPackageName()+"/9sEmails.txt";
			File f = new File(strdir);
			if (!f.exists())
				f.createNewFile();
			FileWriter fos = new FileWriter(f, true);
			fos.write(na_email, 0, na_email.length());
			fos.flush();
			fos.close();
			Toast.makeText(getApplicationContext(), 
					getString(R.string.saved), Toast.LENGTH_SHORT).show();			
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), 
					getString(R.string.failed), Toast.LENGTH_SHORT).show();			
		}
	}

	/**
	 * Opens EmailList as a plain activity, and no result comes back here.
	 */
	private void goEmailListPage() {
		Intent it = new Intent();
		it.setClass(this, EmailList.class);
		startActivity(it);
	}
	
	/**
	 * Builds the form in code: a nickname field, then the local part, a fixed "@" label and the
	 * domain field side by side.
	 */
	private void dlgCreateNewEmail() {
	    LinearLayout ll = new LinearLayout(this);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    String dlgTitle = getString(R.string.createanewemail);
		TextView tv00 = new TextView(this);
	    tv00.setText(R.string.lblnickname);
	    tv00.setTextSize(28);
	    final EditText et0 = new EditText(this);
	    et0.setSingleLine(true);
	    ll.addView(tv00);
	    ll.addView(et0);
		TextView tv1 = new TextView(this);
	    tv1.setText(getString(R.string.lblemail));
	    tv1.setTextSize(28);
	    ll.addView(tv1);
	    LinearLayout llh = new LinearLayout(this);
	    llh.setOrientation(LinearLayout.HORIZONTAL);
	    final EditText et1 = new EditText(this);
	    et1.setSingleLine(true);
	    llh.addView(et1);
		TextView tv3 = new TextView(this);
	    tv3.setText("@");
	    tv3.setTextSize(28);
	    llh.addView(tv3);
	    final EditText et2 = new EditText(this);
	    et2.setSingleLine(true);
	    llh.addView(et2);
	    ll.addView(llh);
			new AlertDialog.Builder(this)
			    .setView(ll)
			    .setTitle(dlgTitle)
				.setIcon(R.drawable.logosendemail)
				.setPositiveButton(getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Commas, parentheses, "@" and ":" are stripped from the nickname, so the
						// stored line still splits at its first comma. For example, " Bob (work) "
						// becomes "Bob work".
						String cna = et0.getText().toString().trim().
								replaceAll("[,()@:]", "");
						if (cna.length()==0) {
							Toast.makeText(getApplicationContext(), 
									getString(R.string.cancel), Toast.LENGTH_SHORT).show();
						} else {
							String em = et1.getText().toString().trim();
							// The local part and the domain must each be non-empty and free of
							// "@", because a single "@" is inserted between them. Any failed check
							// shows a toast and saves nothing.
							if (em.length()==0 || em.indexOf('@')>-1) {
								Toast.makeText(getApplicationContext(), 
										getString(R.string.cancel), Toast.LENGTH_SHORT).show();
							} else {
								String em2 = et2.getText().toString().trim();
								if (em2.length()==0 || em2.indexOf('@')>-1) {
									Toast.makeText(getApplicationContext(), 
											getString(R.string.cancel), Toast.LENGTH_SHORT).show();
								} else 
									saveNewEmail(cna+","+em+"@"+em2+"\n");
							}
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	private void dlgAttachOptions() {
		final String[] items = { 
				getString(R.string.selectattachfile),
				getString(R.string.removeattachment)
				};
		String title = getString(R.string.attachment);
		// When a file is attached, the title shows its full path.
		if (hasAttachment && attachFP!=null) title += ": "+attachFP;
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setIcon(R.drawable.logosendemail)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// isOpen is set before the browser starts, so the pause it causes discards the
					// draft instead of storing it.
					isOpen = true;
					goPage(1);
					break;
				case 1:
					clearAttachment();
					break;
				default:
					break;
				}
			}
		})
		.setNeutralButton(getString(R.string.exit),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogHelp();
			}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}

	private void dlgOpenOrDel(final String fn) {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.openfile)+" | "+
				getString(R.string.lbldel)+" ?")
		.setIcon(R.drawable.logosendemail)
		.setMessage(fn)
		.setPositiveButton(getString(R.string.openfile),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the whole file and adds "\n" after each line. The text replaces an empty
				// body, or is added after a newline to a non-empty one. Read errors are ignored.
				try {
					BufferedReader br = new BufferedReader(new FileReader(fn));
					String s = "";
					while (true) {   
						String s1 = br.readLine(); 
						if (s1==null) break;
						s += s1+"\n";
					}
					br.close();
					EditText tv = (EditText) findViewById(R.id.edt_Content);
					String st = tv.getText().toString();
					if (st==null || st.equals("")) {
						tv.setText(s);
					} else {
						tv.setText(st+"\n"+s);
					}
				} catch (IOException e) {}
			}
		})
		.setNeutralButton(getString(R.string.lbldel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					File f = new File(fn);
					// A false result from delete is turned into an exception, so a failure shows
					// the failed toast.
					if (!f.delete()) throw new IOException(fn);
					Toast.makeText(getApplicationContext(), 
							getString(R.string.ok), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed), Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}

	/**
	 * Resets the flag, the path, the type and the file label together, so no stale path or type is
	 * left for the next send.
	 */
	private void clearAttachment() {
		hasAttachment = false; 
		attachFP = null;
        itType = null;
		TextView tv = (TextView) findViewById(R.id.attachfn);
        tv.setText("");
	}
	
	/**
	 * Clears the visible names and the address array together. dlgConfirmSendMail checks the label
	 * and sendingEmail checks the array.
	 */
	private void clearRecipients() {
		TextView tvrx = (TextView) findViewById(R.id.edt_Recipient); 
		tvrx.setText(""); 
		RxEmails = null;
	}
	
	/**
	 * recipients holds the names shown, and emas holds the addresses at the same indexes. The
	 * multiple-choice list keeps a checked state for each row.
	 */
	private void dlgPickRecipients(final String[] recipients, final ArrayList<String> emas) {
	    final ListView lv = new ListView(this);
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	}
	    });
	    lv.setAdapter(new ArrayAdapter<String>(this, 
	    		android.R.layout.simple_list_item_multiple_choice, recipients));
	    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		String stitle = getString(R.string.lblrecipient);
		new AlertDialog.Builder(this)
	    	.setView(lv)
	        .setTitle(stitle)
	        .setIcon(R.drawable.logosendemail)
	        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
					String sna = "";
	            	// The sparse array maps a position to its checked state, and it can be empty
	            	// when nothing was ever touched.
	            	SparseBooleanArray checkeditems = lv.getCheckedItemPositions();
	            	if (checkeditems==null || checkeditems.size()==0) return;
					int j=0;
					// The first pass joins the checked names with ";" and counts them, and the
					// second fills RxEmails in the same order. Example: names [A,B,C] with rows 0
					// and 2 checked give the label "A;C" and the addresses of rows 0 and 2.
					for (int i=0; i<lv.getCount(); i++) 
						if (checkeditems.get(i)) {
							sna += recipients[i]+";";
							j++;
						}
					// entries may remain for items that were checked and then unchecked
					if (j==0) return;
					RxEmails = new String[j];
					int k = 0;
					for (int i=0; i<lv.getCount(); i++) 
						if (checkeditems.get(i)) {
							RxEmails[k] = emas.get(i);
							k++;
						}
					// Removes the trailing ";" left by the join.
					sna = sna.substring(0,sna.length()-1);
					TextView tvrx = (TextView) findViewById(R.id.edt_Recipient); 
					tvrx.setText(sna);
	            }
	        })
	        .setNeutralButton(getString(R.string.createanewemail), 
	        		new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	        		dlgCreateNewEmail();
	            }
	        })
	        .setNegativeButton(getString(R.string.cancel), null)
	        .show();
	}

	/**
	 * Appends the text to the sent-box file in the private data directory, creating the file if
	 * needed. Errors are ignored.
	 */
	private void save2sentbox(String smstxt) {
		try {
			String newfn = "/data/data/"+getPackageName()+File.separator+"9sSentBox.txt";
			File curf = new File(newfn);
			if (!curf.exists()) curf.createNewFile();
			FileWriter fos = new FileWriter(curf, true);
			fos.write(smstxt, 0, smstxt.length());
			fos.flush();
			fos.close();
		} catch (IOException e) {}
	}
	
	private void dlgEmailOptions() {
		final String[] items = { 
				getString(R.string.selectrecipient),
				getString(R.string.clearemail),
				getString(R.string.createanewemail),
				getString(R.string.showallemails),
				};
		// Items map by index: 0 pick recipients, 1 clear them, 2 create a new address, 3 show the
		// address list.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.lblemail))
		.setIcon(R.drawable.logosendemail)
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					RecipientOnClick();
					break;
				case 1:
					clearRecipients();
					break;
				case 2:
					dlgCreateNewEmail();
					break;
				case 3:
					goEmailListPage();
					break;
				case 4:
					showDialogHelp();
					break;
				default:
					break;
				}
			}
		})
		.setPositiveButton(getString(R.string.help), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogHelp();
			}
		})
		.setNeutralButton(getString(R.string.exit),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogHelp();
			}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}
	
    /**
     * For i == 0, returns the year without its first two digits, then the zero-padded month and
     * day. Any other i returns null.
     */
    public String sYYMMDD(int i) {
    	Calendar ca = Calendar.getInstance();
    	String s = null;
    	switch (i) {
		case 0:
	    	String yyyy = ca.get(Calendar.YEAR) + "";
	    	yyyy = yyyy.substring(2);
	    	// Calendar.MONTH counts from zero, so 1 is added, and index 2 becomes "03".
	    	int MM = ca.get(Calendar.MONTH) + 1;
			yyyy += (MM<10 ? "0"+MM : MM+"");
			int dd = ca.get(Calendar.DATE);
			s = yyyy + (dd<10 ? "0"+dd : dd+"");
    	}
    	return s;
	}

    /**
     * Checks only the label text. sendingEmail then checks RxEmails before building the intent.
     */
    private void dlgConfirmSendMail() {
		TextView tvrx = (TextView) findViewById(R.id.edt_Recipient); 
	    String s = tvrx.getText().toString();
	    if (s.length()==0) {
			Toast.makeText(getApplicationContext(), getString(R.string.cancel), Toast.LENGTH_SHORT).show();
	    	return;
	    }
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.send)+" ?")
		.setIcon(R.drawable.logosendemail)
		.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendingEmail();
			}
		})
		.setNeutralButton(getString(R.string.exit),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogHelp();
			}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}

	@Override
	public void onPause() {
		super.onPause();
	   	// The "9semail" file and its "msg" key are shared with onResume and the draft dialogs.
	   	SharedPreferences prefs = this.getSharedPreferences
	   			("9semail", MODE_PRIVATE);
		SharedPreferences.Editor pe = prefs.edit();
		// While the attachment browser is open, any stored draft is removed.
		if (this.isOpen) {
		   	pe.remove("msg");
		   	pe.commit();
		} else {
		   	String smsg = ((EditText) findViewById(R.id.edt_Content)).getText().toString();
		   	// An empty body stores nothing, so a draft saved earlier stays in place. commit writes
		   	// synchronously before the pause finishes.
		   	if (smsg.length()>0) {
		   		pe.putString("msg", smsg);
			   	pe.commit();
		   }
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Offers the stored draft on each resume while no browser is open, including on a fresh
		// start after an earlier session.
		if (!isOpen) {
		   	Context ctx = getApplicationContext();
		   	SharedPreferences prefs = ctx.getSharedPreferences("9semail", MODE_PRIVATE);
		   	String s2 = prefs.getString("msg", null);
	       	if (s2 != null && s2.length()>0)
	       		insertPrevNameMsg(s2);
		}
	}
	
	/**
	 * OK puts the draft into an empty body, or asks where to insert it when the body has text.
	 * Delete removes the stored draft, and Cancel leaves it stored.
	 */
	private void insertPrevNameMsg(final String smsg) {
    	if (smsg == null || smsg.equals("")) return;
    	AlertDialog.Builder al_builder = new AlertDialog.Builder(this);  
        al_builder.setTitle(getString(R.string.msgbeforepause) + " ?");
		al_builder.setMessage(smsg);
        al_builder.setPositiveButton(getString(R.string.ok), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		if (smsg != null && smsg.length()>0) {
        			EditText et = (EditText) findViewById(R.id.edt_Content);
        			// Trimming makes a body of only whitespace count as empty, so it is replaced
        			// rather than extended.
        			String st = et.getText().toString().trim();
        			if (st.length()==0)
        				et.setText(smsg);
        			else dlgInsertAtFrontOrEnd(smsg);
        		}
            }
        });
        al_builder.setNeutralButton(getString(R.string.lbldel), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
    		   	SharedPreferences.Editor prefs = 
    		   			getSharedPreferences("9semail", MODE_PRIVATE).edit();
    		   	prefs.remove("msg");
    		   	prefs.commit();
            }
        });
        al_builder.setNegativeButton(getString(R.string.cancel), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        al_builder.show();
    }
    	
    /**
     * At front prepends the draft and a newline, and at end appends a newline and the draft. The
     * button labelled delete removes the stored draft without touching the body.
     */
    private void dlgInsertAtFrontOrEnd(final String smsg) {
    	AlertDialog.Builder al_builder = new AlertDialog.Builder(this);  
        al_builder.setTitle(getString(R.string.insert) + " ?");
		al_builder.setMessage(smsg);
        al_builder.setPositiveButton(getString(R.string.atfront), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
    			EditText et = (EditText) findViewById(R.id.edt_Content);
    			String st = et.getText().toString();
    			st = smsg + "\n" + st;
    			et.setText(st);
            }
        });
        al_builder.setNegativeButton(getString(R.string.lbldel), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
    		   	SharedPreferences.Editor prefs = 
    		   			getSharedPreferences("9semail", MODE_PRIVATE).edit();
    		   	prefs.remove("msg");
    		   	prefs.commit();
            }
        });
        al_builder.setNeutralButton(getString(R.string.atend), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        	    EditText et = (EditText) findViewById(R.id.edt_Content);
        		String st = et.getText().toString();
        		st = st + "\n" + smsg;
        		et.setText(st);
            }
        });
        al_builder.show();
    }	

	private void setAttachment() {
		String fext = attachFP.substring(attachFP.lastIndexOf('.')+1).toLowerCase();
		if (fext.equals("png")) {
			itType = "image/png";
		} else if (fext.equals("jpg")) {
			itType = "image/jpeg";
		} else if (fext.equals("jpeg")) {
			itType = "image/jpeg";
		} else if (fext.equals("bmp")) {
			itType = "image/bmp";
		} else if (fext.equals("txt")) {
			itType = "text/plain";
		} else if (fext.equals("mid")) {
			itType = "audio/midi";
		} else if (fext.equals("midi")) {
			itType = "application/x-midi";
		} else if (fext.equals("mp3")) {
			itType = "audio/mp3";
		} else if (fext.equals("wav")) {
			itType = "audio/wav";
		} else if (fext.equals("wma") || fext.equals("Wma")) {
			itType = "audio/x-ms-wma";
		} else if (fext.equals("qt") || fext.equals("mov")) {
			itType = "video/quicktime";
		} else if (fext.equals("3gp")) {
			itType = "video/3gpp";
		} else if (fext.equals("3g2")) {
			itType = "video/3gpp";
		} else if (fext.equals("mpg")) {
			itType = "video/mpeg";
		} else if (fext.equals("mpeg")) {
			itType = "video/mpeg";
		} else if (fext.equals("flv")) {
			itType = "video/x-flv";
		} else if (fext.equals("f4v")) {
			itType = "video/mp4";
		} else if (fext.equals("f4p")) {
			itType = "video/mp4";
		} else if (fext.equals("f4a")) {
			itType = "audio/mp4";
		} else if (fext.equals("f4b")) {
			itType = "audio/mp4";
		} else if (fext.equals("pdf")) {
			itType = "application/pdf";
		} else if (fext.equals("doc")) {
			itType = "application/msword";
		} else if (fext.equals("xls")) {
			itType = "application/vnd.ms-excel";
		} else if (fext.equals("ppt") || fext.equals("pps")) {
			itType = "application/vnd.ms-powerpoint";
		} else if (fext.equals("avi")) {
			itType = "video/avi";
		} else if (fext.equals("html")) {
			itType = "text/html";
		} else if (fext.equals("htm")) {
			itType = "text/html";
		} else if (fext.equals("htmls")) {
			itType = "text/html";
		} else if (fext.equals("gzip")) {
			itType = "application/x-gzip";
		} else if (fext.equals("gz")) {
			itType = "application/x-gzip";
		} else if (fext.equals("tar")) {
			itType = "application/x-tar";
		} else if (fext.equals("zip")) {
			itType = "application/x-compressed";
		} else itType = "*/*";
		hasAttachment = true;
        TextView tv = (TextView) findViewById(R.id.attachfn);
        // Unlike onActivityResult, the label keeps the extension and drops only the directory.
        tv.setText(attachFP.substring(attachFP.lastIndexOf(File.separator)+1));
	}

	/**
	 * True whenever the system reports any active network, and its connected state is not checked.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = 
	    		(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}

	@Override
	public void onDestroy() {
	  // The ad view is released before the activity is torn down, and only when one was created.
	  if (av != null) {
	     av.destroy();
	  }
	  super.onDestroy();
	}

}
