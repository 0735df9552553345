/*
 * Stand-in for the ad service's listener (com.admob.android.ads), which can't be had here: only the
 * callbacks that the app's screens implement.
 */
package com.admob.android.ads;

public interface AdListener {
	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);

	void onReceiveRefreshedAd(AdView adView);

	void onFailedToReceiveRefreshedAd(AdView adView);
}
