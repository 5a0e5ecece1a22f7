/*
 * Page controller for reports that passes page data and context to the base controller and returns
 * a new ReportsFragment on each getPageFragment call.
 */
package com.zalnovio.app.pages.reports;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class ReportsController extends BasePageController
{
	public ReportsController(BasePageData pageData, Context context)
	{
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() 
	{
		return new ReportsFragment();
	}

}
