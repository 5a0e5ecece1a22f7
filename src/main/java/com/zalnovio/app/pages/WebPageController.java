/*
 * Switches the app's visible content to the shared web-view fragment when a web page is selected.
 * selectPage clears the back stack and tells PagesManager which tab and page are now selected. It
 * then builds one fragment transaction that hides whatever fragment holds the app_content
 * container and shows the activity's web-view fragment. The activity must be a ConduitFragAct,
 * because that class supplies the web-view fragment. The navigation type, read through the
 * Injector, decides whether Back can undo the switch.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.fragments.AppWebViewFragment;

public class WebPageController extends BasePageController
{

	public WebPageController(BasePageData pageData, Context aContext){
		super(pageData, aContext);
	}
	
	@Override
	public boolean selectPage(FragmentActivity activity)
	{
		
		//Clean BackStack
		clearBackStack(activity);
		// The cast throws ClassCastException if the hosting activity is any other
		// FragmentActivity.
		ConduitFragAct conduitFragAct = (ConduitFragAct) activity;
		PagesManager.getInstance().selectPage(mPageData.getDefaultTabIndex(), mPageData.getId(), null);
		AppWebViewFragment webViewFrag = conduitFragAct.getWebViewFrag();
		// The fragment found here is the one hidden below, so Back in grid or list navigation
		// brings it back.
		Fragment curActiveFrag = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		int navType = Injector.getInstance().inject(INavigationProvider.class).getNavigationType();
		// Grid and list navigation put the switch on the back stack so Back returns to the hidden
		// fragment. Every other type hides the content container instead.
		boolean addToBack = (navType == INavigationProvider.NAV_GRID) || (navType == INavigationProvider.NAV_LIST);
		
		// The animation is configured on the transaction before the hide and show steps are added
		// to it.
		Utils.UI.setTransactionAnimByNav(transaction);
		
		if (curActiveFrag != null) {
			 transaction.hide(curActiveFrag);
		}
		
		// The web view container is made visible directly on the view, outside the transaction, so
		// it does not wait for the asynchronous commit.
		activity.findViewById(R.id.webview_container).setVisibility(View.VISIBLE);
		
		transaction.show(webViewFrag);
		
		if (addToBack){
			transaction.addToBackStack(null);
		}
		else{
			activity.findViewById(R.id.app_content).setVisibility(View.GONE);
		}

		transaction.commit();
		// The page is always reported as selected.
		return true;
	}

}
