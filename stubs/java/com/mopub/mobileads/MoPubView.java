// Stand-in for the MoPub banner ad view (ad service, not served here): an empty view that loads no ad.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd() {
	}

	public void destroy() {
	}
}
