/*
 * Controller for a Twitter page. It supplies a list fragment and a detail fragment, both bound to
 * this controller, and always allows them side by side in dual-pane layouts. Each tab's item data
 * is a TweetsListData, and getIPageData narrows the page data to ITwitterPageData. openNextFeed
 * pushes a new list fragment carrying the given arguments, through the base class's
 * openListFragment in a new transaction.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

public class TwitterController extends BaseCmsPageController implements ITwitterController {	
	
	public TwitterController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	protected ItemData createItemData(int position) {
		// The tab's list for the web layer's data (the home page's twitter widget reads it).
		return new TwitterPageData.TweetsListData();
	}
		
	@Override
	public Fragment getPageFragment() {
		return new TwitterListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new TwitterDetailsFragment(this);
	}
	
	@Override
	protected boolean supportDualPaneDisplay(Fragment detailFragment) {
		return true;
	}
	
	@Override
	public ITwitterPageData getIPageData() {
		// The cast requires the page data to implement ITwitterPageData, or it throws
		// ClassCastException.
		return (ITwitterPageData) super.getIPageData();
	}

	@Override
	public void openNextFeed(final FragmentActivity activity, final Bundle args) {		
		// getPageFragment builds a new instance each time, so the pushed list is separate from the
		// one on screen and reads its own arguments.
		Fragment listFragment = getPageFragment();
		listFragment.setArguments(args);
		
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		openListFragment(activity, listFragment, true, fragmentTransaction, true);
	}	
}
