/*
 * Stand-in for the ad service's banner view (com.admob.android.ads), which can't be had here. It is an
 * empty layout in the screen, and every request for an ad fails, as with no ad service.
 */
package com.admob.android.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
	private AdListener mListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void requestFreshAd() {
		if (mListener != null) {
			mListener.onFailedToReceiveAd(this);
		}
	}
}
