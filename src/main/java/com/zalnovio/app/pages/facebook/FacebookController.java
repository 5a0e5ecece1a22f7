/*
 * Controller for the Facebook page: it creates the list and details fragments, each holding this
 * controller, and exposes the shared page data as IFacebookPageData.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.IListController;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;

public class FacebookController extends BaseCmsPageController implements IListController {

	public FacebookController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new FacebookListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new FacebookDetailsFragment(this);
	}
	
	@Override
	public IFacebookPageData getIPageData() {
		// The cast throws ClassCastException if the page data given to the constructor does not
		// implement IFacebookPageData.
		return (IFacebookPageData) super.getIPageData();
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		// Dual-pane display is allowed for any fragment.
		return true;
	}

	@Override
	protected ItemData createItemData(int position) {
		// No item data is built here; callers always get null.
		return null;
	}

}
