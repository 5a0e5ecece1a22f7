/*
 * Handles Amazon Device Messaging callbacks for push notifications. On an incoming message it
 * checks the "set_push_notification" default preference, stores the message and id in a private
 * SharedPreferences file, passes both to a static listener, and hands the message to
 * NotificationHandler. Registration success and failure go to the same listener. The listener is
 * static and set through setGCMListener, so callbacks that arrive before it is set skip the
 * listener step.
 */
package com.zalnovio.app.adm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.zalnovio.app.Utils;
import com.zalnovio.app.gcm.GCMListener;
import com.zalnovio.app.gcm.NotificationHandler;

public class AmazonADMMessageHandler extends ADMMessageHandlerBase {
    
    /**
     * The handler is itself the Context used for preference access and for NotificationHandler.
     */
    private Context context = this;

    /**
     * Shared by every handler instance; stays null until setGCMListener is called.
     */
    private static GCMListener sGCMListener;
	
	public static final String MSG_KEY = "msg";
	public static final String ID_KEY = "id";


	public static void setGCMListener(GCMListener pListener) {
		sGCMListener = pListener;
	}

    public static class AmazonReceiver extends ADMMessageReceiver {
        public AmazonReceiver() {
            // Ties this receiver to the handler class, so ADM intents it receives are processed by
            // AmazonADMMessageHandler.
            super(AmazonADMMessageHandler.class);
        }
    }

    public AmazonADMMessageHandler() {
        super(AmazonADMMessageHandler.class.getName());
    }

    public AmazonADMMessageHandler(String className) {
        super(className);
    }

    @Override
    protected void onMessage(Intent intent) {
        // Defaults to true, so pushes are handled unless the user has explicitly turned them off.
        boolean pushEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("set_push_notification", true);
		if (!pushEnabled)
			return;
		
        String message  = intent.getStringExtra("message");
        String id = intent.getStringExtra("id");
		// The id is stored only alongside a non-null message, and may itself be stored as null.
		if(message !=null){
			saveSharedPref(MSG_KEY, message, context);
			saveSharedPref(ID_KEY, id, context);
		}
		if (sGCMListener != null)
			sGCMListener.handleNotif(message, id);
		// Runs whether or not a listener is set, and even when message is null.
		NotificationHandler.getInstance().handlePush(context, message);
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        // No listener may be set yet (e.g. a fresh process), as in onMessage.
        if (sGCMListener != null)
            sGCMListener.registerSuccess(newRegistrationId);
    }

    @Override
    protected void onRegistrationError(String error) {
        Utils.Log.v("devuser registration failed error: ", error);
        if (sGCMListener != null)
            sGCMListener.registerFail();
    }

    @Override
    protected void onUnregistered(String registrationId) {
    }
    
    private void saveSharedPref(String key, String value, Context context){
		SharedPreferences prefs = context.getSharedPreferences( 
			      (String) null, Context.MODE_PRIVATE); 
		SharedPreferences.Editor prefsEditor = prefs.edit(); 
		prefsEditor.putString(key, value); 
		// commit writes synchronously, so the values are on disk before onMessage goes on to
		// notify the listener.
		prefsEditor.commit();  
    }
}
