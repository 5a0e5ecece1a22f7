/*
 * Resolves the entry a details page shows: onCreate passes the fragment arguments to setData,
 * which reads page, tab and item indexes and fetches the item from the host activity's page
 * controller.
 */
package com.zalnovio.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.IController;

public abstract class PageDetailsFragment extends Fragment {
	
	protected int mPageIndex;
	protected int mTabIndex;
	protected int mItemIndex;
	
	protected Object mEntry = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setData(getArguments());
	}
	
	/**
	 * The arguments must not be null and a missing index key reads as 0; the activity must be a
	 * ConduitFragAct whose controller at mPageIndex is a BaseCmsPageController.
	 */
	protected void setData(Bundle arguments){
		mPageIndex = arguments.getInt( IController.KEY_PAGE_INDEX );
		mTabIndex  = arguments.getInt( IController.KEY_TAB_INDEX );
		mItemIndex = arguments.getInt( IController.KEY_ITEM_INDEX );

		BaseCmsPageController pageController = (BaseCmsPageController) ( (ConduitFragAct) getActivity()).getController( mPageIndex ); 
		mEntry = pageController.getTabData(mTabIndex).getItem(mItemIndex);
	}
}
