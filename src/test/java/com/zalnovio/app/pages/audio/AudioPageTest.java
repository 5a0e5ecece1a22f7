/*
 * Robolectric tests of the audio page: the album grid, the track list with buy and refresh, track
 * details, playback through the player panel, the notification, pausing for phone calls, and
 * relaunching from the notification. Each test writes album answers as JSON into the backend's
 * content directory, builds a one-page app data inline, launches it, and drives the UI with
 * polling waits and main-looper clock steps. The album map builds up over a test, and each album()
 * call rewrites the file, so later calls change what the next load returns. ShadowMediaPlayer
 * timing ends tracks, and the panel's track name, position text and play-button drawable show the
 * player's state.
 */
package com.zalnovio.app.pages.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.BackendServer;

import com.zalnovio.app.BackendRule;
import com.zalnovio.app.R;
import com.zalnovio.app.start.AppLaunch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The audio page as the app opens it: albums, track list, details, playback and the player panel.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPageTest {

	/**
	 * Page type given to the only page so the app opens it as the audio page. It is used as an
	 * opaque value.
	 */
	private static final String AUDIO = "30be1358-8b36-4d22-b6d2-50c38f4246c4";
	/**
	 * Each track streams from this path plus its name and ".mp3".
	 */
	private static final String STREAM = BackendServer.BASE_URL + "/files/";

	/**
	 * The tests serve the backend's answers from JSON files written into backend.content().
	 */
	@Rule
	public BackendRule backend = new BackendRule();
	/**
	 * Every album written so far in the test, keyed by album url; a later album() call with the
	 * same url replaces that album.
	 */
	private JSONObject albums = new JSONObject();
	private AppLaunch app;
	/**
	 * Kept so the notification test can relaunch with the same app data after destroying the
	 * activity.
	 */
	private JSONObject appData;

	/** An album's tracks as CMS_MEDIA_AUDIO_GET answers them; a title starting with '$' has a buy link. */
	private void album(String url, String title, String author, String... tracks) throws Exception {
		JSONArray items = new JSONArray();
		for (String track : tracks) {
			// Every '$' is stripped, so "$One" gets the title "One", the stream One.mp3 and the
			// notes "One notes".
			String name = track.replace("$", "");
			JSONObject item = new JSONObject().put("title", name).put("description", name + " notes")
					.put("stream", new JSONObject().put("url", STREAM + name + ".mp3"));
			if (track.startsWith("$")) {
				item.put("purchase", new JSONObject().put("methods", new JSONArray()
						.put(new JSONObject().put("url", "http://shop.example/" + name))));
			}
			items.put(item);
		}
		albums.put(url, new JSONObject().put("title", title).put("author", author).put("items", items));
		// The whole map is written each time, so the file always holds every album of the test.
		Files.write(new File(backend.content(), "CMS_MEDIA_AUDIO_GET.json").toPath(), albums.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Opens the app on its audio page with these albums ("" is an album without params). */
	private void open(String... albumUrls) throws Exception {
		JSONArray items = new JSONArray();
		for (String url : albumUrls) {
			// The title shows which album a grid cell is: open("a1", "") gives "Album a1" and
			// "Album b", and the second has no params.
			JSONObject item = new JSONObject().put("title", "Album " + (url.isEmpty() ? "b" : url));
			items.put(url.isEmpty() ? item : item.put("params", new JSONObject().put("url", url)));
		}
		open(new JSONObject().put("items", items));
	}

	/** Opens the app on its audio page with this page meta. */
	private void open(JSONObject meta) throws Exception {
		// Minimal app data. The strings dictionary supplies the texts the tests look for ("Track
		// {number}", "Details", "Writers", "Buy"), and org.json accepts the single quotes.
		appData = new JSONObject("{'globalAppId':'g1','navigationType':0,'header':{'type':0,'content':'App'},"
				+ "'appSettings':{'overrideServices':[]},'appLayout':{'colors':{},'meta':{'isRtl':false}},"
				+ "'localization':{'isRtl':false,'stringsDictionary':{'_decimalSymbol':'.','_digitGroupingSymbol':',',"
				+ "'HtmlTextAudioTrackNumber':'Track {number}','HtmlTextAudioDetails':'Details',"
				+ "'HtmlTextAudioWriters':'Writers','HtmlTextPurchaseItemBuy':'Buy'}}}")
				.put("pages", new JSONArray().put(new JSONObject().put("id", "audio").put("type", AUDIO)
						.put("label", "Music").put("defaultTabIndex", 0)
						.put("meta", meta)));
		app = AppLaunch.launch();
		// The audio page is the only page, so createApp opens it with no tap in the navigation.
		app.createApp(appData);
	}

	private void waitForText(String text) {
		// waitUntil polls for up to 5000 ms, and a failure message lists what was on screen.
		assertTrue(text + " in " + app.texts(), app.waitUntil(() -> app.texts().contains(text), 5000));
	}

	private AdapterView<?> list() {
		return (AdapterView<?>) app.activity().findViewById(android.R.id.list);
	}

	private void clickRow(AdapterView<?> view, int position) {
		// getChildAt counts from the first visible row: position 27 with row 20 first visible is
		// child 7. The row must be laid out.
		view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position,
				view.getItemIdAtPosition(position));
		app.idle();
	}

	/** Clicks track i (the list's row 0 is the album header). */
	private void play(int track) {
		// Row 0 is the album header, so track 0 is row 1.
		clickRow(list(), track + 1);
		// A zero-length step runs the tasks the click posted, such as starting playback.
		idleFor(0);
	}

	private void idleFor(long ms) {
		// Moves the main looper's clock forward, running the due player tasks, position updates
		// and track completions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private View panel() {
		return app.activity().findViewById(R.id.music_layout_container);
	}

	private String panelText(int id) {
		return ((TextView) panel().findViewById(id)).getText().toString();
	}

	private int playButtonImage() {
		ImageView play = (ImageView) panel().findViewById(R.id.action_play);
		// The resource the drawable came from tells the play selector from the pause selector.
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		panel().findViewById(id).performClick();
		idleFor(0);
	}

	@Test
	public void albumsGridOpensTheChosenAlbum() throws Exception {
		album("a1", "First", "Ann", "One");
		album("", "Second", "Bob", "Uno", "Dos");
		open("a1", "");
		waitForText("Album b");
		assertTrue(app.texts().contains("Album a1"));

		// The second album has no params: it is asked for with empty ones.

		clickRow((AdapterView<?>) app.activity().findViewById(R.id.audio_page_albums_container), 1);
		waitForText("Dos");
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Bob", "Second", "Uno")));
		// "One" belongs only to the first album, so its absence shows that album was never loaded.
		assertFalse(texts.contains("One"));
	}

	@Test
	public void pageMetaWithoutAlbumsOpensTheApp() throws Exception {
		open(new JSONObject());
		waitForText("Music");
	}

	@Test
	public void failedLoadIsRetriedIntoTheTrackList() throws Exception {
		// No album is written yet, so the first load fails and shows the reload button.
		open("a1");
		assertTrue(app.waitUntil(() -> app.activity().findViewById(R.id.reload_btn) != null, 5000));

		// The answer is written only after the failure, so reload finds it.
		album("a1", "First", "Ann", "One", "Two");
		app.activity().findViewById(R.id.reload_btn).performClick();
		waitForText("Two");
		play(1);
		assertEquals("Two", panelText(R.id.track_name));
	}

	@Test
	public void trackListBuysAndRefreshesAndPlaysTheRefreshedTracks() throws Exception {
		album("a1", "First", "Ann", "$One", "Two");
		open("a1");
		waitForText("Two");
		// Only "$One" has a purchase, so exactly one Buy button shows.
		assertEquals(1, app.texts().stream().filter("Buy"::equals).count());

		// Child 0 is the album header, so child 1 is the row of "One".
		View buy = list().getChildAt(1).findViewById(R.id.audio_page_list_item_buy_button);
		buy.performClick();
		Intent intent = shadowOf(app.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The buy link leaves the app as an ACTION_VIEW intent, not through the in-app browser.
		assertEquals("http://shop.example/One", intent.getDataString());

		// The refreshed list plays its own tracks.
		album("a1", "First", "Ann", "Three", "One");
		ViewGroup headerButtons = (ViewGroup) app.activity().findViewById(R.id.header_right_layout);
		headerButtons.getChildAt(headerButtons.getChildCount() - 1).performClick();
		waitForText("Three");
		// Track 0 is now "Three", so the panel follows the refreshed list.
		play(0);
		assertEquals("Three", panelText(R.id.track_name));
	}

	@Test
	public void tracksOfTheNextPageAreListedAndPlayAndRowsKeepNoBuyButton() throws Exception {
		String[] tracks = new String[27];
		for (int i = 0; i < tracks.length; i++) {
			tracks[i] = "T" + (i + 1);
		}
		// Only T1 has a purchase.
		tracks[0] = "$T1";
		album("a1", "Many", "Ann", tracks);
		open("a1");
		waitForText("T1");
		// Scrolling to the end shows the loading row, which fetches the next page.
		ListView list = (ListView) list();
		assertTrue(app.waitUntil(() -> {
			// Each poll scrolls one list height, so the loading row comes into view and the next
			// page loads.
			list.scrollListBy(list.getHeight());
			// 28 rows are the header and all 27 tracks with no loading row left, and 27 is the
			// last track's row.
			return list.getCount() == 28 && list.getLastVisiblePosition() == 27;
		}, 5000));
		// The rows that reuse T1's row don't keep its buy button.
		assertFalse(app.texts().contains("Buy"));
		// Track 26 is row 27, which the scroll left visible.
		play(26);
		assertEquals("T27", panelText(R.id.track_name));
	}

	@Test
	public void trackDetailsShowNumberTitleDetailsAndWriters() throws Exception {
		album("a1", "First", "Ann Writer", "One", "Two");
		open("a1");
		waitForText("Two");
		play(0);

		// The number is padded to two digits: track 0 shows as "Track 01".
		waitForText("Track 01");
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("One", "Details", "One notes", "Writers", "Ann Writer")));
	}

	@Test
	public void rowPlaysItsTrackWithNotificationAndPanelAndTheNextFollows() throws Exception {
		album("a1", "First", "Ann", "One", "Two", "Three");
		open("a1");
		waitForText("Three");
		// Every source reports a 10000 ms length with no preparation delay, so a track ends after
		// 10 s of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		play(0);

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Now playing: One", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent carries the MUSIC_INTENT flag, which the app uses to
		// reopen on the player.
		Intent back = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(back.getBooleanExtra(AudioService.MUSIC_INTENT, false));
		// a device shows it (no channel, PendingIntent flags 0) only for a target below 26, which Robolectric doesn't check
		assertTrue(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.N_MR1);
		assertEquals("One", panelText(R.id.track_name));
		// While a track plays, the button shows the pause image.
		assertEquals(R.drawable.audio_player_pause_selector, playButtonImage());

		// Choosing another track while one plays starts that track, not the one after it.
		app.activity().getSupportFragmentManager().popBackStack();
		app.idle();
		play(1);
		assertEquals("Two", panelText(R.id.track_name));

		// Two ends: Three follows; Three ends: the last track stops.
		idleFor(10000);
		assertEquals("Three", panelText(R.id.track_name));
		assertEquals(R.drawable.audio_player_pause_selector, playButtonImage());
		idleFor(10000);
		assertEquals("Three", panelText(R.id.track_name));
		assertEquals(R.drawable.audio_player_play_selector, playButtonImage());
		// After the last track ends, the play image returns and the notification is cancelled.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void panelPausesResumesTheSameTrackAndSeeks() throws Exception {
		album("a1", "First", "Ann", "One", "Two");
		open("a1");
		waitForText("Two");
		play(0);
		// After 5 s the position reads "0:05", in m:ss.
		idleFor(5000);
		assertEquals("0:05", panelText(R.id.track_position));

		click(R.id.action_play);
		assertEquals(R.drawable.audio_player_play_selector, playButtonImage());
		idleFor(5000);
		// While paused, the clock moves but the position holds.
		assertEquals("0:05", panelText(R.id.track_position));

		click(R.id.action_play);
		assertEquals(R.drawable.audio_player_pause_selector, playButtonImage());
		idleFor(3000);
		assertEquals("One", panelText(R.id.track_name));
		// Resuming continues the same track from 0:05: 3 s later it shows 0:08, not 0:03.
		assertEquals("0:08", panelText(R.id.track_position));

		// Dragging the seek bar to its middle moves the 180 s track to 1:30.
		SeekBar seek = (SeekBar) panel().findViewById(R.id.action_seek);
		// The centre of the track between paddings: a width of 200 with paddings of 10 gives x =
		// 10 + 180 / 2 = 100.
		float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
		long now = SystemClock.uptimeMillis();
		// A down then an up at the same x, 10 ms apart, acts as a tap on the bar.
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
		idleFor(1000);
		// Only "1:3" is checked, since a second of play follows the seek.
		assertTrue(panelText(R.id.track_position).startsWith("1:3"));

		// Next and previous move along the album.
		click(R.id.action_forward);
		assertEquals("Two", panelText(R.id.track_name));
		click(R.id.action_back);
		assertEquals("One", panelText(R.id.track_name));
	}

	@Test
	public void phoneCallPausesAndItsEndResumes() throws Exception {
		album("a1", "First", "Ann", "One");
		open("a1");
		waitForText("One");
		play(0);

		Context context = RuntimeEnvironment.getApplication();
		// A ringing PHONE_STATE broadcast pauses playback.
		context.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		idleFor(2000);
		String position = panelText(R.id.track_position);
		idleFor(3000);
		// The position holds through 3 s more, so playback is paused.
		assertEquals(position, panelText(R.id.track_position));

		// The idle state resumes the same track, so the position moves again.
		context.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		idleFor(3000);
		assertEquals("One", panelText(R.id.track_name));
		assertFalse(position.equals(panelText(R.id.track_position)));
	}

	@Test
	public void notificationBringsTheAppBackWithThePanelOfThePlayingTrack() throws Exception {
		album("a1", "First", "Ann", "One", "Two");
		open("a1");
		waitForText("Two");
		play(1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's saved intent is kept before the activity is destroyed.
		Intent back = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();

		// The activity goes through pause, stop and destroy in lifecycle order before the
		// relaunch.
		app.controller().pause().stop().destroy();
		app = AppLaunch.launch(back);
		app.createApp(appData);
		// The new activity shows Two with the pause image, so playback went on while the activity
		// was gone.
		assertEquals("Two", panelText(R.id.track_name));
		assertEquals(R.drawable.audio_player_pause_selector, playButtonImage());
	}
}
