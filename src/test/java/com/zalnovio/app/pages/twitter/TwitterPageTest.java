/*
 * Robolectric tests that open an app whose only page is a Twitter page, then read and tap its list
 * and details views. setUp writes the JSON answers for user, list and query feeds into the backend
 * rule's content folder. open builds the app data and waits for the first feed row. The helpers
 * read a row's texts without the clock-dependent " ago" texts, pull link targets out of LinkedText
 * spans, tap those spans, click views by their text, and send the web layer's back call. The last
 * test sends the query feed to a local Twitter API server and holds AsyncTasks so it can choose
 * the order in which their answers arrive.
 */
package com.zalnovio.app.pages.twitter;

import static com.zalnovio.app.pages.ListRows.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.BackendRule;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.ListRows;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.start.AppLaunch;

import twitterapi.TwitterApiServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Twitter page as the app opens it, against the backend stand-in (and the Twitter API stand-in for the
 * query override).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterPageTest {

	/**
	 * Seconds since the epoch, read once when the class loads. Each tweet's time is NOW minus its
	 * age, so "Tweet 2" (3600 * 2) is 7200 seconds old. Relative times shift with the clock, which
	 * is why row and the details test drop texts that end in " ago".
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;

	/**
	 * Its content() folder is where write puts the JSON files that setUp prepares.
	 */
	@Rule
	public BackendRule mBackend = new BackendRule();

	/**
	 * Set by open. Each test launches its own app.
	 */
	private AppLaunch mApp;

	@Before
	public void setUp() throws Exception {
		// Thirty tweets, one hour apart: Tweet 1 is the newest (1 hour old) and Tweet 30 the
		// oldest. The paging test expects 31 rows, which is the header plus these 30.
		JSONArray tweets = new JSONArray();
		for (int i = 1; i <= 30; i++) {
			tweets.put(tweet("Tweet " + i, "Zal Novio", "zal", 3600 * i));
		}
		// Bracket markup for a user, a web address and a trend. The row shows it as TWEET_1, with
		// three links in that order.
		tweets.getJSONObject(0).put("description", "Tweet 1 with [twit=bob]@bob[/twit] [url]http://example.com/a[/url] [trend=music]#music[/trend]");
		// Only the second tweet has a retweeter, so only its row and its details end with "carol".
		tweets.getJSONObject(1).put("retweeter", new JSONObject().put("name", "carol"));
		// Keys are the userName values of the feeds ("zal", and the list "zal/team"), plus "bob"
		// and "carol", which are reached only through links and the retweeter.
		JSONObject users = new JSONObject()
				.put("zal", feed("Zal Novio", 1200, 30, tweets))
				.put("zal/team", feed("Zal Team", 5, 2, new JSONArray().put(tweet("Team news", "Ann", "ann", 60))))
				.put("bob", feed("Bob", 3, 1, new JSONArray().put(tweet("Bob says [trend=music]#music[/trend]", "Bob", "bob", 120))))
				.put("carol", feed("Carol", 7, 1, new JSONArray().put(tweet("Carol here", "Carol", "carol", 240))));
		// "music" is reached in two ways: by the query tab (userName 'music') and by tapping a
		// [trend=music] link.
		JSONObject queries = new JSONObject()
				.put("music", new JSONObject().put("statuses", new JSONArray().put(tweet("Music by [twit=bob]@bob[/twit]", "Bob", "bob", 30))));
		// The file names match service keys; the override test names CMS_TWITTER_QUERY_GET in
		// overrideServices.
		write("CMS_TWITTER_USER_GET.json", users);
		write("CMS_TWITTER_QUERY_GET.json", queries);
	}

	private void write(String name, JSONObject content) throws Exception {
		Files.write(new File(mBackend.content(), name).toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject tweet(String description, String user, String screenName, long secondsAgo) throws Exception {
		return new JSONObject().put("description", description).put("user", user).put("screenName", screenName)
				.put("icon", "").put("time", NOW - secondsAgo)
				.put("socialInfo", new JSONObject().put("title", description).put("url", "http://twitter.com/" + screenName));
	}

	/**
	 * totalStatuses and totalFollowers fill the header row. For example, 1200 followers shows as
	 * "1,200" because of the "," grouping symbol in the dictionary.
	 */
	private static JSONObject feed(String user, int followers, int statuses, JSONArray tweets) throws Exception {
		return new JSONObject().put("user", user).put("icon", "").put("totalFollowers", followers)
				.put("totalStatuses", statuses).put("statuses", tweets);
	}

	/** An app whose only page is a Twitter page with a user, a list and a query feed. */
	private static JSONObject appData(JSONArray overrideServices) throws Exception {
		// The dictionary keys the page's texts use. The expected header and details texts
		// ("Follow", "Tweets", "Followers", "Retweeted by", "Share") come from here.
		String[][] strings = { { "_decimalSymbol", "." }, { "_digitGroupingSymbol", "," },
				{ "HtmlTextTwitterFollowButton", "Follow" }, { "HtmlTextTwitterFollowers", "Followers" },
				{ "HtmlTextTwitterTweets", "Tweets" }, { "HtmlTextTwitterRetweetDetails", "Retweeted by" },
				{ "HtmlTextShareButtonText", "Share" }, { "SNumberHoursAgo", "{number} hours ago" },
				{ "SHourAgo", "an hour ago" }, { "SNumberMinutesAgo", "{number} minutes ago" }, { "SMinuteAgo", "a minute ago" },
				{ "SNumberDaysAgo", "{number} days ago" }, { "SDayAgo", "a day ago" } };
		JSONObject dictionary = new JSONObject();
		for (String[] string : strings) {
			dictionary.put(string[0], string[1]);
		}
		// Three tabs, one for each feed type: 0 user, 1 list, 2 query. defaultTabIndex 0 makes
		// "Zal" the tab shown first.
		JSONObject page = new JSONObject("{'id':'tw','type':'1345787d-2764-47b1-871f-a94b495352d7','label':'Tweets','icon':'',"
				+ "'defaultTabIndex':0,'meta':{'pageLayout':0,'layout':{'meta':{'bgImage':''}},'feeds':["
				+ "{'title':'Zal','type':0,'userName':'zal'},{'title':'Team','type':1,'userName':'zal/team'},"
				+ "{'title':'Music','type':2,'userName':'music'}]}}");
		// overrideServices is the only part that changes between tests. It is empty everywhere
		// except the query override test.
		return new JSONObject("{'appId':'t','globalAppId':'t','appLabel':'T','appIcon':'','appLink':'','navigationType':0,"
				+ "'header':{'type':0,'content':'T'},'appLayout':{'colors':{},'layout':{},'meta':{'isRtl':false}}}")
				.put("appSettings", new JSONObject().put("fbAccessToken", "").put("overrideServices", overrideServices))
				.put("localization", new JSONObject().put("isRtl", false).put("stringsDictionary", dictionary))
				.put("pages", new JSONArray().put(page));
	}

	/**
	 * Waits up to 10 seconds for firstRow. On failure, the message lists the texts on screen.
	 */
	private void open(JSONArray overrideServices, String firstRow) throws Exception {
		mApp = AppLaunch.launch();
		mApp.createApp(appData(overrideServices));
		assertTrue(mApp.texts().toString(), mApp.waitUntil(() -> shows(TwitterListFragment.class, firstRow), 10000));
	}

	private boolean shows(Class<? extends ListFragment> type, String text) {
		return ListRows.shows(mApp.activity(), type, text);
	}

	/**
	 * Tests call this again after each tab, link or back, so they read the list fragment shown at
	 * that moment.
	 */
	private ListView feed() {
		return fragment(mApp.activity(), TwitterListFragment.class).getListView();
	}

	/**
	 * Fails when no row shows the text. Time texts are removed so the expected lists do not depend
	 * on the clock.
	 */
	private static List<String> row(ListView list, String text) {
		View row = ListRows.findRow(list, text);
		assertNotNull("no row shows " + text, row);
		List<String> texts = new ArrayList<String>();
		ListRows.collect(row, texts);
		texts.removeIf(t -> t.endsWith(" ago"));
		return texts;
	}

	/** The links of a linked text, in order. */
	private static List<String> links(TextView text) throws Exception {
		// mLink is private to LinkedText, so reflection reads the target each span opens.
		Field link = LinkedText.class.getDeclaredField("mLink");
		link.setAccessible(true);
		List<String> links = new ArrayList<String>();
		Spanned spanned = (Spanned) text.getText();
		for (LinkedText span : spanned.getSpans(0, spanned.length(), LinkedText.class)) {
			links.add((String) link.get(span));
		}
		return links;
	}

	/** Taps the link of a row's linked text, as the text's link movement method does. */
	private void tap(ListView list, String row, String link) throws Exception {
		// Requiring LinkMovementMethod checks that a real touch would reach the spans, which this
		// method calls directly.
		TextView description = (TextView) ListRows.findRow(list, row).findViewById(R.id.twitter_list_item_description);
		assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);
		Spanned spanned = (Spanned) description.getText();
		// The span is picked by the link's position in links(). A link that is not present gives
		// index -1, and the array access throws.
		LinkedText span = spanned.getSpans(0, spanned.length(), LinkedText.class)[links(description).indexOf(link)];
		span.onClick(description);
		// Lets the work the click posted run before the test reads the screen.
		mApp.idle();
	}

	/** Clicks the visible view that shows the text (or its clickable parent). */
	private void click(String text) {
		// The text must be on screen. The view is then replaced by its parents until one has a
		// click listener, as tab labels and names sit inside a clickable view.
		View view = find(mApp.activity().getWindow().getDecorView(), text);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		mApp.idle();
	}

	/**
	 * Depth-first search. A matching child that is not shown is passed over, so hidden copies of a
	 * tab label or name are not clicked.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null && found.isShown()) {
				return found;
			}
		}
		return null;
	}

	private void back() {
		// the back key reaches the web layer, whose script answers with backButtonClicked
		mApp.exec("AppManager", "backButtonClicked");
	}

	@Test
	public void feedsShowTheirHeaderAndLinkedRowsAndPageToTheEnd() throws Exception {
		// Exercises the user feed's header, links, retweeter, paging to the end and follow button,
		// then the list and query tabs.
		open(new JSONArray(), TWEET_1);
		ListView list = feed();
		// Header order: name, @screen name, button, statuses count, its label, followers count
		// (grouped), its label.
		assertEquals(Arrays.asList("Zal Novio", "@zal", "Follow", "30", "Tweets", "1,200", "Followers"), row(list, "@zal"));
		assertEquals(Arrays.asList("Zal Novio", "zal", TWEET_1), row(list, TWEET_1));
		assertEquals(Arrays.asList("@bob", "http://example.com/a", "#music"), links((TextView) ListRows.findRow(list, TWEET_1).findViewById(R.id.twitter_list_item_description)));
		assertEquals(Arrays.asList("Zal Novio", "zal", "Tweet 2", "carol"), row(list, "Tweet 2"));
		// shown starts at -1 so the loop runs at least once. Each pass builds the last row's view,
		// which loads the next page, and waits up to 3 seconds for the count to change. The loop
		// ends on the first pass that adds nothing, so that wait's timeout is expected and its
		// result is ignored.
		for (int shown = -1; shown != list.getCount(); ) {
			// showing the last row loads the next page
			shown = list.getCount();
			list.getAdapter().getView(shown - 1, null, list);
			final int before = shown;
			mApp.waitUntil(() -> list.getCount() != before, 3000);
		}
		// 31 = one header row + 30 tweets.
		assertEquals(31, list.getCount());
		ListRows.findRow(list, "@zal").findViewById(R.id.twitter_list_header_user_follow_btn).performClick();
		// The follow button starts an activity for the feed user's twitter.com address.
		assertEquals("http://twitter.com/zal", shadowOf(mApp.activity()).getNextStartedActivity().getDataString());

		// the list feed and the query feed, through the page's tabs
		click("Team");
		assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, "Team news"), 10000));
		assertEquals(Arrays.asList("Zal Team", "@zal/team", "Follow", "2", "Tweets", "5", "Followers"), row(feed(), "@zal/team"));
		click("Music");
		assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, "Music by @bob"), 10000));
		// The query feed's header row shows only the query as a tag.
		assertEquals(Arrays.asList("#music"), row(feed(), "#music"));
	}

	/**
	 * Tweet 1 after its markup is shown: the link texts are left and the brackets are gone.
	 */
	private static final String TWEET_1 = "Tweet 1 with @bob http://example.com/a #music";

	@Test
	public void tappingAUserOrATagOpensItsFeedAndBackReturns() throws Exception {
		open(new JSONArray(), TWEET_1);
		tap(feed(), TWEET_1, "@bob");
		assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, "Bob says #music"), 10000));
		assertEquals(Arrays.asList("Bob", "@bob", "Follow", "1", "Tweets", "3", "Followers"), row(feed(), "@bob"));
		tap(feed(), "Bob says #music", "#music");
		assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, "Music by @bob"), 10000));
		assertEquals(Arrays.asList("#music"), row(feed(), "#music"));

		back();
		assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, "Bob says #music"), 10000));
		back();
		assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, TWEET_1), 10000));
		assertEquals("Zal Novio", row(feed(), "@zal").get(0));
		// back on the first feed, another link: a web address opens in the internal browser
		tap(feed(), TWEET_1, "http://example.com/a");
		Intent browser = shadowOf(mApp.activity()).getNextStartedActivity();
		assertEquals("com.zalnovio.app.internalbrowser.InternalBrowserActivity", browser.getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "large")
	public void besideTheListTheSelectedTweetStaysSelectedAfterADrillDown() throws Exception {
		open(new JSONArray(), TWEET_1);
		assertTrue(mApp.waitUntil(() -> details().contains(TWEET_1), 5000));
		// Position 0 is the header, so position 3 is "Tweet 3".
		feed().performItemClick(null, 3, 0);
		assertTrue(mApp.waitUntil(() -> details().contains("Tweet 3"), 5000));
		tap(feed(), TWEET_1, "@bob");
		assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, "Bob says #music"), 10000));
		back();
		assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, TWEET_1), 10000));
		// Lets the restored page finish before the selection is read.
		mApp.settle();
		assertTrue(details().toString(), details().contains("Tweet 3"));
	}

	/** The texts of the tweet's details shown. */
	private List<String> details() {
		// Gives an empty list while the fragment or its view does not exist yet, so it can serve
		// as a wait condition.
		TwitterDetailsFragment details = fragment(mApp.activity(), TwitterDetailsFragment.class);
		List<String> texts = new ArrayList<String>();
		if (details != null && details.getView() != null) {
			ListRows.collect(details.getView(), texts);
		}
		return texts;
	}

	@Test
	public void detailsShowTheTweetAndTheRetweeterOpensHisFeed() throws Exception {
		open(new JSONArray(), TWEET_1);
		// Position 2 is "Tweet 2", the retweeted one (the header is position 0).
		feed().performItemClick(null, 2, 0);
		assertTrue(mApp.waitUntil(() -> !details().isEmpty(), 5000));
		List<String> texts = details();
		texts.removeIf(t -> t.endsWith(" ago"));
		assertEquals(Arrays.asList("Zal Novio", "@zal", "Follow", "Tweet 2", "Retweeted by", "carol", "Share"), texts);
		// Clicking the retweeter's name opens carol's feed.
		click("carol");
		assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, "Carol here"), 10000));
		assertEquals("@carol", row(feed(), "@carol").get(1));
	}

	@Test
	public void aQueryOverrideAsksTwitter4jForTheSameList() throws Exception {
		// Two tweets on the server, of which one is expected in the feed. The backend file's music
		// tweet reads "Music by @bob", so seeing "#music" at the end shows the server answered.
		JSONObject twitter = new JSONObject().put("users", new JSONArray().put(new JSONObject().put("screen_name", "bob").put("name", "Bob")))
				.put("tweets", new JSONArray().put(new JSONObject().put("user", "bob").put("text", "Music by @bob #music").put("created_at", "2013-05-01T12:00:00Z"))
						.put(new JSONObject().put("user", "ann").put("text", "Other news").put("created_at", "2013-04-01T12:00:00Z")));
		TwitterApiServer server = TwitterApiServer.start(twitter);
		try {
			// The finally block clears the twitter4j.restBaseURL and twitter4j.http.useSSL
			// properties and stops the server, so later tests are not sent here.
			server.pointTwitter4jHere();
			open(new JSONArray().put(new JSONObject().put("key", "CMS_TWITTER_QUERY_GET").put("version", 1).put("params", new JSONObject())), TWEET_1);
			// the header's refresh, pressed before the first load's answer, is answered first
			List<Runnable> searches = new ArrayList<Runnable>();
			// From here, AsyncTasks are collected instead of run. The tab click queues search 0
			// and the header's refresh (its last right-hand child) queues search 1. Running 1,
			// then switching to Zal, then running 0 delivers answers in reverse order and one
			// answer after its tab is gone.
			ShadowPausedAsyncTask.overrideExecutor(searches::add);
			click("Music");
			ViewGroup headerRight = (ViewGroup) mApp.activity().findViewById(R.id.header_right_layout);
			headerRight.getChildAt(headerRight.getChildCount() - 1).performClick();
			assertEquals(2, searches.size());
			searches.get(1).run();
			mApp.idle();
			// and the feed's first answer comes when another tab has taken its place
			click("Zal");
			searches.get(0).run();
			mApp.idle();
			// Opening Music again must show the fetched tweet.
			click("Music");
			assertTrue(mApp.waitUntil(() -> shows(TwitterListFragment.class, "Music by @bob #music"), 10000));
			ListView list = feed();
			// header + the one tweet that matches
			assertEquals(2, list.getCount());
			assertEquals(Arrays.asList("Bob", "bob", "Music by @bob #music"), row(list, "Music by @bob #music"));
			assertEquals(Arrays.asList("@bob", "#music"), links((TextView) ListRows.findRow(list, "Music by @bob #music").findViewById(R.id.twitter_list_item_description)));
		} finally {
			server.stop();
			// Gives AsyncTask its normal executor back for the tests that follow.
			ShadowPausedAsyncTask.reset();
			System.clearProperty("twitter4j.restBaseURL");
			System.clearProperty("twitter4j.http.useSSL");
		}
	}
}
