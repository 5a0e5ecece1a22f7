/*
 * Shows the app's pages as a horizontal, scrollable row of tabs and keeps one tab marked as
 * selected. onCreateView adds one tab per page, last page first for right-to-left layouts, and
 * then reports page 0 as clicked. A click maps the tab's child index back to a page index before
 * calling onPageClicked, and selectPage does the reverse mapping to highlight a tab.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

public class TabsFragment extends Fragment {

	private static final int TAB_HEIGHT_DP = 64;

	private NavigationListener mNavigationListener;
	
	//holds the last selected page before last selection change, of these tabs only: a new
	//TabsFragment (a relaunch, a new app) starts with nothing selected
	private int mLastSelectedPage = -1;

	private HorizontalScrollView mRoot;

	private LinearLayout mTabsContainer;

	private AQuery mAQuery;

	/**
	 * In right-to-left mode the tabs were added last page first, so the child index is mirrored:
	 * with five tabs, the leftmost child 0 is page 4.
	 */
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int index = AppDataOld.getInstance().getAppLayout().getMeta().isRtl() ?
					(mTabsContainer.getChildCount() - 1) - mTabsContainer.indexOfChild(view) :
						mTabsContainer.indexOfChild(view);
			mNavigationListener.onPageClicked(index);
		}

	};

	public TabsFragment(NavigationListener navigationListener) {
		mNavigationListener = navigationListener;
	}

	/**
	 * Fills an inflated tab with the page's label and icon; an empty label hides the text. This
	 * relies on mAQuery having been set in onCreateView first.
	 */
	private View createTabItem(View view, BasePageData item) {

		TextView text = (TextView) view.findViewById(R.id.tabsText);

		text.setText(item.getLabel());
		text.setVisibility(item.getLabel().length() == 0 ? View.GONE
				: View.VISIBLE);

		View icon = view.findViewById(R.id.tabsIcon);
		mAQuery.id(icon).image(
				Utils.UI.getIconUrl(Utils.TAB_PLACEMENT, item.getIcon()));

		return view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = (HorizontalScrollView) inflater.inflate(
				R.layout.tabs_layout, container, false);
		mAQuery = new AQuery(getActivity(), mRoot);
		mTabsContainer = (LinearLayout) mRoot.findViewById(R.id.tabs_container);
		final float scale = mTabsContainer.getContext().getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: at density 2 this gives 128.5, which the cast turns into
		// 128.
		int heightInPx = (int) (TAB_HEIGHT_DP * scale + 0.5f);

		// One params object is shared by every tab, and the weight of 1 gives each tab an equal
		// share of the spare width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, heightInPx, 1f);
		boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();
		List<BasePageData> pages = AppDataOld.getInstance().getPages();
		for (int i=0;i<pages.size();i++) {
			BasePageData item = pages.get(isRtl ? (pages.size() - i - 1) : i);
			final View tabView = inflater.inflate(
					R.layout.tab_view_item, mTabsContainer, false);
			View itemView = createTabItem(tabView, item);
			itemView.setOnClickListener(mTabClickListener);
			mTabsContainer.addView(itemView, params);
		}

		mNavigationListener.onPageClicked(0);
		LayoutApplier.getInstance().applyColors(mRoot);
		return mRoot;
	}

	public void selectPage(int selectedPageIndex) {

		// Needs the host activity to be a ConduitFragAct; a page it reports as not selectable
		// leaves the current highlight unchanged.
		if (((ConduitFragAct)getActivity()).isSelectable(selectedPageIndex)) {
			if (AppDataOld.getInstance().getAppLayout().getMeta().isRtl()) {
				selectedPageIndex = mTabsContainer.getChildCount() - 1 - selectedPageIndex;
			}
			// mLastSelectedPage holds a child index, so it is compared after the mirroring above.
			if(mLastSelectedPage != selectedPageIndex) {
				if(mLastSelectedPage != -1) {
					mTabsContainer.getChildAt(mLastSelectedPage).setSelected(false);
				}
				mLastSelectedPage = selectedPageIndex;
			}
			mTabsContainer.getChildAt(selectedPageIndex).setSelected(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (AppDataOld.getInstance().getAppLayout().getMeta().isRtl()) {
			// Posted so the scroll runs after layout, bringing into view the right end, where page
			// 0 sits in right-to-left mode.
			mRoot.post(new Runnable() {
				
				@Override
				public void run() {
					mRoot.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}
	}
}
