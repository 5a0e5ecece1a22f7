/*
 * Checks the home page as the app builds it from the web layer's answers. The home page's request
 * gets a list of widgets, and each widget's later request gets its page's data. The tests cover
 * the widgets' order, their content, clicks that open a widget's page and update the tab bar, the
 * users widget's timed slot rotation and refresh, and that a late answer to a widget no longer
 * shown is taken without an error status. open launches the app with five pages in a fixed order:
 * home, events, photos, tw and users. request and last find the app's latest data request for a
 * page among the recorded requests. idleFor advances the main looper's clock.
 */
package com.zalnovio.app.pages.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.util.Constants;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.homepage.widgets.EventsWidget;
import com.zalnovio.app.pages.homepage.widgets.LiveAlbumWidget;
import com.zalnovio.app.pages.homepage.widgets.TwitterWidget;
import com.zalnovio.app.pages.homepage.widgets.UsersWidget;
import com.zalnovio.app.start.AppLaunch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home page as the app opens it: its widgets come from the web layer's answer, and each widget's
 * data too.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

	private static final String HOME = "4ee74076-3aa9-4a59-8faa-a7f17bda058e";
	private static final String TWITTER = "1345787d-2764-47b1-871f-a94b495352d7";
	/**
	 * Opaque widget type ids. The first test expects them to produce EventsWidget,
	 * LiveAlbumWidget, TwitterWidget and UsersWidget.
	 */
	private static final String EVENTS_WIDGET = "9a809172-defc-41e5-8328-23d30fe8cca4";
	private static final String LIVE_ALBUM_WIDGET = "4cd7c5aa-0d2c-4371-9011-af3a73852e55";
	private static final String TWITTER_WIDGET = "1627759d-02ee-489c-9720-179bb07d92cf";
	private static final String USERS_WIDGET = "8a766af9-c6b7-4336-8ab2-28e7c5442e0b";

	private AppLaunch app;

	/** Opens the app on its home page and answers the home page's request with these widgets. */
	private void open(JSONObject... widgets) throws Exception {
		app = AppLaunch.launch();
		// The page order here sets the bottom tabs: home at index 0, tw at 3, users at 4.
		app.createApp(new JSONObject("{'globalAppId':'g1','navigationType':0,'header':{'type':0,'content':'App'},"
				+ "'appSettings':{'overrideServices':[]},'appLayout':{'colors':{},'meta':{'isRtl':false}},"
				+ "'localization':{'isRtl':false,'stringsDictionary':{'_decimalSymbol':'.','_digitGroupingSymbol':','}},"
				+ "'pages':[{'id':'home','type':'" + HOME + "','label':'Home','defaultTabIndex':0},"
				+ "{'id':'events','type':'web-page','label':'Events'},{'id':'photos','type':'web-page','label':'Photos'},"
				+ "{'id':'tw','type':'" + TWITTER + "','label':'Tweets','defaultTabIndex':0,"
				+ "'meta':{'feeds':[{'title':'Feed','type':0,'userName':'zal','params':{}}]}},"
				+ "{'id':'users','type':'web-page','label':'Users'}]}"));
		// The home page's own data request is answered with the widget list, in the order the
		// widgets were given.
		app.answerItems(request("home"), new JSONObject().put("widgets", new JSONArray(List.of(widgets))));
		app.idle();
	}

	private static JSONObject widget(String type, String pageId, int interval, int refreshRate) throws Exception {
		// Each widget points at one page by pageId. Its params set the first delay and the repeat
		// interval (both from interval) and the refreshRate, all in milliseconds.
		return new JSONObject().put("type", type).put("id", pageId + "-w").put("title", "Our " + pageId)
				.put("params", new JSONObject().put("initialInterval", interval).put("interval", interval)
						.put("refreshRate", refreshRate))
				.put("pages", new JSONArray().put(new JSONObject().put("pageId", pageId).put("selectedItemIndex", 0)));
	}

	/** The id of native code's latest request for the page's data. */
	private int request(String pageId) throws Exception {
		// Waits up to 5 seconds for native code to ask for the page's data. The requestId is the
		// number that answerItems must echo.
		assertTrue(app.waitUntil(() -> last(pageId) != null, 5000));
		return last(pageId).getInt("requestId");
	}

	private JSONObject last(String pageId) {
		JSONObject found = null;
		for (JSONObject request : app.requests()) {
			// actionType 1 marks a data request. Later matches overwrite earlier ones, so the
			// newest request for the page wins.
			if (request.optInt("actionType") == 1 && pageId.equals(request.optString("pageId"))) {
				found = request;
			}
		}
		return found;
	}

	private static JSONObject users(int count) throws Exception {
		JSONArray models = new JSONArray();
		for (int i = 0; i < count; i++) {
			models.put(new JSONObject().put("img", "http://127.0.0.1:1/u" + i + ".png"));
		}
		// total is in metaData, separate from the models array, so a caller can report more users
		// than it sends.
		return new JSONObject().put("metaData", new JSONObject().put("total", count)).put("models", models);
	}

	private List<Fragment> widgets() {
		Fragment home = app.activity().getSupportFragmentManager().findFragmentById(R.id.app_content);
		ViewGroup container = (ViewGroup) home.getView().findViewById(R.id.home_page_widgets_container);
		List<Fragment> widgets = new ArrayList<Fragment>();
		for (int i = 0; i < container.getChildCount(); i++) {
			for (Fragment widget : home.getChildFragmentManager().getFragments()) {
				// Fragments are matched to the container's children by their root view, so the
				// list follows on-screen order, not the fragment manager's order. Null entries in
				// the manager's list are skipped.
				if (widget != null && widget.getView() == container.getChildAt(i)) {
					widgets.add(widget);
				}
			}
		}
		return widgets;
	}

	@Test
	public void widgetsShowInOrderWithTheirPagesDataAndOpenTheirPage() throws Exception {
		// The second widget has a type the app does not know. Only the other four must appear, in
		// the order given.
		open(widget(USERS_WIDGET, "users", 3000, 600000), widget("no-such-widget", "photos", 3000, 600000),
				widget(EVENTS_WIDGET, "events", 3000, 600000), widget(LIVE_ALBUM_WIDGET, "photos", 3000, 600000),
				widget(TWITTER_WIDGET, "tw", 3000, 600000));

		List<Fragment> widgets = widgets();
		assertEquals(4, widgets.size());
		assertTrue(widgets.get(0) instanceof UsersWidget);
		assertTrue(widgets.get(1) instanceof EventsWidget);
		assertTrue(widgets.get(2) instanceof LiveAlbumWidget);
		assertTrue(widgets.get(3) instanceof TwitterWidget);

		Calendar start = Calendar.getInstance();
		start.set(2024, Calendar.MARCH, 5, 14, 0, 0);
		app.answerItems(request("events"), new JSONObject("{'models':[{'title':'Gig','location':'Hall','times':[{'startTime':"
				+ start.getTimeInMillis() + ",'endTime':" + (start.getTimeInMillis() + 2 * 3600000) + "}]}]}"));
		// Only two user models are sent, but total is 42, and the widget must show 42.
		app.answerItems(request("users"), users(2).put("metaData", new JSONObject().put("total", 42)));
		app.answerItems(request("photos"), new JSONObject("{'models':[{'mediumImage':'http://127.0.0.1:1/p.png'}]}"));
		app.answerItems(request("tw"), new JSONObject("{'models':[{'user':{'userName':'zal','imageUrl':''},"
				+ "'shareInfo':{'shortDesc':'Hello there'}}]}"));
		app.idle();

		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("42", "Gig", "Hall", "05", "MAR", "2-4", "PM",
				"Our photos", "zal", "Hello there")));
		View photo = widgets.get(2).getView().findViewById(R.id.home_page_live_album_widget_photo);
		// The URL sits on the image view as the image library's URL tag, which shows the widget
		// asked to load it.
		assertEquals("http://127.0.0.1:1/p.png", photo.getTag(Constants.TAG_URL));

		// A click on a widget opens its page: the users page is the web layer's, so it is asked to select it.
		View users = widgets.get(0).getView();
		// Goes down through first children until it reaches the view that carries the widget's
		// click listener.
		while (!users.hasOnClickListeners()) {
			users = ((ViewGroup) users).getChildAt(0);
		}
		users.performClick();
		app.idle();
		// users is a web page, so the click must produce a request with actionType 0 for it, the
		// newest recorded request.
		JSONObject select = app.requests().get(app.requests().size() - 1);
		assertEquals(0, select.getInt("actionType"));
		assertEquals("users", select.getString("pageId"));

		// its tab is the selected one now, and the Home tab opens the home page again
		ViewGroup tabs = (ViewGroup) app.activity().findViewById(R.id.bottom_tabs_container).findViewById(R.id.tabs_container);
		// Tab 4 is the users page. Going back to tab 0 must hide the web view fragment again.
		assertTrue(tabs.getChildAt(4).isSelected());
		tabs.getChildAt(0).performClick();
		app.idle();
		assertTrue(tabs.getChildAt(0).isSelected());
		assertTrue(app.activity().getWebViewFrag().isHidden());
	}

	@Test
	public void usersWidgetRotatesOneOfItsFourSlotsASecond() throws Exception {
		// The images are set to change every 500 ms and the data to refresh every 3000 ms.
		open(widget(USERS_WIDGET, "users", 500, 3000));
		String data = app.answerItems(request("users"), users(6));
		app.idle();
		ViewGroup slots = (ViewGroup) widgets().get(0).getView().findViewById(R.id.users_widget_images_container);
		// The first answer fills the four slots with users 0 to 3 in order.
		assertEquals("http://127.0.0.1:1/u3.png", slots.getChildAt(3).getTag(Constants.TAG_URL));

		// Four changes fill the four slots; with six users the fifth goes back to the first slot.
		idleFor(4000);
		// Clearing slot 0's tag lets the next second of idling show whether a new image was put
		// there.
		slots.getChildAt(0).setTag(Constants.TAG_URL, null);
		idleFor(1000);
		assertNotNull(slots.getChildAt(0).getTag(Constants.TAG_URL));

		// The refreshed data restarts the rotation: still one change a second.
		assertTrue(app.waitUntil(() -> !app.messages(data).isEmpty(), 10000));
		app.answerItems(app.messages(data).get(0).getJSONObject().getInt("requestId"), users(4));
		app.idle();
		// Moves past the refreshed data's first change before clearing every slot, so the next
		// second can be counted on its own.
		idleFor(500);
		for (int i = 0; i < 4; i++) {
			slots.getChildAt(i).setTag(Constants.TAG_URL, null);
		}
		idleFor(1000);
		int changed = 0;
		for (int i = 0; i < 4; i++) {
			changed += slots.getChildAt(i).getTag(Constants.TAG_URL) == null ? 0 : 1;
		}
		// Exactly one of the four slots gets a new URL within that second: the rotation restarted
		// at one change a second, not two timers running at once.
		assertEquals(1, changed);
	}

	@Test
	public void aWidgetLeftBeforeItsDataCameTakesNoLateAnswer() throws Exception {
		open(widget(EVENTS_WIDGET, "events", 3000, 600000));
		int events = request("events");
		// the Tweets tab's page takes the home page's place, and then the events' data comes
		((ViewGroup) app.activity().findViewById(R.id.tabs_container)).getChildAt(3).performClick();
		app.idle();
		String answer = app.answerItems(events, new JSONObject("{'models':[{'title':'Gig','location':'Hall','times':[{'startTime':0,'endTime':0}]}]}"));
		// Every message tied to the late answer must have a status other than ERROR.
		assertTrue(app.messages(answer).toString(), app.messages(answer).stream().allMatch(m -> m.status != PluginResult.Status.ERROR));
	}

	private static void idleFor(long ms) {
		// Runs every main-looper task due within the given time, moving Robolectric's clock
		// forward by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
