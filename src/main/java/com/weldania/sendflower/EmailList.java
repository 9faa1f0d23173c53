/*
 * Edits a plain-text list of addresses kept in 9sEmails.txt under the app's data directory. On
 * open it loads the file into the text box line by line, and closes with a notice if the file is
 * missing or empty. Save writes the box back to the file, and Back closes the screen.
 */
package com.weldania.sendflower;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class EmailList extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Window w = getWindow();
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.emaillist);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,	R.drawable.logo48);
		setTitle(getString(R.string.app_name) + ": " + getString(R.string.nameemail));
		
		ImageButton btnsave = (ImageButton) findViewById(R.id.save);
		btnsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileWriter fos;
				EditText et = (EditText) findViewById(R.id.email_list);
				try {
					String strdir = "/data/data/" + getPackageName() + "/9sEmails.txt";
					File f = new File(strdir);
					// The file is created first so that both branches act on an existing file.
					if (f.exists() == false) f.createNewFile();					
					String s = et.getText().toString();
					// Empty text deletes the file, which the next open treats the same as having
					// no list.
					if (s.length() == 0) {
						f.delete();
					} else {
						fos = new FileWriter(f);				 
						fos.write(s, 0, s.length());
						fos.flush();
						fos.close();
					}
					Toast.makeText(getApplicationContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageButton btnback = (ImageButton) findViewById(R.id.back);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		try {
			File f = new File("/data/data/" + getPackageName() +"/9sEmails.txt");
			if (f.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(f));
				String s;
				EditText et = (EditText) findViewById(R.id.email_list);
				// readLine drops line endings, so each line gets "\n" back; the saved text then
				// ends with a newline.
				while ((s = br.readLine()) != null) {
					et.append(s + "\n");
				}
				
				br.close();
				if (et.length() == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.noemail), Toast.LENGTH_SHORT).show();
					finish();
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.noemail), Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (IOException e) {
			// A read error is ignored, and the screen stays open with whatever lines were already
			// appended.
			;
		}
	}

}
