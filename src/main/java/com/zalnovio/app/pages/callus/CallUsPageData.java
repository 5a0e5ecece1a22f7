/*
 * Holds call-us page data whose meta.items list gives one CallUsTab per page tab, each carrying a
 * phone number that getTab reads by index.
 */
package com.zalnovio.app.pages.callus;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class CallUsPageData extends BasePageData
{
	private class Meta
	{
		private List<CallUsTab> items;
	}
	
	private Meta meta;
	
	public CallUsTab getTab(int index)
	{
		// Gives null when meta or its items are absent or the index is at or past the size, e.g.
		// index 2 with two items.
		return (meta != null && meta.items != null) && (index < meta.items.size()) ? meta.items.get(index) : null ;
	}
	
	public static class CallUsTab extends ItemData
	{
		private String phone;

		public String getPhone()
		{
			return phone;
		}
		
		@Override
		protected Object parseData(JSONObject itemJSon, int pageType)
		{
			Gson gson = new Gson();
			return gson.fromJson(itemJSon.toString(), CallUsPageData.class);
		}
		
	}
}
