/*
 * Lets the user pick an image file and returns its absolute path to the calling activity as the
 * "fname" result extra. It starts on a list of storage choices. Picking one sets rootdir, and
 * loadFilesInDir lists that directory on a worker thread, which posts a header row, then the
 * subdirectories, then the image files to the handler. The handler stores the directory count
 * along with the rows, and both iconAdapter and the click listener use it to tell directory rows
 * from image rows. Clicking the header moves up, a directory opens it, and an image ends the
 * activity with its path.
 */
package com.weldania.sendflower;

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

public class FileBrowserImg extends ListActivity {

	/**
	 * Absolute path of the chosen storage; header rows show paths relative to it, and clicks
	 * rebuild full paths from it.
	 */
	private String rootdir;
	// Rows before this index are directories (including the current-path row)
	private short dircount;
	/**
	 * Code 2, which the loader sends on failure, leads back to the storage list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), getString(R.string.cancel),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				String sa[] = (String[]) msg.obj;
				dircount = (short) msg.arg1;
				iconAdapter ia = new iconAdapter(getApplicationContext(), sa);
				setListAdapter(ia);
				break;
			case 2:
				Toast.makeText(getApplicationContext(), getString(R.string.failed),
						Toast.LENGTH_SHORT).show();
				initListView();
				break;
			}
		}
	};
	/**
	 * True while the storage choices are shown, so a click picks a storage instead of a file.
	 */
	private boolean isInit = true;

