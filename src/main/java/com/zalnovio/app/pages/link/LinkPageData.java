/*
 * Page data for link pages, holding a layout and a list of tabs, each tab with a title and a link.
 */
package com.zalnovio.app.pages.link;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class LinkPageData extends BasePageData {

	private	Meta meta;
	
	private class Meta {
		private PageLayout layout;
		private List<LinkTab> items;
	}
	
	/**
	 * Precondition: meta is set and tabIndex is within the tab list.
	 */
	public LinkTab getTab(int tabIndex) {
		return meta.items.get(tabIndex);
	}
	
	public static class LinkTab extends ItemData {

		private String link;

		public String getLink() {
			return link;
		}
		
		@Override
		public String getTitle() {
			return title;
		}
		
		@Override
		protected Object parseData(JSONObject data, int resultType) {
			Gson gson = new Gson();
			// Gson fills the new LinkTab's fields from JSON keys of the same names.
			return gson.fromJson(data.toString(), LinkTab.class);
		}

	}
	
	@Override
	public String getCustomBGImage() {
		return meta != null && meta.layout != null && meta.layout.getLayoutMeta() != null
				? meta.layout.getLayoutMeta().getCustomBGImage() : null;
	}
}
