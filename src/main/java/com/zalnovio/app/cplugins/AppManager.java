/*
 * Bridges the web layer and native page handling through Cordova. A createApp call from JS first
 * loads the service map and then builds the app: it fills preferences, service overrides,
 * localization, colors, default URL parameters, app data, navigation, ads and page data, and
 * finally asks the activity to show itself. The createApp callback is kept open and reused as the
 * channel for native-to-JS requests such as page selection and usage reports, while other requests
 * go out on the callback that PagesManager passes in. Replies from JS, page and item results, come
 * back through execute and are forwarded to PagesManager, matched by request token.
 */
package com.zalnovio.app.cplugins;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.layout.LayoutParser;
import com.google.gson.Gson;

import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that creates the application from JS data and passes
 * page requests between the native pages manager and JS.
 */
public class AppManager extends CordovaPlugin implements PagesManager.ContentGetter  {

	public static final String TAG = AppManager.class.getName();

	// message keys and action types sent to JS
	public static final String KEY_ACTION_TYPE = "actionType";
	/**
	 * The same key carries the token both ways: it is written into each message to JS and read
	 * back from the getPageResult and getItemsResult replies so PagesManager can match them.
	 */
	public static final String KEY_REQUEST_TOKEN = "requestId";
	/**
	 * Action type codes placed under actionType in messages to JS; they are sent as raw numbers,
	 * so changing a value changes what JS receives.
	 */
	public static final int PAGE_ACTIONS_SELECT_PAGE = 0;
	public static final int PAGE_ACTIONS_REQUEST_PAGE_DATA = 1;
	public static final int PAGE_ACTIONS_SEND_USAGE = 2;
	public static final int PAGE_ACTIONS_REFRESH_PAGE = 11;
	public static final int PAGE_ACTIONS_GET_NEXT_ITEMS = 13;
	public static final int PAGE_ACTIONS_GET_SUB_DATA = 14;
	public static final int PAGE_ACTIONS_OPEN_NEW_PAGE = 15;
	public static final int PAGE_ACTIONS_REPORTS_UPLOAD_IMAGE = 20;
	public static final int PAGE_ACTIONS_REPORTS_SUBMIT_FORM = 21;

	private static final String ACTION_CREATE_APP = "createApp";
	private static final String ACTION_GET_PAGE_RESULT = "getPageResult";
	private static final String ACTION_GET_ITEMS_RESULT = "getItemsResult";
	private static final String ACTION_SET_LOCALOZATION_DATA = "setLocalizationData";
	private static final String ACTION_REMOVE_REFRESH_BUTTON = "removeRefreshButton";
	private static final String ACTION_BACK_BUTTON_CLICKED = "backButtonClicked";
	private static final String ACTION_ADD_REFRESH_BUTTON = "addRefreshButton";
	private static final String ACTION_SHARE = "share";
	
	//keys
	private static final String KEY_PAGE_ID = "pageId";
	private static final String KEY_TAB_INDEX = "tabIndex";
	private static final String KEY_DATA = "data";
	private static final String KEY_REULT_TYPE = "resultType";
	private static final String KEY_LINK = "link";
	
	// result
	public static final int RESULT_TYPE_SUCCESS = 1;
	
	// callback to send browser messages when required 
	private CallbackContext mCreateAppCallbackCtx;

	
	/**
	 * Set when JS calls createApp and null until then; getInstance returns whichever instance last
	 * received that call.
	 */
	private static AppManager s_instance;
	
	public static AppManager getInstance() {
		return s_instance;
	}
	
