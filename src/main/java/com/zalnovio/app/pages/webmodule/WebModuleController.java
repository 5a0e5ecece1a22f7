/*
 * Decides how a web module page is shown and, when it is shown in-app, puts a WebModuleFragment
 * into the activity's app_content container. selectPage looks at the default tab: a tab flagged
 * for external browsing is handed to the system browser and selection reports false, and otherwise
 * the base controller's selection runs. renderUI clears the back stack, records the selected tab
 * and builds the fragment from the tab link and page type. The navigation type then decides
 * whether the old content goes on the back stack or the shared web view is hidden. It relies on
 * the activity being a ConduitFragAct and the page data being a WebModulePageData.
 */
package com.zalnovio.app.pages.webmodule;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.pages.BasePageController;

public class WebModuleController extends BasePageController {

	public WebModuleController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public boolean selectPage(FragmentActivity activity) {
		boolean res = true;

		// A null tab, for a default index past the tab list, falls through to the in-app path.
		WebModulePageData.WebModuleTab tab = ((WebModulePageData) mPageData)
				.getTab(mPageData.getDefaultTabIndex());

		if ((null != tab) && tab.getOpenInExternalBrowser()) {
			// open web module content in native browser
			Intent nativeBrowserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(tab.getLink()));
			activity.startActivity(nativeBrowserIntent);
			// False tells the caller that no in-app page was selected, because the content left
			// the app.
			res = false;
		} else {
			res = super.selectPage(activity);
		}

		return res;
	}

	@Override
	protected boolean renderUI(FragmentActivity activity, int tabIndex) {
		clearBackStack(activity);
		// Recorded before the fragment is built, so it is already changed if the method returns
		// false below.
		mSelectedTab = tabIndex;

		ConduitFragAct conduitFragAct = (ConduitFragAct) activity;
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = manager.beginTransaction();

		WebModulePageData.WebModuleTab tab = ((WebModulePageData) mPageData).getTab(tabIndex);

		// A null tab gives an empty link, and null page data gives an empty type, which
		// createFragment does not match as a web module, so no script is injected.
		String tabLink = null != tab ? tab.getLink() : "";
		String tabType = null != mPageData ? mPageData.getType() : "";

		Fragment fragment = WebModuleFragment
				.createFragment(tabLink, tabType);

		if (null == fragment) {
			// Nothing has been committed yet on this path, so the current content stays.
			return false;
		}

		activity.findViewById(R.id.app_content).setVisibility(View.VISIBLE);

		Utils.UI.setTransactionAnimByNav(fragmentTransaction);

		INavigationProvider navProvider = Injector.getInstance().inject(
				INavigationProvider.class);

		int navType = navProvider.getNavigationType();

		// Grid and list navigation keep the previous content on the back stack; other types
		// instead hide a visible shared web view fragment and its container, which would otherwise
		// stay shown over app_content.
		if ((navType == INavigationProvider.NAV_GRID)
				|| (navType == INavigationProvider.NAV_LIST)) {
			fragmentTransaction.addToBackStack(null);
		} else {
			if (conduitFragAct.getWebViewFrag().isVisible()) {
				fragmentTransaction.hide(conduitFragAct.getWebViewFrag());
				activity.findViewById(R.id.webview_container).setVisibility(
						View.GONE);
			}
		}

		// Hiding, back-stack entry and replacement all go into this one transaction, so they take
		// effect together on commit.
		fragmentTransaction.replace(R.id.app_content, fragment);

		fragmentTransaction.commit();

		return true;

	}

}
