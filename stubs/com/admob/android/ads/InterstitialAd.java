/*
 * Stand-in for the ad service's full-screen ad (com.admob.android.ads), which can't be had here. No
 * ad is ever received, so there is nothing to show.
 */
package com.admob.android.ads;

import android.app.Activity;

public class InterstitialAd {
	public void show(Activity activity) {
	}
}
