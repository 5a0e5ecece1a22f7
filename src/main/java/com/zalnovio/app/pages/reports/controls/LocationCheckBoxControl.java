/*
 * Adds location to the check box control. Checking the box with fine location permission takes the
 * newest last-known fix from the enabled providers. It then asks GPS and network for one update
 * each, and an update replaces the stored fix while the box stays checked. Unchecking drops the
 * location and removes updates. Without permission, the box is unchecked again and the activity
 * asks for permission. getControlData and isValid both require a checked box and a known location.
 */
package com.zalnovio.app.pages.reports.controls;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CompoundButton;

import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report control with a check box that adds the device's location to the form: checking it takes
 * the last known location and asks for a fresh one. Submits {"latitude","longitude"} while checked
 * and known, otherwise ""; a mandatory one must be checked with a location.
 */
public class LocationCheckBoxControl extends CheckBoxControl implements LocationListener {

	private static final int REQUEST_LOCATION_PERMISSION = 3;

	private Location mLocation = null;

	public LocationCheckBoxControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps the base step that clears the caption's error mark.
		super.onCheckedChanged(buttonView, isChecked);

		if(isChecked) {
			Context context = mViewAq.getContext();
			if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// asks for the permission; the user checks the box again once it is granted
				mCheckBox.setChecked(false);
				// Setting the box back to unchecked first re-enters this method with false. That
				// clears mLocation and removes updates before the permission request.
				mFragment.getActivity().requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION);
				return;
			}
			requestLocation((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		} else {
			// Removing this listener stops pending single updates. onLocationChanged also ignores
			// fixes that arrive while unchecked.
			mLocation = null;
			((LocationManager) mViewAq.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		}
	}

	private void requestLocation(LocationManager locationManager) {
		// getProviders(true) lists only enabled providers, and the newest fix by time wins. For
		// example, a GPS fix 60 s old beats a network fix 5 min old.
		for(String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if(location != null && (mLocation == null || location.getTime() > mLocation.getTime())) {
				mLocation = location;
			}
		}
		for(String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if(locationManager.isProviderEnabled(provider)) {
				// Each enabled provider of the two sends one update on the main looper. When both
				// reply, the later reply wins, whichever is more accurate.
				locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix that arrives after unchecking is dropped, so an unchecked box never gets a
		// location back.
		if(mCheckBox.isChecked()) {
			mLocation = location;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public Object getControlData() {
		// A checked box still waiting for its first fix submits "".
		if(!mCheckBox.isChecked() || mLocation == null) {
			return "";
		}
		JSONObject location = new JSONObject();
		try {
			location.put("latitude", mLocation.getLatitude());
			location.put("longitude", mLocation.getLongitude());
		} catch(JSONException e) {
		}
		return location;
	}

	@Override
	public boolean isValid() {
		// A box that is checked but has no fix yet is also invalid.
		if(mControlData.isMandatory() && (!mCheckBox.isChecked() || mLocation == null)) {
			getCaptionView().setError(getInvalidMessage(), getErrorDrawable());
			return false;
		}
		return true;
	}
}
