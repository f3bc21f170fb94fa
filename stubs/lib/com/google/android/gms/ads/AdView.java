// Stand-in for the Google Mobile Ads banner view: ads are not rebuilt here, so it stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/** Loads nothing: the banner shows no ad. */
	public void loadAd(AdRequest request) {
	}
}
