/*
 * Lets the user browse storage for an image file and returns its full path to the calling activity
 * as the "fname" extra with RESULT_OK. The list first offers three storage choices. Picking one
 * sets rootdir, clears isInit and switches to browse mode, where a worker thread lists folders and
 * image files and posts them back through the handler. In browse mode, row 0 holds the current
 * path relative to rootdir, and dircount marks where directory rows end and image rows begin.
 */
package com.weldania.sendflower;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class SelectImgFile extends ListActivity {

	/**
	 * Absolute path of the chosen storage root; each browse path is rebuilt as rootdir plus the
	 * relative path shown in row 0.
	 */
	private String rootdir;
	// Number of leading list rows that are directories (including the current-directory row)
	private short dircount;
	private boolean isSD = true;

	/**
	 * Runs on the main thread and applies results from the listing thread: 0 shows a toast when a
	 * listing has no rows, 1 installs the row array with arg1 as dircount, and 2 shows a failure
	 * toast and goes back to the storage choices.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),
						getString(R.string.cancel), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				String[] sa = (String[]) msg.obj;
				// Set before the adapter is installed, because getView reads dircount for each row
				// it draws.
				dircount = (short) msg.arg1;
				setListAdapter(new iconAdapter(getApplicationContext(), sa));

				break;
			case 2:
				Toast.makeText(getApplicationContext(),
						getString(R.string.failed), Toast.LENGTH_SHORT).show();
				initListView();
				break;
			}

		}
	};

	/**
	 * True while the list shows storage choices rather than directory contents; it selects which
	 * branch the click listener takes.
	 */
	private boolean isInit = true;

	/**
	 * Any state other than exactly MEDIA_MOUNTED, including a read-only mount, counts as no SD
	 * card.
	 */
	boolean noSD() {
		String sds = Environment.getExternalStorageState();
		return !sds.equals(Environment.MEDIA_MOUNTED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

		// Only the first three entries are shown, so the array must hold at least three; their
		// order must match positions 0 to 2 in the click listener.
		String[] sa = getResources().getStringArray(R.array.int_memory_title);
		ArrayList<String> al = new ArrayList<String>(sa.length);
		al.add(sa[0]);
		al.add(sa[1]);
		al.add(sa[2]);
		fillListView(al);

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions 0, 1 and 2 pick external storage, this app's private files directory,
				// and /mnt. A failed check returns early and leaves isInit true, so the user stays
				// on the choice list.
				if (isInit) {
					switch (position) {
					case 0:
						if (noSD()) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.nosd),
									Toast.LENGTH_LONG).show();
							return;
						}
						File f = Environment.getExternalStorageDirectory();
						if (!f.exists()) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.nosd),
									Toast.LENGTH_LONG).show();
							return;
						}
						rootdir = f.getAbsolutePath();
						break;
					case 1:
						rootdir = "/data/data/" + getPackageName()
								+ File.separator + "files";
						break;
					case 2:
						rootdir = "/mnt";
						File tf = new File(rootdir);
						if (!tf.exists()) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.notfound),
									Toast.LENGTH_LONG).show();
							return;
						}
						break;
					}
					isInit = false;
					loadFilesInDir(rootdir);
				} else {

					// Trimmed because row 0 is stored with five leading spaces.
					String fna = ((String) getListAdapter().getItem(position))
							.trim();
					// Row 0 goes up one level; "/" means the user is at the root, so the storage
					// choices come back. Example: rootdir "/sdcard" with row 0 "/DCIM/Camera"
					// gives "/sdcard/DCIM/Camera", which is cut at the last separator to
					// "/sdcard/DCIM".
					if (position == 0) {
						if (fna.equals("/")) {
							initListView();
						} else {
							String sdir = rootdir
									+ ((String) getListAdapter().getItem(0))
											.trim();
							sdir = sdir.substring(0, sdir
									.lastIndexOf(File.separator));
							loadFilesInDir(sdir);
						}
					} else {
						String spath;
						String firstrow = ((String) getListAdapter().getItem(0))
								.trim();
						
						// At the root, row 0 is "/"; appending it as well as the separator would
						// double the slash, so it is left out.
						if (firstrow.equals("/")) {
							spath = rootdir
									+ File.separator
									+ ((String) getListAdapter().getItem(
											position)).trim();
						} else {
							spath = rootdir
									+ firstrow
									+ File.separator
									+ ((String) getListAdapter().getItem(
											position)).trim();
						}
						// Rows below dircount are directories, so the browser goes deeper; any
						// other row is an image and ends the activity.
						if (position < dircount) {
							loadFilesInDir(spath);
						} else {
							goPage(spath);
						}
					}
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
	 * Lists Dirpath off the main thread behind a progress dialog. Dirpath must start with rootdir,
	 * because the shown path is taken as the text after rootdir's length.
	 */
	private void loadFilesInDir(final String Dirpath) {
		final ProgressDialog pd = ProgressDialog.show(SelectImgFile.this,
				getString(R.string.app_name), " . . .");
		new Thread(new Runnable() {

			public void run() {
				try {
					File f = new File(Dirpath);
					int rootdirlen = rootdir.length();
					String curdir = "/";
					// Example: rootdir "/sdcard" and Dirpath "/sdcard/DCIM" give curdir "/DCIM";
					// if Dirpath equals rootdir, curdir stays "/".
					if (Dirpath.length() != rootdirlen) {
						curdir = Dirpath.substring(rootdirlen);
					}
					ArrayList<String> al = new ArrayList<String>();
					ArrayList<String> al2 = new ArrayList<String>();
					al.add("     " + curdir);

					// listFiles returns null for a path that is not a readable directory; the
					// NullPointerException from fs.length is caught below and sent as message 2.
					File[] fs = f.listFiles();
					for (int i = 0; i < fs.length; i++) {
						String subs = fs[i].getAbsolutePath();
						subs = subs
								.substring(subs.lastIndexOf(File.separator) + 1);
						String lsubs = subs.toLowerCase();
						if (fs[i].isDirectory()) {
							al.add(subs);
						} else {
							// The match is case-insensitive because lsubs is lowercased, while the
							// row keeps the name's original case.
							if (lsubs.endsWith(".jpg") || lsubs.endsWith(".png")
									|| lsubs.endsWith(".jpeg")
									|| lsubs.endsWith(".bmp")) {
								al2.add(subs);
							}
						}
					}
					if (al.size() == 0 && al2.size() == 0) {
						handler.sendEmptyMessage(0);
					} else {
						// Directory rows, counting row 0, come before all image rows. So position
						// < dircount picks out a directory in the click handler and in getView;
						// the handler sets it with the rows.
						String[] sa = new String[al.size() + al2.size()];
						Iterator<String> it;
						int i = 0;

						if (al.size() != 0) {
							it = al.iterator();
							while (it.hasNext()) {
								sa[i] = it.next();
								i++;
							}
						}

						if (al2.size() != 0) {
							it = al2.iterator();
							while (it.hasNext()) {
								sa[i] = it.next();
								i++;
							}
						}
						Message m = handler.obtainMessage();
						m.what = 1;
						m.obj = sa;
						// The count includes row 0, so the current-directory row also falls below
						// dircount and gets the directory icon.
						m.arg1 = al.size();
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
				} finally {
					// Placed in finally so the dialog closes whether the listing succeeds or
					// throws.
					pd.dismiss();
				}
			}
		}).start();
	}

	/**
	 * With a null path nothing happens and the activity stays open.
	 */
	private void goPage(String fullpath) {
		Intent it = new Intent();
		if (fullpath != null) {
			it.putExtra("fname", fullpath);
			this.setResult(Activity.RESULT_OK, it);
			finish();
		}
	}

	/**
	 * Draws the browse rows from a fixed string array, putting the ic_input_add icon on rows below
	 * dircount and no icon on image rows.
	 */
	private class iconAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Bitmap mIcon1;
		private Bitmap mIcon2;
		private String[] DATA;

		public iconAdapter(Context context, String[] sa) {
			mInflater = LayoutInflater.from(context);

			mIcon1 = BitmapFactory.decodeResource(context.getResources(),
					android.R.drawable.ic_input_add);
			mIcon2 = BitmapFactory.decodeResource(context.getResources(),
					android.R.drawable.ic_input_get);
			DATA = sa;
		}

		public int getCount() {
			return DATA.length;
		}

		public Object getItem(int position) {
			return DATA[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New row views are inflated once and hold their child views in a ViewHolder tag, so
			// recycled views skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_text_icon, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(DATA[position]);
			// The icon is set to null for image rows so that a recycled view from a directory row
			// does not keep its icon.
			holder.icon.setImageBitmap((position < dircount) ? mIcon1 : null);

			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}

	private void onExit() {
		new AlertDialog.Builder(SelectImgFile.this).setCancelable(true)
				.setTitle(getString(R.string.exit)).setPositiveButton(
						getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								SelectImgFile.this.finish();
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.show();

	}

	/**
	 * Shows the help layout in a dialog titled with the app name and version; its exit button
	 * finishes this activity, and cancel only closes the dialog.
	 */
	public void dlgHelp() {

		View content = getLayoutInflater().inflate(R.layout.help,
				(ViewGroup) findViewById(R.id.llhelp));
		new AlertDialog.Builder(SelectImgFile.this).setView(content)
				.setIcon(R.drawable.logohandwriting).setTitle(
						getString(R.string.app_name) + " (" + getString(R.string.app_ver) + ")").setPositiveButton(
						getString(R.string.exit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SelectImgFile.this.finish();
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	private void initListView() {
		// Switches clicks back to storage-choice handling; rootdir keeps its old value until a new
		// choice is made.
		isInit = true;

		String[] sa = getResources().getStringArray(R.array.int_memory_title);
		ArrayList<String> al = new ArrayList<String>(sa.length);
		al.add(sa[0]);
		al.add(sa[1]);
		al.add(sa[2]);
		fillListView(al);

	}

	private void fillListView(ArrayList<String> al) {
		// A plain ArrayAdapter replaces iconAdapter, so the storage choices are drawn without
		// icons and dircount is not read.
		ListAdapter la = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_list_item_1, al);
		setListAdapter(la);
	}

}
