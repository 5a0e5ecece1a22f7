/*
 * Holds a web module page's data as Gson fills it: a meta object with a layout and a list of tabs,
 * each carrying a link, a type and an external-browser flag. getTab picks a tab by index, and
 * getCustomBGImage reaches the background image through the layout meta when each level is
 * present.
 */
package com.zalnovio.app.pages.webmodule;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class WebModulePageData extends BasePageData {

	public static final String TYPE_MENU_LINK = "menulink";

	private Meta meta;

	private static class Meta {
		private BasePageData.PageLayout layout;
		private List<WebModuleTab> items;
	}

	public static class WebModuleTab extends ItemData {

		private String link;
		private String type;
		private boolean openInExternalBrowser;

		@Override
		protected Object parseData(JSONObject data, int requestType) {
			Gson gson = new Gson();
			// Maps the whole object onto a new WebModuleTab; JSON keys link, type and
			// openInExternalBrowser fill the fields of the same names.
			return gson.fromJson(data.toString(), WebModuleTab.class);
		}

		public String getLink() {
			return this.link;
		}

		public String getType() {
			return this.type;
		}

		public boolean getOpenInExternalBrowser() {
			return this.openInExternalBrowser;
		}
	}
	
	public WebModuleTab getTab(int tabIndex) {
		// An index at or past the end gives null, so with two tabs index 2 returns null.
		return (meta.items.size() > tabIndex) ? meta.items.get(tabIndex) : null;
	}

	@Override
	public String getCustomBGImage() {
		return (meta != null && meta.layout != null && meta.layout
				.getLayoutMeta() != null) ? meta.layout.getLayoutMeta()
				.getCustomBGImage() : null;
	}

}
