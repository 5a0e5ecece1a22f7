/*
 * Controller for the events page: it passes the page data and context to the base CMS controller
 * and gives itself to each new list or details fragment it creates, so those fragments read their
 * data through it. Any fragment it is asked about may be shown in dual-pane mode.
 */
package com.zalnovio.app.pages.events;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.IListController;

public class EventsController extends BaseCmsPageController implements IListController{

	public EventsController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new EventsListFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new EventsDetailsFragment(this);
	}

	@Override
	protected ItemData createItemData(int itemId) {
		return null;
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment page) {
		return true;
	}

}
