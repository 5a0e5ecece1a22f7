/*
 * Shows one Twitter feed tab as a list with a header row (a user or list profile, or a search
 * query), filled from the tab's feed data and wrapped in an endless adapter that loads more rows
 * as the list scrolls. onCreate reads the page and tab indexes from the arguments and picks the
 * feed; onCreateView builds the list and header and adds a shared refresh button to the activity
 * header; onViewCreated fills the header and requests the first items. In multi-pane mode the
 * first or last selected item is opened by a simulated click after loads and on resume. A static
 * counter of live views decides when the refresh button is removed, and link taps in tweet text
 * toggle a flag guarded by a semaphore.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.ListFragmentEndlessAdapter;
import com.zalnovio.app.pages.common.ListUIHelper;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class TwitterListFragment extends ListFragment implements ListUIHelper.IRetryListener, IMultiPaneSupport {

    private static final String TAG = "TwitterListFragment";

    private static final int DEFAULT_LAYOUT = 0;

    private ITwitterController mController;

    /**
     * Toggled by each link tap in TwitterLinkedText and reset to false in onResume.
     */
    private boolean mItemClick = false;
    /**
     * Single permit, so only one link tap at a time reads and flips mItemClick.
     */
    private Semaphore mItemClickSemaphore = new Semaphore(1);
    protected int mTabIndex = 0;
    private ListUIHelper mListUIHelper;
    private boolean mMultiPaneSupport = false;
    private AQuery mHeaderAq;
    private TwitterPageAdapter mAdapter;
    private ITwitterPageData.ITwitterFeedData mFeedData;
    protected int mPageLayout;
    /**
     * Data index of the opened item, not a list position; -1 means none, and it only changes in
     * multi-pane mode.
     */
    private int mSelectedItem = -1;
    private ListView mList;
    protected int mPageIndex;
    private HeaderFragment headerFrag;

    /**
     * Static, so shared by every instance: it counts views between onCreateView and onDestroyView,
     * e.g. two tabs built gives 2, one destroyed leaves 1 and the button stays until the count
     * reaches 0.
     */
    private static int refreshCounter = 0;

    /**
     * The controller is cast at once, so anything not implementing ITwitterController fails here
     * with a ClassCastException.
     */
    public TwitterListFragment(IController controller)
    {
        super();
        mController = (ITwitterController) controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments must be set with "page_index" and "tab_index" before the fragment is created;
        // with no arguments getArguments() is null and this throws.
        mPageIndex = this.getArguments().getInt("page_index");
        mTabIndex = getArguments().getInt("tab_index");
        ITwitterPageData pageData = (ITwitterPageData)mController.getIPageData();
        mPageLayout = pageData.getLayout();
        // mMultiPaneSupport is passed by value, so setMultiPaneDisplay must run before onCreate
        // for the helper to see it.
        mListUIHelper = new ListUIHelper(true, mPageLayout, DEFAULT_LAYOUT, createLayoutsMap(), mMultiPaneSupport, mPageIndex, mTabIndex);

        mFeedData = pageData.getFeed(mTabIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ITwitterPageData pageData = (ITwitterPageData)mController.getIPageData();

        // Unless this fragment shows the drill-down feed, the page data's onFeedLayerDestroyed is
        // called before the view is built.
        if (mFeedData != pageData.getFeed(ITwitterController.DRILL_DOWN_TAB))
        {
            pageData.onFeedLayerDestroyed();
        }

        // The last argument is true for every tab except the drill-down tab.
        View v = mListUIHelper.createView(inflater, container, getActivity(), mTabIndex != ITwitterController.DRILL_DOWN_TAB);
        mList = (ListView)v.findViewById(android.R.id.list);

        // Must follow the lookup of mList, since createHeader adds the header to it.
        createHeader(inflater);

        // Applies the pane setup for the current configuration right away instead of waiting for a
        // change.
        onConfigurationChanged(getActivity().getResources().getConfiguration());

        refreshCounter++;
        headerFrag =  ((ConduitFragAct)getActivity()).getHeaderFrag();
        // A refresh from this button passes retry=false, so a failed refresh shows no retry view.
        headerFrag.addRefreshButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(false);
            }
        });
        return v;
    }

    /**
     * User and list feeds get the profile header, in its RTL form when the app layout is
     * right-to-left; every other type gets the query header. The header is added as a
     * non-selectable row, so it takes a list position and indexes must be calibrated between list
     * and data.
     */
    private void createHeader(LayoutInflater inflater)
    {
        View header = null;
        switch (mFeedData.getType())
        {
            case ITwitterPageData.ITwitterFeedData.TYPE_USER:
            case ITwitterPageData.ITwitterFeedData.TYPE_LIST:
                int id = AppDataOld.getInstance().getAppLayout().getMeta().isRtl() ? R.layout.twitter_user_list_header_rtl : R.layout.twitter_user_list_header;
                header = inflater.inflate(id, null);
                break;
            default:
                header = inflater.inflate(R.layout.twitter_query_list_header, null);
                break;
        }

        if (null != header)
        {
            mHeaderAq = new AQuery(getActivity(), header);
            LayoutApplier.getInstance().applyColors(header);
            mList.addHeaderView(header, null, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Needs mHeaderAq from createHeader in onCreateView; it runs here and again when items
        // arrive so the header shows the latest user data.
        setHeaderData();

        super.onViewCreated(view,savedInstanceState);

        mFeedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, ITwitterPageData.ITwitterFeedItemData>(){
            @Override
            public void getFeedItemsResult(Void pageFeedHeaderData, List<ITwitterPageData.ITwitterFeedItemData> feedItemsList, boolean hasMore) {
                // A feed left before its answer came has no activity to show it in
                if (null == getActivity())
                {
                    return;
                }
                // A null list means the load failed: the retry view is shown and an empty list is
                // used so the adapter is still built.
                if (null == feedItemsList)
                {
                    mListUIHelper.showRetryView(TwitterListFragment.this, getActivity().getLayoutInflater());
                    feedItemsList = new LinkedList<ITwitterPageData.ITwitterFeedItemData>();
                }
                setHeaderData();

                // A second answer reuses the row adapter and only swaps its contents.
                if (null == mAdapter)
                {
                    mAdapter = new TwitterPageAdapter(getActivity(), R.id.twitter_list_item_screen_name, feedItemsList);
                }
                else
                {
                    mAdapter.clear();
                    mAdapter.addAll(feedItemsList);
                }
                // The endless adapter adds a loading footer while hasMore is true and uses the
                // feed data to fetch further pages; a new wrapper is set on every initial load.
                ListFragmentEndlessAdapter<Void, ITwitterPageData.ITwitterFeedItemData> adapter = new ListFragmentEndlessAdapter<Void, ITwitterPageData.ITwitterFeedItemData>(getActivity(),
                        mAdapter, R.layout.list_footer_loading_indicator, hasMore, mFeedData);
                setListAdapter(adapter);

                openFirstIfNotSelected();

            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The refresh button is shared by all views, so only the last view destroyed removes it.
        refreshCounter--;
        if (refreshCounter == 0)
        {
            headerFrag.removeRefreshButton();
        }
    }

    /**
     * Acts only in multi-pane mode when nothing is checked and the feed has items; it replays
     * mSelectedItem, or index 0 when none was chosen, converting the data index to a list position
     * with calibrateIndex(..., false).
     */
    protected void openFirstIfNotSelected()
    {
        if (mMultiPaneSupport && (null != mList))
        {
            if (mList.getCheckedItemPosition() == ListView.INVALID_POSITION)//Nothing is selected?
            {
                if (null != mFeedData && null != mFeedData.getItems() && mFeedData.getItems().size() > 0)
                {
                    if (mSelectedItem == -1)
                    {
                        mSelectedItem = 0;
                    }
                    // A null view is passed on purpose, so onListItemClick forwards the click even
                    // when the position equals mSelectedItem. The list position counts the header row.
                    mList.performItemClick(null, mListUIHelper.calibrateIndex(mSelectedItem, false), -1);
                }
            }
        }
    }

    /**
     * User and list feeds fill the follow button, image, name, "@"-prefixed account name and the
     * follower and tweet counts; other feeds only show the account name with a "#" prefix as the
     * query text.
     */
    private void setHeaderData()
    {

        switch (mFeedData.getType())
        {
            case ITwitterPageData.ITwitterFeedData.TYPE_USER:
            case ITwitterPageData.ITwitterFeedData.TYPE_LIST:
                mHeaderAq.id(R.id.twitter_list_header_user_follow_btn).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The account name is read at click time, so it follows the feed's current
                        // user.
                        TwitterUtils.onFollowPressed(TwitterListFragment.this.getActivity(), mFeedData.getUser().getAccountName());
                    }
                }).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowButton", null));
                String imageUrl = mFeedData.getUser().getImageUrl();
                Utils.UI.setImage(mHeaderAq.id(R.id.twitter_list_header_user_image).getImageView(), imageUrl, 4);
                mHeaderAq.id(R.id.twitter_list_header_screen_name).text(mFeedData.getUser().getName());
                mHeaderAq.id(R.id.twitter_list_header_user_name).text("@" + mFeedData.getUser().getAccountName());

                // A count is shown only when it is 0 or more, e.g. 0 shows as a formatted "0"
                // while -1 hides both the label and the number.
                if (-1 < mFeedData.getUser().getTotalFollowers())
                {
                    mHeaderAq.id(R.id.twitter_list_header_followers_string).visible().text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowers", null));
                    mHeaderAq.id(R.id.twitter_list_header_followers_number).visible().text(LocalizationManager.getInstance().formatNumber(mFeedData.getUser().getTotalFollowers()));
                }
                else
                {
                    mHeaderAq.id(R.id.twitter_list_header_followers_string).gone();
                    mHeaderAq.id(R.id.twitter_list_header_followers_number).gone();
                }

                if (-1 < mFeedData.getUser().getTotalStatuses())
                {
                    mHeaderAq.id(R.id.twitter_list_header_tweets_string).visible().text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterTweets", null));
                    mHeaderAq.id(R.id.twitter_list_header_tweets_number).visible().text(LocalizationManager.getInstance().formatNumber(mFeedData.getUser().getTotalStatuses()));
                }
                else
                {
                    mHeaderAq.id(R.id.twitter_list_header_tweets_string).gone();
                    mHeaderAq.id(R.id.twitter_list_header_tweets_number).gone();
                }

                break;
            default:
                // No query text is set when the account name is null, so the header keeps whatever
                // text it had.
                if (null != mFeedData.getUser().getAccountName())
                {
                    mHeaderAq.id(R.id.twitter_list_header_query).text("#" + mFeedData.getUser().getAccountName());
                }
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Converts the list position, which counts the header row, back to a data index, the
        // reverse of openFirstIfNotSelected.
        position = mListUIHelper.calibrateIndex(position, true);
        // A repeated tap on the open item is ignored unless the view is null, as in the simulated
        // click; in single-pane mode mSelectedItem stays -1, so each tap on a row reaches the
        // controller.
        if (position != mSelectedItem || v == null)
        {
            if (mMultiPaneSupport)
            {
                mSelectedItem = position;
            }
            // The last argument is true for every tab except the drill-down tab.
            mController.onItemClicked(getActivity(), position, mTabIndex != ITwitterController.DRILL_DOWN_TAB);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Utils.Log.i(TAG, "onResume");
        // A link tap leaves this screen (a drill-down or the browser), so back here the next tap counts
        mItemClick = false;
        // Returning to the screen in multi-pane mode reopens the selected or first item if nothing
        // is checked.
        openFirstIfNotSelected();
    }

    @Override
    public void onRetry() {
        // Passes retry=true so a failed retry brings the retry view back.
        refresh(true);
    }

    /**
     * On success replaces the rows, updates whether the endless adapter keeps appending, and
     * reselects; on failure, or before the first load built mAdapter, only a retry with a live
     * activity shows the retry view, so failed button refreshes stay silent.
     */
    private void refresh(final boolean retry)
    {
        mFeedData.refreshFeedItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, ITwitterPageData.ITwitterFeedItemData>() {
            @Override
            public void getFeedItemsResult(Void pageFeedHeaderData, List<ITwitterPageData.ITwitterFeedItemData> feedItemsList, boolean hasMore) {
                // mAdapter is only set in the initial-load callback, so a refresh answered before
                // that load leaves the rows to it.
                if (null != feedItemsList && null != mAdapter)
                {
                    ((ListFragmentEndlessAdapter<?, ?>) getListAdapter()).setKeepOnAppending(hasMore);
                    mAdapter.clear();
                    mAdapter.addAll(feedItemsList);
                    openFirstIfNotSelected();
                }
                else if (retry && null != getActivity())
                {
                    mListUIHelper.showRetryView(TwitterListFragment.this, getActivity().getLayoutInflater());
                }
            }
        });
    }

    /**
     * Cached on each row under the R.id.twitter_list_item_root tag key so recycled rows skip the
     * findViewById lookups.
     */
    private static class TwitterViewHolder
    {
        ImageView tweetImage;
        TextView screenName;
        TextView userName;
        TextView description;
        TextView time;
        TextView retwitterName;
        LinearLayout retwitterNameContainer;
    }

    /**
     * getView builds every row itself, so the text view id passed to the base class does not drive
     * rendering.
     */
    private class TwitterPageAdapter extends ArrayAdapter<ITwitterPageData.ITwitterFeedItemData>
    {
        public TwitterPageAdapter(Context context, int textViewResourceId,
                                  List<ITwitterPageData.ITwitterFeedItemData> objects) {
            super(context, textViewResourceId, objects);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ITwitterPageData.ITwitterFeedItemData twitterEntry = this.getItem(position);
            TwitterViewHolder twitterViewHolder;
            if (convertView == null) {
                LayoutInflater inflator = LayoutInflater.from(getActivity());
                // The row layout comes from the helper, which chooses between the entries of
                // createLayoutsMap.
                convertView = inflator.inflate(mListUIHelper.getListItemLayoutId(), parent, false);
                twitterViewHolder = new TwitterViewHolder();
                twitterViewHolder.tweetImage = (ImageView)convertView.findViewById(R.id.twitter_list_item_icon);
                twitterViewHolder.screenName = (TextView) convertView.findViewById(R.id.twitter_list_item_screen_name);
                twitterViewHolder.userName = (TextView)convertView.findViewById(R.id.twitter_list_item_user_name);
                twitterViewHolder.description = (TextView)convertView.findViewById(R.id.twitter_list_item_description);

                if (mMultiPaneSupport) {
                    // In multi-pane mode a tweet's text is capped at three lines.
                    twitterViewHolder.description.setMaxLines(3);
                }

                twitterViewHolder.time = (TextView)convertView.findViewById(R.id.twitter_list_item_time);
                twitterViewHolder.retwitterName = (TextView)convertView.findViewById(R.id.retweeter_name);
                twitterViewHolder.retwitterNameContainer = (LinearLayout)convertView.findViewById(R.id.retweeter_name_container);

                convertView.setTag(R.id.twitter_list_item_root, twitterViewHolder);
                ViewGroup convertViewVg = (ViewGroup)convertView;

                // Row color and style
                if (mPageLayout == DEFAULT_LAYOUT)
                {
                    // Style tags and colors are set only when a row is inflated; recycled rows
                    // keep them.
                    convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
                    ListUIHelper.addRoundEdges(convertViewVg);
                }
                else
                {
                    // Any page layout other than DEFAULT_LAYOUT drops the row padding and uses the
                    // type A tags.
                    convertView.setPadding(0, 0, 0, 0);
                    convertViewVg.getChildAt(0).setTag("clr_contTypeA_bg clr_contTypeA_brdr");
                }
                LayoutApplier.getInstance().applyColors(convertView);
            }
            else {
                twitterViewHolder = (TwitterViewHolder)convertView.getTag(R.id.twitter_list_item_root);
            }

            try
            {
                LinearLayout ll = (LinearLayout) convertView;
                // With FOCUS_AFTER_DESCENDANTS the row takes focus only when no child wants it; a
                // root that is not a LinearLayout is logged and left as is.
                ll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            catch (ClassCastException exp)
            {
                Utils.Log.e(this.getClass().getSimpleName(), "Error with views recycle", exp);
            }

            // A recycled view without the holder tag is returned unchanged, showing its old
            // content.
            if (twitterViewHolder != null) {
                twitterViewHolder.screenName.setText(twitterEntry.getUser().getName());
                // Each row gets its own link handler
                TwitterUtils.setTextLinks(twitterViewHolder.description, twitterEntry.getDescription(), new TwitterLinkedText(), convertView);

                String account = twitterEntry.getUser().getAccountName();
                // A blank account hides the user name view, and a recycled row sets it visible
                // again when an account exists.
                if (Utils.Strings.isBlankString(account)) {
                    twitterViewHolder.userName.setVisibility(View.GONE);
                } else {
                    twitterViewHolder.userName.setText(account);
                    twitterViewHolder.userName.setVisibility(View.VISIBLE);
                }

                // The timestamp in milliseconds is shown as a relative "time ago" string.
                twitterViewHolder.time.setText(Utils.DateTime.toTimeAgo(twitterEntry.getTimeInMiliSeconds()));

                // Set image of tweeter owner image from sub or from parent
                String imageUrl = twitterEntry.getUser().getImageUrl();
                // A tweet without its own image falls back to the feed user's image.
                if (Utils.Strings.isBlankString(imageUrl)) {
                    imageUrl = mFeedData.getUser().getImageUrl();
                }
                Utils.UI.setImage(twitterViewHolder.tweetImage, imageUrl, 4);

                // Set name of retweeter
                String retwitterName = twitterEntry.getRetweeterName();
                // Rows without a retweeter hide the whole retweeter container.
                if (!Utils.Strings.isBlankString(retwitterName)) {
                    twitterViewHolder.retwitterName.setText(retwitterName);
                    twitterViewHolder.retwitterNameContainer.setVisibility(View.VISIBLE);
                }
                else {
                    twitterViewHolder.retwitterNameContainer.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    @Override
    public void setMultiPaneDisplay(boolean tf) {
        // Must be set before onCreate to reach the ListUIHelper; the adapter and selection logic
        // read the current value.
        mMultiPaneSupport = tf;
    }

    @Override
    public boolean isMultiPaneDisplay() {
        return mMultiPaneSupport;
    }

    /**
     * Maps a page layout key to a pair of row layouts, left-to-right first and right-to-left
     * second; only DEFAULT_LAYOUT is mapped here, and subclasses can override to add more.
     */
    protected HashMap<Integer, Pair<Integer, Integer>> createLayoutsMap()
    {
        HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
        layouts.put(DEFAULT_LAYOUT, new Pair<Integer, Integer>(R.layout.twitter_page_list_item, R.layout.twitter_page_list_item_rtl));
        return layouts;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the helper switch between single and multi-pane for the new configuration.
        mListUIHelper.setPaneByConfiguration(newConfig);
    }

    /**
     * Link handler for tweet text, calling TwitterUtils.onLinkPressed with this page's controller
     * and index.
     */
    private class TwitterLinkedText extends LinkedText
    {
        @Override
        public void onClick(View widget) {

            try {
                // A second click before the screen is left again is swallowed: the first opens the
                // link and sets mItemClick, the next only clears it. An interrupt while waiting drops
                // the click.
                mItemClickSemaphore.acquire();
                if (!mItemClick)
                {
                    mItemClick = true;
                    TwitterUtils.onLinkPressed(getActivity(), mController, mPageIndex, mLink);
                }
                else
                {
                    mItemClick = false;
                }
                mItemClickSemaphore.release();
            } catch (InterruptedException e) {
            }
        }

        @Override
        public LinkedText newInstance() {
            return new TwitterLinkedText();
        }
    }

}
