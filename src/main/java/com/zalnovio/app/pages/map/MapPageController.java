/*
 * Renders a map page by fetching the page from the shared app data by index and asking the
 * activity to show the first tab's point.
 */
package com.zalnovio.app.pages.map;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

import java.util.List;

public class MapPageController extends BasePageController
{

	public MapPageController(BasePageData pageData, Context context)
	{
		super(pageData, context);
		
	}

	@Override
	protected boolean renderUI(FragmentActivity activity, final int tabIndex)
	{
		// Looks the page up again by mPageIndex instead of using the constructor's pageData, and
		// the cast requires that page to be a MapPageData.
		MapPageData pageData = (MapPageData) AppDataOld.getInstance().getPages().get(mPageIndex);
		List<MapPageData.MapTab> list = pageData.getTabs();
		
		// Only tab 0 is shown, and an empty list or a tab without a location throws.
		double lat = list.get(0).getLocation().getLat();
		double lon = list.get(0).getLocation().getLng();
		String title = list.get(0).getHeader();
		String address = list.get(0).getAddress();
		
		// The activity's showMap result becomes the render result.
		return ((ConduitFragAct)activity).showMap(lat, lon, title, address);
	}
	
}
