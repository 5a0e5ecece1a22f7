package com.zalnovio.app.cplugins;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Video extends CordovaPlugin {

	public static final String PLAY_ACTION = "play";	
	private static final String YOUTUBE_HOST = "www.youtube.com/v/";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		boolean ret = false;
		
		if (action.equals(PLAY_ACTION)) {
			ret = true;
			// getString throws JSONException when either argument is missing, and that exception
			// propagates to Cordova.
			play(args.getString(0), args.getString(1));
		}
		
		return ret;
	}

	private void play(String urlStr, String type) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		
		if(urlStr.contains(YOUTUBE_HOST)){
			int startIndex = urlStr.indexOf(YOUTUBE_HOST) + YOUTUBE_HOST.length();
			// The video id runs up to the query string, or to the end if there is none
			int endIndex = urlStr.indexOf('?', startIndex);
			if (endIndex < 0) {
				endIndex = urlStr.length();
			}
			String videoId = urlStr.substring(startIndex, endIndex);
			boolean ADMAvailable = false;
			
			// The class lookup is only a presence probe. If the class loads, a plain http watch
			// URL is used; otherwise the vnd.youtube scheme is used.
			try{
				Class.forName( "com.amazon.device.messaging.ADM" );  
				ADMAvailable = true;
			}
			catch(ClassNotFoundException e){}
			if(ADMAvailable){
				i.setData(Uri.parse("http://www.youtube.com/watch?v=" + videoId));
			}
			else{
				i.setData(Uri.parse("vnd.youtube:" + videoId));
			}
		}
		else{
			i.setDataAndType(Uri.parse(urlStr), "video/*");
		}
		cordova.getActivity().startActivity(i);
	}
	
}
