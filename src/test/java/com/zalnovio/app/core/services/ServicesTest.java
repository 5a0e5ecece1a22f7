/*
 * Exercises the service layer as the Injector builds it. Each test clears the injector's singleton
 * map, writes a CMS_FEEDS_GET content file into the BackendRule's content directory, and injects a
 * new IServices. Most tests load the service map through loadMap, then call executeService with a
 * recorder callback that appends successes to mResults and failure messages to mFails. Cache state
 * is seeded directly through ICacheManager under the key feedKey computes. await pumps the main
 * looper until the expected number of answers has arrived, and tearDown clears the Graph URL
 * property that the Facebook test sets.
 */
package com.zalnovio.app.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalnovio.app.BackendRule;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.audio.data.IAudioPageData;
import com.zalnovio.app.start.AppLaunch;

import backend.BackendServer;
import graph.GraphServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The service layer as ConduitApplication registers it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Used both as the top-level key of the written feed content and as feedParams' feedUrl, so a
	 * lookup finds content only while the two match; the failure message checked in
	 * networkFailureFallsBackToTheCacheOrFails ends with it.
	 */
	private static final String FEED = "http://blog.example/rss";

	@Rule
	public BackendRule mBackend = new BackendRule();

	private Application mApp;
	private IServices mServices;
	/**
	 * Both lists collect every callback of a test in arrival order; tests clear mResults after
	 * loadMap because loading the map itself records one success.
	 */
	private final List<JSONObject> mResults = new ArrayList<JSONObject>();
	private final List<String> mFails = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// the application is new for each test, the injector's singletons are not
		Field singletons = Injector.class.getDeclaredField("mSingletonsMap");
		// The field is read reflectively, so setAccessible is needed for get to work when the
		// field is not public; without the clear, cached singletons from an earlier test would
		// survive into this one.
		singletons.setAccessible(true);
		((Map<?, ?>) singletons.get(Injector.getInstance())).clear();
		// Three items matter: with take 2 the silent test gets a page of two plus a next page
		// holding only "c", while take 25 or 10 covers all three.
		write("CMS_FEEDS_GET.json", "{'" + FEED + "': {'title': 'Fresh', 'items': [{'title': 'a'}, {'title': 'b'}, {'title': 'c'}]}}");
		// Injected only after the clear, so this IServices and whatever it pulls from the injector
		// are built for this test alone.
		mServices = Injector.getInstance().inject(IServices.class);
	}

	@After
	public void tearDown() {
		// Only the Facebook test sets this property; clearing it after every test keeps the Graph
		// URL from leaking into later tests.
		System.clearProperty(GraphServer.GRAPH_URL_SETTING);
	}

	@Test
	public void loadsTheServiceMap() throws Exception {
		IServiceMap map = loadMap();
		// Loading the map produces exactly one success callback and, as loadMap checks, no
		// failure.
		assertEquals(1, mResults.size());
		assertEquals("POST", map.getServiceEntry("CONTACT_CONTENT_POST").getMethod());
		assertTrue(map.getServiceEntry("CMS_FEEDS_GET").getUrl().startsWith(BackendServer.BASE_URL));
	}

	@Test
	public void createAppLoadsTheMapBeforeItBuildsThePages() throws Exception {
		// the example app with an audio page, whose data reads the map's album art entry when it is built
		JSONObject appJson = new JSONObject(new String(Files.readAllBytes(new File("example/app.json").toPath()), StandardCharsets.UTF_8));
		// The page is appended last, so its index is the array length minus one; the single quotes
		// are swapped for double quotes before parsing.
		appJson.getJSONArray("pages").put(new JSONObject(("{'id': 'music', 'type': '30be1358-8b36-4d22-b6d2-50c38f4246c4', 'label': 'Music', "
				+ "'defaultTabIndex': 0, 'meta': {'items': [{'title': 'Album', 'params': {'url': 'http://music.example/a'}}]}}").replace('\'', '"')));
		int musicIndex = appJson.getJSONArray("pages").length() - 1;
		// createApp builds every page, including the audio page whose data reads the map's album
		// art entry.
		AppLaunch.launch().createApp(appJson);
		IAudioPageData music = (IAudioPageData) Injector.getInstance().inject(IAppData.class).getPageData(musicIndex);
		assertEquals(BackendServer.BASE_URL + "/services/CMS_MEDIA_ART_GET?url=http%3A%2F%2Fmusic.example%2Fa&params=%7B%7D", music.getFeeds().get(0).getImageUrl());
	}

	@Test
	public void hitAndRunAnswersFromCacheThenFromNetwork() throws Exception {
		loadMap();
		mResults.clear();
		// The seeded entry expired one second ago, so hit-and-run first answers with it as
		// CACHE_INVALID and then goes to the network.
		cache(feedKey(25), -1000);
		execute(IServices.EXEC_TYPE_HIT_AND_RUN, 25, null);
		await(() -> mResults.size() == 2);
		assertResult(0, IServices.RESULT_TYPE_CACHE_INVALID, "Cached");
		assertResult(1, IServices.RESULT_TYPE_CACHE_NETWORK, "Fresh");
		// With take 25 covering all three items, the network answer carries no paging object.
		assertFalse(mResults.get(1).getJSONObject("data").has("paging"));

		// the answer is kept for its maxAge (300 seconds): the next call needs no network
		long keptFor = Injector.getInstance().inject(ICacheManager.class).getItem(feedKey(25)).getExpirationTime() - System.currentTimeMillis();
		// The 290-second floor leaves ten seconds of slack for the time spent since the network
		// answer was cached.
		assertTrue(keptFor > 290 * 1000);
		execute(IServices.EXEC_TYPE_HIT_AND_RUN, 25, null);
		// No await here: a still-valid cache entry answers synchronously, before executeService
		// returns.
		assertEquals(3, mResults.size());
		assertResult(2, IServices.RESULT_TYPE_CACHE_VALID, "Fresh");
	}

	@Test
	public void silentHitAndRunRefreshesTheCacheWithoutASecondAnswer() throws Exception {
		loadMap();
		mResults.clear();
		// take 2 keeps the network answer to two of the three items, so it carries a next-page
		// URL.
		final String key = feedKey(2);
		cache(key, -1000);
		execute(IServices.EXEC_TYPE_HIT_AND_RUN_SILENT, 2, null);
		// The cached answer is asserted without waiting, so it is delivered synchronously.
		assertResult(0, IServices.RESULT_TYPE_CACHE_INVALID, "Cached");
		final ICacheManager cache = Injector.getInstance().inject(ICacheManager.class);
		// The silent network answer only refreshes the cache, so the wait watches the cache entry
		// rather than mResults.
		await(() -> cache.getItem(key).getResponse().contains("Fresh"));
		// One more idle lets any late callback land before checking that the silent refresh added
		// no second answer.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, mResults.size());
		// a page of two of the three items, and the URL of the next page
		JSONObject page = new JSONObject(cache.getItem(key).getResponse());
		assertEquals(2, page.getJSONArray("items").length());
		String next = page.getJSONObject("paging").getString("nextUrl");

		// The next-page URL is passed as the override URL for this call; the single item it
		// returns is "c", the one left after the first two.
		execute(IServices.EXEC_TYPE_FORCE_NETWORK, 2, next);
		await(() -> mResults.size() == 2);
		assertEquals("c", mResults.get(1).getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("title"));
	}

	@Test
	public void forceNetworkSkipsAValidCache() throws Exception {
		loadMap();
		mResults.clear();
		// The entry is still valid for another minute, yet force-network must ignore it.
		cache(feedKey(25), 60000);
		execute(IServices.EXEC_TYPE_FORCE_NETWORK, 25, null);
		await(() -> mResults.size() == 1);
		assertResult(0, IServices.RESULT_TYPE_CACHE_NETWORK, "Fresh");
	}

	@Test
	public void networkFailureFallsBackToTheCacheOrFails() throws Exception {
		loadMap();
		mResults.clear();
		// Overwriting the content with an empty object leaves no feed for FEED, so every network
		// call for it fails.
		write("CMS_FEEDS_GET.json", "{}");
		cache(feedKey(25), -1000);
		execute(IServices.EXEC_TYPE_HIT_ON_NETWORK_FAIL, 25, null);
		// With the network failing, the expired cache entry is delivered instead of a failure.
		await(() -> mResults.size() == 1);
		assertEquals("Cached", mResults.get(0).getJSONObject("data").getString("title"));

		// take 10 yields a different cache key, for which nothing is cached, so the fallback has
		// nothing to deliver and the call fails.
		execute(IServices.EXEC_TYPE_HIT_ON_NETWORK_FAIL, 10, null);
		await(() -> mFails.size() == 1);
		assertEquals("no content for CMS_FEEDS_GET feedUrl=" + FEED, mFails.get(0));
	}

	@Test
	public void overriddenServiceRunsItsExecutorWithTheOverrideParams() throws Exception {
		// FacebookExecutor asks the Graph API (its stand-in) for the likes of the post the override names
		GraphServer graph = GraphServer.start(new JSONObject(("{'tokens': ['t'], 'pages': [{'id': '10', 'name': 'Page', "
				+ "'posts': [{'id': 'p1', 'message': 'm', 'likes': [{'id': '1'}, {'id': '2'}, {'id': '3'}]}]}]}").replace('\'', '"')));
		try {
			// Points the Graph requests at the local graph server for this test; tearDown clears
			// the setting again.
			System.setProperty(GraphServer.GRAPH_URL_SETTING, graph.getBaseUrl());
			// The stored access token matches the graph server's only token, "t".
			PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("access_token", "t").commit();
			// The override names post p1 while the call below asks for p2; three likes exist only
			// on p1, so the override params take precedence over the call's params.
			mServices.setOverrideServices(new JSONArray("[{'key': 'CMS_FACEBOOK_LIKES_GET', 'version': 1, 'params': {'postId': 'p1'}}]"));
			mServices.executeService("CMS_FACEBOOK_LIKES_GET", new JSONObject("{'postId': 'p2'}"), recorder(), null, IServices.EXEC_TYPE_FORCE_NETWORK, null);
			// Waits for either callback, so a failure ends the wait as soon as it arrives instead
			// of running to the deadline.
			await(() -> mResults.size() + mFails.size() == 1);
			assertEquals(3, mResults.get(0).getJSONObject("data").getInt("total_likes_count"));
		} finally {
			// Stopping the server in finally frees it even when an assertion fails.
			graph.stop();
		}
	}

	@Test
	public void serviceMissingFromTheMapFails() throws Exception {
		loadMap();
		mServices.executeService("CMS_NOT_IN_MAP_GET", new JSONObject(), recorder(), null, IServices.EXEC_TYPE_FORCE_NETWORK, null);
		// Checked without waiting: the missing entry is reported synchronously.
		assertEquals("Service name is not in the service map!", mFails.get(0));
	}

	private IServiceMap loadMap() throws Exception {
		IServiceMap map = Injector.getInstance().inject(IServiceMap.class);
		// The map is fetched from the URL in the servicemap_url resource and reported through a
		// recorder.
		map.getServiceMap(mApp.getString(R.string.servicemap_url), recorder());
		// Waits for the first callback of either kind; the next line then fails the test if it was
		// a failure.
		await(() -> mResults.size() + mFails.size() > 0);
		assertEquals(0, mFails.size());
		return map;
	}

	private void execute(int executeType, int take, String overrideUrl) throws Exception {
		// Every call targets CMS_FEEDS_GET; take selects the cache key, and a null overrideUrl
		// leaves the URL to the map entry.
		mServices.executeService("CMS_FEEDS_GET", feedParams(take), recorder(), null, executeType, overrideUrl);
	}

	private static JSONObject feedParams(int take) throws Exception {
		// extraInfo is a JSON string, not a nested object; since take is part of the params, each
		// take value has its own cache key.
		return new JSONObject().put("take", take).put("skip", 0).put("feedUrl", FEED).put("extraInfo", "{}");
	}

	/** The cache key of the feed call: its URL from the map. */
	private String feedKey(int take) throws Exception {
		// Needs the map loaded first, because the URL template comes from the CMS_FEEDS_GET entry;
		// the result must match the key the service itself caches under.
		return UrlGenerator.getInstance().generateUrl(Injector.getInstance().inject(IServiceMap.class).getServiceEntry("CMS_FEEDS_GET").getUrl(), feedParams(take));
	}

	private void cache(String key, long expiresIn) {
		// expiresIn is in milliseconds from now, so -1000 gives an entry that expired a second ago
		// and 60000 one valid for a minute; the body's title is "Cached".
		Injector.getInstance().inject(ICacheManager.class).setItem(new ICacheManager.CacheItem(key, "{\"title\":\"Cached\"}", System.currentTimeMillis() + expiresIn));
	}

	private void assertResult(int index, int dataSource, String title) throws Exception {
		// dataSource tells which path answered (cache valid, cache invalid or network), and
		// data.title tells which content answered.
		assertEquals(dataSource, mResults.get(index).getInt("dataSource"));
		assertEquals(title, mResults.get(index).getJSONObject("data").getString("title"));
	}

	private CallBack<JSONObject> recorder() {
		// A new callback each time, but all of them feed the same two lists.
		return new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				mResults.add(result);
			}

			@Override
			public void fail(String errorMsg) {
				mFails.add(errorMsg);
			}
		};
	}

	private void write(String name, String json) throws Exception {
		File file = new File(mBackend.content(), name);
		// The parent directory is created first, since the content directory may not hold it yet.
		file.getParentFile().mkdirs();
		// Single quotes are swapped for double quotes, so callers can write JSON without escaping.
		Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	/** Lets the main looper run (AQuery answers on it) until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// A ten-second deadline; if the condition still fails then, the final assertTrue fails the
		// test rather than letting it hang.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			// Each pass sleeps briefly, then runs whatever the main looper has queued, so answers
			// posted to it are delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
