/*
 * Controls the home page: constructing it registers the widget types with the shared registry
 * using the given context, and each fragment request returns a new HomePageFragment.
 */
package com.zalnovio.app.pages.homepage;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.homepage.widgets.WidgetsRegistery;

public class HomePageController extends BasePageController
{
	public HomePageController(BasePageData pageData, Context context)
	{
		super(pageData, context);
		WidgetsRegistery.getInstance().registerWidgets(context);
	}
	
	@Override
	public Fragment getPageFragment()
	{
		return new HomePageFragment();
	}

	@Override
	protected boolean addToBackStack()
	{
		return false;
	}
}
