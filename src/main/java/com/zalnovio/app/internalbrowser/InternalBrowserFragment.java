/*
 * Shows a web page in a WebView with optional back, forward, refresh, stop and open-externally
 * buttons and a progress bar. onCreate sends store and some YouTube links to outside apps and
 * finishes the activity. Otherwise onCreateView builds the view, configures the WebView and loads
 * the URL from the arguments. The WebViewClient and WebChromeClient keep the buttons and progress
 * bar in step with each load. Every use of the bar's widgets is guarded by mHideBrowserNavBar,
 * because those fields stay null when the bar is hidden. The host activity must implement
 * IDownloadListener, which onAttach enforces.
 */
package com.zalnovio.app.internalbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalnovio.app.R;

public class InternalBrowserFragment extends Fragment{

	/**
	 * These values go to setImageLevel on the back and forward buttons to show them as enabled or
	 * disabled.
	 */
	private static final int FORWARD_BUTTON_DISABLED = 0;
	private static final int FORWARD_BUTTON_ENABLED = 1;
	private static final int BACK_BUTTON_DISABLED = 0;
	private static final int BACK_BUTTON_ENABLED = 1;
	public static final String HIDE_NAVIGATION_BARS = "is_hide_nav_bar";
	public static final String URL = "url";
	private ImageView mBackButton;
	private ImageView mForwardkButton;
	private ProgressBar mProgressBar;
	private WebView mWebView;
	private ImageView mRefreshButton;
	private ImageView mStopButton;
	private boolean mHideBrowserNavBar = false;
	/**
	 * This is static and reset from the device feature in every onCreate; initWebView reads it to
	 * decide whether to show on-screen zoom buttons.
	 */
	private static boolean IS_MULTI_TOUCH_SUPPORTED;
	private IDownloadListener mDownloadListener;
	
	
	public interface IDownloadListener{
		public void onStartDownload(String url);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IS_MULTI_TOUCH_SUPPORTED = checkForMultiTouch();
		// Store and YouTube links are handed to outside apps and the browser activity finishes.
		String url = getArguments().getString(InternalBrowserFragment.URL);
		if(url == null){
			getActivity().finish();
		} else if ( (url.startsWith("market://") ) //$NON-NLS-1$
				|| (url.startsWith("https://play.google.com")) //$NON-NLS-1$
				|| (url.startsWith("http://play.google.com"))) { //$NON-NLS-1$
			// Open market using external application
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
			getActivity().finish();
		}else if(url.startsWith("http://www.youtube.com")){
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			getActivity().finish();
		}
	}
	
