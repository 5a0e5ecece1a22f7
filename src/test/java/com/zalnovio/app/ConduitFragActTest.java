/*
 * Drives the main activity through AppLaunch under Robolectric. Each test launches the app, passes
 * createApp an app-data object built by appData, then clicks views or calls plugins. It checks the
 * resulting views, the intents the activity started, and the requests the shell sent to the web
 * layer. A page selection is a request with actionType 0 plus pageId and tabIndex. lastRequest and
 * assertSelectRequest read only the newest recorded request, so they must run right after the
 * action under test, usually after app.idle() has run the posted main-thread work. Navigation
 * types 0 and 1 give bottom and top tabs, 2 and 3 a list or grid, and 4 a sliding menu.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.fragments.nav.NavigationAdapter;
import com.zalnovio.app.fragments.nav.SlidingMenuAdapter;
import com.zalnovio.app.start.AppLaunch;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shell as the app starts it: launch, createApp, navigation of each type, selecting pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ConduitFragActTest {

    /**
     * Page type of the second page in appData; the tests show that tapping its tab starts a dial
     * intent for meta.items[0].phone instead of selecting a page.
     */
    private static final String CALL_US = "308af5fa-e91b-d7e7-1926-acfea8f266dc";

    /** Three pages: a web page without defaultTabIndex, call us, a web page opening on tab 1. */
    static JSONObject appData(int navigationType, boolean rtl, String header) throws Exception {
        // The JSON uses single quotes, which org.json reads leniently. header is spliced in as raw
        // text, so callers must pass JSON object text. The brand and SShareMailPowerByBrand feed
        // the share test. Selecting web1 is expected to send tabIndex 0 and web2 tabIndex 1, from
        // its defaultTabIndex.
        return new JSONObject("{'globalAppId':'g1','navigationType':" + navigationType + ",'header':" + header + ","
                + "'appSettings':{'overrideServices':[],'brand':{'name':'Brand','link':'http://b.example','showAppLinks':true}},"
                + "'localization':{'isRtl':" + rtl + ",'stringsDictionary':{'_decimalSymbol':'.','_digitGroupingSymbol':',',"
                + "'SShareMailPowerByBrand':'Powered by {brand}'}},"
                + "'appLayout':{'colors':{'header':{'title':{'type':'text','data':{'default':{'color':'#fafafa'}}}}},"
                + "'meta':{'isRtl':" + rtl + "}},"
                + "'pages':[{'id':'web1','type':'web-page','label':'Home'},"
                + "{'id':'call','type':'" + CALL_US + "','label':'Call','meta':{'items':[{'phone':'5551234'}]}},"
                + "{'id':'web2','type':'web-page','label':'More','defaultTabIndex':1}]}");
    }

    /**
     * Header type 0 with text content only; the image header test passes its own header instead.
     */
    static JSONObject appData(int navigationType, boolean rtl) throws Exception {
        return appData(navigationType, rtl, "{'type':0,'content':'My App'}");
    }

    /**
     * Takes the last element; with no recorded request, get(-1) throws IndexOutOfBoundsException.
     */
    private static JSONObject lastRequest(AppLaunch app) {
        List<JSONObject> requests = app.requests();
        return requests.get(requests.size() - 1);
    }

    /**
     * Fails unless the newest request is a selection (actionType 0) of pageId on tabIndex.
     */
    private static void assertSelectRequest(AppLaunch app, String pageId, int tabIndex) throws Exception {
        JSONObject request = lastRequest(app);
        assertEquals(0, request.getInt("actionType"));
        assertEquals(pageId, request.getString("pageId"));
        assertEquals(tabIndex, request.getInt("tabIndex"));
    }

    @Test
    public void launchShowsTheSplashAndLoadsTheWebLayerHidden() throws Exception {
        // Without createApp the shell has only the splash and a web layer that is loaded but
        // hidden; the application view is not yet visible.
        AppLaunch app = AppLaunch.launch();
        ConduitFragAct act = app.activity();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView()).getLastLoadedUrl());
        assertTrue(act.getWebViewFrag().isHidden());
        assertNotEquals(View.VISIBLE, act.findViewById(R.id.application).getVisibility());
        // the version shown by about us is the app's own
        assertEquals("1.0", Utils.getApplicationVersion());
    }

    @Test
    public void aStartPageFromTheIntentMustBeOneOfTheAppsAssets() throws Exception {
        AppLaunch app = AppLaunch.launch(new Intent().putExtra("url", "file:///android_asset/www/start.html"));
        assertEquals("file:///android_asset/www/start.html", shadowOf(app.webView()).getLastLoadedUrl());
        app = AppLaunch.launch(new Intent().putExtra("url", "http://other.example/page.html"));
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView()).getLastLoadedUrl());
    }

    @Test
    public void createAppBuildsTheAppAndBottomTabsSelectPages() throws Exception {
        AppLaunch app = AppLaunch.launch();
        Dialog splash = ShadowDialog.getLatestDialog();
        // A file URI to the app's own icon gives header type 2 an image that loads from disk.
        String icon = new File("src/main/res/drawable/icon.png").toURI().toString();
        app.createApp(appData(0, false, "{'type':2,'content':'My App','imageUrl':'" + icon + "'}"));
        final ConduitFragAct act = app.activity();

        assertFalse(splash.isShowing());
        // a text and image header shows both; its title is coloured by the app's colours
        TextView title = (TextView) act.findViewById(R.id.header_text);
        assertEquals("My App", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        // #fafafa from appLayout.colors.header.title, read with full alpha as 0xfffafafa.
        assertEquals(0xfffafafa, title.getCurrentTextColor());
        // The header image is set asynchronously, so the test polls for up to 5 s.
        assertTrue(app.waitUntil(() -> ((ImageView) act.findViewById(R.id.header_img)).getDrawable() != null, 5000));

        // bottom tabs in page order; the first page (rendered by the web layer) opens on tab 0
        ViewGroup bottom = (ViewGroup) act.findViewById(R.id.bottom_tabs_container);
        LinearLayout tabs = (LinearLayout) bottom.findViewById(R.id.tabs_container);
        assertEquals("Home", ((TextView) tabs.getChildAt(0).findViewById(R.id.tabsText)).getText().toString());
        assertEquals("More", ((TextView) tabs.getChildAt(2).findViewById(R.id.tabsText)).getText().toString());
        // createApp selects the first page by itself, with no click.
        assertSelectRequest(app, "web1", 0);
        assertEquals(View.VISIBLE, act.findViewById(R.id.webview_container).getVisibility());
        assertFalse(act.getWebViewFrag().isHidden());
        assertTrue(tabs.getChildAt(0).isSelected());

        // call us dials on every tap and keeps the highlight where it was
        for (int i = 0; i < 2; i++) {
            tabs.getChildAt(1).performClick();
            app.idle();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own dial.
            Intent dial = shadowOf(act).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:5551234", dial.getDataString());
        }
        // Both taps left the selection on Home, so the call tab never becomes the selected tab.
        assertTrue(tabs.getChildAt(0).isSelected());
        assertFalse(tabs.getChildAt(1).isSelected());

        tabs.getChildAt(2).performClick();
        app.idle();
        // web2 has defaultTabIndex 1, so its selection carries tab 1.
        assertSelectRequest(app, "web2", 1);
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
    }

    @Test
    public void tabsRunRightToLeftInRtlApps() throws Exception {
        AppLaunch app = AppLaunch.launch();
        // Navigation type 1 puts the tabs in top_tabs_container.
        app.createApp(appData(1, true));
        ViewGroup top = (ViewGroup) app.activity().findViewById(R.id.top_tabs_container);
        LinearLayout tabs = (LinearLayout) top.findViewById(R.id.tabs_container);

        // With isRtl true the children are reversed: page 2 (More) is child 0 and page 0 (Home) is
        // child 2.
        assertEquals("More", ((TextView) tabs.getChildAt(0).findViewById(R.id.tabsText)).getText().toString());
        assertEquals("Home", ((TextView) tabs.getChildAt(2).findViewById(R.id.tabsText)).getText().toString());
        assertSelectRequest(app, "web1", 0);
        // The selected first page sits at the right end, child 2.
        assertTrue(tabs.getChildAt(2).isSelected());

        tabs.getChildAt(0).performClick();
        app.idle();
        assertSelectRequest(app, "web2", 1);
        assertTrue(tabs.getChildAt(0).isSelected());
    }

    @Test
    public void listGridAndSlidingMenuSelectPages() throws Exception {
        // Types 2, 3 and 4 each run on a fresh launch, and each launch is torn down at the end of
        // its pass.
        for (int nav = 2; nav <= 4; nav++) {
            AppLaunch app = AppLaunch.launch();
            app.createApp(appData(nav, false));
            ConduitFragAct act = app.activity();
            // The adapter class tells the sliding menu's list apart from the list or grid shown as
            // content.
            AbsListView list = findList(act.getWindow().getDecorView(), nav == 4 ? SlidingMenuAdapter.class : NavigationAdapter.class);
            if (nav == 4) {
                // the sliding menu opens the first page at once; the header's home button shows the menu
                assertSelectRequest(app, "web1", 0);
                // The menu panel is taken to be the list's grandparent; its visibility shows
                // whether the menu is open.
                final View menu = (View) list.getParent().getParent();
                assertNotEquals(View.VISIBLE, menu.getVisibility());
                ((ViewGroup) act.findViewById(R.id.header_left_layout)).getChildAt(0).performClick();
                app.idle();
                assertEquals(View.VISIBLE, menu.getVisibility());
                // Position 2 is the third page, web2, so the selection below expects tab 1.
                list.performItemClick(null, 2, 2);
                // The menu closes after a delay, hence the 3 s poll.
                assertTrue(app.waitUntil(() -> menu.getVisibility() != View.VISIBLE, 3000));
            } else {
                // the list or grid fills the content; no page is open yet
                assertTrue(isInside(list, act.findViewById(R.id.app_content)));
                // List and grid show the pages first, so nothing is sent until an item is clicked.
                assertEquals(0, app.requests().size());
                list.performItemClick(null, 2, 2);
                app.idle();
            }
            // One adapter entry for each of the three pages.
            assertEquals(3, list.getAdapter().getCount());
            assertSelectRequest(app, "web2", 1);
            if (nav == 2) {
                // a page opened from the list goes back to the list
                app.exec("AppManager", "backButtonClicked");
                assertEquals(0, act.getSupportFragmentManager().getBackStackEntryCount());
                assertFalse(act.isFinishing());
            }
            // Destroys this pass's activity before the next launch.
            app.controller().pause().stop().destroy();
        }
    }

    /**
     * Walks up the parent chain starting at view itself. The loop ends once a parent is not a
     * View, such as the window root, and returns false if container was never met.
     */
    private static boolean isInside(View view, View container) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == container) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search in child order. It returns the first AbsListView whose adapter is an
     * instance of adapterClass, or null if there is none.
     */
    private static AbsListView findList(View view, Class<?> adapterClass) {
        if (view instanceof AbsListView && adapterClass.isInstance(((AbsListView) view).getAdapter())) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = findList(((ViewGroup) view).getChildAt(i), adapterClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void feedTabsInsideAPageSelectTheFeed() throws Exception {
        AppLaunch app = AppLaunch.launch();
        JSONObject data = appData(0, false);
        // JSONArray.put(0, ...) replaces web1, so the feed page becomes the first page and opens
        // at once.
        data.getJSONArray("pages").put(0, new JSONObject("{'id':'blog','type':'74a62cd2-e8fe-4bdc-aae8-950074ba956b','label':'News',"
                + "'meta':{'pageLayout':0,'layout':{'meta':{}},'feeds':[{'title':'First','url':'http://f.example/1','params':{}},"
                + "{'title':'Second','url':'http://f.example/2','params':{}}]}}"));
        app.createApp(data);
        ConduitFragAct act = app.activity();

        LinearLayout feedTabs = (LinearLayout) act.findViewById(R.id.page_tabs_container);
        assertEquals("First", ((TextView) feedTabs.getChildAt(0).findViewById(R.id.page_tab_item_text)).getText().toString());
        assertEquals("Second", ((TextView) feedTabs.getChildAt(1).findViewById(R.id.page_tab_item_text)).getText().toString());
        // The first feed tab starts out selected.
        assertTrue(feedTabs.getChildAt(0).isSelected());

        feedTabs.getChildAt(1).performClick();
        app.idle();
        // After the click, the fragment in app_content carries tab_index 1 as its argument.
        assertEquals(1, act.getSupportFragmentManager().findFragmentById(R.id.app_content).getArguments().getInt("tab_index"));
        feedTabs = (LinearLayout) act.findViewById(R.id.page_tabs_container);
        assertTrue(feedTabs.getChildAt(1).isSelected());
        assertFalse(feedTabs.getChildAt(0).isSelected());
    }

    @Test
    public void pluginActions() throws Exception {
        // The appId extra comes back below as APP_ID.
        AppLaunch app = AppLaunch.launch(new Intent().putExtra("appId", "A1"));
        app.createApp(appData(0, false));
        ConduitFragAct act = app.activity();

        // exec returns a callback id; messages(id) lists the replies sent to that callback.
        JSONObject conf = app.messages(app.exec("Configuration", "getConfiguration")).get(0).getJSONObject();
        assertEquals("A1", conf.getString("APP_ID"));
        assertEquals("1.0", conf.getString("APP_VERSION"));
        assertEquals(2, conf.getInt("DEVICE"));
        assertEquals(0, conf.getInt("LAYOUT"));

        // defaults (globalAppId, deviceType) first, then the call's parameters, url-encoded
        String gen = app.exec("UrlGeneratorPlugin", "generateUrl", new JSONObject().put("url", "http://h/{globalAppId}/{q}?d={deviceType}"),
                new JSONObject().put("q", "a b"));
        assertEquals("http://h/g1/a+b?d=2", app.messages(gen).get(0).getJSONObject().getString("generatedUrl"));

        // YouTube videos play in the YouTube app
        app.exec("Video", "play", "http://www.youtube.com/v/abc123?hl=en", "youtube");
        // The id comes from the /v/ path and the query string is dropped.
        assertEquals("vnd.youtube:abc123", shadowOf(act).getNextStartedActivity().getDataString());
        app.exec("Video", "play", "http://h/v.mp4", "mp4");
        assertEquals("video/*", shadowOf(act).getNextStartedActivity().getType());

        app.exec("ActivityPlugin", "activityStart", "Loading...");
        assertTrue(app.texts().contains("Loading..."));
        app.exec("ActivityPlugin", "activityStop");
        assertFalse(app.texts().contains("Loading..."));
        // a stop right after a start, before the main thread shows the spinner
        app.webView().exec("ActivityPlugin", "activityStart", "s", "['Loading...']");
        app.webView().exec("ActivityPlugin", "activityStop", "t", "[]");
        app.idle();
        assertFalse(app.texts().contains("Loading..."));

        // the refresh button reports each click on its callback
        String refresh = app.exec("AppManager", "addRefreshButton");
        ViewGroup right = (ViewGroup) act.findViewById(R.id.header_right_layout);
        right.getChildAt(0).performClick();
        right.getChildAt(0).performClick();
        assertEquals(2, app.messages(refresh).size());
        app.exec("AppManager", "removeRefreshButton");
        assertEquals(0, right.getChildCount());

        // share: a chooser over the apps that send text, with the brand line
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "Share";
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);
        String share = app.exec("AppManager", "share", new JSONObject("{'title':'T','url':'http://x.example/1','dialogTitle':'Share via'}"));
        assertTrue(app.messages(share).get(0).isSuccess());
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // {brand} is replaced by the brand name and the brand link follows it, after the shared
        // URL.
        assertTrue(text, text.startsWith("http://x.example/1") && text.contains("Powered by Brand: http://b.example"));

        // Replaces the strings dictionary, so Hi now translates.
        app.exec("AppManager", "setLocalizationData",
                new JSONObject("{'isRtl':false,'stringsDictionary':{'_decimalSymbol':',','_digitGroupingSymbol':'.','Hi':'Hello'}}"));
        assertEquals("Hello", LocalizationManager.getInstance().getTranslatedString("Hi", null));

        // the web layer's answers reach the data that asked for them
        final int[] changes = new int[1];
        // parseData returns the raw JSON, so item 0 is exactly the answer's object.
        ItemData data = new ItemData() {
            @Override
            protected Object parseData(JSONObject json, int type) {
                return json;
            }
        };
        data.addListener((resultType, requestType) -> changes[0]++);
        // Asks the web layer for web1's data; the request has actionType 1 and a requestId that
        // the answers below reuse.
        PagesManager.getInstance().requestPageInitialData(0, "web1", data);
        assertEquals(1, lastRequest(app).getInt("actionType"));
        // answerItems and answerPage are two reply paths; each replaces item 0 and notifies the
        // listener once, giving 2 changes in all.
        app.answerItems(lastRequest(app).getInt("requestId"), new JSONObject("{'n':1}"));
        assertEquals(1, ((JSONObject) data.getItem(0)).getInt("n"));
        PagesManager.getInstance().requestPageInitialData(0, "web1", data);
        app.answerPage(lastRequest(app).getInt("requestId"), new JSONObject("{'n':2}"));
        assertEquals(2, ((JSONObject) data.getItem(0)).getInt("n"));
        assertEquals(2, changes[0]);

        // closeApp finishes the activity.
        app.exec("ConduitAppPlugin", "closeApp");
        assertTrue(act.isFinishing());
    }

    @Test
    public void pushMessageDialogAndInputBox() throws Exception {
        AppLaunch app = AppLaunch.launch();
        app.createApp(appData(0, false));
        ConduitFragAct act = app.activity();

        // The broadcast's message is read from the preferences opened here under the key msg.
        act.getSharedPreferences((String) null, 0).edit().putString("msg", "Hello there").commit();
        act.sendBroadcast(new Intent("gotNotification"));
        app.idle();
        assertTrue(app.texts().contains("Hello there"));
        assertTrue(app.texts().contains("New Notification"));
        // Once shown, the stored message is removed.
        assertNull(act.getSharedPreferences((String) null, 0).getString("msg", null));
        ShadowDialog.getLatestDialog().dismiss();

        final String[] sent = new String[1];
        // The box opens prefilled with hi, and its send button hands the current text to the
        // callback.
        act.showInputBox("Say something", "hi", "Go", text -> sent[0] = text);
        app.idle();
        View box = act.findViewById(R.id.input_box_container);
        assertEquals("hi", ((TextView) box.findViewById(R.id.input_box_et)).getText().toString());
        box.findViewById(R.id.input_box_send_btn).performClick();
        assertEquals("hi", sent[0]);
        act.hideInputBox();
        app.idle();
        // After hideInputBox the box's views are gone from the hierarchy.
        assertNull(act.findViewById(R.id.input_box_et));
    }

    @Test
    public void optionsMenuOpensTheSettings() throws Exception {
        AppLaunch app = AppLaunch.launch();
        JSONObject data = appData(0, false);
        data.put("eulaUrl", "www.example.com/eula");
        app.createApp(data);

        // The settings menu item starts SettingsScreen with eulaUrl as an extra.
        shadowOf(app.activity()).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(SettingsScreen.class.getName(), settings.getComponent().getClassName());
        assertEquals("www.example.com/eula", settings.getStringExtra("eulaUrl"));

        SettingsScreen screen = org.robolectric.Robolectric.buildActivity(SettingsScreen.class, settings).setup().get();
        assertEquals("http://www.example.com/eula", screen.findPreference("eulaUrl").getIntent().getDataString());
        // Push notifications default to on.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("set_push_notification", false));

        // Without the extra there is no EULA preference, but the push switch is still there.
        screen = org.robolectric.Robolectric.buildActivity(SettingsScreen.class, new Intent()).setup().get();
        assertNull(screen.findPreference("eulaUrl"));
        assertNotNull(screen.findPreference("set_push_notification"));
    }
}
