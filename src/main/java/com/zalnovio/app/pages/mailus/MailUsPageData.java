/*
 * Holds a mail-us page as a list of tabs under meta, where each tab is built from JSON by Gson and
 * carries an email address that getMail returns.
 */
package com.zalnovio.app.pages.mailus;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class MailUsPageData extends BasePageData
{
	private Meta meta;
	
	public MailUsTab getTab(int index)
	{
		return meta.items.get(index);
	}
	
	private class Meta
	{
		private List<MailUsTab> items;
	}
	
	public static class MailUsTab extends ItemData
	{
		private String email;
		
		public String getMail()
		{
			return email;
		}
		
		@Override
		protected Object parseData(JSONObject jsonData, int type)
		{
			Gson gson = new Gson();
			// Gson fills fields by matching JSON keys to field names, so the key email sets the
			// address; the type argument is not used.
			return gson.fromJson(jsonData.toString(), MailUsTab.class);
		}
	}

}
