/*
 * Navigation style codes 0 to 4, and a provider that sets its type from a settings object and
 * reports it.
 */
package com.zalnovio.app.data;

import org.json.JSONObject;

public interface INavigationProvider {
	public static final int NAV_TAB = 0;
	public static final int NAV_TOP_TAB = 1;
    public static final int NAV_LIST = 2;
    public static final int NAV_GRID = 3;
    public static final int NAV_SLIDING_MENU = 4;

	public void setNavigation(JSONObject settings);
	public int getNavigationType();
}
