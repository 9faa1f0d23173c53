// Stand-in for the AdMob banner view of the old Google Ads SDK, which no registry here serves.
// It shows nothing and fetches no ad; it only lets the app's layouts hold a banner.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void destroy() {
	}
}
