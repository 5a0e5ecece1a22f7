/*
 * Drives the Facebook page through a local Graph server built from graph(): the wall's header and
 * paged posts, caching across visits, the photo gallery, post details with paged comments, likes,
 * unlikes and comments, sign-in through LoginActivity when there is no session, a Graph error, and
 * retry after the server was unreachable. setUp clears the FacebookRequest singleton and publishes
 * the server's URL as a system property. tearDown stops the server and clears the property. open
 * launches or reuses the app, optionally saves the user's id, creates the app from appData, and
 * waits for the first post. Assertions read row texts through ListRows and the server's recorded
 * likes, comments and requests.
 */
package com.zalnovio.app.pages.facebook;

import static com.zalnovio.app.pages.ListRows.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zalnovio.app.BackendRule;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.ListRows;
import com.zalnovio.app.start.AppLaunch;
import com.facebook.android.LoginActivity;

import graph.GraphServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Facebook page as the app opens it, against the Graph stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPageTest {

	/**
	 * The user's Graph id. It is saved as facebook_user_id and appears second among post 1's
	 * likers.
	 */
	private static final String USER = "9";
	/**
	 * The only token the server is given in graph(). It serves as the app's saved fbAccessToken.
	 */
	private static final String READ_TOKEN = "reader";

	@Rule
	public BackendRule mBackend = new BackendRule();

	private GraphServer mGraph;
	private AppLaunch mApp;

	@Before
	public void setUp() throws Exception {
		// the Facebook session's singleton outlives a test in the sandbox
		Field request = FacebookRequest.class.getDeclaredField("sInstance");
		request.setAccessible(true);
		request.set(null, null);
		// A new server for every test, set up before the app launches so the app's Graph requests
		// reach it through the property.
		mGraph = GraphServer.start(graph());
		System.setProperty(GraphServer.GRAPH_URL_SETTING, mGraph.getBaseUrl());
	}

	@After
	public void tearDown() {
		mGraph.stop();
		System.clearProperty(GraphServer.GRAPH_URL_SETTING);
	}

	/** Page "zal": 27 posts; post 1 has 26 likers (the user second) and 12 comments, post 2 is a photo. */
	private static JSONObject graph() throws Exception {
		JSONObject band = new JSONObject().put("id", "200").put("name", "Zal Band");
		JSONArray posts = new JSONArray();
		for (int i = 1; i <= 27; i++) {
			JSONObject post = new JSONObject().put("id", "200_" + i).put("from", band).put("message", "Post " + i)
					.put("name", "Link " + i).put("type", "status").put("created_time", "2013-05-01T12:00:00+0000");
			posts.put(post);
		}
		JSONArray likes = new JSONArray();
		// Index 1 gets the user's id, so the user is the second of 26 likers. The rest get ids of
		// the form L plus the index.
		for (int i = 0; i < 26; i++) {
			likes.put(new JSONObject().put("id", i == 1 ? USER : "L" + i).put("name", "Fan " + i));
		}
		JSONArray comments = new JSONArray();
		for (int i = 1; i <= 12; i++) {
			comments.put(new JSONObject().put("id", "200_1_" + i).put("from", new JSONObject().put("id", "5").put("name", "Ann"))
					.put("message", "Comment " + i).put("created_time", "2013-05-02T12:00:00+0000"));
		}
		// Only post 1 gets likes and comments; the other posts show 0 and 0 on the wall.
		posts.getJSONObject(0).put("likes", likes).put("comments", comments);
		// Post 2 becomes a photo post with an object_id, which photoOpensTheGallery clicks.
		posts.getJSONObject(1).put("type", "photo").put("object_id", "900");
		JSONObject page = new JSONObject().put("id", "200").put("username", "zal").put("name", "Zal Band")
				.put("category", "Musician/band").put("likes", 1234).put("posts", posts);
		return new JSONObject().put("user", new JSONObject().put("id", USER).put("name", "Pat Reader"))
				.put("tokens", new JSONArray().put(READ_TOKEN)).put("pages", new JSONArray().put(page));
	}

	/** An app whose only page is the Facebook page of "zal"; fbAccessToken is the app's saved token. */
	private static JSONObject appData(String fbAccessToken) throws Exception {
		// Dictionary entries for every string the page shows. {number} is the placeholder the app
		// fills, for example "{number} comments" becomes "12 comments" for post 1.
		String[][] strings = { { "_decimalSymbol", "." }, { "_digitGroupingSymbol", "," },
				{ "HtmlTextFacebookPageLikesCount", "people like this" }, { "HtmlTextFacebookAddCommentButton", "Comment" },
				{ "HtmlTextFacebookUnikeComment", "Unlike" }, { "HtmlTextFacebookLikePostButton", "Like" },
				{ "HtmlTextFacebookLikeComment", "Like" }, { "HtmlTextFacebookPostLikesCount", "{number} people like this" },
				{ "HtmlTextFacebookPostLikesCountIncludeYou", "{number} people like this, including you" },
				{ "HtmlTextFacebookPostCommentsCount", "{number} comments" }, { "HtmlTextCommentDialogTitle", "Write a comment" },
				{ "HtmlTextCommentDialogButtonOkShort", "Post" }, { "HtmlTextCommentDialogButtonCancel", "Cancel" },
				{ "HtmlTextShareButtonText", "Share" }, { "SNumberYearsAgo", "{number} years ago" },
				{ "ErrorHandleTitle", "Could not load" }, { "ErrorHandleReloadButtonTitle", "Retry" } };
		JSONObject dictionary = new JSONObject();
		for (String[] string : strings) {
			dictionary.put(string[0], string[1]);
		}
		// The page type is an opaque id the app maps to its Facebook page. The single channel
		// reads the posts of the page with username zal.
		JSONObject page = new JSONObject("{'id':'fb','type':'33fe40e7-e1e9-486f-9bd7-5111d5a90b4d','label':'Wall','icon':'',"
				+ "'defaultTabIndex':0,'meta':{'pageLayout':0,'layout':{'meta':{'bgImage':''}},"
				+ "'channels':[{'user':'zal','postsSource':'posts','title':'Wall'}]}}");
		return new JSONObject("{'appId':'t','globalAppId':'t','appLabel':'T','appIcon':'','appLink':'','navigationType':0,"
				+ "'header':{'type':0,'content':'T'},'appLayout':{'colors':{},'layout':{},'meta':{'isRtl':false}}}")
				.put("appSettings", new JSONObject().put("fbAccessToken", fbAccessToken).put("fbAppId", "4711")
						.put("overrideServices", new JSONArray()))
				.put("localization", new JSONObject().put("isRtl", false).put("stringsDictionary", dictionary))
				.put("pages", new JSONArray().put(page));
	}

	private AppLaunch open(String fbAccessToken, boolean knowsUser) throws Exception {
		// Reuses a live activity so that preferences written before open, as in
		// likeUnlikeAndCommentUpdateTheScreen, stay in place. A new launch happens only after a
		// destroy or on the first call.
		if (mApp == null || mApp.activity().isDestroyed()) {
			mApp = AppLaunch.launch();
		}
		if (knowsUser) {
			// Saved before createApp, so the app knows which liker is the user. Without it, post 1
			// would show Like instead of Unlike.
			prefs().edit().putString("facebook_user_id", USER).commit();
		}
		mApp.createApp(appData(fbAccessToken));
		// The failure message lists every text shown, so a load error is visible in the report.
		assertTrue(mApp.texts().toString(), mApp.waitUntil(() -> shows(FacebookListFragment.class, "Post 1"), 10000));
		return mApp;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The texts of the list's row (or header) that shows the given text, as the list would show it. */
	private static List<String> row(ListView list, String text) {
		View row = rowView(list, text);
		List<String> texts = new ArrayList<String>();
		// Texts are gathered in view order, which is why the tests compare them as ordered lists.
		ListRows.collect(row, texts);
		return texts;
	}

	private static View view(ListView list, String text, int id) {
		return rowView(list, text).findViewById(id);
	}

	/** Whether the page's list of that kind shows a row with the text. */
	private boolean shows(Class<? extends ListFragment> type, String text) {
		return ListRows.shows(mApp.activity(), type, text);
	}

	private static View rowView(ListView list, String text) {
		View row = ListRows.findRow(list, text);
		if (row == null) {
			throw new AssertionError("no row shows " + text);
		}
		return row;
	}

	/** Shows the list's last row, as scrolling down does, until nothing more loads. */
	private void scrollToEnd(ListView list) {
		// Each pass asks the adapter for the last row, as scrolling there would, and waits up to 3
		// seconds for the count to change. The loop ends on the first pass in which the count
		// stays the same. So a finished list costs one wait that times out.
		for (int shown = -1; shown != list.getCount(); ) {
			shown = list.getCount();
			list.getAdapter().getView(shown - 1, null, list);
			final int before = shown;
			mApp.waitUntil(() -> list.getCount() != before, 3000);
		}
	}

	private ListView wall() {
		return fragment(mApp.activity(), FacebookListFragment.class).getListView();
	}

	private void click(View view) {
		// idle runs the main-thread work the click posts before the test reads the screen.
		view.performClick();
		mApp.idle();
	}

	@Test
	public void wallShowsHeaderAndRowsAndPagesToTheEnd() throws Exception {
		open(READ_TOKEN, true);
		// Header row: name, category, the like count with the dictionary's grouping symbol (1234
		// becomes "1,234"), and the likes label.
		assertEquals(Arrays.asList("Zal Band", "Musician/band", "1,234", "people like this"), row(wall(), "Musician/band"));
		// 25 likers shown and more to come: "+25"; the user likes it though second of the likers
		assertEquals(Arrays.asList("Zal Band", "Post 1", "Link 1", "Unlike", "Comment", "+25", "12"), dropTime(row(wall(), "Post 1")));
		assertEquals(Arrays.asList("Zal Band", "Post 3", "Link 3", "Like", "Comment", "0", "0"), dropTime(row(wall(), "Post 3")));

		// The wall is read again each time, since scrolling and reloading can change the views
		// behind it.
		ListView list = wall();
		scrollToEnd(list);
		// header + 27 posts, no loading row
		assertEquals(28, list.getCount());

		// the next visit shows the first page (the second page was cached under its own URL)
		mApp.controller().pause().stop().destroy();
		open(READ_TOKEN, true);
		assertTrue(shows(FacebookListFragment.class, "Post 2"));
		assertFalse(shows(FacebookListFragment.class, "Post 27"));
	}

	private static List<String> dropTime(List<String> texts) {
		// Relative times ("... years ago") depend on the clock at run time, so they are dropped
		// before the exact comparisons.
		texts.removeIf(text -> text.endsWith("ago"));
		return texts;
	}

	@Test
	public void photoOpensTheGallery() throws Exception {
		open(READ_TOKEN, true);
		// Post 2 is the photo post; clicking its photo view must start the gallery activity.
		click(view(wall(), "Post 2", R.id.facebook_list_item_photo));
		Intent gallery = shadowOf(mApp.activity()).getNextStartedActivity();
		assertEquals("com.zalnovio.app.gallery.PhotoGalleryActivity", gallery.getComponent().getClassName());
	}

	@Test
	public void detailsShowThePostItsLikesAndItsCommentsPaged() throws Exception {
		open(READ_TOKEN, true);
		ListView list = wall();
		// Position 0 is the page header, so position 1 opens post 1's details.
		list.performItemClick(null, 1, 0);
		// "26 people like this, including you" uses the IncludeYou string, because the saved user
		// id is among the 26 likers.
		mApp.waitUntil(() -> shows(FacebookDetailsFragment.class, "26 people like this, including you"), 10000);
		ListView details = fragment(mApp.activity(), FacebookDetailsFragment.class).getListView();
		// the author, not the post's link name, heads the post
		List<String> header = row(details, "Post 1");
		assertEquals(Arrays.asList("Zal Band", "Post 1", "Link 1", "Unlike", "Comment", "Share", "26 people like this, including you", "12 comments"), dropTime(header));
		assertEquals(Arrays.asList("Ann", "Comment 10", "Like"), dropTime(row(details, "Comment 10")));
		// Comment 10 already shows before scrolling. Scrolling to the end must bring in all 12
		// comments and no loading row.
		scrollToEnd(details);
		// header + 12 comments
		assertEquals(13, details.getCount());
	}

	@Test
	public void likeUnlikeAndCommentUpdateTheScreen() throws Exception {
		// signed in before: the saved token is one the sign-in issued
		mApp = AppLaunch.launch();
		// Saves a token the server issued with publish_actions scope, so the Graph server accepts
		// the likes and comments that follow.
		prefs().edit().putString("access_token", issueToken()).commit();
		open(READ_TOKEN, true);
		// like and unlike post 3 from the wall
		click(view(wall(), "Post 3", R.id.facebook_list_item_like_text));
		// Each action is confirmed by a toast. The row's button and count and the server's record
		// are then checked to agree.
		assertTrue(mApp.waitUntil(() -> "like posted".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(row(wall(), "Post 3").containsAll(Arrays.asList("Unlike", "1")));
		assertEquals(Arrays.asList(USER), mGraph.getLikerIds("200_3"));
		click(view(wall(), "Post 3", R.id.facebook_list_item_like_text));
		assertTrue(mApp.waitUntil(() -> "unlike posted".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(row(wall(), "Post 3").containsAll(Arrays.asList("Like", "0")));
		assertTrue(mGraph.getLikerIds("200_3").isEmpty());

		// comment on it through the dialog
		click(view(wall(), "Post 3", R.id.facebook_list_item_comment_text));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Write a comment", shadowOf(dialog).getTitle().toString());
		// The comment field is taken to be the first child of the dialog's custom view.
		EditText field = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		field.setText("Nice one");
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(mApp.waitUntil(() -> "comment posted".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(Arrays.asList("Nice one"), mGraph.getCommentMessages("200_3"));
		// After the comment is posted, the post's comment count shows 1.
		assertTrue(row(wall(), "Post 3").contains("1"));

		// in the details of post 1 (which the user likes): unlike it, then like its second comment
		wall().performItemClick(null, 1, 0);
		mApp.waitUntil(() -> shows(FacebookDetailsFragment.class, "26 people like this, including you"), 10000);
		ListView details = fragment(mApp.activity(), FacebookDetailsFragment.class).getListView();
		// Post 1 is liked by the user here, so the header's like control sends an unlike. The
		// count drops from 26 to 25 and loses "including you".
		click(view(details, "Post 1", R.id.facebook_list_comments_header_like_button_container));
		assertTrue(mApp.waitUntil(() -> row(details, "Post 1").contains("25 people like this"), 5000));
		assertTrue(row(details, "Post 1").contains("Like"));
		assertFalse(mGraph.getLikerIds("200_1").contains(USER));
		// Liking comment 2 changes only that comment's row and its own likers on the server.
		click(view(details, "Comment 2", R.id.facebook_page_comments_list_like_text));
		assertTrue(mApp.waitUntil(() -> "like posted".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(row(details, "Comment 2").contains("Unlike"));
		assertEquals(Arrays.asList(USER), mGraph.getLikerIds("200_1_2"));
		// the post's own button and count stay as the post's state is
		List<String> header = row(details, "Post 1");
		assertTrue(header.toString(), header.contains("Like") && !header.contains("Unlike") && header.contains("25 people like this"));
	}

	/** A token of the user, as the sign-in gets it from the Graph API. */
	private String issueToken() throws Exception {
		// Asks the server's oauth/access_token endpoint for a token, as a sign-in would. The body
		// carries the fbAppId from appData and the publish_actions scope. The token is read from
		// the access_token field of the JSON answer.
		HttpURLConnection connection = (HttpURLConnection) new URL(mGraph.getBaseUrl() + "oauth/access_token").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write("client_id=4711&scope=publish_actions".getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("access_token");
		}
	}

	/** Signs in through the sign-in stand-in with a first like: the like is sent once signed in. */
	private void signIn() throws Exception {
		// With no session, liking post 2 must start LoginActivity for a result instead of sending
		// the like.
		click(view(wall(), "Post 2", R.id.facebook_list_item_like_text));
		ShadowActivity.IntentForResult login = shadowOf(mApp.activity()).getNextStartedActivityForResult();
		assertNotNull(login);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Robolectric starts nothing by itself, so the login activity is built from the recorded
		// intent and set up by hand.
		ActivityController<LoginActivity> dialog = Robolectric.buildActivity(LoginActivity.class, login.intent).setup();
		Button logIn = null;
		ViewGroup root = (ViewGroup) dialog.get().findViewById(android.R.id.content);
		root = (ViewGroup) root.getChildAt(0);
		// The "Log in" button is searched for among the direct children of the content view's
		// first child. The last match wins.
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof Button && "Log in".equals(((Button) root.getChildAt(i)).getText().toString())) {
				logIn = (Button) root.getChildAt(i);
			}
		}
		logIn.performClick();
		assertTrue(mApp.waitUntil(() -> dialog.get().isFinishing(), 5000));
		ShadowActivity shadowDialog = shadowOf(dialog.get());
		assertEquals(Activity.RESULT_OK, shadowDialog.getResultCode());
		// The login result is fed back to the app's activity as onActivityResult would receive it.
		// This resumes the pending like, which must then show on the server and in the row.
		shadowOf(mApp.activity()).receiveResult(login.intent, shadowDialog.getResultCode(), shadowDialog.getResultIntent());
		assertTrue(mApp.waitUntil(() -> "like posted".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(mGraph.getLikerIds("200_2").contains(USER) && row(wall(), "Post 2").contains("Unlike"));
	}

	@Test
	public void aLikeWithoutSessionSignsInThenIsSent() throws Exception {
		// Opens without saving the user's id, so the sign-in must fill in both the id and the
		// token.
		open("", false);
		signIn();
		assertTrue(mApp.waitUntil(() -> USER.equals(prefs().getString("facebook_user_id", null)), 5000));
		// The token saved by the sign-in must be one of the server's issued tokens, which start
		// with "token-".
		assertTrue(prefs().getString("access_token", "").startsWith("token-"));
	}

	@Test
	public void aGraphErrorLeavesTheStateAsItWas() throws Exception {
		// the app's read token may not like: the Graph API answers with an error
		open(READ_TOKEN, true);
		// Position 3 is post 3, which has no likes.
		wall().performItemClick(null, 3, 0);
		mApp.waitUntil(() -> shows(FacebookDetailsFragment.class, "0 people like this"), 10000);
		ListView details = fragment(mApp.activity(), FacebookDetailsFragment.class).getListView();
		click(view(details, "Post 3", R.id.facebook_list_comments_header_like_button_container));
		// Waits until the server has received the like request. settle then lets the app handle
		// the error reply before the header is read.
		assertTrue(mApp.waitUntil(() -> mGraph.getRequests().contains("POST /200_3/likes"), 5000));
		mApp.settle();
		List<String> header = row(details, "Post 3");
		// After the rejected like, the header must still show "Like" and "0 people like this".
		assertTrue(header.toString(), header.contains("Like") && header.contains("0 people like this"));
		assertTrue(mGraph.getLikerIds("200_3").isEmpty());
	}

	@Test
	public void anUnreachableGraphShowsRetryAndRetryLoads() throws Exception {
		// The server is stopped before the launch, so the first load fails and shows the error
		// view with its reload button.
		mGraph.stop();
		mApp = AppLaunch.launch();
		mApp.createApp(appData(READ_TOKEN));
		assertTrue(mApp.waitUntil(() -> mApp.texts().contains("Could not load"), 10000));
		// The new server may listen on a different URL, so the property is updated before the
		// retry.
		mGraph = GraphServer.start(graph());
		System.setProperty(GraphServer.GRAPH_URL_SETTING, mGraph.getBaseUrl());
		click(mApp.activity().findViewById(R.id.reload_btn));
		assertTrue(mApp.waitUntil(() -> shows(FacebookListFragment.class, "Post 1"), 10000));
		// one header, filled, and the posts page on to their end: header + 27 posts
		assertEquals(1, wall().getHeaderViewsCount());
		assertEquals(Arrays.asList("Zal Band", "Musician/band", "1,234", "people like this"), row(wall(), "Musician/band"));
		scrollToEnd(wall());
		assertEquals(28, wall().getCount());
	}
}

