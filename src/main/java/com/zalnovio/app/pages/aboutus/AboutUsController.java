/*
 * Controls the About Us page. It supplies AboutUsFragment as the page's fragment, allows that
 * fragment in dual-pane layouts, and reports usage each time the page UI is rendered. It also
 * opens the app-info screen, either as a dialog or as a fragment pushed through openListFragment.
 * AboutUsFragment calls back into openInfoFragment through the IAboutUsController interface.
 */
package com.zalnovio.app.pages.aboutus;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class AboutUsController extends BasePageController implements IAboutUsController
{

    public AboutUsController(BasePageData pageData, Context aContext) {
        super(pageData, aContext);
    }

    @Override
    public Fragment getPageFragment()
    {
        // A new fragment is built on each call and wired to this controller, which it uses to read
        // the page data and open the info screen.
        return new AboutUsFragment(this);
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment aPageFragment)
    {
        return true;
    }

	@Override
	protected boolean renderUI(FragmentActivity activity, int aTabIndex)
	{
		super.renderUI(activity, aTabIndex);
		
		String pageId = getIPageData().getId();
		String label = getIPageData().getLabel();
		// Usage is reported after the base rendering, using the page's id and label.
		PagesManager.getInstance().reportUsage(pageId, label);
		return true;
	}

	@Override
	public void openInfoFragment(FragmentActivity aActivity, boolean aAsDialog) {
		AboutUsInfoFragment newFragment = new AboutUsInfoFragment();
		if (aAsDialog)
		{
			FragmentManager fm = aActivity.getSupportFragmentManager();
		    // As a dialog, the info fragment is shown under the tag AboutUsInfo and no transaction
		    // is built here.
		    newFragment.show(fm, "AboutUsInfo");
		}else{
		    FragmentTransaction transaction = aActivity.getSupportFragmentManager().beginTransaction();
		    // The final flag is the negation of the multi-pane check, so it is false when the info
		    // fragment would sit in a multi-pane display.
		    openListFragment(aActivity, newFragment, true, transaction, !(isMultiPaneDisplay(aActivity, newFragment)));
		}
	}

}
