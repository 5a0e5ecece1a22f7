/*
 * Holds the shapes of a home page widget's JSON configuration, which BaseWidget.createArgs fills
 * through Gson by matching field names. It also holds the tab data type, whose parsing keeps the
 * response JSON as it is.
 */
package com.zalnovio.app.pages.homepage;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;

import java.util.List;

import org.json.JSONObject;

public class HomePageData extends BasePageData
{

	/**
	 * Timing values that the widgets pass to Timer and Handler as delays in milliseconds.
	 */
	public static class Params
	{
		private int initialInterval;
		private int interval;
		private int refreshRate;

		public int getInitialInterval() {
			return initialInterval;
		}

		public int getInterval() {
			return interval;
		}

		public int getRefreshRate() {
			return refreshRate;
		}
	}

	public static class Page
	{	
		private String pageId;
		private int selectedItemIndex;
		
		public String getPageId()
		{
			return pageId;
		}

		public int getSelectedItemIndex()
		{
			return selectedItemIndex;
		}
	}
	
	public static class HomePageWidget 
	{
		private Params params;
		private String id;
		private String type;
		private String title;
		private List<Page> pages;
		
		public Params getParams()
		{
			return params;
		}
		
		public String getId()
		{
			return id;
		}
		
		public String getType()
		{
			return type;
		}
		
		public String getTitle()
		{
			return title;
		}
		
		public List<Page> getPages()
		{
			return pages;
		}
		
		
	}

	public static class HomPageTabData extends ItemData
	{
		/**
		 * Returns the JSON unchanged; HomePageFragment reads item 0 of this data as a JSONObject.
		 */
		@Override
		protected Object parseData(JSONObject data, int requestType)
		{
			return data;
		}

	}
}
