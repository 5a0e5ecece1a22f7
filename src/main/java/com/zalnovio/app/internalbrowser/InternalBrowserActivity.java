/*
 * Hosts one InternalBrowserFragment built from the launching intent's extras, which must carry the
 * fragment's URL key and may carry its hide-bar flag. It answers the fragment's download callback
 * by handing the URL to whichever app views it, then finishing.
 */
package com.zalnovio.app.internalbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.R;

public class InternalBrowserActivity extends FragmentActivity implements InternalBrowserFragment.IDownloadListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.internal_brower_act);
		
		Intent i = getIntent();
		InternalBrowserFragment internalBrowserFragment = InternalBrowserFragment.newInstance(i.getExtras());
		FragmentTransaction transaciton = getSupportFragmentManager().beginTransaction();
		transaciton.add(R.id.internal_browser_act_root, internalBrowserFragment);
		transaciton.commit();
		
	}
	/**
	 * Without the call to super, no fragment state is saved, so after recreation onCreate adds a
	 * fresh fragment and no restored copy appears beside it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//Do not call super. Just get rid of this bundle
	}
	@Override
	public void onStartDownload(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
		// Finishing right after the hand-off leaves no empty browser screen behind the app that
		// takes the download.
		finish();
	}

}
