package com.zalnovio.app.pages;

import android.support.v4.app.FragmentActivity;

/**
 * Controllers whose pages show item lists that open detail views.
 */
public interface IListController extends IController {

    /**
     * Should be called when the item at itemIndex in a list is clicked.
     * @param addSelectedTab whether the selected tab index is passed on
     */
    void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab);
}
