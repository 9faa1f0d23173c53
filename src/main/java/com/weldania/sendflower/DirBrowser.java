/*
 * Lets the user pick a directory and returns its absolute path to the calling activity as the
 * "imgdir" result extra. The list first shows storage choices. Picking one sets rootdir and
 * switches to browsing, where a background thread lists the subdirectories and posts them through
 * the handler to fill the list. While browsing, row 0 holds the current path relative to rootdir.
 * Each clicked path is rebuilt from rootdir, that row and the clicked name, then a dialog offers
 * to return it, list it or move up.
 */
package com.weldania.sendflower;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DirBrowser extends ListActivity {

	/**
	 * Absolute path of the chosen storage; every browsed path begins with it, and the header row
	 * shows only the part that follows it.
	 */
	private String rootdir;
	/**
	 * Read from the "whichapp" intent extra, 0 when absent.
	 */
	private byte whichapp = 0;
	/**
	 * True while the storage choices are shown, so a click picks a storage rather than a
	 * directory.
	 */
	private boolean isInit = true;

	/**
	 * Runs on the main thread; code 1 carries the row list built by the lister thread, because
	 * only this thread may change the list adapter.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), getString(R.string.cancel),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				@SuppressWarnings("unchecked")
				ArrayList<String> al = (ArrayList<String>) msg.obj;
				if (al == null || al.size() == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.cancel),
							Toast.LENGTH_SHORT).show();
					break;
				}
				fillListView(al);
				break;
			}
		}
	};

	private void fillListView(ArrayList<String> al) {
		ListAdapter la = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_list_item_1, al);
		setListAdapter(la);
	}

	/**
	 * Returns true unless the external storage state is MEDIA_MOUNTED, so read-only storage also
	 * counts as absent.
	 */
	boolean noSD() {
		return !Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before the content is set, so this comes first and the
		// icon itself is set in onStart.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		whichapp = getIntent().getByteExtra("whichapp", (byte) 0);
		initListView();

		final ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Rows are trimmed because the header row carries leading spaces.
				String spath = ((String) lv.getItemAtPosition(position)).trim();
				if (isInit) {
					// Position 0 is external storage, 1 is the fixed /mnt directory and 2 returns
					// with a null directory; other positions are ignored.
					switch (position) {
					case 0:
					{
						if (noSD()) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.nosd), Toast.LENGTH_LONG).show();
							return;
						}
						File f = Environment.getExternalStorageDirectory();
						if (f.exists() == false) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.nosd), Toast.LENGTH_LONG).show();
							return;
						}
						rootdir = f.getAbsolutePath();
					}
						break;

					case 1:
					{
						rootdir = "/mnt";
						File tf = new File(rootdir);
						if (tf.exists() == false) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.notfound), Toast.LENGTH_LONG).show();
							return;
						}
					}
						break;

					case 2:
						goPage(null);
						break;

					default:
						return;
					}

					isInit = false;
					getDirList(rootdir);
				} else {
					// The header row already holds the path relative to rootdir: with rootdir
					// "/sdcard", "/DCIM" gives "/sdcard/DCIM", and "/" alone means rootdir itself.
					if (position == 0) {
						if (spath.equals("/")) {
							spath = rootdir;
						} else 
							spath = rootdir + spath;
					} else {
						// Other rows hold bare names joined under the header path: header "/DCIM"
						// and row "Camera" give "/sdcard/DCIM/Camera", while header "/" gives
						// "/sdcard/Camera".
						String s0 = ((String) lv.getItemAtPosition(0)).trim();
						if (s0.equals("/")) {
							spath = rootdir + File.separator + spath;
						} else
							spath = rootdir + s0 + File.separator + spath;
					}

					dlgClickedDirOptions(spath);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.logo48);
	}

	/**
	 * A null path shows the storage choices instead of listing.
	 */
	private void getDirList(final String abspath) {
		if (abspath == null) {
			initListView();
			return;
		}
		final ProgressDialog pd = ProgressDialog
				.show(this, getString(R.string.app_name),
						getString(R.string.working) + " . . .");
		new Thread(new Runnable() {
			@Override
			public void run() {
				File f = new File(abspath);
				// curdir is abspath with the rootdir prefix cut off, so abspath must start with
				// rootdir; when abspath equals rootdir the header shows "/".
				int rootdirlen = rootdir.length();
				String curdir = "/";
				if (abspath.length() != rootdirlen) {
					curdir = abspath.substring(rootdirlen);
				}

				ArrayList<String> al = new ArrayList<String>();
				// Leading spaces indent the header row, and every reader of that row trims them
				// off.
				al.add("    " + curdir);

				File[] fs = f.listFiles();
				// listFiles() returns null for unreadable directories
				if (fs != null) {
					for (int i = 0; i < fs.length; i++) {
						if (fs[i].isDirectory()) {
							String s = fs[i].getAbsolutePath();
							// Keeps only the last name segment, so rows show bare directory names.
							s = s.substring(s.lastIndexOf(File.separator) + 1);
							al.add(s);
						}
					}
				}

				if (al.size() == 0) {
					handler.sendEmptyMessage(0);
				} else {
					Message m = handler.obtainMessage();
					m.what = 1;
					m.obj = al;
					handler.sendMessage(m);
				}

				// The dialog is dismissed from the worker thread after the message is posted.
				pd.dismiss();
			}
		}).start();
	}

	/**
	 * Shows the storage list, the same on creation and on the way back from a root.
	 */
	private void initListView() {
		isInit = true;
		String[] sa = getResources()
				.getStringArray(R.array.int_memory_title);
		ArrayList<String> al = new ArrayList<String>(sa.length);
		// Only the first three entries are used, so the array needs at least three.
		al.add(sa[0]);
		al.add(sa[1]);
		al.add(sa[2]);
		fillListView(al);
	}

	private void goPage(String fullpath) {
		Intent it = new Intent();
		it.putExtra("imgdir", fullpath);
		setResult(RESULT_OK, it);
		finish();
	}

	/**
	 * A path the same length as rootdir is taken as the root itself, so its dialog offers the
	 * storage list instead of a parent, since nothing above rootdir is browsed.
	 */
	public void dlgClickedDirOptions(final String sp) {
		String curdir = "/";
		if (sp.length() == rootdir.length()) {
			new AlertDialog.Builder(this)
					.setTitle(curdir)
					.setIcon(R.drawable.openfile)
					.setPositiveButton(getString(R.string.storages),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									initListView();
								}
							})
					.setNeutralButton(getString(R.string.myshowphoto),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									goPage(sp);
								}
							})
					.setNegativeButton(getString(R.string.listcurdir),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									getDirList(sp);
								}
							}).show();
		} else {
			curdir = sp.substring(rootdir.length());
			new AlertDialog.Builder(this)
					.setTitle(curdir)
					.setIcon(android.R.drawable.ic_menu_slideshow)
					.setPositiveButton(getString(R.string.listparentdir),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (sp.equals(rootdir))
										getDirList(rootdir);
									else {
										// Cuts the last segment: "/sdcard/DCIM/Camera" gives
										// "/sdcard/DCIM", which getDirList then lists.
										String parentdir = sp.substring(0, sp
												.lastIndexOf(File.separator));
										getDirList(parentdir);
									}
								}
							})
					.setNeutralButton(getString(R.string.myshowphoto),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									goPage(sp);
								}
							})
					.setNegativeButton(getString(R.string.listcurdir),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									getDirList(sp);
								}
							}).show();
		}
	}

}
