/*
 * Base description of a page: label, id, type, icon and default tab. Its content hooks either do
 * nothing (setData) or return null (tab titles, fragment, list data, background image), so a
 * subclass overrides only the parts its page supports.
 */
package com.zalnovio.app.data;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class BasePageData {
	private String label;
	private String id;
	private String type;
	private String icon;
	/**
	 * -1 marks "not given", so that a real tab index of 0 can still be told apart.
	 */
	private int defaultTabIndex = -1;
	
	public String getIcon() {
		return icon;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}
	
	/**
	 * A page without defaultTabIndex opens on DEFAULT_PAGE_TAB.
	 */
	public int getDefaultTabIndex(){
		return defaultTabIndex == -1 ? DEFAULT_PAGE_TAB : defaultTabIndex;
	}

	public void setData(int contentType, JSONObject data) {		
	}
	
	public ArrayList<String> getPageTabsTitles(){
		return null;
	}
	
	public Fragment getPageFragment(){
		return null;
	}
	
	public BaseListData getBaseList(int contentType){
		return null;
	}
	
	public String getCustomBGImage(){
		return null;
	}

	public static final int DEFAULT_PAGE_TAB = 0;
	
	/**
	 * Nested layout holder whose meta carries an optional background image; getLayoutMeta returns
	 * null when there is no meta.
	 */
	protected static class PageLayout {
		private Meta meta;
		
		public static class Meta{
			private String bgImage;
			
			public String getCustomBGImage(){
				return bgImage;
			}
		}
		
		public Meta getLayoutMeta(){
			return meta;
		}
	}
}
