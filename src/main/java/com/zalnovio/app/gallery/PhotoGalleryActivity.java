/*
 * Hosts the photo gallery screen: onCreate inflates the layout and adds a PhotoGalleryFragment
 * built from the launching intent's extras, and finish() runs when the fragment reports a close
 * tap through the listener interface.
 */
package com.zalnovio.app.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.R;

public class PhotoGalleryActivity extends FragmentActivity implements PhotoGalleryFragment.PhotoGalleryFragListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photo_gallery_act);
		
		Intent intent = getIntent();
		
		PhotoGalleryFragment photoGalleryFragment = new PhotoGalleryFragment();
		// The intent's extras become the fragment arguments, so callers must put the
		// PhotoGalleryFragment KEY_ constants in the intent.
		photoGalleryFragment.setArguments(intent.getExtras());
		
		FragmentTransaction transaciton = getSupportFragmentManager().beginTransaction();
		transaciton.add(R.id.photo_gallery_act_root, photoGalleryFragment);
		transaciton.commit();
	}
	
	/**
	 * Skipping super keeps FragmentActivity from saving its fragments, so after recreation
	 * onCreate adds one fresh fragment instead of a restored copy plus a new one.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// No state is saved; the gallery fragment is added in onCreate
	}

	@Override
	public void onCloseClicked() {
		finish();
	}
}
