/*
 * Shows web content in a CordovaWebView and acts as the Cordova host for it, giving plugins the
 * activity as context and a shared cached thread pool; its other host callbacks do nothing.
 * onCreateView builds and configures the web view each time the view is created, destroying any
 * earlier one, and installs a client that drops repeated taps on one link. Pause and destroy are
 * passed on to the web view, and the header's home and refresh buttons are removed when the
 * fragment is destroyed or hidden.
 */
package com.zalnovio.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

/**
 * A fragment that is a wrapper of CordovaWebView.
 */
public class AppWebViewFragment extends Fragment implements CordovaInterface {

    private CordovaWebView mCordovaWebView;
    
	/**
	 * Handed to plugins through getThreadPool; a cached pool starts threads on demand and reuses
	 * idle ones.
	 */
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
    
	/**
	 * Works only after onCreateView has created the web view, since mCordovaWebView is null before
	 * that.
	 */
	public void setArgUrl(String pageUrl){
		mCordovaWebView.loadUrl(pageUrl);
	}
	
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
       	// The view can be created more than once, for example on a return from the back stack, so
       	// the earlier web view is destroyed before the new one replaces it.
       	if(mCordovaWebView != null){
    		mCordovaWebView.destroy();
    	}
    	
    	mCordovaWebView = (CordovaWebView) inflater.inflate(R.layout.cordova_webview, container, false);
    	mCordovaWebView.bindButton(true);
    
    	//Setup Background Transparency
    	mCordovaWebView.setBackgroundColor(Color.TRANSPARENT);
    	
    	if(Injector.getInstance().inject(IAppData.class).isKindle()){
        	mCordovaWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
    	
    	WebSettings settings = mCordovaWebView.getSettings();
    	String packageName = getActivity().getApplicationContext().getPackageName();

    	settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The database directory is built from the package name, so for a package p it is
        // /data/data/p/databases/.
        settings.setDatabasePath("/data/data/" + packageName + "/databases/");
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	// Button anywhere needs focus
        	mCordovaWebView.requestFocus(View.FOCUS_DOWN);

        	mCordovaWebView.setOnTouchListener(new View.OnTouchListener() {
        		@Override
        		public boolean onTouch(View v, MotionEvent event) {
        			switch (event.getAction()) {
        			case MotionEvent.ACTION_DOWN:
        			case MotionEvent.ACTION_UP:
        				if (!v.hasFocus()) {
        					v.requestFocus();
        				}
        				break;
        			}
        			// Returning false leaves the event to the web view, so taps still reach the
        			// page after focus is requested.
        			return false;
        		}
        	});
        }
		
    	mCordovaWebView.setWebViewClient(new CordovaWebViewClient(this, mCordovaWebView) {
    		// Debounce state kept per client; with a null link at the start the first tap never
    		// matches, because equalsIgnoreCase is false for null.
    		private long mPrevPressedTime = 0; 
    		private String mPrevPressedLink = null; 

    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			long pressedTime = System.currentTimeMillis();

    			// Ignore the same link pressed twice within 500 ms
    			boolean handled;
    			// The match ignores case. Taps on one link at 1000 ms and 1300 ms differ by 300,
    			// so the second is swallowed and reported as handled; a swallowed tap does not
    			// move the stored time, so a third tap at 1600 ms, 600 after the first, is passed
    			// on. A different link always passes and becomes the new reference.
    			if (url.equalsIgnoreCase(mPrevPressedLink) && pressedTime - mPrevPressedTime < 500L) {
    				handled = true;
    			} else {
    				mPrevPressedTime = pressedTime; 
    				mPrevPressedLink = url;

    				handled = super.shouldOverrideUrlLoading(view, url);
    			}

    			return handled;
    		}

    		@Override
    		public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
    			super.onReceivedError(view, errorCode, description, failingUrl);
    		}
    	});

        return mCordovaWebView;
    }
    
    @Override
	public void onPause() {
		super.onPause();
		mCordovaWebView.handlePause(true);
	}
    
    
    
	@Override
	@Deprecated
	public void cancelLoadUrl() {
		// Not Implemented
	}
		
	@Override
	@Deprecated
	public Context getContext() {
		return getActivity();
	}
	
	@Override
	public ExecutorService getThreadPool() {
		return mThreadPool;
	}
			
	@Override
	public Object onMessage(String id, Object data) {
		// Not Implemented
		return null;
	}
	

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		// Not Implemented
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// Not Implemented
	}
	

	
	
    @Override
    public void onDestroy() {
    	// Assumes the host activity is a ConduitFragAct; the home button is removed before the web
    	// view is torn down.
    	final HeaderFragment headerFragment = ((ConduitFragAct)getActivity()).getHeaderFrag();
    	if(headerFragment != null){
        	headerFragment.removeHomeButton();
    	}
        mCordovaWebView.handleDestroy();
    	super.onDestroy();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	// Only hiding removes the refresh button; showing the fragment again does not add it back.
    	if(hidden){
    		FragmentActivity activity = getActivity();
    		if(activity != null){
    			HeaderFragment header = ((ConduitFragAct) activity).getHeaderFrag();
    			if(header != null){
		    		header.removeRefreshButton();
    			}
    		}
    	}
    }
	
}
