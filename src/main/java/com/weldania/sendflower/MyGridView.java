/*
 * Shows a grid of flower pictures, either the fixed set of drawables packaged with the app or the
 * image files of a folder chosen by the user, and opens ImgTools_addText for the picture tapped.
 * The folder arrives as the "imgdir" extra on the starting intent or as the result of DirBrowser.
 * bDefaultPhotoDir and imgList, filled by getImgList, decide which inner adapter setGridView
 * installs and what goShowAPhoto passes on. The chosen folder is written to shared preferences
 * whenever it changes and on every stop. When a network is present at creation, an AdMob banner is
 * stacked above the grid.
 */
package com.weldania.sendflower;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyGridView extends Activity {
    /**
     * Folder whose images are shown; null or empty means the packaged set. It is replaced when
     * DirBrowser returns a folder and is saved by saveImgDir.
     */
    private String imgdir = null;

    // 是否默认相片目录
    private boolean bDefaultPhotoDir = true;

    /**
     * Paths of the image files in imgdir. ImageAdapter reads this list for both its count and its
     * decoding, and goShowAPhoto maps a grid position to a path through it, so it must be refilled
     * before the adapter is set, as setGridView does.
     */
    private List<String> imgList = null;

    // AdMob banner, only created when a network is available
    private AdView av;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Window features must be requested before setContentView, which is why this comes first
        // and the icon drawable is only assigned after the content is set.
        window.requestFeature(Window.FEATURE_LEFT_ICON);

        // Checked once, at creation. With a network, the layout is built by hand as a vertical
        // LinearLayout holding the banner above the inflated grid layout, and the window goes
        // fullscreen. Without one, the plain layout is used and av stays null.
        if (isNetworkAvailable()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);

            LayoutInflater factory = getLayoutInflater();
            View view = factory.inflate(R.layout.mygridview,
                    (ViewGroup) findViewById(R.id.ll));

            // connect to AdMob start
            av = new AdView(this, AdSize.BANNER, getString(R.string.admobid));
            ll.addView(av);
            ll.addView(view);
            setContentView(ll);

            // show real ads
            AdRequest adRequest = new AdRequest();
            av.loadAd(adRequest);
            // connect to AdMob end
        } else {
            setContentView(R.layout.mygridview);
        }

        window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.logo48);

        String title = (String) getTitle();

        Intent i = getIntent();
        imgdir = i.getStringExtra("imgdir");
        // A missing or empty extra selects the packaged pictures and keeps the activity's own
        // title. Any other value is taken as a folder path and shown as the title.
        if (imgdir == null || imgdir.length() == 0) {
            bDefaultPhotoDir = true;
        } else {
            bDefaultPhotoDir = false;
            title = imgdir;
        }
        setTitle(title);
        setGridView();
    }

    // 装载网格视图
    private void setGridView() {
        // In folder mode the list is rebuilt first. When it comes out empty, an empty adapter is
        // set, a toast is shown and DirBrowser is opened, returning before the click listener is
        // attached, so the grid is refreshed only through onActivityResult. Also called from the
        // reload menu item and after DirBrowser returns.
        GridView gridview = (GridView) findViewById(R.id.GridView01);

        if (bDefaultPhotoDir) {
            gridview.setAdapter(new ImageAdapter_default(this));
        } else {
            getImgList();// 初始化imgList这个变量
            // An empty folder leaves the grid empty while the folder browser opens.
            if (imgList == null || imgList.size() == 0) {
                // 保存的相片目录中没有图片
                gridview.setAdapter(new ImageAdapter(this));
                Toast.makeText(getApplicationContext(),
                        getString(R.string.nophoto), Toast.LENGTH_SHORT).show();
                goDirBrowser();
                return;
            }
            gridview.setAdapter(new ImageAdapter(this));
        }

        // Each tap hands the grid position to goShowAPhoto, which reads it as a drawable index or
        // as an index into imgList, depending on the mode.
        gridview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                goShowAPhoto(position);
            }
        });
    }

    /**
     * Lists imgdir one level deep, keeping the paths whose names end in one of the six spellings
     * checked below. The list is reset first, so a missing or unreadable folder (listFiles
     * returning null) leaves it empty rather than stale.
     */
    private void getImgList() {
        imgList = new ArrayList<String>();
        File dir = new File(imgdir);
        File[] files = dir.listFiles();
        // the directory may be missing or unreadable
        if (files == null) {
            return;
        }

        File imgDir_i = null;

        for (int i = 0; i < files.length; i++) {
            imgDir_i = files[i];
            String fn = imgDir_i.getPath();
            // The suffix test is case-sensitive, so only all-lower or all-upper spellings pass:
            // photo.JPG and photo.jpeg are kept, photo.Jpg is not.
            if (fn.endsWith("jpg") || fn.endsWith("png") || fn.endsWith("jpeg")
                    || fn.endsWith("JPG") || fn.endsWith("PNG")
                    || fn.endsWith("JPEG")) {
                imgList.add(imgDir_i.getPath());
            }
        }
    }

    /**
     * The editor receives either the grid position as "imgidx" for the packaged set or the full
     * file path as "fname" for a folder. Request code 0 is shared with goDirBrowser, and
     * onActivityResult does not check the code, so a RESULT_OK from the editor goes through the
     * same handling.
     */
    private void goShowAPhoto(int idx) {
        Intent intent = new Intent();
        intent.setClass(this, ImgTools_addText.class);
        if (bDefaultPhotoDir) {
            intent.putExtra("imgidx", idx);
        } else {
            intent.putExtra("fname", imgList.get(idx));
        }
        startActivityForResult(intent, 0);
    }

    private void goDirBrowser() {
        Intent intent = new Intent();
        intent.setClass(this, DirBrowser.class);
        // The value 3 is cast to byte so the "whichapp" extra is stored with byte type.
        intent.putExtra("whichapp", (byte) 3);
        startActivityForResult(intent, 0);
    }

    /**
     * Only RESULT_OK changes anything. With no data or no "imgdir" extra, the activity switches to
     * the packaged pictures and leaves the title as it was. A returned folder becomes imgdir, the
     * title and the saved preference. Either way the grid is rebuilt, so picking another empty
     * folder opens DirBrowser again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                bDefaultPhotoDir = true;
            } else {
                String dir = data.getStringExtra("imgdir");
                if (dir == null) {
                    bDefaultPhotoDir = true;
                } else {
                    bDefaultPhotoDir = false;
                    imgdir = dir;
                    setTitle(imgdir);

                    saveImgDir();
                }
            }
            setGridView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves on every stop, so a folder given only through the starting intent is also stored.
        saveImgDir();
    }

    /**
     * Writes imgdir under the key "imgdir" in a private preferences file named by the app_name
     * string; commit writes synchronously before returning.
     */
    private void saveImgDir() {
        SharedPreferences sp = getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("imgdir", imgdir);
        editor.commit();
    }

    /**
     * Reads the same file and key that saveImgDir writes, giving null when nothing is stored.
     */
    private String getImgDir() {
        SharedPreferences sp = getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);
        return sp.getString("imgdir", null);
    }

    /**
     * Returning true lets the inflated menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menugridv, menu);
        return true;
    }

    /**
     * Handled items return true; any other id falls back to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
        case R.id.mndirbrowser:
            goDirBrowser();
            break;

        case R.id.mnreload:
            setGridView();
            break;

        // The exit item does not close the activity itself; it opens the help dialog, whose exit
        // button calls finish.
        case R.id.mnexit:
            showDlgHelp();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    // 显示帮助对话框, 可从中退出
    public void showDlgHelp() {
        // 自定义布局
        LayoutInflater factory = getLayoutInflater();
        // 获取自定义布局上面的部件
        final View view = factory.inflate(R.layout.help,
                (ViewGroup) findViewById(R.id.llhelp));

        // The positive button carries the cancel label and only dismisses the dialog; the negative
        // button, labelled exit, finishes this activity.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setIcon(R.drawable.applogo).setView(view)
                .setPositiveButton(getString(R.string.cancel), null)
                .setNegativeButton(getString(R.string.exit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                finish();
                            }
                        });

        dlg.show();
    }

    // Check network availability
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true whenever getActiveNetworkInfo yields an object, without asking whether that
        // network reports being connected.
        if (activeNetInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * av exists only when a network was present in onCreate, hence the null check before releasing
     * it.
     */
    @Override
    public void onDestroy() {
        // 释放广告视图
        if (av != null)
            av.destroy();
        super.onDestroy();
    }

    /**
     * Adapter over the outer activity's imgList. It holds no copy, so getCount and getView see
     * whichever list getImgList last built. Items and ids are not used: getItem returns null and
     * every id is 0.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;

        }

        public int getCount() {
            return imgList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * A new ImageView and a new bitmap are made on every call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(mContext);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decodes at one eighth of each side, so a 4000 x 3000 photo becomes a 500 x 375
            // bitmap, 1/64 of the pixels.
            opt.inSampleSize = 8;
            Bitmap bm = BitmapFactory.decodeFile(imgList.get(position), opt);

            imageView.setImageBitmap(bm);
            // Each cell is 102 by 120 pixels, the same as in the packaged adapter; FIT_CENTER
            // keeps the picture's aspect ratio inside that box.
            imageView.setLayoutParams(new GridView.LayoutParams(102, 120));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(1, 1, 1, 1);

            return imageView;
        }
    }

    // 默认目录相片的适配器
    public class ImageAdapter_default extends BaseAdapter {
        /**
         * Adapter over the pictures packaged as drawables, addressed by position through mygetId.
         */
        private Context mContext;

        public ImageAdapter_default(Context c) {
            mContext = c;
        }

        /**
         * The count is parsed from the imgcnt string resource, and a non-numeric value throws
         * NumberFormatException when the grid asks for it. Positions from 72 upward still get
         * cells, but mygetId gives them the app logo.
         */
        public int getCount() {
            return Integer.parseInt(getString(R.string.imgcnt));
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            // The drawable resource id doubles as the item id.
            return mygetId(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(mContext);
            // adjust the size of displayed pictures
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A sample size of 4 keeps one pixel in four along each side, so a 1200 x 800 source
            // decodes at 300 x 200, one sixteenth of the pixels.
            opt.inSampleSize = 4;
            Bitmap bm = BitmapFactory.decodeResource(getResources(),
                    mygetId(position), opt);
            imageView.setImageBitmap(bm);
            imageView.setLayoutParams(new GridView.LayoutParams(102, 120));

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(1, 1, 1, 1);

            return imageView;
        }

        // 根据数组号回传响应id
        private int mygetId(int position) {
            // Maps positions 0 to 71 to drawables f0 to f71 in order; for example, position 5
            // gives f5. Any other position, negative ones included, falls through the switch and
            // keeps this applogo default.
            int iresid = R.drawable.applogo;
            switch (position) {
            case 0:
                iresid = R.drawable.f0;
                break;
            case 1:
                iresid = R.drawable.f1;
                break;
            case 2:
                iresid = R.drawable.f2;
                break;
            case 3:
                iresid = R.drawable.f3;
                break;
            case 4:
                iresid = R.drawable.f4;
                break;
            case 5:
                iresid = R.drawable.f5;
                break;
            case 6:
                iresid = R.drawable.f6;
                break;
            case 7:
                iresid = R.drawable.f7;
                break;
            case 8:
                iresid = R.drawable.f8;
                break;
            case 9:
                iresid = R.drawable.f9;
                break;
            case 10:
                iresid = R.drawable.f10;
                break;
            case 11:
                iresid = R.drawable.f11;
                break;
            case 12:
                iresid = R.drawable.f12;
                break;
            case 13:
                iresid = R.drawable.f13;
                break;
            case 14:
                iresid = R.drawable.f14;
                break;
            case 15:
                iresid = R.drawable.f15;
                break;
            case 16:
                iresid = R.drawable.f16;
                break;
            case 17:
                iresid = R.drawable.f17;
                break;
            case 18:
                iresid = R.drawable.f18;
                break;
            case 19:
                iresid = R.drawable.f19;
                break;
            case 20:
                iresid = R.drawable.f20;
                break;
            case 21:
                iresid = R.drawable.f21;
                break;
            case 22:
                iresid = R.drawable.f22;
                break;
            case 23:
                iresid = R.drawable.f23;
                break;
            case 24:
                iresid = R.drawable.f24;
                break;
            case 25:
                iresid = R.drawable.f25;
                break;
            case 26:
                iresid = R.drawable.f26;
                break;
            case 27:
                iresid = R.drawable.f27;
                break;
            case 28:
                iresid = R.drawable.f28;
                break;
            case 29:
                iresid = R.drawable.f29;
                break;
            case 30:
                iresid = R.drawable.f30;
                break;
            case 31:
                iresid = R.drawable.f31;
                break;
            case 32:
                iresid = R.drawable.f32;
                break;
            case 33:
                iresid = R.drawable.f33;
                break;
            case 34:
                iresid = R.drawable.f34;
                break;
            case 35:
                iresid = R.drawable.f35;
                break;
            case 36:
                iresid = R.drawable.f36;
                break;
            case 37:
                iresid = R.drawable.f37;
                break;
            case 38:
                iresid = R.drawable.f38;
                break;
            case 39:
                iresid = R.drawable.f39;
                break;
            case 40:
                iresid = R.drawable.f40;
                break;
            case 41:
                iresid = R.drawable.f41;
                break;
            case 42:
                iresid = R.drawable.f42;
                break;
            case 43:
                iresid = R.drawable.f43;
                break;
            case 44:
                iresid = R.drawable.f44;
                break;
            case 45:
                iresid = R.drawable.f45;
                break;
            case 46:
                iresid = R.drawable.f46;
                break;
            case 47:
                iresid = R.drawable.f47;
                break;
            case 48:
                iresid = R.drawable.f48;
                break;
            case 49:
                iresid = R.drawable.f49;
                break;
            case 50:
                iresid = R.drawable.f50;
                break;
            case 51:
                iresid = R.drawable.f51;
                break;
            case 52:
                iresid = R.drawable.f52;
                break;
            case 53:
                iresid = R.drawable.f53;
                break;
            case 54:
                iresid = R.drawable.f54;
                break;
            case 55:
                iresid = R.drawable.f55;
                break;
            case 56:
                iresid = R.drawable.f56;
                break;
            case 57:
                iresid = R.drawable.f57;
                break;
            case 58:
                iresid = R.drawable.f58;
                break;
            case 59:
                iresid = R.drawable.f59;
                break;
            case 60:
                iresid = R.drawable.f60;
                break;
            case 61:
                iresid = R.drawable.f61;
                break;
            case 62:
                iresid = R.drawable.f62;
                break;
            case 63:
                iresid = R.drawable.f63;
                break;
            case 64:
                iresid = R.drawable.f64;
                break;
            case 65:
                iresid = R.drawable.f65;
                break;
            case 66:
                iresid = R.drawable.f66;
                break;
            case 67:
                iresid = R.drawable.f67;
                break;
            case 68:
                iresid = R.drawable.f68;
                break;
            case 69:
                iresid = R.drawable.f69;
                break;
            case 70:
                iresid = R.drawable.f70;
                break;
            case 71:
                iresid = R.drawable.f71;
                break;

            default:
            }
            return iresid;
        }
    }

}
