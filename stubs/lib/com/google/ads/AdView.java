// Stand-in for the old AdMob SDK (com.google.ads), which is not rebuilt: a banner that shows a plain
// placeholder ad (the word "Ad" on a solid bar) and reports it loaded to its listener.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {
	private AdListener mListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		TextView placeholder = new TextView(activity);
		placeholder.setText("Ad");
		placeholder.setTextColor(Color.WHITE);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.rgb(0x2e, 0x6d, 0xa4));
		addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void loadAd(AdRequest request) {
		// reported on the main thread after the caller returns, as the SDK does
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onReceiveAd(AdView.this);
				}
			}
		});
	}

	@Override
	public void setAdListener(AdListener listener) {
		mListener = listener;
	}
}
