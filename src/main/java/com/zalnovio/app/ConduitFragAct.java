/*
 * Runs the app's single main screen. It shows a splash dialog, then waits for showApplication,
 * which builds the header, one page controller per configured page, the navigation type chosen by
 * INavigationProvider (tabs, list, grid or sliding menu) and the background as fragments inside
 * the main layout. Page switches go through onPageClicked, which syncs the tab bar, tells the ad
 * manager the page type and asks that page's controller to display itself. The class also hosts
 * Cordova for the embedded web view fragment, passing thread-pool and message calls to that
 * fragment and activity results to Facebook handling or to the plugin that asked for them.
 * mIsActive is set in onResume and cleared in onPause; while it is false, showApplication and
 * banner requests are stored and replayed on resume.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.nav.GridFragment;
import com.zalnovio.app.fragments.nav.ListNavigationFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.fragments.nav.SlidingMenuAdapter;
import com.zalnovio.app.fragments.nav.TabsFragment;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.audio.AudioController;
import com.zalnovio.app.pages.audio.AudioPanelFragment;
import com.zalnovio.app.pages.facebook.FacebookRequest;
import com.zalnovio.app.pages.inbox.InputBoxFrag;
import com.zalnovio.app.pages.map.MapsActivity;
import com.zalnovio.app.pages.map.MapsActivityAmazon;
import com.zalnovio.app.social.LinkedInSocialProvider;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class ConduitFragAct
        extends FragmentActivity
        implements NavigationListener, CordovaInterface, IAdManager.ManagerDelegate 
{
    /**
     * Request code for the map launches in showMap; onActivityResult has no branch for it, so a
     * map result goes to the stored plugin callback when one is set.
     */
    private static final int MAP_ACTIVITY_CODE = 1;
    /**
     * Results with this request code go to FacebookRequest in onActivityResult instead of to a
     * Cordova plugin.
     */
    public static final int FACEBOOK_ACTIVITY_CODE = 32665;
    /**
     * Static and writable, so every instance shares it; setSlidingMenu passes it through
     * initialPageIndex to pick the first page and uses it directly for the checked row and
     * mPrevPage.
     */
    public static int INIT_PAGE_INDEX = 0;//Used in case you have special need for the initial page selection
    /**
     * Static and reassigned on every loadSharedPref call; removeSharedPref reuses it, so
     * loadSharedPref has to run at least once before removeSharedPref.
     */
    private static SharedPreferences mSharedPreferences;
    private Dialog mSplashDialog;
    private InputBoxFrag.InputBoxListener mInputBoxListener;
    /**
     * One controller per page in AppDataOld page order; positions given to onPageClicked,
     * getController and isSelectable index this list. It stays null until showApplication runs
     * createPageControllers.
     */
    private ArrayList<BasePageController> mPageControllers;
    /**
     * Last sliding-menu row whose selection succeeded; a failed click re-checks this row so the
     * list highlight matches the page still on screen.
     */
    private int mPrevPage;
    private AppWebViewFragment mCordovaWvFragment;
    private static LinkedInSocialProvider mLinkedInSocialProvider;
    private ImageView mCustomBackground;
    private RelativeLayout mMapRoot;
    private SoftKeyboardListener mSoftKeyboardListener = null;
    /**
     * True only between onResume and onPause; showApplication and displayBannerAd defer their work
     * while it is false.
     */
    private boolean mIsActive = false;
    /**
     * Banner that arrived while the activity was paused, held until onResume passes it back to
     * displayBannerAd.
     */
    private View mBannerAd = null;
    /**
     * Set when showApplication is called while paused, so that onResume performs the deferred
     * call.
     */
    private boolean mShouldShowAppOnResume = false;
    /**
     * Position of the page last shown; starting at -1 means no position matches, so the first
     * onPageClicked always goes ahead.
     */
    private int mCurrentPage = -1;
    /**
     * Created only for sliding-menu navigation and null for every other type; setSlidingMenuOffset
     * checks for null, onHomePageButtonPressed needs it set.
     */
    private SlidingMenu mSlidingMenu;
    /**
     * Plugin that last launched an activity or registered for results; every activity result
     * without the Facebook request code is passed to it.
     */
    private CordovaPlugin mActivityResultCallback;
    
    /**
     * Handles the "gotNotification" broadcast by showing any message waiting in shared
     * preferences.
     */
    private final BroadcastReceiver mReceiveNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayNotificationDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Map all conduit supported controllers to run time page factory
        PagesRegistery.getInstance().registerPages(this);
        //Initialize the util class singleton
        Utils.init(this);
        //Add a Receiver for notifications
        IntentFilter filter = new IntentFilter("gotNotification");
        registerReceiver(mReceiveNotification, filter);

        LayoutInflater inflater = getLayoutInflater();
        // The main layout is inflated once here; the containers and the layout-declared fragments
        // looked up later all come from this view tree.
        final View contentView = inflater.inflate(R.layout.main, null);
        setContentView(contentView);

        //For pages that implement custom backgrounds
        mCustomBackground = (ImageView)findViewById(R.id.custom_page_background);
        // Starts hidden; onNavigationPageDisplay hides it again when a navigation page appears.
        if (mCustomBackground != null)
        {
            mCustomBackground.setVisibility(View.GONE);
        }

        // Runs on every layout pass of the content view and compares the root view height with the
        // visible window frame to detect the soft keyboard.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {// detect screen height change - keyboard
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // Only the hidden state is reported. Example: root height 1920, frame top 60 and
                // bottom 1920 give 1920 - 1860 = 60, which is at most 100, so the listener is told
                // the keyboard is hidden; with the keyboard up, bottom 1100 gives 1920 - 1040 =
                // 880 and nothing fires. Each layout pass while hidden calls the listener again.
                if (keypadHeight <= 100 && mSoftKeyboardListener != null)
                {
                    mSoftKeyboardListener.onKeyboardHidden();
                }
            }
        });

        // Sets up the shared image loader: a 2 MB memory cache that keeps one size per image, disk
        // cache files named by an MD5 hash, LIFO queueing so the most recent requests load first,
        // and worker threads two steps below normal priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2 * 1024 * 1024)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .imageDownloader(new URLConnectionImageDownloader())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .enableLogging()
                .build();
        ImageLoader.getInstance().init(config);

        // The splash is shown before any content, so it covers the hidden web view and application
        // layout until showApplication removes it.
        showSplashScreen();

        // Default start page for the web view; only an override that passes the check below
        // replaces it.
        String url = "file:///android_asset/www/index.html";
        //An app id may be passed with the launching intent
        String appId = getIntent().getStringExtra("appId");
        if (appId != null)
        {
            // The id is written to both data stores because pages and settings are read from
            // AppDataOld and from IAppData.
            AppDataOld.getInstance().setAppId(appId);
            Injector.getInstance().inject(IAppData.class).setAppId(appId);
        }
        //Optionally a url can be passed for a init page index.html: only a page of the app's own assets,
        //as other apps can launch this activity and the page gets the native plugins
        String overrideUrl = getIntent().getStringExtra("url");
        if (overrideUrl != null && overrideUrl.startsWith("file:///android_asset/") && !Uri.decode(overrideUrl).contains(".."))
        {
            url = overrideUrl;
        }

        // This fragment is declared in the layout, so findFragmentById finds it as soon as
        // setContentView has run; the chosen URL is handed to it here.
        mCordovaWvFragment = (AppWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_container);
        mCordovaWvFragment.setArgUrl(url);

        //Hides the fragments until the layout data is ready
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.hide(mCordovaWvFragment);
        trans.commit();

        //Register for ads callbacks
        Injector.getInstance().inject(IAdManager.class).setAdsDelegate(this);
    }

    /**
     * Dismisses the splash before finishing; the splash's cancel listener also calls this, so
     * pressing back on the splash ends the activity.
     */
    public void closeApp()
    {
        removeSplashScreen();
        finish();
    }
    
    /**
     * Returns the smaller of the two rounded size ratios, or 1 if the image already fits. Example:
     * a 1080x1920 image requested at 720x1280 gives round(1.5) = 2 for both ratios, so 2; a
     * 1000-wide, 3000-tall image requested at 1000x1000 gives heightRatio 3 and widthRatio 1, so
     * 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) 
        {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
    /**
     * Returns the drawable only when it is a LayerDrawable; any other drawable type, or any
     * throwable raised by the lookup, gives null, and the caller then decodes the resource as a
     * bitmap instead.
     */
    private static Drawable getSplashScreen(Resources res, int id)
    {
        try
        {
            Drawable d = res.getDrawable(id);
            if (d instanceof LayerDrawable)
            {
                return d;
            }
            return null;
        } catch (Throwable e)
        {
        }

        return null;
    }

    /**
     * Makes a bounds-only pass to read the image size, then decodes for real with a sample size
     * derived from the requested width and height.
     */
    private static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        int sSize = options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = null;
        // Each pass doubles the sample size before decoding, so even the first real decode uses
        // twice the computed value, and each OutOfMemoryError halves both dimensions again.
        // Example: a computed 2 decodes at 4 first, then at 8 and 16 on repeated failures.
        while (bitmap == null)
        {
            try
            {
                sSize = options.inSampleSize = sSize * 2;
                bitmap = BitmapFactory.decodeResource(res, resId, options);
                // only running out of memory tries again; a resource that doesn't decode stays null
                break;
            } catch (OutOfMemoryError error)
            {
                Utils.Log.w("", "Error decoding image (sample size: " + sSize + "): ", error);
            }
        }

        return bitmap;
    }

    /**
     * Builds a full-screen black ImageView from the splash_screen drawable: a layered drawable
     * becomes the background, anything else is decoded at screen size and center-cropped.
     */
    private void showSplashScreen()
    {
        final ImageView root = new ImageView(this);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F));
        root.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final Resources res = getResources();
        int id = res.getIdentifier("splash_screen", "drawable", getPackageName());

        Drawable d = getSplashScreen(res, id);

        if (d != null)
        {
            root.setBackgroundDrawable(d);
        } else
        {
            Point size = Utils.UI.getScreenDimensions(this, null, null);
            final Bitmap bgImage = decodeSampledBitmapFromResource(res, id, size.x, size.y);
            root.setImageBitmap(bgImage);
        }

        mSplashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // Copies the activity's full-screen flag to the dialog so the splash does not bring back a
        // status bar the app hides.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
        {
            mSplashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mSplashDialog.setContentView(root);
        mSplashDialog.setCancelable(true);
        mSplashDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                closeApp();
            }
        });

        mSplashDialog.show();
    }

    /**
     * The field is cleared only when the dialog was showing; later calls do nothing.
     */
    private void removeSplashScreen()
    {
        if (mSplashDialog != null && mSplashDialog.isShowing())
        {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
    }

    /**
     * Uses replace, so repeated calls leave a single audio panel in the music container.
     */
    private void showMusicControls()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment f = new AudioPanelFragment();

        transaction.replace(R.id.music_layout_container, f);
        transaction.commit();
    }

    /**
     * Builds one controller per AppDataOld page through the page registry and attaches the
     * IAppData page whose index matches the controller.
     */
    private void createPageControllers()
    {
        mPageControllers = new ArrayList<BasePageController>();
        List<BasePageData> pages = AppDataOld.getInstance().getPages();
        for (BasePageData pg : pages)
        {
            BasePageController controller = PagesRegistery.getInstance().getPageController(pg, this);
            mPageControllers.add(controller);
            // The controller's page index selects its IAppData page, so that array must cover
            // every index the AppDataOld pages produce.
            controller.setNewDataPage(Injector.getInstance().inject(IAppData.class).getPages()[controller.getPageIndex()]);
        }
    }

    /**
     * Tab types add a TabsFragment to the top or bottom container, list and grid replace the app
     * content area with their fragment, and the sliding menu wraps the activity itself; any other
     * type leaves navigation empty.
     */
    private void setNavigationView()
    {
        int navigationType = Injector.getInstance().inject(INavigationProvider.class).getNavigationType();
        Fragment f = null;
        switch (navigationType)
        {
            case INavigationProvider.NAV_TAB:
                setTabsNavigation(R.id.bottom_tabs_container);
                break;
            case INavigationProvider.NAV_TOP_TAB:
                setTabsNavigation(R.id.top_tabs_container);
                break;
            case INavigationProvider.NAV_LIST:
                f = new ListNavigationFragment(this);
                break;
            case INavigationProvider.NAV_GRID:
                f = new GridFragment(this);
                break;
            case INavigationProvider.NAV_SLIDING_MENU:
                setSlidingMenu();
                break;
        }
        if (f != null)
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.app_content, f);
            fragmentTransaction.commit();
        }

    }

    /**
     * Recomputes the sliding-menu width for the new screen width, then collapses the ad container
     * and presizes it to the ad manager's height until displayBannerAd shows it again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        setSlidingMenuOffset(mSlidingMenu);
        
        //Hide the ads banner on orientation change and let the ad manager handle the new configuration
        View adsView = findViewById(R.id.ads_container);
        if (adsView != null)
        {
            adsView.setVisibility(View.GONE);
            adsView.getLayoutParams().height = Injector.getInstance().inject(IAdManager.class).getAdsHeight();
        }
       
        Injector.getInstance().inject(IAdManager.class).onConfigurationChanged(newConfig);
    }

    /**
     * Attaches a sliding menu to the activity content, fills it with one row per AppDataOld page,
     * and selects the first page.
     */
    private void setSlidingMenu()
    {
        boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();
        mSlidingMenu = new SlidingMenu(this);
        // RTL apps slide the menu in from the right and use the RTL row layout.
        mSlidingMenu.setMode(isRtl ? SlidingMenu.RIGHT : SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setShadowWidth(10);
        setSlidingMenuOffset(mSlidingMenu);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        final int itemLayout= isRtl ? R.layout.sliding_menu_list_item_view_rtl : R.layout.sliding_menu_list_item_view_ltr;
                
        LinearLayout root = (LinearLayout)getLayoutInflater().inflate(R.layout.sliding_menu_list_layout, null, false);
        SlidingMenuAdapter adapter = new SlidingMenuAdapter(getActivity(), itemLayout, R.id.list_item_text, AppDataOld.getInstance().getPages(), Utils.LIST_PLACEMENT);
        ListView listView = (ListView)root.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                if (onPageClicked(position))
                {
                    mPrevPage = position;
                }
                else
                {//Selection is not valid (i.e QR) 
                    ((ListView)adapterView).setItemChecked(mPrevPage, true);
                }
                // The menu closes after every click, whether or not the selection succeeded.
                mSlidingMenu.toggle(true);
            }
        });
        listView.setAdapter(adapter);
        LayoutApplier.getInstance().applyColors(root);
        mSlidingMenu.setMenu(root);
        
        // Shows the first page before the user opens the menu; onPageClicked needs
        // mPageControllers, which showApplication builds before it calls setNavigationView.
        onPageClicked(initialPageIndex(INIT_PAGE_INDEX));
        listView.setItemChecked(INIT_PAGE_INDEX, true);
        mPrevPage = INIT_PAGE_INDEX;
    }

    /**
     * Makes the menu about 2.5 inches wide by leaving the rest of the screen as the behind offset,
     * with at least 100 pixels left. Example: 1440 px wide at 320 dpi gives 1440 - 800 = 640; 1080
     * px at 420 dpi gives 30, raised to 100.
     */
    private void setSlidingMenuOffset (SlidingMenu slidingMenu)
    {
        if (slidingMenu != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            Point size = Utils.UI.getScreenDimensions(this, null, metrics);
    
            int offset = (int)(size.x - 2.5 * metrics.xdpi);
            if (offset < 100)//Keep a minimal offset
            {
                offset = 100;
            }
    
            slidingMenu.setBehindOffset(offset);
        }
    }
    
    /**
     * onPageClicked and the header and footer height methods find this tab fragment again by its
     * container id.
     */
    private void setTabsNavigation(int containerId)
    {
        TabsFragment f = new TabsFragment(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(containerId, f);
        fragmentTransaction.commit();
    }

    /**
     * Loads the IAppData background image URL into background_img through AQuery.
     */
    private void setBackgroundImage()
    {
        AQuery aq = new AQuery(this);
        aq.id(findViewById(R.id.background_img)).image(Injector.getInstance().inject(IAppData.class).getBackgroundImage());
    }

    /**
     * Unbinds audio services and stops ads before the activity is torn down.
     */
    @Override
    protected void onDestroy()
    {
        unBindAudio();
        Injector.getInstance().inject(IAdManager.class).stop();
        super.onDestroy();
    }

    /**
     * Returns the map root layout
     */
    public RelativeLayout getMapRoot()
    {
        return mMapRoot;
    }

    /**
     * Only AudioController instances are unbound; before showApplication has built the controllers
     * this does nothing.
     */
    private synchronized void unBindAudio()
    {
        // Unbinds the audio service when the user closes the screen
        if (mPageControllers != null)
        {
            for (BasePageController controller : mPageControllers)
            {
                if (controller instanceof AudioController)
                {
                    ((AudioController) controller).unbindAudioService(this);
                }
            }
        }
    }

    /**
     * A Facebook result goes only to FacebookRequest; any other result goes to the last plugin
     * stored by setActivityResultCallback or startActivityForResult, and exceptions it throws are
     * discarded so a plugin failure cannot end the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    
        //If got back from facebook authorization
        if (requestCode == FACEBOOK_ACTIVITY_CODE)
        {         
            FacebookRequest.getInstance().onAuthrizationDone(requestCode, resultCode, intent);
        }
        else if (mActivityResultCallback != null) {//other activity was launched
            //enclosing try catch to handle exception thrown by plugins
            try
            {
                mActivityResultCallback.onActivityResult(requestCode, resultCode, intent);
            }
            catch (Exception e)
            {
                //Do nothing
            }
        }
    }
    
    /**
     * Returns true only if the controller reports the page as shown; the sliding menu uses false
     * to restore its previous row.
     */
    @Override
    public boolean onPageClicked(int pos)
    {
        boolean ret = false;
        int navType = Injector.getInstance().inject(INavigationProvider.class).getNavigationType();
        //in grid and in Navigation page if we are already in Navigation we should not proceed
        if (pos != mCurrentPage || navType == INavigationProvider.NAV_GRID || navType == INavigationProvider.NAV_LIST) 
        {
            
            ((ConduitApplication)getApplication()).dismissOverlayActivity();// Dismisses any active overlay element in case it is exist
    
            //If we have a tab view set it
            int tabGroupId = -1;
            if (navType == INavigationProvider.NAV_TOP_TAB)
            {
                tabGroupId = R.id.top_tabs_container;
            } else if (navType == INavigationProvider.NAV_TAB)
            {
                tabGroupId = R.id.bottom_tabs_container;
            }
            // The tab bar is updated before the controller runs, so it shows the tapped position
            // even when the selection then fails.
            if (tabGroupId != -1)
            {
                TabsFragment tabsFrag = (TabsFragment) getSupportFragmentManager().findFragmentById(tabGroupId);
                tabsFrag.selectPage(pos);
            }
    
            // Needs createPageControllers to have run, and pos must be a valid position in the
            // AppDataOld page list.
            BasePageController pageController = mPageControllers.get(pos);
            if (pageController != null)
            {
                // The type comes from the old page data when present, otherwise from the IAppData
                // page; if neither exists, the ad manager is not told about the change.
                String pageType = null;
                if (pageController.getPageData() != null)
                {
                    pageType = pageController.getPageData().getType();
                } else if (pageController.getIPageData() != null)
                {
                    pageType = pageController.getIPageData().getType();
                }
    
                if (pageType != null)
                {
                    //Let the AdManager know
                    Injector.getInstance().inject(IAdManager.class).onPageChanged(pageType);
                }
    
                ret = pageController.selectPage(this);
            }
            //only a page that was shown becomes current, so a failed selection (e.g. call us) can be repeated
            if (ret)
            {
                mCurrentPage = pos;
            }
        }
        return ret;
    }

    @Override
    public void onNavigationPageDisplay()
    {
        mCustomBackground.setVisibility(View.GONE);
    }
    
    /**
     * Needs the controllers built by showApplication; pos indexes them in page order.
     */
    public BasePageController getController(int pos) 
    {
        return mPageControllers.get(pos);
    }

    /**
     * Call-us and mail-us pages report as not selectable; any other type, null included, is
     * selectable because the constants are the receivers of equals.
     */
    public boolean isSelectable(int pos)
    {
        String type = mPageControllers.get(pos).getControllerType();
        return !AppDataOld.TYPE_CALL_US.equals(type) &&
                !AppDataOld.TYPE_MAIL_US.equals(type);

    }

    /**
     * Cordova callbacks below are forwarded to the web view fragment or answered by this activity.
     */
    @Override
    @Deprecated
    public void cancelLoadUrl()
    {
        mCordovaWvFragment.cancelLoadUrl();
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    @Deprecated
    public Context getContext()
    {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return mCordovaWvFragment.onMessage(id, data);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.mActivityResultCallback = plugin;
    }

    /**
     * Stores the plugin before launching so onActivityResult can send the result back to it.
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
      this.mActivityResultCallback = command;
      super.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds and shows the main layout. If called while paused, it only sets
     * mShouldShowAppOnResume, and onResume calls it again once mIsActive is true.
     */
    public void showApplication()
    {
        if (mIsActive == false) { //activity isn't active so defer displaying it till it is restored later
	        mShouldShowAppOnResume = true;
        } else {
            removeSplashScreen();

            // Order matters: the controllers must exist before setNavigationView, because
            // sliding-menu setup immediately selects a page through onPageClicked.
            showHeader();
            createPageControllers();
            LayoutApplier.getInstance().applyColors(findViewById(R.id.application));
            setBackgroundImage();
            setNavigationView();

            findViewById(R.id.application).setVisibility(View.VISIBLE);

            //Showing external App
            boolean isMusicIntent = getIntent().getBooleanExtra("some", false);
            if (isMusicIntent)
            {
                showMusicControls();
            }
        }
    }

    /**
     * Uses replace, so the header container holds a single HeaderFragment, which getHeaderFrag
     * looks up by container id once the commit has run.
     */
    private void showHeader()
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        HeaderFragment headerFragment = new HeaderFragment();
        fragmentTransaction.replace(R.id.header_container, headerFragment);
        fragmentTransaction.commit();
    }

    /**
     * Returns our header fragment if exists
     * 
     * @return <HeaderFragment> application header fragment
     */
    public HeaderFragment getHeaderFrag()
    {
        return (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header_container);
    }

    @Override
    public ExecutorService getThreadPool()
    {
        return mCordovaWvFragment.getThreadPool();
    }

    /**
     * Pops the fragment back stack if it has entries; otherwise finishes the activity.
     */
    public void backButtonClicked()
    {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
        } else
        {
            finish();
        }
    }

    public AppWebViewFragment getWebViewFrag()
    {
        return mCordovaWvFragment;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // intentionally does not call super
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The settings item opens SettingsScreen with the EULA URL as an extra; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret;
        if (item.getItemId() == R.id.menu_settings)
        {
            Intent settingsScreenIntent = new Intent(this, SettingsScreen.class);
            settingsScreenIntent.putExtra("eulaUrl", AppDataOld.getInstance().getEulaUrl());
            startActivity(settingsScreenIntent);
            ret = true;
        } else
        {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public Activity getActivityContext()
    {
        return this;
    }

    /**
     * While paused, the banner is only stored for onResume; when active, it replaces anything
     * already in the ad container.
     */
    @Override
    public void displayBannerAd(View bannerAd)
    {
        if (mIsActive == false) {
            mBannerAd = bannerAd;
        } else {
            mBannerAd = null;
		
            LinearLayout adContainer = ((LinearLayout) findViewById(R.id.ads_container));
            if (adContainer != null)
            {
                adContainer.setVisibility(View.VISIBLE);
                // The height comes from the ad manager rather than from the banner view, and the
                // banner then fills the container.
                adContainer.getLayoutParams().height = Injector.getInstance().inject(IAdManager.class).getAdsHeight();
                adContainer.removeAllViews();
                adContainer.addView(bannerAd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    public static void registerLinkedinProvider(LinkedInSocialProvider provider)
    {
        mLinkedInSocialProvider = provider;
    }

    /**
     * action bar home button callback
     */
    public void onHomePageButtonPressed()
    {
        // Works only with sliding-menu navigation, the only type that creates mSlidingMenu.
        mSlidingMenu.showMenu(true);
    }

    /**
     * Displays map pin/location on a new view (activity)
     * 
     * @param locationTitle
     * @param address
     */
    public boolean showMap(double lat, double lon, String locationTitle, String address)
    {
        // Returns false when the map opens in Amazon's map activity or in the device's map app,
        // and true for the MapsActivity branch, which also starts an activity.
        boolean showOnFrag = true;
        int topHeight = getHeaderHeight();
        int footerHeight = getFooterHeight();
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        // The top of the visible frame is used as the status bar height and sent with the header
        // and footer heights so the map activity can size itself to the space between them.
        int statusBarHeight = rectgle.top;

        if (Injector.getInstance().inject(IAppData.class).isKindle())
        {
            Intent mapIntent = new Intent(this, MapsActivityAmazon.class);
            int[] params = new int[] { topHeight, footerHeight, statusBarHeight };
            mapIntent.putExtra("dimensions", params);
            double[] loc = new double[] { lat, lon };
            mapIntent.putExtra("location", loc);
            if (locationTitle != null)
            {
                mapIntent.putExtra("title_key", locationTitle);
            }
            if (address != null)
            {
                mapIntent.putExtra("address_key", address);
            }
            startActivityForResult(mapIntent, MAP_ACTIVITY_CODE);
            showOnFrag = false;
        } else if (INavigationProvider.NAV_SLIDING_MENU == Injector.getInstance().inject(INavigationProvider.class).getNavigationType())
        {
            //Open the native map application
            String uriBegin = "geo:" + lat + "," + lon;
            // Example: lat 32.1, lon 34.8 and title Shop give geo:32.1,34.8?q=32.1%2C34.8(Shop); a
            // blank title leaves just geo:32.1,34.8.
            StringBuilder qs = new StringBuilder(uriBegin);
            if (!Utils.Strings.isBlankString(locationTitle))
            {
                String query = lat + "," + lon + "(" + locationTitle + ")";
                String encodedQuery = Uri.encode(query);
                qs.append("?q=").append(encodedQuery);
            }
            Uri uri = Uri.parse(qs.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivityForResult(intent, MAP_ACTIVITY_CODE);            
            showOnFrag = false;
        } else
        {
            Intent mapIntent = new Intent(this, MapsActivity.class);
            int[] params = new int[] { topHeight, footerHeight, statusBarHeight };
            mapIntent.putExtra("dimensions", params);
            double[] loc = new double[] { lat, lon };
            mapIntent.putExtra("location", loc);
            if (locationTitle != null)
            {
                mapIntent.putExtra("title_key", locationTitle);
            }
            if (address != null)
            {
                mapIntent.putExtra("address_key", address);
            }
            startActivityForResult(mapIntent, MAP_ACTIVITY_CODE);
        }

        return showOnFrag;
    }

    /**
     * Gets the top height of elements currently on screen
     */
    private int getHeaderHeight()
    {
        // Sums only visible fragments. Example: a 120 px header plus a 90 px top tab bar gives
        // 210; with bottom tabs, only the header's 120 counts.
        int topHeight = 0;
        // Getting the header height
        FragmentManager manager = getSupportFragmentManager();
        Fragment currFrag;
        currFrag = manager.findFragmentById(R.id.header_container);
        if (currFrag != null && currFrag.isVisible())
        {
            topHeight += currFrag.getView().getHeight();
        }

        // If the navigation is placed on top
        if (Injector.getInstance().inject(INavigationProvider.class).getNavigationType() == INavigationProvider.NAV_TOP_TAB)
        {
            currFrag = manager.findFragmentById(R.id.top_tabs_container);
            if (currFrag != null && currFrag.isVisible())
            {
                topHeight += currFrag.getView().getHeight();
            }
        }
        return topHeight;
    }

    /**
     * Gets the footer height of elements currently on screen
     */
    private int getFooterHeight()
    {
        // Adds the ad container when it is visible and the bottom tab bar when navigation uses
        // bottom tabs; returns 0 when neither is shown.
        int footerHeight = 0;
        
        //check if the ads container is visible, if so, add its height to footer
        View view = findViewById(R.id.ads_container);
        if (view != null && view.getVisibility() == View.VISIBLE)
        {
            footerHeight += view.getHeight();
        }
        
        FragmentManager manager = getSupportFragmentManager();

        // If the navigation is placed on bottom
        if (Injector.getInstance().inject(INavigationProvider.class).getNavigationType() == INavigationProvider.NAV_TAB)
        {
            Fragment currFrag = manager.findFragmentById(R.id.bottom_tabs_container);
            if (currFrag != null && currFrag.isVisible())
            {
                footerHeight += currFrag.getView().getHeight();
            }
        }
        return footerHeight;
    }

    /**
     * Shows an input screen with different options
     * 
     * @param hint
     *            <String> the hint title
     * @param text
     *            <String> initial text value
     * @param sendBtnTxt
     *            <String> send button title
     * @param listener
     *            <InputBoxListener> the listener for button press event
     */
    public void showInputBox(String hint, String text, String sendBtnTxt, InputBoxFrag.InputBoxListener listener)
    {
        // Used later by inputSendClicked; each call replaces the previous listener.
        mInputBoxListener = listener;
        // Setting the arguments for the fragment
        Bundle args = new Bundle();
        args.putString("hintTxt", hint);

        args.putString("initialTxt", text);
        args.putString("sendBtnTxt", sendBtnTxt);

        InputBoxFrag f = new InputBoxFrag();
        f.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Uses add, placing the input fragment in the input-box container; hideInputBox removes
        // the fragment found by that container id.
        fragmentTransaction.add(R.id.input_box_container, f);
        fragmentTransaction.commit();
    }

    /**
     * Use this method in order to hide the InputBox fragment
     */
    public void hideInputBox()
    {
        Fragment inputBoxFrag = getSupportFragmentManager().findFragmentById(R.id.input_box_container);
        if (inputBoxFrag != null)
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(inputBoxFrag);
            fragmentTransaction.commit();
        }
    }

    public void displayCustomBackground(String bgUrl)
    {
    }

    /**
     * Override this method in order to define your own default page tab selection
     * 
     * @param initialIndex
     *            <int> The default page initial index (not your page order. most of the time equals to your page order)
     * @return <int> new page index. return original index if no change required
     */
    public int initialPageIndex(int initialIndex)
    {
        // The default keeps the index; setSlidingMenu passes INIT_PAGE_INDEX through here before
        // it selects the first page.
        return initialIndex;
    }

    /**
     * Defines a listener for SoftKeyboard hide/show events
     */
    public interface SoftKeyboardListener
    {
        /**
         * Triggers onKeyboardHidden
         */
        public void onKeyboardHidden();
    }

    /**
     * Passes the input box text to the registered listener
     */
    public void inputSendClicked(String inputTxt)
    {
        // Requires showInputBox to have stored a listener first.
        mInputBoxListener.sendButtonClicked(inputTxt);
    }

    public void setSoftKeyboardListener(SoftKeyboardListener softKeyboardListener)
    {
        mSoftKeyboardListener = softKeyboardListener;
    }

    /**
     * Stops notification handling and ads while paused; mIsActive turns false so UI requests are
     * deferred until onResume.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        mIsActive = false;
        // Deregister notification listener
        unregisterReceiver(mReceiveNotification);

        NotificationHandler.getInstance().setMainActivity(null);
        Injector.getInstance().inject(IAdManager.class).pause();
    }

    /**
     * Undoes onPause: registers the receiver again, becomes the notification target, shows any
     * stored message, replays deferred work, then restarts ads.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
       
        // Re-register notification listener
        IntentFilter filter = new IntentFilter("gotNotification");
        registerReceiver(mReceiveNotification, filter);

        // Set main activity for notifications
        NotificationHandler.getInstance().setMainActivity(this);
        // Shows any message stored while the activity was paused.
        displayNotificationDialog();
        
        // Has to be set before the deferred calls below; otherwise showApplication and
        // displayBannerAd would just store their work again.
        mIsActive = true;
        if (mShouldShowAppOnResume)
        {// A request was already placed by current sources
            mShouldShowAppOnResume = false;
            showApplication();
        }
        
        if (mBannerAd != null) {
            displayBannerAd(mBannerAd);
        }
        
        Injector.getInstance().inject(IAdManager.class).start();
    }

    /**
     * Reads a stored "msg" from shared preferences and shows it in a dialog with a fixed title and
     * one dismiss button; nothing happens when no message is stored.
     */
    private void displayNotificationDialog()
    {
        // Present notification dialog with message and title received from app
        String msg = loadSharedPref("msg");
        String title = "New Notification";
        // The msg and id keys are removed before the dialog appears, so each stored message is
        // shown once even if the broadcast and onResume both trigger this.
        if (msg != null)
        {
            // Show Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                   .setTitle(title);
            builder.setNegativeButton("Thanks!", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            // Clear from shared preferences
            removeSharedPref("msg");
            removeSharedPref("id");
            
            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    
    /**
     * Reopens the activity's private preferences on every call and stores them in the static
     * field; a missing key returns null.
     */
    public String loadSharedPref(String key)
    {
        mSharedPreferences = getSharedPreferences((String) null, MODE_PRIVATE);
        return mSharedPreferences.getString(key, null);
    }
    
    /**
     * Edits whichever preferences loadSharedPref stored last; commit writes synchronously, and its
     * success flag is not checked.
     */
    public void removeSharedPref(String key)
    {
        mSharedPreferences.edit().remove(key).commit();
    }
}
