/*
 * Builds a row of feed tabs for a page when its data lists more than one feed. addPageTabs reads
 * the feed titles from the injected app data, inflates the ViewStub if needed, and calls
 * renderTabs. renderTabs rebuilds the tab items, marks the selected one, reverses the order for
 * right-to-left layouts, and wires each item to the page controller's selectTab.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;

import java.util.ArrayList;
import java.util.List;

public class PageTabs extends HorizontalScrollView {
	
	public PageTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PageTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageTabs(Context context) {
        super(context);
    }

	public void renderTabs(ArrayList<String> titles, FragmentActivity fragActivity, int pageIndex, int selectedIndex) {
		
		// Looked up among this view's descendants, so the view must already hold the
		// page_tabs_container layout.
		final LinearLayout container = (LinearLayout)findViewById(R.id.page_tabs_container);
		
		boolean isRTL = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();
		// A second call on the inflated tabs replaces the tabs it shows.
		container.removeAllViews();
		
		for (int i = 0; i < titles.size(); i++) {

			String title = titles.get(i);
			
			final LinearLayout tabItem = (LinearLayout)fragActivity.getLayoutInflater().inflate(R.layout.page_tab_item, container, false);
			final TextView tabText = (TextView)tabItem.findViewById(R.id.page_tab_item_text);
			
			// An out-of-range selectedIndex, such as -1, leaves every tab unselected.
			if(i == selectedIndex) {
				tabItem.setSelected(true);
				tabText.setSelected(true);
			}
			
			tabText.setText(title);
			
			LinearLayout.LayoutParams params =
					(LinearLayout.LayoutParams)tabItem.getLayoutParams();
			
			// Equal weight shares the row's width evenly among the tabs.
			params.weight = 1;
			
			tabItem.setLayoutParams(params);
			
			// Inserting each item at index 0 reverses the row, so titles A, B, C display as C, B,
			// A.
			if(isRTL) {
				container.addView(tabItem, 0);
			} else {
				container.addView(tabItem);
			}

			// The listener carries the title index, so in a reversed row each tab still selects
			// its own feed.
			tabItem.setOnClickListener(new TabClickListener(fragActivity, pageIndex, i));
		}
		
		// Runs after all items are added, so the new tabs are included.
		LayoutApplier.getInstance().applyColors(container);
	}
	
	private static class TabClickListener implements View.OnClickListener {

		private FragmentActivity mFragActivity;
		private int mPageIndex;
		private int mTabIndex;
		
		public TabClickListener(FragmentActivity fragActivity, int pageIndex, int tabIndex) {
			
			mFragActivity = fragActivity;
			mPageIndex = pageIndex;
			mTabIndex = tabIndex;
		}
		
		@Override
		public void onClick(View tabItem) {
			
			ConduitFragAct act = (ConduitFragAct)mFragActivity;
			
			// Casts the activity, so tabs only work inside a ConduitFragAct.
			act.getController(mPageIndex).selectTab(mFragActivity, mTabIndex);
		}
		
	}
	
	public static void addPageTabs(View pageTabsStub, int pageIndex, FragmentActivity activity, int selectedIndex) {
		
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		IPageData pageData = appData.getPageData(pageIndex);
		
		if(pageData == null) {
			return;
		}
		
		List<IPageData.IPageFeedData> feedDataList = pageData.getFeeds();
		
		// A page without data or feeds gets no tabs, and the stub stays uninflated.
		if(feedDataList == null || feedDataList.size() <= 0) {
			return;
		}
		
		final ArrayList<String> titles = new ArrayList<String>(feedDataList.size());
		
		for (IPageData.IPageFeedData pageFeedData : feedDataList) 
		{
			titles.add(pageFeedData.getTitle());
		}
		
		// A single feed also returns here, leaving the stub uninflated.
		if (feedDataList.size() <= 1)
		{
			return;
		}
		
		// Accepts either the stub, inflated here on first use, or the PageTabs from an earlier
		// inflation, since an inflated ViewStub replaces itself in its parent.
		PageTabs pageTabs = pageTabsStub instanceof ViewStub ? 
				(PageTabs)((ViewStub)pageTabsStub).inflate() :
				(PageTabs)pageTabsStub;
		
		pageTabs.renderTabs(titles, activity, pageIndex, selectedIndex);
	}

}
