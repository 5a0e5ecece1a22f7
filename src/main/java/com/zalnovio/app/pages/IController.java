/*
 * Bundle keys that controllers use to pass page, tab and item indexes to fragments, plus access to
 * new-style page data.
 */
package com.zalnovio.app.pages;

import com.zalnovio.app.pages.data.IPageData;

public interface IController {
    public static final String KEY_TAB_INDEX = "tab_index";
    public static final String KEY_PAGE_INDEX= "page_index";
    public static final String KEY_ITEM_INDEX = "item_index";

    public IPageData getIPageData();
}
