package com.weldania.sendflower;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyGridViewTest {

	@Test
	public void launcherShowsTheBuiltInPictures() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(MyGridView.class.getName(), launch.getComponent().getClassName());

		MyGridView a = Robolectric.buildActivity(MyGridView.class, launch).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.GridView01);
		assertEquals(72, grid.getAdapter().getCount());
	}
}
