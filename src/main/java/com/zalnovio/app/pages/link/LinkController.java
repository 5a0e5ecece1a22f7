/*
 * Controller for link pages: rendering a tab opens that tab's link in the internal browser instead
 * of building a page view.
 */
package com.zalnovio.app.pages.link;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class LinkController extends BasePageController {
	
	public LinkController(BasePageData parsedData, Context context) {
		super(parsedData, context);
	}

	@Override
	protected boolean renderUI(final FragmentActivity activity, final int selectedIndex) {

		String link = ((LinkPageData)mPageData).getTab(selectedIndex).getLink();
		if (link != null) {
			Utils.Navigation.openInternalBrowser(activity, link, false);
		}

		// false is returned whether or not a link was opened.
		return false;
	}
}
