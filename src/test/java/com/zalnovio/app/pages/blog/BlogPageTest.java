/*
 * Robolectric tests of the blog page, which shows feeds as tabs. Each test writes the feeds answer
 * into the backend's content directory, launches the bundled content-page app data on the "blog"
 * page with a set tab colour, and polls with waitUntil until the posts load. The tests cover the
 * first page and loading row, paging to the end, refresh, failed loads and retry, switching tabs,
 * a post's details and their intents, and the two-pane layout. The app field holds the current
 * launch for the shows() helper.
 */
package com.zalnovio.app.pages.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnovio.app.BackendRule;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.pages.ContentPagesData;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.start.AppLaunch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/**
 * The blog page (feeds as tabs) with its posts from the backend stand-in: list, paging, refresh, retry,
 * details, multi-pane.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogPageTest {

	@Rule
	public BackendRule backend = new BackendRule();
	private AppLaunch app;

	/** Feed "feed-a" with n posts published 3 hours ago (post 0 has an image and a place), feed "feed-b" with one. */
	private void writeFeeds(int n, String prefix) throws Exception {
		// Seconds since the epoch, three hours and one minute back, so the age reads "3 hours
		// ago".
		long threeHoursAgo = System.currentTimeMillis() / 1000 - 3 * 3600 - 60;
		JSONArray items = new JSONArray();
		for (int i = 0; i < n; i++) {
			JSONObject item = new JSONObject().put("title", prefix + " " + i).put("description", "About " + i)
					.put("link", BackendServer.BASE_URL + "/post/" + i).put("datetime", threeHoursAgo)
					.put("contentWithHtml", "<p>Body " + i + "</p>")
					.put("shareInfo", new JSONObject().put("title", prefix + " " + i).put("url", BackendServer.BASE_URL));
			// Only post 0 gets an image and a place, so later rows test both the case without an
			// image and the case without a place.
			if (i == 0) {
				item.put("imageUrl", BackendServer.BASE_URL + "/files/p0.png").put("geo", new JSONObject().put("lat", 32.1).put("long", 34.8));
			}
			items.put(item);
		}
		// Feed-b's single post has only a title and a time.
		JSONObject feeds = new JSONObject().put("feed-a", new JSONObject().put("title", "News A").put("items", items))
				.put("feed-b", new JSONObject().put("title", "News B").put("items",
						new JSONArray().put(new JSONObject().put("title", "Other post").put("datetime", threeHoursAgo))));
		// The whole answer is rewritten, so a second call replaces both feeds.
		Files.write(new File(backend.content(), "CMS_FEEDS_GET.json").toPath(), feeds.toString().getBytes(StandardCharsets.UTF_8));
	}

	private ListView openBlog() throws Exception {
		JSONObject appData = ContentPagesData.appData();
		// The page tabs get a solid #123456 background, which the tabs test reads back.
		appData.getJSONObject("appLayout").put("colors", new JSONObject("{'pageTabs':{'bg':{'type':'background','data':{'default':{'type':'solid','color':'#123456'}}}}}"));
		app = ContentPagesData.launch(appData, "blog");
		// The list is looked up inside app_content, so the blog's list is the one found.
		return (ListView) app.activity().findViewById(R.id.app_content).findViewById(android.R.id.list);
	}

	private boolean shows(String text) {
		return app.texts().contains(text);
	}

	@Test
	public void listsThePostsAndPagesToTheEnd() throws Exception {
		writeFeeds(30, "Post");
		ListView list = openBlog();
		assertTrue(app.waitUntil(() -> shows("Post 1"), 10000));
		assertTrue(app.texts().contains("3 hours ago"));
		// a post without an image gives its text the whole row, lined up with the first post's text
		View image = list.getChildAt(1).findViewById(R.id.blog_item_image);
		// Width 0 means the image takes no room.
		assertEquals(0, image.getLayoutParams().width);
		int[] first = new int[2], second = new int[2];
		list.getChildAt(0).findViewById(R.id.blog_item_title).getLocationInWindow(first);
		list.getChildAt(1).findViewById(R.id.blog_item_title).getLocationInWindow(second);
		// Equal x positions show the second title starts where the first does.
		assertEquals(first[0], second[0]);
		// 25 posts and the loading row, which is not clickable
		ListAdapter adapter = list.getAdapter();
		// 26 rows are the first 25 of the 30 posts and the loading row.
		assertEquals(26, adapter.getCount());
		assertFalse(adapter.isEnabled(25));

		// Selecting row 24 brings the loading row into view, which loads the rest.
		list.setSelection(24);
		// 30 rows are all the posts with no loading row, so the feed reached its end.
		assertTrue(app.waitUntil(() -> list.getAdapter().getCount() == 30, 15000));
		assertEquals("Post 29", ((IBlogPageData.IBlogFeedItemData) adapter.getItem(29)).getTitle());

		// the header's refresh reloads the feed, which pages on to its end again
		writeFeeds(30, "Fresh");
		ViewGroup headerRight = (ViewGroup) app.activity().findViewById(R.id.header_right_layout);
		headerRight.getChildAt(headerRight.getChildCount() - 1).performClick();
		// Both are checked, since the count was already 30 before the refresh.
		assertTrue(app.waitUntil(() -> list.getAdapter().getCount() == 30
				&& "Fresh 0".equals(((IBlogPageData.IBlogFeedItemData) list.getAdapter().getItem(0)).getTitle()), 15000));
	}

	@Test
	public void aFailedLoadShowsRetryAndRetryLoadsTheFeed() throws Exception {
		// No feed file was written, so the load fails.
		openBlog();
		assertTrue(app.waitUntil(() -> shows("Could not load"), 10000));
		assertTrue(shows("Check the connection"));

		writeFeeds(30, "Post");
		app.activity().findViewById(R.id.reload_btn).performClick();
		assertTrue(app.waitUntil(() -> shows("Post 1"), 10000));
		assertFalse(shows("Could not load"));
		// the reloaded feed has more to page: its loading row is back
		ListView list = (ListView) app.activity().findViewById(R.id.app_content).findViewById(android.R.id.list);
		// 26 rows again: 25 posts and the loading row.
		assertEquals(26, list.getAdapter().getCount());
	}

	@Test
	public void withoutTheServiceMapTheFailedLoadShowsRetry() throws Exception {
		// With the backend stopped before launch, the failure already shows after launch, with no
		// polling.
		backend.stop();
		openBlog();
		assertTrue(shows("Could not load"));
		assertTrue(shows("Retry"));
	}

	@Test
	public void tabsSwitchBetweenTheFeeds() throws Exception {
		writeFeeds(2, "Post");
		openBlog();
		assertTrue(app.waitUntil(() -> shows("Post 1"), 10000));
		assertTrue(shows("Tab A") && shows("Tab B"));

		// the tab bar takes the app's colour; feed B has no params
		ViewGroup tabs = (ViewGroup) app.activity().findViewById(R.id.page_tabs_container);
		// The state drawable's current layer holds the solid colour, read back as opaque
		// 0xff123456.
		assertEquals(0xff123456, ((GradientDrawable) tabs.getBackground().getCurrent()).getColor().getDefaultColor());
		// The second tab is feed B.
		tabs.getChildAt(1).performClick();
		assertTrue(app.waitUntil(() -> shows("Other post"), 10000));
		assertFalse(shows("Post 1"));

		// back on tab A the feed is loaded again, in place of what it held
		tabs = (ViewGroup) app.activity().findViewById(R.id.page_tabs_container);
		tabs.getChildAt(0).performClick();
		assertTrue(app.waitUntil(() -> shows("Post 1"), 10000));
		IBlogPageData blog = (IBlogPageData) Injector.getInstance().inject(IAppData.class).getPageData(1);
		// Feed A holds 2 items, not 4, so the reload replaced its posts instead of adding to them.
		assertEquals(2, blog.getFeeds().get(0).getFeedItemsCount());
	}

	@Test
	public void aPostOpensItsDetails() throws Exception {
		writeFeeds(2, "Post");
		ListView list = openBlog();
		assertTrue(app.waitUntil(() -> shows("Post 1"), 10000));
		list.performItemClick(list.getChildAt(0), 0, 0);
		app.idle();
		ConduitFragAct act = app.activity();
		// Post 0 has a place, so Show on map is offered.
		assertTrue(app.texts().toString(), shows("Post 0") && shows("3 hours ago") && shows("Share") && shows("Show on map"));
		// The body is rendered into a WebView with loadDataWithBaseURL, and its HTML carries the
		// post's content.
		assertTrue(shadowOf((android.webkit.WebView) act.findViewById(R.id.blog_detail_page_description))
				.getLastLoadDataWithBaseURL().data.contains("Body 0"));

		// the whole Share and Show-on-map buttons answer a tap, not only their words
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "com.example.notes";
		notes.activityInfo.name = "Share";
		// A handler for text/plain ACTION_SEND is registered so the share can show a chooser.
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);
		// The whole container is clicked, not its label.
		act.findViewById(R.id.share_button_container).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).getNextStartedActivity().getAction());
		act.findViewById(R.id.show_on_map_button_container).performClick();
		assertNotNull(shadowOf(act).getNextStartedActivity());

		// The post's link opens in the in-app browser with the post's address in the "url" extra.
		act.findViewById(R.id.blog_detail_page_url_link).performClick();
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(BackendServer.BASE_URL + "/post/0", browser.getStringExtra("url"));

		// back to the list; post 1 has no place
		act.onBackPressed();
		app.idle();
		// The list is looked up again after going back, and not reused from before.
		list = (ListView) act.findViewById(R.id.app_content).findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		app.idle();
		assertTrue(shows("Post 1"));
		// Post 1 has no place, so its map button is GONE.
		assertEquals(View.GONE, act.findViewById(R.id.show_on_map_button_container).getVisibility());
	}

	/**
	 * The large-land qualifier picks the two-pane layout with details beside the list.
	 */
	@Test
	@Config(qualifiers = "large-land")
	public void multiPaneShowsTheFirstPostBesideTheList() throws Exception {
		writeFeeds(2, "Post");
		ListView list = openBlog();
		assertTrue(app.waitUntil(() -> shows("Post 1"), 10000));
		// A further idle lets the details fragment for the first post commit.
		app.idle();
		Fragment details = app.activity().getSupportFragmentManager().findFragmentById(R.id.detail_content);
		assertTrue(String.valueOf(details), details instanceof BlogDetailsFragment);
		assertNotNull(app.activity().findViewById(R.id.blog_detail_page_title));

		list.performItemClick(list.getChildAt(1), 1, 1);
		app.idle();
		// The tapped row becomes the checked one, which marks the post shown beside the list.
		assertEquals(1, list.getCheckedItemPosition());
		assertTrue(app.activity().findViewById(R.id.blog_detail_page_title).isShown());
		assertEquals("Post 1", ((android.widget.TextView) app.activity().findViewById(R.id.blog_detail_page_title)).getText().toString());
	}
}
