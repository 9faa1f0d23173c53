// Stand-in for the AdMob banner view of the old Google Ads SDK, which no registry here serves.
// It shows nothing and fetches no ad; it only takes a banner's place in the app's layouts.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	/**
	 * Ignores adSize and adUnitId, which the SDK's view uses to size itself and request ads.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The full width and 50 dp high, the height of AdSize.BANNER (320x50 dp).
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				Math.round(50 * getResources().getDisplayMetrics().density));
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void destroy() {
	}
}
