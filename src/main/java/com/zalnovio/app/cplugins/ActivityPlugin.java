package com.zalnovio.app.cplugins;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.concurrent.Semaphore;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that shows or dismisses one progress dialog. The semaphore keeps execute from
 * running while a queued show is still creating its dialog.
 */
public class ActivityPlugin extends CordovaPlugin {
	
	private static final int MESSAGE = 0;
	private static final String ACTIVITY_START = "activityStart";
	private static final String ACTIVITY_STOP = "activityStop";
	
	// the activity indicator dialog currently shown, or null
	public ProgressDialog spinnerDialog = null;
	private Semaphore mSemaphore = new Semaphore(1);
	
	/**
	 * Executes the request and returns a value which should be sent to JS sync
	 * As a result
	 * @param action
	 * @param args
	 * @param ctx
	 * @return boolean value which should be sent to JS sync method
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext ctx) throws JSONException {
		boolean retVal = false;
		try {
			// If acquire is interrupted, the catch below falls through and still releases and
			// reports success, so a permit can be released without being held.
			mSemaphore.acquire();
			if (action.equals(ACTIVITY_START)) {
				activityStart(args.getString(0));
			}
			else if (action.equals(ACTIVITY_STOP)) {
				activityStop();
			}
			else {
				// Unknown actions give back the permit first, then return false so Cordova reports
				// the action as not found.
				mSemaphore.release();
				return retVal;
			}
		} catch (InterruptedException e) {
		}
		mSemaphore.release();
		// Success is sent as soon as the dialog is queued, before it is actually on screen.
		ctx.success();
		retVal = true;
		return retVal;
	}
	
	/**
	 * Start an activity indicator dialog
	 * @param message
	 */
	public synchronized void activityStart(final String message) {
		// Only one dialog is kept; a second start replaces the first one instead of stacking them
		// (the stop is queued behind a show still queued from the first).
		activityStop();
		final CordovaInterface cordova = this.cordova;        
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// This runs on the UI thread after execute has released the permit; a stop
					// that arrives before this point is queued behind it and dismisses this dialog.
					mSemaphore.acquire();
					// Showing a dialog on a finishing activity would fail, so the dialog is
					// skipped then.
					if(!cordova.getActivity().isFinishing()) {
						ActivityPlugin.this.spinnerDialog = ProgressDialog.show(cordova.getActivity(), null, message, true, true,
								new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// The dialog is cancelable, so a user cancel must clear the field
								// or a later stop would dismiss a dead dialog.
								ActivityPlugin.this.spinnerDialog= null;
							}
						});
					}
					mSemaphore.release();
				} catch (InterruptedException e) {
				}
			}
		};
		this.cordova.getActivity().runOnUiThread(runnable);
	}
	
	/**
	 * Stop an activity indicator dialog if there is one.
	 */
	public synchronized void activityStop() {
		// Runs on the UI thread behind any show queued before it, so that show's dialog is found.
		this.cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(ActivityPlugin.this.spinnerDialog != null) {
					ActivityPlugin.this.spinnerDialog.dismiss();
					ActivityPlugin.this.spinnerDialog = null;
				}
			}
		});
	}
}
