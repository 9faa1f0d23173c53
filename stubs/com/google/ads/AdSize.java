// Stand-in for the banner size of the old Google Ads SDK; see AdView.
package com.google.ads;

public class AdSize {
	/**
	 * Holds no width or height, unlike the SDK's banner size.
	 */
	public static final AdSize BANNER = new AdSize();
}
