/*
 * Opens the phone dialer for one tab of a call-us page: renderUI looks up the tab in the page data
 * and, when it has a phone number, starts a dial intent with a tel: URI.
 */
package com.zalnovio.app.pages.callus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class CallUsController extends BasePageController
{		
	public CallUsController(BasePageData pageData, Context context)
	{
		super(pageData, context);
	}
	
	@Override
	protected boolean renderUI(FragmentActivity fragAct, int tabIndex)
	{
		// The cast requires this controller's page data to be CallUsPageData; getTab gives null
		// when the tab is missing.
		CallUsPageData.CallUsTab pageTab  = ((CallUsPageData) mPageData).getTab(tabIndex);
		String phone = null;
		if(pageTab != null)
		{
			phone = pageTab.getPhone();
		}
		if(phone != null)
		{
			// ACTION_DIAL only fills in the number in the dialer, so the user still places the
			// call.
			Intent dialIntent = new Intent(Intent.ACTION_DIAL);
			dialIntent.setData(Uri.parse("tel:" + phone));
			try
			{
				fragAct.startActivity(dialIntent);
			}
			catch(ActivityNotFoundException e)
			{
				//DO NOTHING
			}			
		}
		
		// Returns false in every case, whether or not a dialer opened.
		return false;
	}
}