	/**
	 * Returns false only for an unknown action. An exception in any branch is logged and reported
	 * through ctx.error, but result keeps its value, so the call still counts as handled.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext ctx) throws JSONException {
		boolean result = true;
		try {
			if (action.equals(ACTION_CREATE_APP)) {
				s_instance = this;
				// Stored before the service map loads, so the createApp channel is already set
				// while createApp itself is still pending.
				mCreateAppCallbackCtx = ctx;
				// The page data classes read the service map, so the app is built once the map
				// has loaded (or failed to).
				final JSONObject appDataJson = args.getJSONObject(0);
				Injector.getInstance().inject(IServiceMap.class).getServiceMap(cordova.getActivity().getString(R.string.servicemap_url), new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject serviceMap) {
						// A loaded map takes the same path as a failure, so createApp runs either
						// way once the map request finishes.
						fail(null);
					}

					@Override
					public void fail(String errorMsg) {
						try {
							// Errors here happen after execute has returned, so they are reported
							// on ctx directly instead of through the outer catch.
							createApp(appDataJson, ctx);
						} catch (Exception e) {
							Log.e("Conduit", Log.getStackTraceString(e));
							ctx.error("Exception");
						}
					}
				});
				// Answers with NO_RESULT and keeps the callback, so the JS side keeps waiting and
				// ctx stays usable for the later messages sent on it.
				result = sendNoResult(ctx);
			} else if (action.equals(ACTION_GET_ITEMS_RESULT)) {
				getItemsResult(args.getJSONObject(0), ctx);
				// Same kept-open reply as createApp, since PagesManager receives ctx and may send
				// further messages on it.
				result = sendNoResult(ctx);
			} else if (action.equals(ACTION_GET_PAGE_RESULT)) {
				getPageResult(args.getJSONObject(0), ctx);
				result = sendNoResult(ctx);
			} else if (action.equals(ACTION_SET_LOCALOZATION_DATA)) {
				setLocalizationData(args.getJSONObject(0));
				ctx.success();
			} else if (action.equals(ACTION_ADD_REFRESH_BUTTON)) {
				addRefreshButton(ctx);
				result = sendNoResult(ctx);
			} else if (action.equals(ACTION_REMOVE_REFRESH_BUTTON)){
				removeRefreshButton();
				ctx.success();
			} else if (action.equals(ACTION_BACK_BUTTON_CLICKED)) {
				backButtonClicked();
				ctx.success();
			} else if (action.equals(ACTION_SHARE)) {
				// share reports success or failure itself, so no NO_RESULT reply is sent for it.
				share(ctx, args.getJSONObject(0));
			} else {
				result = false;
			}
		} catch (Exception e) {
			Log.e("Conduit", "Exception on " + action + ": " + e.toString());
			Log.e("Conduit", Log.getStackTraceString(e));
			ctx.error("Exception");
		}
		return result;
	}

	private void share(CallbackContext ctx, JSONObject shareInfo) {
		Intent shareIntent = parseShareData(shareInfo);
		if (shareIntent != null) {
			cordova.getActivity().startActivity(shareIntent);
			ctx.success();
		} else {
			ctx.error("Invalid share data");
		}
	}
	
	/**
	 * Posted to the UI thread, like the other header and activity calls here, since execute may
	 * run on another thread.
	 */
	private void backButtonClicked() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ConduitFragAct) cordova.getActivity()).backButtonClicked();
			}
		});
	}
	
	private void removeRefreshButton() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HeaderFragment headerFrag = ((ConduitFragAct) cordova.getActivity()).getHeaderFrag();
				headerFrag.removeRefreshButton();
			}
		});
	}
	
	private void addRefreshButton(final CallbackContext callbackContext) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HeaderFragment headerFrag = ((ConduitFragAct) cordova.getActivity()).getHeaderFrag();
				View.OnClickListener onRefreshClickListener = new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Each tap sends OK with keepCallback on the context from the
						// addRefreshButton call, so one JS callback receives every later tap.
						PluginResult result = new PluginResult(PluginResult.Status.OK);
						result.setKeepCallback(true);
						callbackContext.sendPluginResult(result);
					}
				};
				headerFrag.addRefreshButton(onRefreshClickListener);
			}
		});
	}
	
	private void setLocalizationData(JSONObject localizationDataObj) throws JSONException {
		LocalizationManager.getInstance().setLocalizationData(localizationDataObj);
	}

	private void getPageResult(JSONObject jsonObject, CallbackContext ctx) throws JSONException {
		JSONObject data = jsonObject.getJSONObject(KEY_DATA);
		int requestId = jsonObject.getInt(KEY_REQUEST_TOKEN);
		// resultType is optional here and defaults to success, while data must be present even for
		// a failure.
		int resultType = jsonObject.optInt(KEY_REULT_TYPE, RESULT_TYPE_SUCCESS);
		PagesManager.getInstance().getPageResult(requestId, ctx, data, resultType);
	}

	/**
	 * Always returns true, which lets callers assign its result as the handled flag.
	 */
	private boolean sendNoResult(CallbackContext ctx){
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);
		ctx.sendPluginResult(result);
		return true;
	}
	
	private void getItemsResult(JSONObject result, CallbackContext ctx) throws JSONException {
		int resultType = result.getInt(KEY_REULT_TYPE);
		JSONObject data = null;
		// data is read only for a success result; any other type passes null, so a failure reply
		// may omit data entirely.
		if(resultType == RESULT_TYPE_SUCCESS){
			data = result.getJSONObject(KEY_DATA);
		}
		int requestToken = result.getInt(KEY_REQUEST_TOKEN);
		PagesManager.getInstance().getItemsResult(requestToken, ctx, data, resultType);
	}

	private void createApp(JSONObject appDataJson, CallbackContext ctx) throws JSONException {
		mCreateAppCallbackCtx = ctx;
		// Registers this plugin as the content getter, so the request methods below are how
		// PagesManager reaches JS.
		PagesManager.getInstance().setContentGetter(this);
		JSONObject appSettings = appDataJson.getJSONObject("appSettings");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
		// The token is written only the first time; a value already stored is kept even if
		// appSettings carries a new one, and a missing fbAccessToken stores an empty string.
		if (!prefs.contains("access_token")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("access_token", appSettings.optString("fbAccessToken", ""));
			editor.commit();
		}
		// Three extra entries are appended to the overrides from appSettings before they reach
		// IServices, each with version 1 and all sharing one empty params object.
		JSONArray overrideServicesArray = appSettings.getJSONArray("overrideServices");
		JSONObject mockOverrideDataGet = new JSONObject();
		JSONObject mockOverrideDataParams = new JSONObject();
		mockOverrideDataGet.putOpt("key", "CMS_FACEBOOK_DATA_GET");
		mockOverrideDataGet.putOpt("version", 1);
		mockOverrideDataGet.putOpt("params", mockOverrideDataParams);
		JSONObject mockOverrideCommentsGet = new JSONObject();
		mockOverrideCommentsGet.putOpt("key", "CMS_FACEBOOK_COMMENTS_GET");
		mockOverrideCommentsGet.putOpt("version", 1);
		mockOverrideCommentsGet.putOpt("params", mockOverrideDataParams);
		JSONObject mockOverrideLikesGet = new JSONObject();
		mockOverrideLikesGet.putOpt("key", "CMS_FACEBOOK_LIKES_GET");
		mockOverrideLikesGet.putOpt("version", 1);
		mockOverrideLikesGet.putOpt("params", mockOverrideDataParams);
		overrideServicesArray.put(mockOverrideDataGet);
		overrideServicesArray.put(mockOverrideCommentsGet);
		overrideServicesArray.put(mockOverrideLikesGet);
		Injector.getInstance().inject(IServices.class).setOverrideServices(overrideServicesArray);

		Gson gson = new Gson();

		LocalizationManager.getInstance().setLocalizationData(appDataJson.getJSONObject("localization"));

		//set globalview applier
		JSONObject appLayout = appDataJson.getJSONObject("appLayout");
		// colors is parsed into appliers, then both colors and layout are removed from appLayout;
		// since appLayout is the object held inside appDataJson, the data handed to IAppData and
		// the others below no longer contains them.
		JSONObject colors = appLayout.getJSONObject("colors");
		appLayout.remove("colors");
		appLayout.remove("layout");
		HashMap<String, HashMap<String, LayoutApplier.ColorApplier>> colorAppliersMap =  LayoutParser.getInstance().parse(colors);
		LayoutApplier.getInstance().setColorAppliersMap(colorAppliersMap);

		//set the global app ID as a default URL parameter
		JSONObject defaultParams = new JSONObject();
		// optString yields an empty string when globalAppId is absent, so the parameter is still
		// added.
		defaultParams.put("globalAppId", appDataJson.optString("globalAppId"));
		UrlGenerator.getInstance().addDefaultParams(defaultParams);

		IAppData appData = Injector.getInstance().inject(IAppData.class);
		appData.setData(appDataJson);

		INavigationProvider navProvider = Injector.getInstance().inject(INavigationProvider.class);
		navProvider.setNavigation(appDataJson);

		IAdManager adManager = Injector.getInstance().inject(IAdManager.class);
		adManager.setData(appDataJson);

		//PAGES
		JSONArray pages = appDataJson.getJSONArray("pages");
		// pages is taken out before appDataJson is serialized for Gson and is handed to AppDataOld
		// separately through setPages.
		appDataJson.remove("pages");
		gson.fromJson(appDataJson.toString(), AppDataOld.class);
		AppDataOld.getInstance().setPages(pages);

		//don't show the application until createApp is finished
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped if the activity is already closing, since the hop to the UI thread can
				// land after it started finishing.
				if(!cordova.getActivity().isFinishing()){
					// the webView will be visible after calling showApplication
					((ConduitFragAct) cordova.getActivity()).showApplication();
				}
			}
		});
	}

	//requests to JS
	@Override
	public void selectPage(String pageId, int pageTab, int requestToken) {
		JSONObject data = createMessage(PAGE_ACTIONS_SELECT_PAGE, requestToken, pageId, pageTab);
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(true);
		// Sent on the createApp callback, so this and the other methods using
		// mCreateAppCallbackCtx need the createApp action to have arrived first.
		mCreateAppCallbackCtx.sendPluginResult(result);
	}

	@Override
	public void requestPageInitialData(String pageId, int pageTab, int requestToken) {
		JSONObject data = createMessage(PAGE_ACTIONS_REQUEST_PAGE_DATA, requestToken, pageId, pageTab);
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(true);
		mCreateAppCallbackCtx.sendPluginResult(result);
	}

	@Override
	public void refreshPageTab(int requestToken, CallbackContext ctx) {
		JSONObject data = createMessage(PAGE_ACTIONS_REFRESH_PAGE, requestToken);
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(true);
		// A null ctx drops the refresh request without any message.
		if(ctx != null){
			ctx.sendPluginResult(result);
		}
	}

	@Override
	public void getNextItems(int requestToken, CallbackContext ctx) {
		JSONObject data = createMessage(PAGE_ACTIONS_GET_NEXT_ITEMS, requestToken);
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(true);
		ctx.sendPluginResult(result);
	}

	@Override
	public void openNewPage(int requestToken, CallbackContext ctx, String link) {
		JSONObject newPageData = new JSONObject();
		try {
			newPageData.putOpt(KEY_LINK, link);
		} catch (JSONException e) {
		}
		// pageId and tab index are not written for this action type, so null and -1 only fill the
		// parameters; the link is nested under newPageData.
		JSONObject data = createMessage(PAGE_ACTIONS_OPEN_NEW_PAGE, requestToken, null, -1, "newPageData", newPageData);
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(true);
		ctx.sendPluginResult(result);
	}

	@Override
	public void getPageSubData(int requestToken, CallbackContext ctx, String dataId) {
		JSONObject subListData = new JSONObject();
		try {
			// Puts dataId under postId inside subListData; if putOpt throws, the object stays
			// empty and the request is still sent.
			subListData.putOpt("postId", dataId);
		} catch (JSONException e) {
		}
		JSONObject data = createMessage(PAGE_ACTIONS_GET_SUB_DATA, requestToken, null, -1, "subListData", subListData);
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(true);
		ctx.sendPluginResult(result);
	}

	@Override
	public void genericRequest(int requestToken, CallbackContext ctx, JSONObject jsonObject, int actionType) {
		JSONObject data = createMessage(actionType, requestToken, null, -1, "data", jsonObject);
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(true);
		// native data that the web layer never answered has no callback yet: the createApp channel then
		(ctx != null ? ctx : mCreateAppCallbackCtx).sendPluginResult(result);
	}

	private JSONObject createMessage(int actionType, int requestToken, String pageId, int tabIndex, String dataName, JSONObject data){
		JSONObject message = new JSONObject();
		try {
			message.putOpt(KEY_ACTION_TYPE, actionType);
			message.putOpt(KEY_REQUEST_TOKEN, requestToken);
			// pageId and tabIndex are written only for select-page and request-page-data messages.
			// For example, createMessage(PAGE_ACTIONS_REFRESH_PAGE, 7) yields just actionType 11
			// and requestId 7.
			if((actionType == PAGE_ACTIONS_SELECT_PAGE) || 
					(actionType == PAGE_ACTIONS_REQUEST_PAGE_DATA)){
				message.putOpt(KEY_PAGE_ID, pageId);
				message.putOpt(KEY_TAB_INDEX, tabIndex);
			}
			// putOpt skips a null value, so a null data object adds nothing even when dataName is
			// set.
			if(dataName != null){
				message.putOpt(dataName, data);
			}
		} catch (Exception e) {
			// A failure is only logged; the partly filled message is still returned and sent.
			Log.e(TAG, e.toString());
		}
		return message;
	}

	private JSONObject createMessage(int actionType, int requestToken){
		return createMessage(actionType, requestToken, null, -1);
	}

	private JSONObject createMessage(int actionType, int requestToken, String pageId, int tabIndex){
		return createMessage(actionType, requestToken, pageId, tabIndex, null, null);
	}

	private Intent parseShareData(JSONObject shareData){
		Gson gson = new Gson();
		// Gson maps the JSON fields onto SocialInfo and Utils.Social turns it into an Intent; a
		// null Intent makes share report invalid data.
		SocialInfo socialInfo = gson.fromJson(shareData.toString(), SocialInfo.class);
		return Utils.Social.parseShareData(cordova.getActivity(), socialInfo);
	}

	@Override
	public void reportUsage(String tag, String label) {
		//TODO use the label
		JSONObject data = new JSONObject();
		try{
			data.putOpt(KEY_ACTION_TYPE, PAGE_ACTIONS_SEND_USAGE);
			// The tag goes under pageId and no requestId is written, so this message carries no
			// token for JS to answer with.
			data.putOpt(KEY_PAGE_ID, tag);
			data.putOpt("usageEventType", 1);
		} catch (Exception e){
			e.printStackTrace();
		}
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(true);
		mCreateAppCallbackCtx.sendPluginResult(result);
	}
	
}
