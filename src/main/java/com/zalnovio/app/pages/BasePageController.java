/*
 * Base page controller that turns a page selection into a fragment transaction in the host
 * activity. selectPage resets the selection and selects the default tab, and selectTab renders
 * only when the tab changes. renderUI asks getPageFragment for the fragment, attaches the tab and
 * page indexes, and hands it to doFragmentTransition. That method clears the back stack, shows the
 * main content area and commits the replacement through openListFragment. Subclasses plug in by
 * overriding getPageFragment, addToBackStack and supportDualPaneDisplay, whose base versions
 * return null, true and false.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.MapsActivity;

public class BasePageController implements IController {

    protected int                   mDefaultTab     = 0;
    protected int                   mSelectedTab;
    protected BasePageData          mPageData;
    protected IPageData             mNewPageData;
    protected int                   mPageIndex;
    
    public BasePageController(BasePageData pageData, Context context) {
        mPageData  = pageData;

        // indexOf gives -1 when this page is not in the app's page list; pageData must be non-null
        // or getDefaultTabIndex throws.
        mPageIndex = AppDataOld.getInstance().getPages().indexOf(mPageData);
        mDefaultTab = mPageData.getDefaultTabIndex();
    }

    /**
     * Replaces the current page data with the given new page data.
     * @param pageData IPageData
     */
    public void setNewDataPage(IPageData pageData){
        if(pageData != null){
            // Clearing mPageData switches the controller to new-style data: getControllerType then
            // reads mNewPageData and getPageData returns null.
            this.mPageData = null;
            this.mNewPageData = pageData;
        }
    }


    public int getPageIndex() {
        return mPageIndex;
    }

    /*
     * Select the page and its default tab
     */
    public boolean selectPage(FragmentActivity activity) {
        // -1 matches no tab, so the tab-changed check in selectTab passes even when the default
        // tab was selected before.
        mSelectedTab = -1;
        // The host activity must be a ConduitFragAct, or this cast throws ClassCastException.
        ConduitFragAct conduitActiviy = (ConduitFragAct) activity;
        conduitActiviy.hideInputBox(); 
        HeaderFragment header = conduitActiviy.getHeaderFrag();
        if (null != header) {
            header.removeRefreshButton();
        }
        return selectTab(activity, mDefaultTab);
    }

    public boolean selectTab(FragmentActivity activity, int tabIndex) {
        if (mSelectedTab != tabIndex) {
            return renderUI(activity, tabIndex);
        }
        return false;
    }

    public Fragment getPageFragment() {
        return null;
    }

    public String getControllerType() {
        // At least one of the two page data fields must be non-null.
        return mPageData != null ? mPageData.getType() : mNewPageData.getType();  
    }

    public BasePageData getPageData() {
        return mPageData;
    }

    @Override
    public IPageData getIPageData() {
        return mNewPageData;
    }

    protected boolean renderUI(FragmentActivity activity, int tabIndex) {
        // The selection is recorded before the fragment check, so a null fragment still updates
        // mSelectedTab while the method returns false.
        mSelectedTab = tabIndex;
        Fragment fragment = getPageFragment();
        if (fragment == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(IController.KEY_TAB_INDEX, tabIndex);
        bundle.putInt(IController.KEY_PAGE_INDEX, mPageIndex);
        fragment.setArguments(bundle);
        doFragmentTransition(activity, fragment);
        return true;
    }

    protected void doFragmentTransition(FragmentActivity activity, Fragment fragment) {

        // On non-Kindle devices, an open MapsActivity is finished before switching pages.
        if (!Injector.getInstance().inject(IAppData.class).isKindle() && (MapsActivity.mapsActivityPointer != null)) {
            MapsActivity.mapsActivityPointer.finish();
        }
        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every entry, so each
        // page switch starts from an empty back stack.
        clearBackStack(activity);

        View v = activity.findViewById(R.id.app_content);
        v.setVisibility(View.VISIBLE);
        ConduitFragAct cFragAct = (ConduitFragAct)activity;

        boolean addToBackStack = false;
        int navType = Injector.getInstance().inject(INavigationProvider.class).getNavigationType();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();            
        Utils.UI.setTransactionAnimByNav(fragmentTransaction);

        // List and grid navigation keep the page on the back stack per addToBackStack(); all
        // others hide the web view fragment and its container instead.
        if (navType == INavigationProvider.NAV_GRID || navType == INavigationProvider.NAV_LIST){
            addToBackStack = addToBackStack();
        } else {
            fragmentTransaction.hide(cFragAct.getWebViewFrag());
            v = activity.findViewById(R.id.webview_container);
            v.setVisibility(View.GONE);
        }

        if(mPageData != null){
            // Only old-style page data carries a custom background image.
            cFragAct.displayCustomBackground(mPageData.getCustomBGImage());
        }
        // useAnimation is false, so only the animations set by Utils.UI.setTransactionAnimByNav
        // apply.
        openListFragment(activity, fragment, addToBackStack, fragmentTransaction, false);
    }

    /**
     * The caller owns the transaction: this method may add a back stack entry and animations, then
     * replaces app_content and commits, so the transaction cannot be reused afterwards.
     */
    public void openListFragment(FragmentActivity activity, Fragment fragment, boolean addToBackStack, FragmentTransaction fragmentTransaction, boolean useAnimation) {
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        if(useAnimation){
            if(AppDataOld.getInstance().getAppLayout().getMeta().isRtl()){
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right,R.anim.slide_out_left);
            }
            else{
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,R.anim.slide_out_right);
            }
        }

		if (isMultiPaneDisplay(activity, fragment)) {
			if (fragment instanceof IMultiPaneSupport) {
				((IMultiPaneSupport) fragment).setMultiPaneDisplay(true);
			}
		}
		
        // The page fragment always goes into the main content container
        fragmentTransaction.replace(R.id.app_content, fragment);
        fragmentTransaction.commit();
    }

    protected boolean isMultiPaneDisplay(Context context, Fragment fragment) {
		// Requires both that the controller allows dual pane and that the isMultipane resource is
		// true for the current configuration.
		return supportDualPaneDisplay(fragment) && context.getResources().getBoolean(R.bool.isMultipane);
	}

    protected void clearBackStack(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected boolean addToBackStack() {
        return true;
    }
    
    protected boolean supportDualPaneDisplay(Fragment fragment) {
		return false;
	}
}
