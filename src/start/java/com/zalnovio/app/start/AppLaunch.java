package com.zalnovio.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric as Android does (Robolectric has made the application class of the
 * manifest; this starts the manifest's launcher activity with the launcher intent) and plays the web
 * layer's part, as the script of www/index.html does: it hands the app data to AppManager's createApp
 * and answers the requests that native code sends. Shared by the start (StartRun) and the tests.
 * Call it on the test's (main) thread.
 */
public class AppLaunch {

	/** The callback id of createApp: native code's requests to the web layer come on it. */
	public static final String CREATE_APP_CALLBACK = "createApp";

	/**
	 * Each step sleeps this much real time and moves the looper's clock by the same, so background
	 * threads and delayed posts both advance.
	 */
	private static final long STEP_MS = 10;
	private static final long SHOW_TIMEOUT_MS = 20000;
	private static final long SETTLE_QUIET_MS = 1000;
	private static final long SETTLE_TIMEOUT_MS = 15000;

	/** The application (of this test) for which prepareDevice has run. */
	private static WeakReference<Application> sPreparedApp = new WeakReference<Application>(null);

	private final ActivityController<? extends Activity> mController;
	/**
	 * Makes each exec's callback id distinct, e.g. "AppManager0", then "AppManager1".
	 */
	private int mCallbackCount = 0;
	/** The page data with which the web layer answers request-page-data messages; null: none. */
	private JSONObject mPageData;
	/** How many messages of the createApp callback have been looked at for answering. */
	private int mRequestsSeen = 0;
	/**
	 * answerItems goes through exec and idle again; this flag stops that nested idle from walking
	 * the same requests.
	 */
	private boolean mAnswering = false;

	private AppLaunch(ActivityController<? extends Activity> controller) {
		mController = controller;
	}

	/**
	 * Launches the app: its launcher activity, created, started, resumed and visible.
	 */
	public static AppLaunch launch() {
		return launch(null);
	}

	/**
	 * Launches the app with the extras (and data) of the given intent, e.g. "appId", "url".
	 */
	public static AppLaunch launch(Intent extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (intent == null) {
			throw new IllegalStateException("The manifest names no launcher activity");
		}
		if (extras != null) {
			// Flags 0 merges the extras and fills only fields the launcher intent lacks, so its
			// action and component stay.
			intent.fillIn(extras, 0);
		}
		// Before the activity is built, so its onCreate sees cleared singletons and the service
		// bindings.
		prepareDevice(app);
		Class<? extends Activity> launcher;
		try {
			launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// setup creates, starts, resumes and makes the activity visible in one call.
		AppLaunch launch = new AppLaunch(Robolectric.buildActivity(launcher, intent).setup());
		// Runs what the activity posted while being set up.
		launch.idle();
		return launch;
	}

	/**
	 * What a new process on a device has and Robolectric's doesn't, once per test (a second launch in
	 * one test finds the app's process running): no singletons of the Injector from an earlier test,
	 * any media stream plays (180 s long), and binding one of the app's services that can be bound (it
	 * has its own onBind) gives the binder of its one instance.
	 */
	private static void prepareDevice(Application app) {
		if (sPreparedApp.get() == app) {
			return;
		}
		sPreparedApp = new WeakReference<Application>(app);
		try {
			// Reaches a private field by name; renaming it in Injector makes every launch throw
			// here.
			Field singletons = Injector.class.getDeclaredField("mSingletonsMap");
			singletons.setAccessible(true);
			((Map<?, ?>) singletons.get(Injector.getInstance())).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Every source is given 180000 ms of duration and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		PackageInfo info;
		try {
			info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Null when the manifest declares no service.
		if (info.services == null) {
			return;
		}
		for (ServiceInfo serviceInfo : info.services) {
			Class<? extends Service> serviceClass;
			try {
				serviceClass = Class.forName(serviceInfo.name).asSubclass(Service.class);
			} catch (ClassNotFoundException | LinkageError e) {
				continue; // a service of a library that this device lacks
			}
			if (!declaresOnBind(serviceClass)) {
				continue;
			}
			// One instance per service; every bind with an intent for this class gets its binder.
			Service service = Robolectric.buildService(serviceClass).create().get();
			Intent bind = new Intent(app, serviceClass);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, serviceClass), service.onBind(bind));
		}
	}

	private static boolean declaresOnBind(Class<?> serviceClass) {
		// Stops at android. classes so the framework's own onBind doesn't count; an onBind
		// inherited from an app superclass does.
		for (Class<?> c = serviceClass; c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("onBind", Intent.class);
				return true;
			} catch (NoSuchMethodException e) {
			}
		}
		return false;
	}

	public ActivityController<? extends Activity> controller() {
		return mController;
	}

	public ConduitFragAct activity() {
		return (ConduitFragAct) mController.get();
	}

	/**
	 * The Cordova web view of the app's web layer (the web view fragment's).
	 */
	public CordovaWebView webView() {
		CordovaWebView webView = findWebView(activity().findViewById(R.id.webview_container));
		if (webView == null) {
			throw new IllegalStateException("No CordovaWebView in webview_container");
		}
		return webView;
	}

	private static CordovaWebView findWebView(View view) {
		if (view instanceof CordovaWebView) {
			return (CordovaWebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				CordovaWebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The web layer hands the app data (a JSON object's text) to AppManager's createApp; returns when
	 * the app is shown.
	 */
	public AppLaunch createApp(String appDataJson) {
		// The arguments are a JSON array text holding the one app-data object.
		webView().exec("AppManager", "createApp", CREATE_APP_CALLBACK, "[" + appDataJson + "]");
		idleUntilShown();
		return this;
	}

	public AppLaunch createApp(JSONObject appData) {
		return createApp(appData.toString());
	}

	public AppLaunch createApp(File appDataFile) throws IOException {
		return createApp(new String(Files.readAllBytes(appDataFile.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * The web layer calls a plugin action with these arguments (JSONObject, String, numbers...);
	 * then the main looper runs what the plugin posted.
	 *
	 * @return the callback id of the call, to read its messages with messages(id)
	 */
	public String exec(String service, String action, Object... args) {
		String callbackId = service + (mCallbackCount++);
		JSONArray array = new JSONArray();
		for (Object arg : args) {
			array.put(arg);
		}
		webView().exec(service, action, callbackId, array.toString());
		idle();
		return callbackId;
	}

	/**
	 * The web layer answers a request of native code (its requestId) with the page's data:
	 * AppManager.getPageResult. Native code's later requests for that data (refresh, next items)
	 * come on the returned callback id.
	 */
	public String answerPage(int requestId, JSONObject data) {
		return exec("AppManager", "getPageResult", result(requestId, data));
	}

	/**
	 * The same with AppManager.getItemsResult (the list data: {"isEOF", "models", "metaData"}).
	 */
	public String answerItems(int requestId, JSONObject data) {
		return exec("AppManager", "getItemsResult", result(requestId, data));
	}

	private static JSONObject result(int requestId, JSONObject data) {
		try {
			// requestId must be the one native code sent, or the answer matches no request.
			return new JSONObject().put("requestId", requestId).put("resultType", 1).put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * All messages that native code sent to the web layer, in order.
	 */
	public List<CordovaWebView.Message> messages() {
		return webView().getMessages();
	}

	public List<CordovaWebView.Message> messages(String callbackId) {
		return webView().getMessages(callbackId);
	}

	/**
	 * Native code's requests on the createApp callback ({"actionType", "requestId", "pageId", "tabIndex"...}).
	 */
	public List<JSONObject> requests() {
		List<JSONObject> requests = new ArrayList<JSONObject>();
		for (CordovaWebView.Message message : messages(CREATE_APP_CALLBACK)) {
			// Messages with no JSON object are skipped.
			if (message.getJSONObject() != null) {
				requests.add(message.getJSONObject());
			}
		}
		return requests;
	}

	/**
	 * From now on the web layer answers native code's request-page-data messages ({"actionType":1,
	 * "requestId", "pageId", "tabIndex"} on the createApp callback) for the pages it holds data of, with
	 * AppManager.getItemsResult, whenever this helper runs the main looper (idle, waitUntil, settle...).
	 *
	 * @param pageData {"pageId": the data of tab 0, or "pageId": [the data of tab 0, of tab 1, ...]}
	 */
	public void answerPageRequests(JSONObject pageData) {
		mPageData = pageData;
		idle();
	}

	/**
	 * Runs what is due on the main looper (and answers page requests, see answerPageRequests).
	 */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing to answer without page data, and a nested call leaves the work to the outer one.
		if (mPageData == null || mAnswering) {
			return;
		}
		mAnswering = true;
		try {
			List<CordovaWebView.Message> messages = messages(CREATE_APP_CALLBACK);
			// mRequestsSeen persists across calls, so each request is looked at once; requests for
			// pages without data are passed over for good.
			while (mRequestsSeen < messages.size()) {
				JSONObject request = messages.get(mRequestsSeen++).getJSONObject();
				if (request != null && request.optInt("actionType", -1) == 1 && mPageData.has(request.optString("pageId"))) {
					Object data = mPageData.opt(request.optString("pageId"));
					if (data instanceof JSONArray) {
						// A tabIndex beyond the array gives null, and that request goes
						// unanswered.
						data = ((JSONArray) data).opt(request.optInt("tabIndex"));
					}
					if (data instanceof JSONObject) {
						answerItems(request.optInt("requestId"), (JSONObject) data);
						// The answer may make native code send more requests; reading the list
						// again lets this loop handle them too.
						messages = messages(CREATE_APP_CALLBACK);
					}
				}
			}
		} finally {
			mAnswering = false;
		}
	}

	/**
	 * Runs the main looper, letting time pass (the clock and the background threads), until the
	 * condition holds (checked on the main thread).
	 *
	 * @return false when it still doesn't hold after timeoutMs of real time
	 */
	public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The condition is checked before the deadline, so it is checked at least once even
			// with a timeout of 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
	}

	private void step() {
		try {
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Sleeping lets real threads run; idleFor also makes delayed posts due within the step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
	}

	public boolean isShown() {
		View application = activity().findViewById(R.id.application);
		return application != null && application.getVisibility() == View.VISIBLE;
	}

	public void idleUntilShown() {
		if (!waitUntil(this::isShown, SHOW_TIMEOUT_MS)) {
			throw new IllegalStateException("The app was not shown within " + SHOW_TIMEOUT_MS + " ms; the window shows " + texts()
					+ "; messages to the web layer: " + messages());
		}
	}

	/**
	 * Lets the app run until it is quiet: what the window shows and the messages to the web layer
	 * stay the same for a second (at most 15 s), so content from the backend and images are in.
	 */
	public void settle() {
		long end = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
		String last = snapshot();
		long quietSince = System.currentTimeMillis();
		// Ends after a second with no change, or at the timeout without error even if the app
		// never goes quiet.
		while (System.currentTimeMillis() - quietSince < SETTLE_QUIET_MS && System.currentTimeMillis() < end) {
			step();
			idle();
			String now = snapshot();
			if (!now.equals(last)) {
				last = now;
				quietSince = System.currentTimeMillis();
			}
		}
	}

	private String snapshot() {
		// A change that alters none of texts, message count or view count doesn't count as
		// activity.
		return texts() + "|" + messages().size() + "|" + countViews(activity().getWindow().getDecorView());
	}

	private static int countViews(View view) {
		int count = 1;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				count += countViews(group.getChildAt(i));
			}
		}
		return count;
	}

	/**
	 * The texts that the windows (the activity's and any dialog) show, in view order.
	 */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			collectTexts(windows.getRootView(name), texts);
		}
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// Invisible and gone views are skipped with their whole subtree.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = String.valueOf(((TextView) view).getText()).trim();
			if (text.length() > 0) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Saves a PNG of the activity's window (real pixels under @GraphicsMode(NATIVE)).
	 */
	public File screenshot(File png) throws IOException {
		return screenshot(activity(), png);
	}

	/**
	 * Saves a PNG of the given activity's window.
	 */
	public static File screenshot(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// At least 1 pixel each way, because createBitmap rejects a zero size before the window is
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File folder = png.getAbsoluteFile().getParentFile();
		if (folder != null) {
			folder.mkdirs();
		}
		OutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return png;
	}
}
