/*
 * Lets the user place editable text over a bundled flower picture or a photo file, save the result
 * as a PNG and pass it to an email screen. onCreate decodes a file named by the "fname" extra, or
 * else a drawable chosen by "imgidx", and installs MyView, which draws the bitmap and then the
 * text. Touching the view opens an option dialog whose entries change the text, size, colour or
 * rotation, or delete or swap the photo. The fields txt, txtSize, txtColor, x1, y1 and deg are
 * state that the dialogs write and onDraw reads after invalidate(). Saving needs a directory kept
 * in shared preferences; if none is stored, DirBrowser runs with request code 2 and
 * onActivityResult completes the save.
 */
package com.weldania.sendflower;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

public class ImgTools_addText extends Activity
{
	/**
	 * Set while the option or rotate dialog is open, and cleared by their buttons and by any key
	 * press.
	 */
	private boolean bdlgOpOn=false;
	private MyView myview;
	/**
	 * Text size in pixels, starting at 15; dlgSetTxtsize only accepts values from 5 to 300.
	 */
	private int txtSize=15, txtColor=Color.CYAN;
	/**
	 * x1,y1 is the baseline of the first text line and also the rotation pivot. deg is set only by
	 * dlgRotateOp; while it holds the sentinel, onDraw skips rotation.
	 */
	private int x1=1, y1=20, deg=-361; //-361 means not set
	/**
	 * A null fn means a bundled drawable is shown. After a new photo is picked, fn holds that
	 * file's path, so deletion targets it.
	 */
	private String txt, fn=null;
	/**
	 * Stays null if decoding fails; onDraw and onActivityResult both check for that.
	 */
	private Bitmap bmp=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent it=getIntent();
		// An intent without "fname" falls back to the drawable index, which defaults to 0.
		fn=it.getStringExtra("fname");
		if(fn==null)
		{
			int idx=it.getIntExtra("imgidx", 0);
			// mygetId maps indexes 0 to 71 to pictures and any other value to the app logo.
			bmp=BitmapFactory.decodeResource(getResources(), mygetId(idx));
		}
		else
		{
			// loadPhoto calls finish() and returns null when the file's bounds cannot be read.
			bmp=loadPhoto(fn);
		}
		// Starting text from resources; dlgChangeTxt replaces it with user input.
		txt=getString(R.string.initwords);
		myview=new MyView(this);
		setContentView(myview);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
	/**
	 * Uses the same screen-based subsampling as loadPhoto, but reads the fn field and assigns bmp
	 * directly instead of returning a bitmap.
	 */
	private void loadPhoto2()
	{
		BitmapFactory.Options o=new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fn, o); 
		if(o.outWidth>0 && o.outHeight>0)
		{
			int scale=1;
			Display display = getWindowManager().getDefaultDisplay();
			int screenW = display.getWidth();
			int screenH = display.getHeight();
			if(o.outWidth<=(1*screenW) && o.outHeight<=(1*screenH)) //normal size, not too big
			{
				// The full-size decode is used when the photo fits within the screen.
				bmp=BitmapFactory.decodeFile(fn, null);
			}
			else //a big photo
			{
				int width_tmp=o.outWidth, height_tmp=o.outHeight;
				while (true) 
				{ 
					if (width_tmp < (int)(1.5*screenW) || height_tmp < (1*screenH))
					{
						break; 
					} 
					width_tmp /= 2; 
					height_tmp /= 2; 
					scale*=2; 
				}
				BitmapFactory.Options o2=new BitmapFactory.Options();
				o2.inSampleSize=scale;
				bmp=BitmapFactory.decodeFile(fn, o2);
			}
		}
		else finish();
	}
	/**
	 * The new instance gets no extras, so its onCreate loads drawable index 0 with the default
	 * text, size, colour and position.
	 */
	private void restart() 
	{
		finish();
		Intent it=new Intent();
		it.setClass(getApplicationContext(), ImgTools_addText.class);
		startActivity(it);
	}
	
	/**
	 * Inflates the help layout. Cancel only dismisses the dialog; Exit finishes the activity.
	 */
	public void showDlgHelp()
	{
		LayoutInflater factory=getLayoutInflater();
		View content=factory.inflate(R.layout.help, (ViewGroup)findViewById(R.id.llhelp));
		
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)+" "+getString(R.string.app_ver))
			.setView(content).setPositiveButton(getString(R.string.cancel), null)
			.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {finish(); }
			})
			.show();
	}
	
	/**
	 * Each field below 10 gets a leading zero; for example, hour 9 and minute 5 become "0905". The
	 * parameter i selects the format and is then reused as scratch for each field.
	 */
	public String sYYMMDD(int i) //7: yyyy-MM-dd, 9: yyyyMMddHHmmss, else null
	{
		Date dt=new Date();
		Calendar ca=Calendar.getInstance();
		ca.setTime(dt);
		String s=null;
		switch(i)
		{
			case 7:
				s=""+ca.get(Calendar.YEAR)+"-";
				i=ca.get(Calendar.MONTH)+1;//January is 0
				s+=(i<10?"0"+i:""+i);
				s+="-";
				i=ca.get(Calendar.DATE);
				s+=(i<10?"0"+i:""+i);
				break;
			case 9:
				s=""+ca.get(Calendar.YEAR);
				i=ca.get(Calendar.MONTH)+1;//January is 0
				s+=(i<10?"0"+i:""+i);
				i=ca.get(Calendar.DATE);
				s+=(i<10?"0"+i:""+i);
				i=ca.get(Calendar.HOUR_OF_DAY);
				s+=(i<10?"0"+i:""+i);
				i=ca.get(Calendar.MINUTE);
				s+=(i<10?"0"+i:""+i);
				i=ca.get(Calendar.SECOND);
				s+=(i<10?"0"+i:""+i);
				break;
		}
		return s;
	}
	
	/**
	 * x,y is the touch point. The item order must match switch cases 0 to 6, and OK moves the text
	 * anchor to that point.
	 */
	private void dlgAddTextOp(final int x, final int y)
	{
		bdlgOpOn=true;
		final CharSequence[] items=
				{
					getString(R.string.change)+" "+getString(R.string.text)
					,getString(R.string.change)+" "+getString(R.string.textsize)
					,getString(R.string.change)+" "+getString(R.string.textcolor)
					,getString(R.string.rotate)+" "+getString(R.string.text)
					,getString(R.string.lbldel)+" "+getString(R.string.photo)
					,getString(R.string.change)+" "+getString(R.string.photo)
					,"--- "+getString(R.string.back)+" ---"
				};
		new AlertDialog.Builder(this).setTitle(getString(R.string.movetextto)+" ("+x+","+y+")?")
		.setIcon(R.drawable.applogo)
		.setItems(items, new DialogInterface.OnClickListener() 
		{
           public void onClick(DialogInterface dialog, int which) 
           {
        	   switch(which)
        	   {
        	       case 0:
        	    	   dlgChangeTxt();
        	    	   break;
        	       case 1:
        	    	   dlgSetTxtsize();
        	    	   break;
               	   case 2:
               		   dlgSetTxtcolor();
               		   break;
               	   case 3:
               		   dlgRotateOp();
               		   break;
               	   // Deletion is only offered for a photo file. For a drawable, a toast is shown
               	   // and the return skips clearing bdlgOpOn.
               	   case 4:
               		   if(fn!=null && fn.length()!=0) 
               		   {
               			   confirmDelFile();
               			   break;
               		   }
            		   Toast.makeText(getApplicationContext(), getString(R.string.cancel), Toast.LENGTH_SHORT).show();
               		   return;
               	   case 5:
               		   goDirFileBrowser();
               		   break;
               	   case 6:
               		   dlgExitOrCancel();
               		   break;
        	   }
        	   // The handlers above only open further dialogs, so the flag is cleared at once, not
        	   // when those dialogs close.
        	   bdlgOpOn=false;
           }
        })
        .setPositiveButton(getString(R.string.ok), 
                new DialogInterface.OnClickListener() 
			{
			 @Override
             public void onClick(DialogInterface dialog, int whichButton) 
			 {
				 // onDraw both draws and rotates around x1,y1, so rotated text pivots about its
				 // new position.
				 x1=x; y1=y;
            	 myview.invalidate();
				 bdlgOpOn=false;
             }
        })
        .setNeutralButton(getString(R.string.sendemail), new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which)
        	{
        		// With no saved directory, DirBrowser is started and the save continues in
        		// onActivityResult under request code 2. Only the else branch clears the flag.
        		String imgdir=getImgDir();
        		if(imgdir==null)
        		{
        			Toast.makeText(getApplicationContext(), getString(R.string.picksavingdir), Toast.LENGTH_LONG).show();
	       			goDirBrowser();
        		}
        		else
        		{
        			String fpath=savePic(imgdir);
        			if(fpath==null)
        				Toast.makeText(getApplicationContext(), getString(R.string.cancel), Toast.LENGTH_SHORT).show();
        			else goEmail(fpath);
        			bdlgOpOn=false;
        		}
        	}
        })
		.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) {}
        })
        .show();
	}
	
	/**
	 * Either button clears the dialog flag; Exit also finishes the activity.
	 */
	public void dlgExitOrCancel()
	{
		new AlertDialog.Builder(this).setTitle(getString(R.string.exit)+" ?")
        .setIcon(R.drawable.exit)
        .setPositiveButton(getString(R.string.exit), 
        new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	bdlgOpOn=false;
            	finish();
            }
        })
        .setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	bdlgOpOn=false;
            }
        })
        .show();
	}
	
	/**
	 * Here width_tmp/screenW is integer division before widening to float, so the ratios are whole
	 * numbers; for example, 700/480 gives 1. inSampleSize is always scale*2, so even a photo
	 * smaller than the screen is decoded at half size. Its loop threshold is 1.2 screen widths,
	 * where loadPhoto uses 1.5.
	 */
	private void loadPhoto_old()
	{
		BitmapFactory.Options o=new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fn, o); 
		int width_tmp=o.outWidth, height_tmp=o.outHeight; 
		if(width_tmp>0 && height_tmp>0) //is a photo file
		{
			int scale=1;
			Display display = getWindowManager().getDefaultDisplay();
			int screenW = display.getWidth();             
			int screenH = display.getHeight(); 
			float fratiox=width_tmp/screenW, fratioy=height_tmp/screenH;
			if(fratiox<1 && fratioy<1) {} //it's a very little photo,do not scale it
			else
			{
				while (true) 
				{ 
					if (width_tmp < (int)(1.2*screenW) || height_tmp < (1*screenH))
					{
						break; 
					} 
					width_tmp /= 2; 
					height_tmp /= 2; 
					scale*=2; 
				}
			}
			// Requests a garbage collection before the large decode.
			System.gc();
			BitmapFactory.Options o2=new BitmapFactory.Options();
			o2.inSampleSize=scale*2;
			bmp=BitmapFactory.decodeFile(fn, o2);
		}
		else finish();
	}
	
	/**
	 * Two passes: the first uses inJustDecodeBounds to read only the dimensions, and the second
	 * decodes pixels with a power-of-two inSampleSize picked from the screen size.
	 */
	private Bitmap loadPhoto(String fn)
	{
		Bitmap bitmap=null;
		BitmapFactory.Options o=new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fn, o); 
		if(o.outWidth>0 && o.outHeight>0)
		{
			int scale=1;
			Display display = getWindowManager().getDefaultDisplay();
			int screenW = display.getWidth();
			int screenH = display.getHeight();
			// A photo no larger than the screen in both dimensions is decoded at full size.
			if(o.outWidth<=(1*screenW) && o.outHeight<=(1*screenH)) //normal size, not too big
			{
				bitmap=BitmapFactory.decodeFile(fn, null);
			}
			else //a big photo
			{
				int width_tmp=o.outWidth, height_tmp=o.outHeight;
				while (true) 
				{ 
					// Example on a 480x800 screen with a 3000x4000 photo: 3000x4000, 1500x2000 and
					// 750x1000 each fail both tests (width not under 720, height not under 800),
					// 375x500 passes, so the loop ends with scale 8. The loop stops once either
					// dimension drops below its threshold.
					if (width_tmp < (int)(1.5*screenW) || height_tmp < (1*screenH))
					{
						break; 
					} 
					width_tmp /= 2; 
					height_tmp /= 2; 
					scale*=2; 
				}
				BitmapFactory.Options o2=new BitmapFactory.Options();
				o2.inSampleSize=scale;
				bitmap=BitmapFactory.decodeFile(fn, o2);
			}
		}
		else finish();
		return bitmap;
	}
	
	/**
	 * Request code 0 is handled by the non-2 branch of onActivityResult.
	 */
	private void goDirFileBrowser()
	{
		Intent it=new Intent();
		it.setClass(getApplicationContext(), FileBrowserImg.class);
		startActivityForResult(it, 0);
	}
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Request code 2 is the directory picker started by goDirBrowser; any other code is
    	// treated as the photo picker.
    	if(requestCode==2)
    	{
    		if(resultCode==Activity.RESULT_OK) 
        	{
				String imgdir=data.getStringExtra("imgdir");
				if(imgdir==null)
					Toast.makeText(getApplicationContext(), getString(R.string.cancel), Toast.LENGTH_SHORT).show();
				else
				{
					String fpath=savePic(imgdir);
					if(fpath==null)
						Toast.makeText(getApplicationContext(), getString(R.string.cancel), Toast.LENGTH_SHORT).show();
					else 
					{
						goEmail(fpath);
						// The directory is stored only after a successful save, so a failed save
						// leaves the preference unset.
						saveImgDir(imgdir);
					}
				}
        	} 
        	else
         	   Toast.makeText(getApplicationContext(), getString(R.string.cancel), Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
        	if(resultCode!=Activity.RESULT_OK) //Activity.RESULT_CANCELED try again
        	{
        		Toast.makeText(getApplicationContext(), getString(R.string.cancel), Toast.LENGTH_SHORT).show();
        		// If no image is loaded yet, the file picker reopens, so a cancel never leaves the
        		// screen empty.
        		if(bmp==null)
        			goDirFileBrowser();
        	}
        	else
        	{
    			String fname=data.getStringExtra("fname");
    			if(fname==null)
    			{
    				Toast.makeText(getApplicationContext(), getString(R.string.cancel), Toast.LENGTH_SHORT).show();
    				goDirFileBrowser();
    			}
    			else
    			{
    				// Decoding runs before fn is updated, so fn always names the file that
    				// produced bmp. A failed decode finishes the activity.
    				bmp=loadPhoto(fname);
        			myview.invalidate();
    				fn=fname;
    			}
        	}
    	}
    }

	/**
	 * Reached from the rotate dialog's negative button. All three buttons clear the dialog flag.
	 */
	public void dlgOpenFileOrExitOrCancel()
	{
		new AlertDialog.Builder(this).setTitle(getString(R.string.change)+" "+getString(R.string.photo)+" ?")
		.setPositiveButton(getString(R.string.openfile), 
        new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	goDirFileBrowser();
            	bdlgOpOn=false;
            }
        })
		.setNeutralButton(getString(R.string.exit), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				bdlgOpOn=false;
				finish();
			}
		})
		.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            	bdlgOpOn=false;
            }
        })
        .show();
	}
	
	/**
	 * The whole content view: the bitmap is drawn unscaled at the origin, then the text over it.
	 */
	class MyView extends View
	{
		private Paint p=new Paint(); 

		public MyView(Context context)
		{
			super(context);
		}

		@Override
		protected void onDraw(Canvas c)
		{
			// The paint is reconfigured on every draw, so new txtColor and txtSize values appear
			// after invalidate().
			p.setColor(txtColor);
			p.setTextSize(txtSize);
			if(bmp!=null) c.drawBitmap(bmp, 0, 0, null);
			if(deg!=-361)
			{
				// Save and restore limit the rotation to the text; later drawing and the next
				// frame use an unrotated canvas.
				c.save();
				c.rotate(deg, x1, y1);
				myDrawTextMultiLines(c, txt, x1, y1, p);
				c.restore();
			}
			else
			{
				myDrawTextMultiLines(c, txt, x1, y1, p);
			}
		}

		/**
		 * Splits on newlines and moves each following baseline down by the line height plus 5 px.
		 * Since ascent is negative, if ascent is -14 and descent is 4, each line moves 14+4+5 = 23
		 * px.
		 */
		private void myDrawTextMultiLines(Canvas c, String str, float x, float y,Paint p)  
		{  
		     for (String s: str.split("\n"))  
		     {  
		          c.drawText(s, x, y, p);  
		          y += -p.ascent () + p.descent();  
		          y += 5;
		     }  
		} 
		
		/**
		 * Only ACTION_DOWN opens the option dialog. Returning true consumes every event, so moves
		 * and ups in the same gesture open nothing more.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			int x_tmp, y_tmp, action=event.getAction();
			switch(action)
			{
				case MotionEvent.ACTION_DOWN:
					x_tmp=(int)event.getX();
					y_tmp=(int)event.getY();
					dlgAddTextOp(x_tmp, y_tmp);
					break;
			}
			return true;
		}
	}
	
	/**
	 * Clears the dialog flag before the default key handling, so Back still behaves as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		bdlgOpOn=false;
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * idx is the position chosen in the colorid array; any index outside 0 to 8 stays red.
	 */
	private int getColorInt(int idx)
	{
		int colorInt=Color.RED;
		switch(idx)
		{
			case 0: colorInt=Color.RED; break;
			case 1: colorInt=Color.GREEN; break;
			case 2: colorInt=Color.BLUE; break;
			case 3: colorInt=Color.GRAY; break;
			case 4: colorInt=Color.YELLOW; break;
			case 5: colorInt=Color.CYAN; break;
			case 6: colorInt=Color.MAGENTA; break;
			case 7: colorInt=Color.BLACK; break;
			case 8: colorInt=Color.WHITE; break;
		}
		return colorInt;
	}
	
	public void dlgSetTxtcolor()
	{
		// The array's order must match the cases in getColorInt.
		CharSequence[] items=getResources().getStringArray(R.array.colorid);
		
		new AlertDialog.Builder(this).setTitle(getString(R.string.set)+" "+getString(R.string.textcolor))
		.setItems(items, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	txtColor=getColorInt(which);
            	myview.invalidate();
            }
        })
        .setNegativeButton(getString(R.string.cancel),null)
        .show();
	}
	
	/**
	 * The field starts with the current size. Empty or out-of-range input leaves txtSize unchanged
	 * and shows a cancel toast.
	 */
	public void dlgSetTxtsize()
	{
		LinearLayout ll=new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText et1=new EditText(this);
		et1.setInputType(InputType.TYPE_CLASS_NUMBER);
		et1.setHint("    (5-300)");
		et1.setText(""+txtSize);
		ll.addView(et1); 
		
		new AlertDialog.Builder(this).setView(ll).setTitle(getString(R.string.set)+" "+getString(R.string.textsize)+" (5-300)")
		.setPositiveButton(getString(R.string.ok), 
                new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
            {
				  Context ctx=getApplicationContext();
                  String sv=et1.getText().toString().trim();
                  if(sv.equals("")) Toast.makeText(ctx, getString(R.string.cancel), Toast.LENGTH_SHORT).show();
                  else
                  {
                	  int isize;
                	  try
                	  {
                		  isize = Integer.parseInt(sv);
                	  }
                	  catch(NumberFormatException e)
                	  {
                		  isize = -1; //too many digits, treated as out of range
                	  }
                	  // Both bounds are inclusive: 5 and 300 are accepted, while 4 and 301 are
                	  // rejected.
                	  if(isize<5 || isize>300) Toast.makeText(ctx, getString(R.string.cancel)+":", Toast.LENGTH_SHORT).show();
                	  else
                	  {
                		  txtSize=isize;
	                	  myview.invalidate();
                	  }
                  }
            }
        })
        .setNegativeButton(getString(R.string.cancel),null)
        .show();
	}
	
	/**
	 * Multi-line input is allowed; the line breaks become separate lines in myDrawTextMultiLines.
	 */
	public void dlgChangeTxt()
	{
		LinearLayout ll=new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText et1=new EditText(this);
		et1.setInputType(InputType.TYPE_CLASS_TEXT);
		et1.setSingleLine(false);
		et1.setText(txt);
		ll.addView(et1); 
		
		new AlertDialog.Builder(this).setView(ll).setIcon(R.drawable.applogo).setTitle(getString(R.string.change)+" "+getString(R.string.text))
		.setPositiveButton(getString(R.string.ok), 
                new DialogInterface.OnClickListener() 
	    {
			public void onClick(DialogInterface dialog, int whichButton) 
            {
				  Context ctx=getApplicationContext();
                  // Trimming removes leading and trailing blank lines and spaces, and
                  // whitespace-only input is rejected, so txt never becomes empty here.
                  String sv=et1.getText().toString().trim();
                  if(sv.equals("")) Toast.makeText(ctx, getString(R.string.cancel), Toast.LENGTH_SHORT).show();
                  else
                  {
                	  txt=sv;
                	  myview.invalidate();
                  }
            }
        })
        .setNegativeButton(getString(R.string.cancel),null)
        .show();
	}
	
	/**
	 * Returns the written file's absolute path, or null when the directory does not exist or
	 * writing fails.
	 */
	private String savePic(String dir)
	{
		String fnbg=null;
		File f=new File(dir);
		if(!f.exists()) return fnbg;
        // Each side is the larger of the view and the bitmap, so a bitmap extending past the view
        // is still saved whole.
        int w=Math.max(myview.getWidth(), bmp.getWidth());
        int h=Math.max(myview.getHeight(), bmp.getHeight());
        Bitmap b=Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas c=new Canvas(b);
        myview.draw(c);
		try
		{
			// The name has one-second resolution, so two saves in the same second to the same
			// directory reuse the name.
			fnbg=f.getAbsolutePath()+File.separator+sYYMMDD(9)+".png";
			FileOutputStream fos=new FileOutputStream(fnbg);
			if(fos!=null)
			{
				// PNG is lossless, so the quality argument 85 is ignored by compress.
				b.compress(Bitmap.CompressFormat.PNG, 85, fos);
				fos.flush(); fos.close();
				Toast.makeText(getApplicationContext(), getString(R.string.saved)+": "+fnbg.substring(fnbg.lastIndexOf(File.separator)+1), Toast.LENGTH_SHORT).show();
			}
			else fnbg=null;
		}
		catch(Exception e)
		{
			// Any failure while opening or writing the file yields null; the callers then show a
			// cancel toast.
			fnbg=null;
			Toast.makeText(getApplicationContext(), getString(R.string.failed), Toast.LENGTH_SHORT).show();
		}
		return fnbg;
	}
	
	/**
	 * The seek bar's progress is mirrored into degval as text, and the Rotate button parses that
	 * text back.
	 */
	public void dlgRotateOp() 
	{
		bdlgOpOn=true;
		LayoutInflater factory=getLayoutInflater();
		final View content=factory.inflate(R.layout.img_rotate, (ViewGroup)findViewById(R.id.llimgrotate));
		final TextView degval=(TextView)content.findViewById(R.id.degval);
		SeekBar sb=(SeekBar)content.findViewById(R.id.sbdeg);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					degval.setText("" + progress);
				}

				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			}
			);
	    new AlertDialog.Builder(this).setTitle(getString(R.string.rotate)+" "+getString(R.string.text))
	    .setView(content)
	    .setPositiveButton(getString(R.string.rotate), new DialogInterface.OnClickListener() 						
		{
			public void onClick(DialogInterface dialog, int which)
	    	{
				deg=Integer.parseInt(degval.getText().toString()); 
				RadioButton rbcw=(RadioButton)content.findViewById(R.id.cw);
				// Positive Canvas angles turn clockwise on screen, so the counter-clockwise choice
				// negates the value; for example, 30 becomes -30.
				if(!rbcw.isChecked()) deg=-deg;
				myview.invalidate();
				bdlgOpOn=false;
	        }
	    })
	    .setNegativeButton(getString(R.string.change)+" "+getString(R.string.photo),
                new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
				{
            		dlgOpenFileOrExitOrCancel();
				}
	    }).show();
	}
	
	/**
	 * Passes the saved image path as "fname", then ends this screen.
	 */
	private void goEmail(String fn)
	{
		Intent it=new Intent();
		it.setClass(ImgTools_addText.this, SendEmail_main.class);
		it.putExtra("fname", fn);
		startActivity(it);
		finish();
	}

	/**
	 * Shows the current bitmap as a preview, titled with its path, before deleting.
	 */
	private void confirmDelFile()
	{
		ImageView iv=new ImageView(getApplicationContext());
		iv.setImageBitmap(bmp);
		
		new AlertDialog.Builder(this).setTitle(fn)
		.setIcon(R.drawable.setting)
		.setView(iv)
		.setPositiveButton(getString(R.string.lbldel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				delFile();
			}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}
	
	/**
	 * A file that is already missing counts as deleted. A failed delete throws to reach the
	 * failure toast; a successful one ends the activity.
	 */
	private void delFile()
	{
		File f=new File(fn);
		try
		{
			if(f.exists() && !f.delete())
				throw new Exception(fn);
			Toast.makeText(getApplicationContext(), getString(R.string.lbldone), Toast.LENGTH_SHORT).show();
			finish();
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Indexes 0 to 71 map to drawables f0 to f71; any other value yields the app logo.
	 */
	private int mygetId(int pos)
	{
		int id=R.drawable.applogo;
		switch(pos)
		{
			case 0: id=R.drawable.f0; break;
			case 1: id=R.drawable.f1; break;
			case 2: id=R.drawable.f2; break;
			case 3: id=R.drawable.f3; break;
			case 4: id=R.drawable.f4; break;
			case 5: id=R.drawable.f5; break;
			case 6: id=R.drawable.f6; break;
			case 7: id=R.drawable.f7; break;
			case 8: id=R.drawable.f8; break;
			case 9: id=R.drawable.f9; break;
			case 10: id=R.drawable.f10; break;
			case 11: id=R.drawable.f11; break;
			case 12: id=R.drawable.f12; break;
			case 13: id=R.drawable.f13; break;
			case 14: id=R.drawable.f14; break;
			case 15: id=R.drawable.f15; break;
			case 16: id=R.drawable.f16; break;
			case 17: id=R.drawable.f17; break;
			case 18: id=R.drawable.f18; break;
			case 19: id=R.drawable.f19; break;
			case 20: id=R.drawable.f20; break;
			case 21: id=R.drawable.f21; break;
			case 22: id=R.drawable.f22; break;
			case 23: id=R.drawable.f23; break;
			case 24: id=R.drawable.f24; break;
			case 25: id=R.drawable.f25; break;
			case 26: id=R.drawable.f26; break;
			case 27: id=R.drawable.f27; break;
			case 28: id=R.drawable.f28; break;
			case 29: id=R.drawable.f29; break;
			case 30: id=R.drawable.f30; break;
			case 31: id=R.drawable.f31; break;
			case 32: id=R.drawable.f32; break;
			case 33: id=R.drawable.f33; break;
			case 34: id=R.drawable.f34; break;
			case 35: id=R.drawable.f35; break;
			case 36: id=R.drawable.f36; break;
			case 37: id=R.drawable.f37; break;
			case 38: id=R.drawable.f38; break;
			case 39: id=R.drawable.f39; break;
			case 40: id=R.drawable.f40; break;
			case 41: id=R.drawable.f41; break;
			case 42: id=R.drawable.f42; break;
			case 43: id=R.drawable.f43; break;
			case 44: id=R.drawable.f44; break;
			case 45: id=R.drawable.f45; break;
			case 46: id=R.drawable.f46; break;
			case 47: id=R.drawable.f47; break;
			case 48: id=R.drawable.f48; break;
			case 49: id=R.drawable.f49; break;
			case 50: id=R.drawable.f50; break;
			case 51: id=R.drawable.f51; break;
			case 52: id=R.drawable.f52; break;
			case 53: id=R.drawable.f53; break;
			case 54: id=R.drawable.f54; break;
			case 55: id=R.drawable.f55; break;
			case 56: id=R.drawable.f56; break;
			case 57: id=R.drawable.f57; break;
			case 58: id=R.drawable.f58; break;
			case 59: id=R.drawable.f59; break;
			case 60: id=R.drawable.f60; break;
			case 61: id=R.drawable.f61; break;
			case 62: id=R.drawable.f62; break;
			case 63: id=R.drawable.f63; break;
			case 64: id=R.drawable.f64; break;
			case 65: id=R.drawable.f65; break;
			case 66: id=R.drawable.f66; break;
			case 67: id=R.drawable.f67; break;
			case 68: id=R.drawable.f68; break;
			case 69: id=R.drawable.f69; break;
			case 70: id=R.drawable.f70; break;
			case 71: id=R.drawable.f71; break;
		}
		return id;
	}
	
	/**
	 * Reads a preferences file named after the app_name string; it returns null until saveImgDir
	 * has stored a directory.
	 */
	private String getImgDir()
    {
    	SharedPreferences pref=getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
		return pref.getString("imgdir", null);
    }
    private void saveImgDir(String imgdir)
    {
    	SharedPreferences pref=getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
    	SharedPreferences.Editor pe=pref.edit();
    	pe.putString("imgdir", imgdir);
    	// commit() writes synchronously before this method returns.
    	pe.commit();
    }
    
    /**
     * The result comes back to onActivityResult under request code 2, which saves the picture and
     * stores the directory.
     */
    private void goDirBrowser()
    {
    	Intent it=new Intent();
    	it.setClass(ImgTools_addText.this, DirBrowser.class);
    	it.putExtra("whichapp", (byte)3);
    	startActivityForResult(it, 2);
    }
}
