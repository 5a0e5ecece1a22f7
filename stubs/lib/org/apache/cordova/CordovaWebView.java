/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.CordovaWebView, written for this project from
 * the app's callers (no Cordova code): a WebView that reads the plugin list in res/xml/config.xml,
 * creates each plugin once (on its first call, or at once when marked onload="true") and hands it the
 * CordovaInterface found in its Context,
 * runs the actions that the web layer calls, and delivers the plugins' results back to the web layer.
 *
 * The web layer's side: on a device, the page's script calls the "_cordovaNative" interface
 * (www/index.html); on the JVM, where no page runs, the start and the tests play the page's script
 * through exec and getMessages.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CordovaWebView extends WebView {

	private static final String TAG = "CordovaWebView";

	/** How long exec waits for a plugin's execute to return. */
	private static final long EXEC_TIMEOUT_MS = 60000;

	/** The thread on which plugins run, one per process, as the page's bridge thread on a device. */
	private static HandlerThread sBridgeThread;
	private static Handler sBridge;

	private final CordovaInterface mCordova;
	/** service name -> plugin class, from config.xml */
	private final Map<String, String> mPluginClasses = new HashMap<String, String>();
	private final Map<String, CordovaPlugin> mPlugins = new LinkedHashMap<String, CordovaPlugin>();

	/** Everything delivered to the web layer; guarded by itself. */
	private final List<Message> mMessages = new ArrayList<Message>();
	/** What the page's script has not taken yet. */
	private final List<JSONObject> mPageQueue = new ArrayList<JSONObject>();

	private boolean mBindBackButton = false;

	public CordovaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCordova = findCordova(context);
		for (String service : readConfig(context)) {
			getPlugin(service);
		}
		addJavascriptInterface(new PageBridge(), "_cordovaNative");
	}

	private static CordovaInterface findCordova(Context context) {
		// This stub walks down the base contexts. Cordova's web view checks only the context it is
		// given.
		while (context instanceof ContextWrapper) {
			if (context instanceof CordovaInterface) {
				return (CordovaInterface) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		Log.w(TAG, "The web view's context is no CordovaInterface; its plugins get none");
		return null;
	}

	/**
	 * Reads the plugins of config.xml.
	 *
	 * @return the services to create at once (onload="true")
	 */
	private List<String> readConfig(Context context) {
		List<String> onload = new ArrayList<String>();
		int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
		if (id == 0) {
			Log.e(TAG, "No res/xml/config.xml: the web view has no plugins");
			return onload;
		}
		XmlResourceParser parser = context.getResources().getXml(id);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
					String service = parser.getAttributeValue(null, "name");
					mPluginClasses.put(service, parser.getAttributeValue(null, "value"));
					if ("true".equals(parser.getAttributeValue(null, "onload"))) {
						onload.add(service);
					}
				}
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Cannot read config.xml", e);
		} catch (IOException e) {
			Log.e(TAG, "Cannot read config.xml", e);
		} finally {
			parser.close();
		}
		return onload;
	}

	private CordovaPlugin getPlugin(String service) {
		synchronized (mPlugins) {
			CordovaPlugin plugin = mPlugins.get(service);
			String className = mPluginClasses.get(service);
			if (plugin == null && className != null) {
				try {
					plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					Log.e(TAG, "Cannot create the plugin " + service + " (" + className + ")", e);
					return null;
				}
				// Only cordova is set here. Cordova also sets the plugin's webView and calls its
				// initialize.
				plugin.cordova = mCordova;
				mPlugins.put(service, plugin);
			}
			return plugin;
		}
	}

	private List<CordovaPlugin> plugins() {
		synchronized (mPlugins) {
			return new ArrayList<CordovaPlugin>(mPlugins.values());
		}
	}

	private static synchronized Handler bridge() {
		if (sBridgeThread == null || !sBridgeThread.isAlive()) {
			sBridgeThread = new HandlerThread("JavaBridge");
			sBridgeThread.setDaemon(true);
			sBridgeThread.start();
			sBridge = new Handler(sBridgeThread.getLooper());
		}
		return sBridge;
	}

	/**
	 * The web layer calls a plugin action, as the page's cordova.exec(success, fail, service, action, args).
	 * The action runs on the bridge thread; the caller waits until the plugin's execute has returned.
	 *
	 * @param argsJson the arguments, a JSON array text
	 */
	public void exec(final String service, final String action, final String callbackId, final String argsJson) {
		FutureTask<Void> call = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				runAction(service, action, callbackId, argsJson);
			}
		}, null);
		Handler bridge = bridge();
		if (Looper.myLooper() == bridge.getLooper()) {
			call.run();
		} else {
			bridge.post(call);
		}
		try {
			// Cordova sets no time limit on execute. Here, an execute that runs past
			// EXEC_TIMEOUT_MS (60 s) makes exec throw, while the action keeps running on the
			// bridge thread.
			call.get(EXEC_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			throw new RuntimeException(service + "." + action + " failed", e.getCause());
		} catch (TimeoutException e) {
			throw new IllegalStateException(service + "." + action + " did not return within " + EXEC_TIMEOUT_MS + " ms");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(service + "." + action + " interrupted", e);
		}
	}

	private void runAction(String service, String action, String callbackId, String argsJson) {
		CallbackContext callbackContext = new CallbackContext(callbackId, this);
		CordovaPlugin plugin = getPlugin(service);
		if (plugin == null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION, "No plugin " + service));
			return;
		}
		try {
			JSONArray args = new JSONArray(argsJson == null ? "[]" : argsJson);
			if (!plugin.execute(action, args, callbackContext)) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "No action " + action + " in " + service));
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
		}
	}

	/**
	 * Delivers a plugin's result to the web layer's callback. NO_RESULT calls no callback of the page.
	 */
	public void sendPluginResult(PluginResult result, String callbackId) {
		// This stub drops every NO_RESULT. Cordova drops only a kept one, and sends an unkept one
		// so the page can clear its callback.
		if (result.getStatus() == PluginResult.Status.NO_RESULT) {
			return;
		}
		Message message = new Message(callbackId, result);
		synchronized (mMessages) {
			mMessages.add(message);
			mPageQueue.add(message.toJson());
		}
	}

	/**
	 * The messages delivered to that callback id so far, oldest first.
	 */
	public List<Message> getMessages(String callbackId) {
		List<Message> list = new ArrayList<Message>();
		synchronized (mMessages) {
			for (Message message : mMessages) {
				if (message.callbackId.equals(callbackId)) {
					list.add(message);
				}
			}
		}
		return list;
	}

	/**
	 * All messages delivered to the web layer, in order.
	 */
	public List<Message> getMessages() {
		synchronized (mMessages) {
			return new ArrayList<Message>(mMessages);
		}
	}

	/**
	 * With true, the back key on this view goes to the page (a "backbutton" event) instead of the view.
	 */
	public void bindButton(boolean override) {
		mBindBackButton = override;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mBindBackButton && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				synchronized (mMessages) {
					try {
						mPageQueue.add(new JSONObject().put("event", "backbutton"));
					} catch (JSONException e) {
					}
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The host pauses: the plugins are told.
	 */
	public void handlePause(boolean keepRunning) {
		// Unlike Cordova, the page gets no pause event here, and its timers keep running.
		for (CordovaPlugin plugin : plugins()) {
			plugin.onPause(keepRunning);
		}
	}

	/**
	 * The host goes away: the plugins are told and the page is left.
	 */
	public void handleDestroy() {
		// Unlike Cordova, no destroy event is sent to the page before about:blank loads.
		for (CordovaPlugin plugin : plugins()) {
			plugin.onDestroy();
		}
		loadUrl("about:blank");
	}

	/**
	 * A result as the web layer receives it.
	 */
	public static class Message {
		public final String callbackId;
		public final PluginResult.Status status;
		/** a JSONObject (a copy taken when delivered), a String, or null */
		public final Object message;
		public final boolean keepCallback;

		Message(String callbackId, PluginResult result) {
			this.callbackId = callbackId;
			this.status = result.getStatus();
			Object sent = result.getMessage();
			if (sent instanceof JSONObject) {
				try {
					sent = new JSONObject(sent.toString());
				} catch (JSONException e) {
				}
			}
			this.message = sent;
			this.keepCallback = result.getKeepCallback();
		}

		public boolean isSuccess() {
			return status == PluginResult.Status.OK;
		}

		public JSONObject getJSONObject() {
			return (message instanceof JSONObject) ? (JSONObject) message : null;
		}

		JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("callbackId", callbackId);
				json.put("status", status.name());
				json.put("success", isSuccess());
				json.put("message", message == null ? JSONObject.NULL : message);
				json.put("keepCallback", keepCallback);
			} catch (JSONException e) {
			}
			return json;
		}

		@Override
		public String toString() {
			return callbackId + " " + status + (message != null ? " " + message : "") + (keepCallback ? " (kept)" : "");
		}
	}

	/**
	 * The page's side of the bridge (window._cordovaNative in www/index.html).
	 */
	private class PageBridge {
		@JavascriptInterface
		public void exec(String service, String action, String callbackId, String argsJson) {
			CordovaWebView.this.exec(service, action, callbackId, argsJson);
		}

		/**
		 * The messages and events that the page has not taken yet, as a JSON array.
		 */
		@JavascriptInterface
		public String takeMessages() {
			synchronized (mMessages) {
				JSONArray taken = new JSONArray(mPageQueue);
				mPageQueue.clear();
				return taken.toString();
			}
		}
	}
}
