// Stand-in for an ad request of the old Google Ads SDK; see AdView.
package com.google.ads;

public class AdRequest {
}