	/**
	 * True when external storage is not in the MEDIA_MOUNTED state.
	 */
	boolean noSD() {
		return !Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window w = getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		
		// The first list on creation has four entries, while initListView later shows only three.
		String[] sa = getResources()
				.getStringArray(R.array.int_memory_title);
		ArrayList<String> al = new ArrayList<String>(sa.length);
		al.add(sa[0]);
		al.add(sa[1]);
		al.add(sa[2]);
		al.add(sa[3]);
		fillListView(al);

		final ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				if (isInit) {
					// Position 0 is external storage, 1 is the app's own data directory and 2 is
					// /mnt; any other position is ignored.
					switch (position) {
					case 0: {
						if (noSD()) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.nosd), Toast.LENGTH_LONG)
									.show();
							return;
						}

						File f = Environment.getExternalStorageDirectory();
						if (f.exists() == false) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.nosd), Toast.LENGTH_LONG)
									.show();
							return;
						}
						rootdir = f.getAbsolutePath();
					}
						break;

					case 1:
						rootdir = "/data/data/" + getPackageName();
						break;

					case 2: {
						rootdir = "/mnt";
						File tf = new File(rootdir);
						if (tf.exists() == false) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.notfound),
									Toast.LENGTH_LONG).show();
							return;
						}
					}
						break;

					default:
						return;
					}
					isInit = false;
					loadFilesInDir(rootdir);
				} else {
					String fna = ((String) getListAdapter().getItem(position)).trim();
					// The header row holds the current path relative to rootdir, and "/" means
					// rootdir itself.
					if (position == 0) {
						if (fna.equals("/")) {
							initListView();
						} else {
							// Moves up by cutting the last segment: with rootdir "/sdcard", header
							// "/DCIM/Camera" gives "/sdcard/DCIM" and header "/DCIM" gives
							// "/sdcard".
							String sdir = rootdir + ((String) getListAdapter().getItem(0)).trim();
							sdir = sdir.substring(0, sdir.lastIndexOf(File.separator));
							loadFilesInDir(sdir);
						}
					} else {
						String firstrow = ((String) getListAdapter().getItem(0)).trim();
						String spath;
						if (firstrow.equals("/")) {
							spath = rootdir + File.separator + ((String) getListAdapter().getItem(position)).trim();
						} else
							spath = rootdir + firstrow + File.separator + ((String) getListAdapter().getItem(position)).trim();
						
						// Rows below dircount are directories and open in place; the rest are
						// images and end the activity.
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
	 * The worker builds rows and never touches views; it posts code 0, 1 or 2 for the handler to
	 * act on.
	 */
	private void loadFilesInDir(final String Dirpath) {
		final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), " . . .");
		Thread tload = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File f = new File(Dirpath);
					int rootdirlen = rootdir.length();
					String curdir = "/";
					// Dirpath must begin with rootdir; when the two are equal the header shows
					// "/".
					if (Dirpath.length() != rootdirlen) {
						curdir = Dirpath.substring(rootdirlen);
					}

					ArrayList<String> al = new ArrayList<String>();
					ArrayList<String> al2 = new ArrayList<String>();
					al.add("     " + curdir);
					
					File[] fs = f.listFiles();
					String subs;
					// The extension test is case-sensitive over the listed spellings: "a.JPG" and
					// "a.jpg" match, but "a.Jpg" does not.
					for (int i = 0; i < fs.length; i++) {
						subs = fs[i].getAbsolutePath();
						subs = subs.substring(subs.lastIndexOf(File.separator) + 1);
						if (fs[i].isDirectory()) {
							al.add(subs);
						} else if (subs.endsWith(".jpg") || subs.endsWith(".png")
								|| subs.endsWith(".jpeg") || subs.endsWith(".bmp")
								|| subs.endsWith(".PNG") || subs.endsWith(".BMP")
								|| subs.endsWith(".JPG") || subs.endsWith(".JPEG")) {
							al2.add(subs);
						}
					}
					
					if (al.size() == 0 && al2.size() == 0) {
						handler.sendEmptyMessage(0);
						return;
					} else {
						// dircount goes with the rows, and the handler sets it when it shows them,
						// because both getView and the click handler read it. Example: header, 2
						// directories and 3 images give dircount 3, and rows 0–2 get the folder
						// icon.
						String[] sa = new String[al.size() + al2.size()];
						int i = 0;
						if (al.size() != 0) {
							Iterator<String> it = al.iterator();
							while (it.hasNext()) {
								sa[i] = it.next();
								i++;
							}
						}
						if (al2.size() != 0) {
							Iterator<String> it2 = al2.iterator();
							while (it2.hasNext()) {
								sa[i] = it2.next();
								i++;
							}
						}
						Message m = handler.obtainMessage();
						m.what = 1;
						m.obj = sa;
						// arg1 is the count of the header and directory rows, which becomes
						// dircount.
						m.arg1 = al.size();
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					// Any exception while listing posts code 2.
					handler.sendEmptyMessage(2);
				} finally {
					// The finally block dismisses the dialog on every path, including the early
					// return when nothing is found.
					pd.dismiss();
				}
			}
	    });
	    tload.start();
	}

	/**
	 * A null path leaves the activity open with no result.
	 */
	private void goPage(String fullpath) {
		Intent it = new Intent();
		if (fullpath != null) {
			it.putExtra("fname", fullpath);
			setResult(RESULT_OK, it);
			finish();
		}
	}

	/**
	 * Asks for confirmation before closing; Cancel only dismisses the dialog.
	 */
	private void onExit() {
		AlertDialog ad = new AlertDialog.Builder(this).setCancelable(true)
				.setTitle(getString(R.string.exit)).setPositiveButton(
						getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								FileBrowserImg.this.finish();
								return;
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	/**
	 * Shows the help layout titled with the app name and version; its exit button closes the
	 * activity.
	 */
	public void dlgHelp() {
		LayoutInflater inflater = getLayoutInflater();
		View content = inflater.inflate(R.layout.help,
				(ViewGroup) findViewById(R.id.llhelp));
		AlertDialog ad = new AlertDialog.Builder(this).setView(content)
				.setIcon(R.drawable.logohandwriting).setTitle(
						getString(R.string.app_name) + " ("
								+ getString(R.string.app_ver) + ")")
				.setPositiveButton(getString(R.string.exit),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								FileBrowserImg.this.finish();
								return;
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}
	
	private void initListView() {
		isInit = true;
		String[] sa = getResources()
				.getStringArray(R.array.int_memory_title);
		ArrayList<String> al = new ArrayList<String>(sa.length);
		al.add(sa[0]);
		al.add(sa[1]);
		al.add(sa[2]);
		fillListView(al);
	}
	
	private void fillListView(ArrayList<String> al) {
		ListAdapter la = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_list_item_1, al);
		setListAdapter(la);
	}

	/**
	 * Rows come from the array in order; rows below dircount show mIcon1 and the rest show no
	 * icon.
	 */
	private class iconAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Bitmap mIcon1;
		private Bitmap mIcon2;

		public iconAdapter(Context context, String[] sa) {
			mInflater = LayoutInflater.from(context);
			mIcon1 = BitmapFactory.decodeResource(context.getResources(),
					android.R.drawable.ic_input_add);
			mIcon2 = BitmapFactory.decodeResource(context.getResources(),
					android.R.drawable.ic_input_get);
			// The array is kept as given, and the row count is its length.
			DATA = sa;
		}

		private String[] DATA;

		@Override
		public int getCount() {
			return DATA.length;
		}

		public Object getItem(int position) {
			return DATA[position];
		}

		/**
		 * Row ids are the positions, since the rows have no other key.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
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
			// Setting null clears an icon that a recycled directory row may still show.
			holder.icon.setImageBitmap((position < dircount) ? mIcon1 : null);

			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}
}
