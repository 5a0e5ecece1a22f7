package com.zalnovio.app.pages.mailus;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

/**
 * Action page: opens the mail app with the tab's address and draws no UI of its own.
 */
public class MailUsController extends BasePageController {

	public MailUsController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	protected boolean renderUI(FragmentActivity activity, int tabIndex) {
		// The address is appended to the mailto prefix exactly as the tab holds it, with no
		// encoding.
		Utils.Navigation.openInternalBrowser(activity, Utils.Navigation.MAILTO_PREFIX + ((MailUsPageData) mPageData).getTab(tabIndex).getMail(), false);
		// False, because the page shows nothing of its own.
		return false;
	}
}
