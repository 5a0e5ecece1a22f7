// Stand-in for the old AdMob SDK (com.google.ads), which is not rebuilt: a full-screen ad that
// reports itself loaded and, when shown, opens a full-screen dialog with a plain placeholder ad.
package com.google.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd implements Ad {
	private final Activity mActivity;
	private AdListener mListener;

	public InterstitialAd(Activity activity, String adUnitId) {
		mActivity = activity;
	}

	@Override
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onReceiveAd(InterstitialAd.this);
				}
			}
		});
	}

	@Override
	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void show() {
		TextView placeholder = new TextView(mActivity);
		placeholder.setText("Ad");
		placeholder.setTextSize(48);
		placeholder.setTextColor(Color.WHITE);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.rgb(0x2e, 0x6d, 0xa4));

		Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(placeholder);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (mListener != null) {
					mListener.onDismissScreen(InterstitialAd.this);
				}
			}
		});
		dialog.show();
		if (mListener != null) {
			mListener.onPresentScreen(this);
		}
	}
}
