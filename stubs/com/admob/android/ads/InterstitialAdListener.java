/*
 * Stand-in for the ad service's interstitial listener (com.admob.android.ads), which can't be had
 * here: only the callbacks that the app's screens implement.
 */
package com.admob.android.ads;

public interface InterstitialAdListener {
	void onReceiveInterstitial(InterstitialAd interstitialAd);

	void onFailedToReceiveInterstitial(InterstitialAd interstitialAd);
}
