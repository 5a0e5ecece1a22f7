/*
 * Hosts a Cordova web view that shows a page URL given at creation, and serves as the
 * CordovaInterface that the web view and its client call back into. createFragment stores the URL
 * and whether the page type matches the web module type id. onCreateView configures the web view,
 * sends downloads to other apps, routes PDF links through the Google Docs viewer, loads the URL
 * and adds header buttons. The inner client shows the page when loading finishes, injects a script
 * for web modules, and keeps the header home button in step with the web view's back history.
 * onHiddenChanged and onDetach remove the header buttons again.
 */
package com.zalnovio.app.pages.webmodule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.fragments.HeaderFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class WebModuleFragment extends Fragment implements CordovaInterface {

	/**
	 * Handed to Cordova through getThreadPool; it creates threads as tasks need them.
	 */
	private final ExecutorService mThreadPool = Executors
			.newCachedThreadPool();

	private static final String ARG_URL = "ArgUrl";
	private static final String ARG_IS_WEB_MODULE = "IS_WEB_MODULE";

	/**
	 * Set in onCreateView and used afterwards by the lifecycle methods, the refresh button and the
	 * inner client.
	 */
	private CordovaWebView mCordovaWebView;
	/**
	 * Stays visible until onPageFinished hides it and reveals the web view.
	 */
	private View mProgressBar;

	private static final String PHONE_GAP_SCRIPT_URL = "https://storage.appstore.example/storage/mobile/client/pg/1.0/phonegap-android.js";

	/*
	 * Page type id of web module pages
	 */
	private static String WEB_MODULE_TYPE_ID = "9eea8149-956c-46f9-8597-167401c63cd7";

	/**
	 * The type id is compared without regard to case, and a null typeId counts as no match; the
	 * url is stored as given.
	 */
	public static WebModuleFragment createFragment(String url,
			String typeId) {
		WebModuleFragment fragment = new WebModuleFragment();

		Bundle args = new Bundle();
		args.putString(ARG_URL, url);

		// if is a web module, it means we will load the phone gap JS script
		args.putBoolean(ARG_IS_WEB_MODULE,
				WEB_MODULE_TYPE_ID.equalsIgnoreCase(typeId));

		fragment.setArguments(args);

		return fragment;
	}

	public WebModuleFragment() {
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		// destroy the web view incase it was open before
		if (mCordovaWebView != null) {
			mCordovaWebView.destroy();
		}

		int navigationType = Injector.getInstance()
				.inject(INavigationProvider.class).getNavigationType();

		// Under sliding menu navigation the header always carries a home button; in other types
		// onPageFinished adds it only while the web view can go back.
		if (navigationType == INavigationProvider.NAV_SLIDING_MENU) {
			HeaderFragment headerFrag = ((ConduitFragAct) getActivity())
					.getHeaderFrag();
			headerFrag.addHomeButton(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The button stays after this fragment goes, so it reaches the activity through its view.
					((ConduitFragAct) v.getContext()).onHomePageButtonPressed();
				}
			});
		}

		View root = inflater.inflate(R.layout.web_module, container, false);

		// initialize the web view
		mCordovaWebView = (CordovaWebView) root
				.findViewById(R.id.web_module_web_view);
		mProgressBar = root.findViewById(R.id.web_module_progress_bar);

		WebSettings settings = mCordovaWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		String packageName = getActivity().getApplicationContext()
				.getPackageName();
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Built from the app's package name, so package p gives /data/data/p/databases/.
		settings.setDatabasePath("/data/data/" + packageName + "/databases/");

		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		// From Honeycomb on, the on-screen zoom buttons appear only on devices without multitouch,
		// where pinch zoom is unavailable. Older versions instead make each touch down or up
		// request focus for the web view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(!isMultiTouchSupported());
		} else {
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
					// Returning false lets the web view still handle the touch itself.
					return false;
				}
			});
		}

		mCordovaWebView.setWebViewClient(new WebModuleWebViewClient(this,
				mCordovaWebView));

		// Nothing is saved here; the download URL is handed to whatever app handles ACTION_VIEW.
		mCordovaWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);

			}
		});

		// the web page URL is give in the arguments
		String url = getArguments().getString(ARG_URL);
		// A URL ending in .pdf is loaded as the viewer URL with the original appended unencoded as
		// its url parameter.
		if (url.endsWith(".pdf")){
			url = "https://docs.google.com/gview?embedded=true&url=" + url;
		}
		
		mCordovaWebView.loadUrl(url);

		HeaderFragment headerFrag = ((ConduitFragAct) getActivity())
				.getHeaderFrag();

		// Reloads the page now in the web view, which after link navigation may differ from the
		// argument URL.
		headerFrag.addRefreshButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCordovaWebView.reload();
			}
		});

		return root;
	}

	private boolean isMultiTouchSupported() {
		return getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passes the pause on to Cordova so its plugins and page are paused too.
		mCordovaWebView.handlePause(true);
	}

	@Override
	@Deprecated
	public void cancelLoadUrl() {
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

	/**
	 * The Cordova callbacks below do nothing: messages return null, and plugin requests for
	 * activity results start no activity and register no callback.
	 */
	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
	}

	@Override
	public void onDestroy() {
		mCordovaWebView.handleDestroy();
		// Detaches this fragment's client, which holds a reference to the fragment, after Cordova
		// has torn down the view.
		mCordovaWebView.setWebViewClient(null);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The refresh button is removed only on hiding, not restored on showing.
		if (hidden) {
			HeaderFragment headerFrag = ((ConduitFragAct) getActivity())
					.getHeaderFrag();
			if (headerFrag != null) {
				headerFrag.removeRefreshButton();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		HeaderFragment headerFrag = ((ConduitFragAct) getActivity())
				.getHeaderFrag();
		if (headerFrag != null) {
			headerFrag.removeRefreshButton();
			// Under sliding menu navigation the home button opens the menu on every page, so it stays.
			if (Injector.getInstance().inject(INavigationProvider.class).getNavigationType() != INavigationProvider.NAV_SLIDING_MENU) {
				// Removes the in-app back button that onPageFinished may have added under other
				// navigation types.
				headerFrag.removeHomeButton();
			}
		}
	}

	/**
	 * Extends Cordova's client with page-finished handling for this fragment's UI and with routing
	 * of store and PDF links.
	 */
	private class WebModuleWebViewClient extends CordovaWebViewClient {

		public WebModuleWebViewClient(CordovaInterface cordova,
				CordovaWebView view) {
			super(cordova, view);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// A page can finish after the fragment is hidden or its view is gone; then the
			// progress bar and header are no longer this page's to change.
			if (isHidden() || (getView() == null)) {
				return;
			}

			mCordovaWebView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);

			// The flag comes from createFragment, so only pages whose type matched the web module
			// type id get the flag and script element.
			if (getArguments().getBoolean(ARG_IS_WEB_MODULE)) {
				/*
				 * The page is loaded, through the view Apache Cordova library
				 * to add JavaScript to the web page
				 */
				/* Inject _nativeReady flag */
				view.loadUrl("javascript:var _nativeReady=true;"
						/* Inject <script> */
						+ "var phoneGapScriptElement=document.createElement('script');"
						+ "phoneGapScriptElement.src='" + PHONE_GAP_SCRIPT_URL
						+ "';" + "document.body.appendChild(phoneGapScriptElement);");
			}

			// Final so the click listener below can remove the button it belongs to.
			final HeaderFragment headerFrag = ((ConduitFragAct) getActivity())
					.getHeaderFrag();
			INavigationProvider navProvider = Injector.getInstance().inject(
					INavigationProvider.class);
			// The home button here acts as an in-app back: it goes back in the web view's history
			// and then removes itself.
			if (navProvider.getNavigationType() != INavigationProvider.NAV_SLIDING_MENU) {
				// After the user follows one link, canGoBack is true and the button is added;
				// pressing it returns to the first page and removes it, and that page's own finish
				// finds no history and removes it again.
				if (mCordovaWebView.canGoBack()) {
					if (headerFrag != null) {
						headerFrag.addHomeButton(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mCordovaWebView.goBack();
								headerFrag.removeHomeButton();

							}
						});
					}
				} else {
					if (headerFrag != null) {
						headerFrag.removeHomeButton();
					}
				}
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// True means this client dealt with the URL: store links open the store app, and PDF
			// links are reloaded through the viewer. Every other URL is left to Cordova's
			// handling.
			boolean res = true;

			if (url.startsWith("market://") || url.startsWith("https://play.google.com")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} else {
				// The prefix check matters because a viewer URL for a.pdf itself ends in .pdf and
				// would otherwise be wrapped again on every load.
				if (url.endsWith(".pdf") && (!url.startsWith("https://docs.google.com/gview?embedded=true&url="))){
					url = "https://docs.google.com/gview?embedded=true&url=" + url;
					view.loadUrl(url);
				}else{
					res = super.shouldOverrideUrlLoading(view, url);
				}
			}
			return res;
		}
	}
}
