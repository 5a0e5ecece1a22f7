/*
 * A Twitter page controller that adds a way to open another feed list, and a marker tab value for
 * drill-down.
 */
package com.zalnovio.app.pages.twitter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.IListController;

public interface ITwitterController extends IListController {
	
	int DRILL_DOWN_TAB = -1;
	
	void openNextFeed(FragmentActivity activity, Bundle args);
}
