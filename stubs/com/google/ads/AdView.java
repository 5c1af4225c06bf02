/*
 * Stand-in for the AdMob SDK's banner view, an ad service that is not part of this project.
 * It shows an empty view and serves no ads.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		// The size and the ad unit id are ignored here.
		super(activity);
	}

	/**
	 * Fetches no ad here, unlike the SDK's loadAd.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
