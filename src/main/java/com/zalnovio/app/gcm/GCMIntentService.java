/*
 * Receives GCM callbacks and relays them to the rest of the app. A push message is handled only
 * when the "set_push_notification" preference is true, and a missing preference counts as true.
 * The message is saved to shared preferences when it carries both a message and an id. It is then
 * forwarded to the static listener if one is set, and handed to NotificationHandler for display.
 * Registration success and errors go only to the listener.
 */
package com.zalnovio.app.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService{
	
	/**
	 * This is static, so a single listener is shared by all service instances. Each call to
	 * setGCMListener replaces it, and every callback checks it for null first.
	 */
	private static GCMListener sGCMListener = null;
	public static final String ID_KEY = "id";
	public static final String MSG_KEY = "msg";
	
	public static void setGCMListener(GCMListener _gcmListener){
		sGCMListener = _gcmListener;
	}
	
	public GCMIntentService() {
      super("IntentService");
    }

	public GCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context); 
		boolean isPushEnabled = preferences.getBoolean("set_push_notification", true);
		if(isPushEnabled){
			String msg = intent.getStringExtra("message");
			String id = intent.getStringExtra("id");
			// A message missing either field is not stored, but it still reaches the listener and
			// NotificationHandler, possibly with null values.
			if(msg != null && id != null){
				saveSharedPref(MSG_KEY, msg, context);
				saveSharedPref(ID_KEY, id, context);
			}
			if(sGCMListener != null){
				sGCMListener.handleNotif(msg, id);
			}
			NotificationHandler.getInstance().handlePush(context, msg);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		if(sGCMListener != null){
			sGCMListener.registerFail();
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		if(sGCMListener != null){
			sGCMListener.registerSuccess(regId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}
	
	private void saveSharedPref(String key, String value, Context context){
		
		SharedPreferences pgPreferences = context.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pgPreferences.edit();
		
		editor.putString(key, value);
		// commit() writes synchronously, so the value is on disk before onMessage goes on to
		// notify.
		editor.commit();
	}
}
