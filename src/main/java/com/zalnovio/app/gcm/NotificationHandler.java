/*
 * Turns a pushed message into either a status-bar notification or an in-app broadcast, depending
 * on whether setMainActivity has stored a non-null activity. With none stored, it builds a
 * notification titled with the app label that opens ConduitFragAct. It uses Notification.Builder
 * on Honeycomb and later, and the field-based API before that. With an activity stored, it only
 * broadcasts the ACTION intent for the app to handle. A single lazily created instance holds the
 * activity reference between calls.
 */
package com.zalnovio.app.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalnovio.app.ConduitFragAct;

public class NotificationHandler {
	
	/**
	 * Every notification uses this one id, so a new push replaces the previous notification rather
	 * than stacking beside it.
	 */
	private static final int NOTIF_ID = 0;
	private static NotificationHandler instance = null;
	private Activity mainActivity;
	public static final String ACTION = "gotNotification";
	
	protected NotificationHandler(){
		
	}
	
	public static NotificationHandler getInstance(){
		if (instance == null){
			instance = new NotificationHandler();
		}
		return instance;
	}
	
	
	public void handlePush(Context context, String msg){
		if(mainActivity == null){
			Notification notif;
			NotificationManager notifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			PackageManager pm = context.getPackageManager();
			String appName = (String) pm.getApplicationLabel(context.getApplicationInfo());
			Intent notifIntent = new Intent(context, ConduitFragAct.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);
			// The icon is looked up by resource name at runtime; getIdentifier returns 0 when no
			// such drawable exists.
			int notificationIcon = context.getResources().getIdentifier("drawable/icon", null, context.getPackageName());
			if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT){
				
	    		  notif = new Notification.Builder(context)
	    		  .setContentTitle(appName)
	    		  .setContentText(msg)
	    		  .setSmallIcon(notificationIcon)
	    		  .setWhen(System.currentTimeMillis())
	    		  .setTicker(msg)
	    		  .setContentIntent(contentIntent)
	    		  .getNotification();
	    	  }else{
	    		    notif = new Notification();
	    		    notif.tickerText = msg;
	    		    notif.when = System.currentTimeMillis();
	    		    notif.icon = notificationIcon;
	    		    notif.setLatestEventInfo(context, appName, msg, contentIntent);
	    	  }
				
				// Both branches end here: the default sound is added, and the notification is
				// removed once the user taps it.
				notif.defaults |= Notification.DEFAULT_SOUND;
				notif.flags |= Notification.FLAG_AUTO_CANCEL;
				notifMan.notify(NOTIF_ID, notif);
		}else{
			// Despite its name, displayAlertDialog only broadcasts the bare ACTION intent, without
			// the message text; anything shown is up to the receiver.
			displayAlertDialog(context);
		}
	}
	
	/**
	 * Passing null switches handlePush back to status-bar notifications.
	 */
	public void setMainActivity(Activity _mainActivity){
		mainActivity = _mainActivity;
	}
	
	private void displayAlertDialog(Context context){
		Intent intent = new Intent();
		intent.setAction(ACTION);
		context.sendBroadcast(intent);
	}
}
