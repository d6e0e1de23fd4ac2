// Stand-in for the Google Ad Manager banner of play-services-ads up to 19.x ("doubleclick"
// PublisherAdView, gone from the versions served). An ad service is not rebuilt: this view shows
// no ad, and loading, pausing and resuming do nothing.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PublisherAdView extends FrameLayout {

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(PublisherAdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}
}