	private boolean checkForMultiTouch() {
		return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		View view = inflater.inflate(R.layout.internal_browser, container, false);
		
		mWebView = (WebView) view.findViewById(R.id.internal_browser_webView);
		
		// A missing flag means the navigation bar is shown.
		mHideBrowserNavBar = bundle.getBoolean(HIDE_NAVIGATION_BARS, false);
		if(!mHideBrowserNavBar){

			//Find navigation buttons
			mBackButton = (ImageView) view.findViewById(R.id.internal_browser_back_button);
			mForwardkButton = (ImageView) view.findViewById(R.id.internal_browser_forward_button);
			mRefreshButton = (ImageView) view.findViewById(R.id.internal_browser_refresh_button);
			mStopButton = (ImageView) view.findViewById(R.id.internal_browser_stop_button);
			mProgressBar = (ProgressBar) view.findViewById(R.id.internal_browser_progress_bar);
			ImageView opneInNativeBrowserButton = (ImageView) view.findViewById(R.id.internal_browser_open_in_native_browser);
			opneInNativeBrowserButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openInExternalBrowser();
				}
			});
			//Set listeners on navigation buttons
			setListeners();
			
		}else{
			// With the bar gone, the button and progress bar fields are never assigned.
			view.findViewById(R.id.internal_browser_navigation_bar).setVisibility(View.GONE);
		}

		// Settings and clients are set before loadUrl so that they apply to the very first load.
		initWebView(mWebView);
		String url = bundle.getString(URL);
		// A link handed to another app in onCreate is not loaded here.
		if (!getActivity().isFinishing()) {
			loadUrl(url);
		}
		
		return view;
	}
	
	private void loadUrl(String url){
		if(!URLUtil.isNetworkUrl(url)){
			url = "http://" + url;
		}
		// Clearing history lets a newly loaded URL start with nothing to go back to, which matches
		// the disabled button levels set below.
		mWebView.clearHistory();
		//Check if the URL ends with .pdf extension, if so open it inside Google Docs
		if(url.endsWith(".pdf")){
			url = "https://docs.google.com/gview?embedded=true&url=" + url;
		}
		mWebView.loadUrl(url);
		if(!mHideBrowserNavBar){
			mBackButton.setImageLevel(BACK_BUTTON_DISABLED);
			mForwardkButton.setImageLevel(FORWARD_BUTTON_DISABLED);
		}
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.setOnTouchListener(new OnTouchListener() {

		    @Override
			public boolean onTouch(View v, MotionEvent event) {
		        // Focus is taken on press and release so that page elements can receive input;
		        // returning false leaves the touch to the WebView's own handling.
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_UP:
		                if (!v.hasFocus()) {
		                	v.requestFocus();
		                }
		                break;
		        }
		        return false;
		    }
		});
	}
	
	@SuppressLint("NewApi")
	private void initWebView(final WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);

		//set WebClient that will handle the resources and navigation locally
		webView.setWebViewClient(new ExternalUrlWebViewClient());
		
		//Set zoom controls
		webView.getSettings().setBuiltInZoomControls(true);
		
		//Set ability to use DOM storage
		webView.getSettings().setDomStorageEnabled(true);
		
		//Display zoom control only in not multi touch devices. 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Zoom buttons appear only on devices without multitouch, where pinch zoom is
			// unavailable; setDisplayZoomControls exists only from Honeycomb.
			webView.getSettings().setDisplayZoomControls(!IS_MULTI_TOUCH_SUPPORTED);
		}
		
		// Together with the wide viewport, overview mode zooms the page out to fit the screen
		// width.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if(!mHideBrowserNavBar){
					// The bar reappears for any progress below 100 and hides again when progress
					// reaches exactly 100.
					if(newProgress < 100 && mProgressBar.getVisibility() == View.GONE){
						mProgressBar.setVisibility(View.VISIBLE);
					}
					
					mProgressBar.setProgress(newProgress);
					if(newProgress == 100){
						mProgressBar.setVisibility(View.GONE);
					}
				}	
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// A download goes to the host only when the WebView has no back history, meaning
				// the first loaded URL is itself a download; downloads started from later pages
				// are ignored.
				if(!webView.canGoBack()){
					mDownloadListener.onStartDownload(url);
				}
			}
		});
	}

	private void setListeners() {
		mBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back and forward act only when the history allows; the image levels are updated
				// separately by refreshButtons on page events.
				if(mWebView.canGoBack()){
					mWebView.goBack();
				}
			}
		});
		
		mForwardkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWebView.canGoForward()){
					mWebView.goForward();
				}
			}
		});
		
		mRefreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
		});
		mStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.stopLoading();
			}
		});
	}
	
	/**
	 * The arguments bundle is the only state the fragment reads on creation; the Bundle overload
	 * takes the caller's keys as they are, so URL and HIDE_NAVIGATION_BARS must already be in it.
	 */
	public static InternalBrowserFragment newInstance(String url, boolean isHideBrowserNavBar) {
		final InternalBrowserFragment fragment = new InternalBrowserFragment();
		final Bundle args = new Bundle();
		args.putString(URL, url);
		args.putBoolean(HIDE_NAVIGATION_BARS, isHideBrowserNavBar);
		fragment.setArguments(args);
		return fragment;
	}

	public static InternalBrowserFragment newInstance(Bundle args) {
		final InternalBrowserFragment fragment = new InternalBrowserFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	private class ExternalUrlWebViewClient  extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView's own navigation. Market and https Play links go to
			// an outside app while the current page stays, and every other link is loaded into
			// this view. Unlike onCreate, http Play links load in the view.
			if ( (url.startsWith("market://") ) //$NON-NLS-1$
					|| (url.startsWith("https://play.google.com"))) { //$NON-NLS-1$
						// Open market using external application
						Intent i = new Intent(
								Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					} else {
						view.loadUrl(url);

					}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// When a load ends, refresh replaces stop; onPageStarted does the reverse, so exactly
			// one of them is visible.
			if(!mHideBrowserNavBar){
				refreshButtons();
				mProgressBar.setVisibility(View.GONE);
				mRefreshButton.setVisibility(View.VISIBLE);
				mStopButton.setVisibility(View.GONE);
			}
		}
		
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if(!mHideBrowserNavBar){
				mProgressBar.setVisibility(View.GONE);
			}
			Log.e("ExternalUrlView", description); //$NON-NLS-1$
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(!mHideBrowserNavBar){
				mProgressBar.setVisibility(View.VISIBLE);
				refreshButtons();
				mRefreshButton.setVisibility(View.GONE);
				mStopButton.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling means any page with a certificate error is not loaded at all.
			handler.cancel();
		}
	}

	@Override
	public void onDestroy() {
		if(mWebView != null){
		// This frees the WebView's resources, and clearing the field keeps anything later from
		// using the destroyed view.
		mWebView.destroy();
		mWebView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
		// WebView.onPause and onResume exist only from Honeycomb; they pause and resume the page's
		// processing while the fragment is hidden.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mWebView.onPause();
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onResume() { 
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mWebView.onResume();
		}
		super.onResume();
	}
	
	private void refreshButtons(){
		if (mHideBrowserNavBar) {
			return;
		}
		// Button levels follow the WebView's own history, so they stay correct after links, back
		// and forward alike.
		if (mWebView.canGoBack()) {
			mBackButton.setImageLevel(BACK_BUTTON_ENABLED);
		} else {
			mBackButton.setImageLevel(BACK_BUTTON_DISABLED);
		}

		if (mWebView.canGoForward()) {
			mForwardkButton.setImageLevel(FORWARD_BUTTON_ENABLED);
		} else {
			mForwardkButton.setImageLevel(FORWARD_BUTTON_DISABLED);
		}
	}
	
	private void openInExternalBrowser(){
		String currentUrl = mWebView.getUrl();
		// getUrl is null before any page has loaded, and then the button does nothing.
		if(currentUrl != null){
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
			mWebView.getContext().startActivity(myIntent);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// The cast is checked at attach time so that a host lacking the interface fails at
			// once with a clear message, rather than later when a download starts.
			mDownloadListener = (IDownloadListener) activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement IDownloadListener");
		}
	}

}
