/*
 * Page controller for pages split into tabs, where each tab is backed by an ItemData list that a
 * subclass creates through createItemData. The lists are built from the tab titles at construction
 * and rebuilt from the feed count when new page data arrives. Selecting a tab may first request
 * fresh initial data through PagesManager and then renders it. Clicking an item opens the fragment
 * from getPageDetailFragment in the detail pane or the main content area.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCmsPageController extends BasePageController {

    /**
     * 30,000 ms, that is 30 seconds: the refresh threshold used in selectTab.
     */
    public static final int HALF_MINUTE_IN_MILLISEC = 30*1000;

    protected List<ItemData>    mItemsLists = new ArrayList<ItemData>();

    public BaseCmsPageController(BasePageData pageData, Context context) {
        super(pageData, context);
        //create the lists
        try {
            // If the page has no tab titles list, the NullPointerException is swallowed and the
            // controller starts with no tab lists; a throw midway keeps only the lists built
            // before it.
            int tabNumber = pageData.getPageTabsTitles().size();
            for (int i = 0; i < tabNumber; i++) {
                mItemsLists.add(i, createItemData(i));
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void setNewDataPage(IPageData pageData) {
        super.setNewDataPage(pageData);
        if (pageData != null) {
            mItemsLists.clear();
            // One list per feed replaces the old ItemData objects.
            int feedsCount = pageData.getFeeds().size();
            for (int i = 0; i < feedsCount; i++) {
                mItemsLists.add(i, createItemData(i));
            }
        }
    }

    protected abstract ItemData createItemData(int index);

    @Override
    public boolean selectTab(FragmentActivity activity, int tabIndex) {
        //only act when the tab exists and isn't already selected
        if (mItemsLists.size() > tabIndex && mSelectedTab != tabIndex) {
            ItemData itemData = mItemsLists.get(tabIndex);
            long currentTimeStamp = System.currentTimeMillis();
            //request initial data if the list is empty or was requested too long ago
            if (mPageData != null && itemData != null && ((itemData.getSize() <= 0) || (Math.abs(currentTimeStamp - itemData.getInitialDataRequestedTime()) > HALF_MINUTE_IN_MILLISEC) ) ) {
                // mPageData is null after setNewDataPage, so new-style pages skip this request.
                // Example: a request at 1,000 ms and a reselection at 32,000 ms leave a gap of
                // 31,000, which is over the threshold, so data is requested again; Math.abs also
                // counts a clock moved backwards as a gap.
                PagesManager.getInstance().requestPageInitialData(tabIndex ,  mPageData.getId(), itemData);
                // Stamping right after the request keeps a quick reselection from requesting
                // again.
                itemData.setInitialDataRequestedTime(currentTimeStamp);
            }
            // renderUI records tabIndex as the selected tab.
            return renderUI(activity, tabIndex);
        }
        return false;
    }

    public ItemData getTabData(int tabIndex) {
        return mItemsLists.get(tabIndex);
    }

    public void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab) {
        // The base getPageDetailFragment returns null, so item clicks do nothing unless a subclass
        // supplies a fragment.
        Fragment fragment = getPageDetailFragment();
        if (fragment != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_PAGE_INDEX, mPageIndex);
            // -1 tells the detail fragment that no tab index was passed.
            bundle.putInt(KEY_TAB_INDEX, addSelectedTab ? mSelectedTab : -1);
            bundle.putInt(KEY_ITEM_INDEX, itemIndex);
            fragment.setArguments(bundle);
			if (isMultiPaneDisplay(activity, fragment)) {
				if (fragment instanceof IMultiPaneSupport) {
					((IMultiPaneSupport) fragment).setMultiPaneDisplay(true);
				}
			}
			
            openDetailsFragment(activity, fragment);
        }
    }

    protected void openDetailsFragment(FragmentActivity activity,	Fragment fragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(AppDataOld.getInstance().getAppLayout().getMeta().isRtl()){
            // Right-to-left layouts mirror the slide directions; the four ids are the enter, exit,
            // pop-enter and pop-exit animations.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right,R.anim.slide_out_left);
        }
        else{
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,R.anim.slide_out_right);
        }
        // In a multi-pane layout the detail pane is replaced without a back stack entry; otherwise
        // the detail covers the main content and Back returns to the list.
        if (isMultiPaneDisplay(activity, fragment)) {
            fragmentTransaction.replace(R.id.detail_content, fragment);
        } else {
            fragmentTransaction.replace(R.id.app_content, fragment);
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    public Fragment getPageDetailFragment() {
        return null;
    }
}
