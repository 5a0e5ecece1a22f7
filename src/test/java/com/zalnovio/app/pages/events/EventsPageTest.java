/*
 * Checks the events page against calendar data written as CMS_CALENDAR_GET.json into the backend
 * rule's content folder. It covers list rows with their date box and icons, row reuse, paging past
 * ten items after the header's refresh, an empty second tab, a page whose meta has no items, and
 * the details screen for a timed, a two-day and an all-day event. Most tests write the calendar
 * file first, launch through ContentPagesData, and then poll the app's collected texts with
 * waitUntil, because the data arrives asynchronously. The app field is set by each launch and read
 * by shows.
 */
package com.zalnovio.app.pages.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.BackendRule;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.pages.ContentPagesData;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.start.AppLaunch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The events page (views as tabs) with its events from the backend stand-in: list, no results, details.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsPageTest {

	/** 2030-05-17 09:00 as the event's local wall clock (epoch seconds of that time in UTC). */
	private static final long MAY_17_0900 = 1905238800L;
	/**
	 * The event times are epoch seconds, so an hour is 3600 of them.
	 */
	private static final long HOUR = 3600;

	@Rule
	public BackendRule backend = new BackendRule();
	private AppLaunch app;

	/**
	 * Builds one entry of an event's times array in the shape the app reads. startTime is the UTC
	 * instant, which is the local time minus two hours to match a timeZoneOffset of 2. For
	 * example, a local 09:00 becomes a startTime of 07:00 UTC. If endLocal is zero or less,
	 * endTime and end are left out, giving an event with a start only.
	 */
	private static JSONObject time(long startLocal, long endLocal) throws Exception {
		JSONObject t = new JSONObject().put("startTime", startLocal - 2 * HOUR)
				.put("start", new JSONObject().put("localTime", startLocal).put("timeZoneOffset", 2));
		if (endLocal > 0) {
			t.put("endTime", endLocal - 2 * HOUR).put("end", new JSONObject().put("localTime", endLocal).put("timeZoneOffset", 2));
		}
		return t;
	}

	/**
	 * Calendar "cal1": a concert on one day (image, place, tickets), a fair over two days ending just after midnight,
	 * an all-day market.
	 */
	private void writeEvents() throws Exception {
		// Worked times: the Concert runs 09:00 to 11:30 (2 hours plus 1800 seconds). The Fair
		// starts 14.5 hours later at 23:30 and ends 39h15 after the base, which is 00:15 two days
		// on. The Market runs from 24 to 30 hours after the base, that is the next day from 09:00
		// to 15:00, but it is flagged all-day. The Fair's HTML description mixes the case of its
		// iframe tags.
		JSONArray items = new JSONArray()
				.put(new JSONObject().put("title", "Concert").put("descriptionPlainText", "Live music")
						.put("imageUrl", BackendServer.BASE_URL + "/files/c.png").put("location", "City Hall")
						.put("venue", new JSONObject().put("street", "Main St").put("city", "Springfield").put("lat", 32.1).put("long", 34.8))
						.put("meta", new JSONObject().put("ticketUrl", BackendServer.BASE_URL + "/tickets"))
						.put("socialInfo", new JSONObject().put("title", "Concert").put("url", BackendServer.BASE_URL))
						.put("times", new JSONArray().put(time(MAY_17_0900, MAY_17_0900 + 2 * HOUR + 1800))))
				.put(new JSONObject().put("title", "Fair").put("description", "<p>Stalls</p><IFRAME src=\"v\"></IFrame><p>Rides</p>")
						.put("times", new JSONArray().put(time(MAY_17_0900 + 14 * HOUR + 1800, MAY_17_0900 + 39 * HOUR + 900))))
				.put(new JSONObject().put("title", "Market").put("isAllDayEvent", true)
						.put("times", new JSONArray().put(time(MAY_17_0900 + 24 * HOUR, MAY_17_0900 + 30 * HOUR))));
		// Items sit under the calendar key cal1. Each write replaces the whole file, so later
		// writes in a test swap in the new data for the next load.
		Files.write(new File(backend.content(), "CMS_CALENDAR_GET.json").toPath(),
				new JSONObject().put("cal1", new JSONObject().put("items", items)).toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Launching stores the AppLaunch in the field that shows and the tests read. The list is
	 * looked up inside app_content under android's standard list id.
	 */
	private ListView openEvents() throws Exception {
		JSONObject appData = ContentPagesData.appData();
		app = ContentPagesData.launch(appData, "events");
		return (ListView) app.activity().findViewById(R.id.app_content).findViewById(android.R.id.list);
	}

	private boolean shows(String text) {
		// Matches a whole text among everything the app currently shows, not a substring.
		return app.texts().contains(text);
	}

	@Test
	public void listsTheEventsWithTheirDateBox() throws Exception {
		writeEvents();
		ListView list = openEvents();
		// waitUntil returns false on timeout, so the assertion fails if the Concert row has not
		// appeared within 10 seconds.
		assertTrue(app.waitUntil(() -> shows("Concert"), 10000));
		// These assertions expect the rows in the file's order: the Concert as child 0, the Fair
		// as child 1.
		View concert = list.getChildAt(0);
		assertEquals("17", ((TextView) concert.findViewById(R.id.item_day)).getText().toString());
		assertEquals("May", ((TextView) concert.findViewById(R.id.item_month)).getText().toString());
		assertEquals("2030", ((TextView) concert.findViewById(R.id.item_year)).getText().toString());
		assertEquals("Live music", ((TextView) concert.findViewById(R.id.item_description)).getText().toString());
		// Only the Concert has a ticketUrl and a venue, so its ticket and location icons are
		// visible and the Fair's are GONE.
		assertEquals(View.VISIBLE, concert.findViewById(R.id.item_ticket_image).getVisibility());
		assertEquals(View.VISIBLE, concert.findViewById(R.id.item_location_image).getVisibility());
		View fair = list.getChildAt(1);
		assertEquals(View.GONE, fair.findViewById(R.id.item_ticket_image).getVisibility());
		assertEquals(View.GONE, fair.findViewById(R.id.item_location_image).getVisibility());

		// a row reused for an event without an image drops the image it showed
		ListAdapter adapter = list.getAdapter();
		// Asking the adapter directly with a null convertView builds a fresh row for the Concert.
		// The row is then handed back as the convertView for the Fair, which has no imageUrl.
		View row = adapter.getView(0, null, list);
		((ImageView) row.findViewById(R.id.item_image)).setImageResource(R.drawable.share);
		row = adapter.getView(1, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.item_image).getVisibility());

		// the header's refresh reloads the view, which pages on (10 a page) as its first load does
		JSONArray operas = new JSONArray();
		// Twelve items are more than one page of ten, so a count above 10 shows that the second
		// page loaded after the refresh.
		for (int i = 0; i < 12; i++) {
			operas.put(new JSONObject().put("title", "Opera " + i));
		}
		Files.write(new File(backend.content(), "CMS_CALENDAR_GET.json").toPath(),
				new JSONObject().put("cal1", new JSONObject().put("items", operas)).toString().getBytes(StandardCharsets.UTF_8));
		ViewGroup headerRight = (ViewGroup) app.activity().findViewById(R.id.header_right_layout);
		// The test takes the refresh control to be the last child of the header's right-hand
		// layout.
		headerRight.getChildAt(headerRight.getChildCount() - 1).performClick();
		assertTrue(app.waitUntil(() -> shows("Opera 0") && list.getAdapter().getCount() > 10, 10000));
	}

	@Test
	public void aViewWithoutEventsShowsNoResults() throws Exception {
		writeEvents();
		openEvents();
		assertTrue(app.waitUntil(() -> shows("Concert"), 10000));
		// the second view (tab) of the calendar: its window is the past year, the stand-in has nothing for it
		Files.write(new File(backend.content(), "CMS_CALENDAR_GET.json").toPath(),
				"{\"cal1\":{\"items\":[]}}".getBytes(StandardCharsets.UTF_8));
		ViewGroup tabs = (ViewGroup) app.activity().findViewById(R.id.page_tabs_container);
		// The calendar page must offer exactly two views as tabs; the second is clicked after the
		// file has been emptied.
		assertEquals(2, tabs.getChildCount());
		tabs.getChildAt(1).performClick();
		assertTrue(app.waitUntil(() -> shows("No events"), 10000));
		// The empty view's icon must be on screen along with the "No events" text.
		assertTrue(app.activity().findViewById(android.R.id.empty).findViewById(R.id.icon).isShown());
	}

	@Test
	public void aPageWhoseMetaHoldsNoItemsIsBuiltWithoutViews() throws Exception {
		JSONObject appData = ContentPagesData.appData();
		// Replaces the events page's meta with an empty object before launch, so the page is built
		// with nothing to make views from.
		ContentPagesData.page(appData, "events").put("meta", new JSONObject());
		app = ContentPagesData.launch(appData, "events");
		IPageData events = Injector.getInstance().inject(IAppData.class).getPageData(2);
		assertEquals(0, events.getFeeds().size());
	}

	private List<String> openEvent(int index) throws Exception {
		writeEvents();
		ListView list = openEvents();
		assertTrue(app.waitUntil(() -> shows("Concert"), 10000));
		// The clicked view, the position and the id are all taken from the same index. idle then
		// runs the pending main-thread work so the details are on screen before the texts are
		// gathered.
		list.performItemClick(list.getChildAt(index), index, index);
		app.idle();
		return app.texts();
	}

	@Test
	public void anEventOpensItsDetailsAndButtons() throws Exception {
		List<String> texts = openEvent(0);
		// The times text comes from the local start and end with the offset: 09:00 to 11:30 at
		// GMT+2.
		for (String text : new String[] { "Concert", "Live music", "17/05/2030", "09:00 - 11:30 (GMT+2)", "City Hall",
				"Main St, Springfield", "Share", "Show on map", "Add to calendar", "Tickets" }) {
			assertTrue(text + " in " + texts, texts.contains(text));
		}
		// date and time rows read left to right
		TextView date = (TextView) app.activity().findViewById(R.id.days_text);
		// Index 0 in its parent means the date row starts with the days text, as in a
		// left-to-right layout.
		assertEquals(0, ((ViewGroup) date.getParent()).indexOfChild(date));

		ConduitFragAct act = app.activity();
		ViewGroup buttons = (ViewGroup) act.findViewById(R.id.buttons_layout);
		// The third button must start an ACTION_EDIT intent whose title and eventLocation extras
		// come from the event. The fourth must open the ticket URL in InternalBrowserActivity
		// under the url extra.
		buttons.getChildAt(2).performClick();
		Intent calendar = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("Concert", calendar.getStringExtra("title"));
		assertEquals("City Hall", calendar.getStringExtra("eventLocation"));
		buttons.getChildAt(3).performClick();
		Intent tickets = shadowOf(act).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), tickets.getComponent().getClassName());
		assertEquals(BackendServer.BASE_URL + "/tickets", tickets.getStringExtra("url"));
	}

	@Test
	public void anEventOverTwoDaysShowsStartAndEndWith24HourTimes() throws Exception {
		List<String> texts = openEvent(1);
		// From the worked times, the Fair starts at 23:30 and, after "until", ends two days later
		// at 00:15. Both times use the 24-hour format.
		for (String text : new String[] { "Fair", "17/05/2030", "23:30 (GMT+2)", "until", "19/05/2030", "00:15 (GMT+2)" }) {
			assertTrue(text + " in " + texts, texts.contains(text));
		}
		// the HTML description goes to the web view
		assertTrue(app.activity().findViewById(R.id.descriptionHTML).isShown());
		// without its iframe, whatever the tag's case
		String html = shadowOf((WebView) app.activity().findViewById(R.id.descriptionHTML)).getLastLoadData().data;
		assertTrue(html, html.contains("Rides") && !html.toLowerCase().contains("iframe"));
		// With an HTML description shown, the plain description view must be GONE.
		assertEquals(View.GONE, app.activity().findViewById(R.id.description).getVisibility());
	}

	@Test
	public void anAllDayEventShowsItsDateOnly() throws Exception {
		List<String> texts = openEvent(2);
		// The Market's local start falls on the day after the base date. Being all-day, it must
		// show that date and no GMT time anywhere.
		assertTrue(texts.toString(), texts.contains("18/05/2030"));
		assertTrue(texts.toString(), texts.stream().noneMatch(t -> t.contains("GMT")));
	}
}
