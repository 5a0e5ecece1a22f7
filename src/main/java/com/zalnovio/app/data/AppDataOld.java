/*
 * Keeps the app data in a single shared instance whose fields and nested classes follow the JSON
 * key names, and exposes them through getters. setPages(JSONArray) rebuilds the page list with
 * Gson. For each entry it picks the class registered in PagesRegistery for that entry's "type", or
 * BasePageData when none is registered. getPageIndexById maps a page id back to a list position.
 */
package com.zalnovio.app.data;

import android.util.Log;

import com.zalnovio.app.PagesRegistery;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDataOld {
	
	public static final String TYPE_AUDIO= "30be1358-8b36-4d22-b6d2-50c38f4246c4";
	public static final String TYPE_CALL_US = "308af5fa-e91b-d7e7-1926-acfea8f266dc";
	public static final String TYPE_MAIL_US = "ec79d314-f6aa-f396-a651-3f9b3344dd99";
	
	private static final String KEY_TYPE = "type";

	private final static String TAG = AppDataOld.class.getName();
	/**
	 * Created on the first getInstance call; the constructor also assigns it.
	 */
	private static AppDataOld mInstance;
	
	private String appIcon;
	private String appLabel;
	private String appLink;
	private appSettings appSettings;
	private Header header;
	private appLayout appLayout;
	private List<BasePageData> pages;
	private int navigationType;
	private String appVersion;
	private String eulaUrl;
	private String appId;
	
	/**
	 * Starts with an empty, mutable page list so that setPages(JSONArray) can clear and fill it.
	 */
	private AppDataOld() {
		mInstance=this;
		pages = new ArrayList<BasePageData>();
	}


	public static AppDataOld getInstance()
	{
		if (mInstance==null)
			mInstance=new AppDataOld();
		return mInstance;
	}
	
	public List<BasePageData> getPages() {
		return pages;
	}


	/**
	 * Replaces the list reference itself. A later setPages(JSONArray) then clears and refills this
	 * caller-supplied list in place.
	 */
	public void setPages(List<BasePageData> data) {
		pages=data;
	}


	public Header getHeader() {
		return header;
	}

	public appLayout getAppLayout() {
		return appLayout;
	}
	
	
	public void setNavigationType (int navigationType) { 
		this.navigationType = navigationType;
	}
		
	public appSettings getAppSettings() {
		return appSettings;
	}

	public String getAppIcon() {
		return appIcon;
	}


	public String getAppLabel() {
		return appLabel;
	}


	public String getAppLink() {
		return appLink;
	}


	public String getAppVersion() {
		return appVersion;
	}


	public String getEulaUrl() {
		return eulaUrl;
	}

	public void setAppId(String id) {
		appId = id;	
	}
	
	public String getAppId() {
		return appId;
	}
	
	/**
	 * Non-static inner classes with private fields and no setters; only their getters are used
	 * here.
	 */
	public class Header{
		
		public static final int HEADER_TYPE_TEXT = 0;
		public static final int HEADER_TYPE_IMAGE = 1;
		public static final int HEADER_TYPE_TEXT_IMAGE = 2;
		
		private String content;
		private int type;
		private String imageUrl;
		
		
		public String getContent() {
			return content;
		}
		public int getType() {
			return type;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		
	}
	
	public class appLayout{
	
		public class meta { 

			private class header {
				private String content;
				private int type;
			}
			
			private boolean isRtl;
			private String bgImage;
			
			public boolean isRtl() {
				return isRtl;
			}

		}

		private String backgroundImage;
		private meta meta;
		
		public meta getMeta() {
			return meta;
		}
		
		public String getBackgroundImage() {
			return backgroundImage;
		}
	}

	public class appSettings{
				
		

		private boolean showAdsBarOnHeader;
		private appBranding brand;
		private String fbAppId;
		
		public boolean isShowAdsBarOnHeader() {
			return showAdsBarOnHeader;
		}

		public appBranding getBrand() {
			return brand;
		}

		public String getFbAppId() {
			return fbAppId;
		}
	}
	
	public class appBranding{
	
		
		private boolean showAppLinks;
		private String link;
		private String name;
		
		public boolean isShowAppLinks() {
			return showAppLinks;
		}
		public String getLink() {
			return link;
		}
		
		public String getName() {
			return name;
		}

	}
	
	
	/**
	 * The exclusion strategy keeps Gson from populating any field named mCallbackContext or any
	 * CallbackContext-typed value from the page JSON.
	 */
	public void setPages(JSONArray data) throws JSONException{
	
		Gson gson = new GsonBuilder()
		.addDeserializationExclusionStrategy(new ExclusionStrategy() {

			@Override
			public boolean shouldSkipField(FieldAttributes fieldAttr) {
				return fieldAttr.getName().equals("mCallbackContext");
			}

			@Override
			public boolean shouldSkipClass(Class<?> classType) {
				return classType.equals(CallbackContext.class);
			}
		})
		.create();
		
		// Existing pages are cleared first. A registered class that fails to parse is logged and
		// skipped, so the list can end up shorter than data. A failure in the BasePageData
		// fallback is not caught, and getJSONObject throws for non-object entries.
		pages.clear();
		for (int i=0;i<data.length();i++)
		{
			JSONObject page = data.getJSONObject(i);
			String type = page.optString(KEY_TYPE);
			Class<?> clazz = PagesRegistery.getInstance().getPageDataClass(type);
			if (clazz!=null)
			{
				try {
					pages.add((BasePageData) (gson.fromJson(page.toString(), clazz)));
				} catch (Exception e) {

					Log.e(TAG,"Parse Exception",e);
				}
			}
			else // no dedicated class
				pages.add(gson.fromJson(page.toString(), BasePageData.class));
		}
	}

	/**
	 * Returns the index of the first page with an equal id. Returns 0 when none matches, so an
	 * unknown id selects the first page.
	 */
	public int getPageIndexById(String pageId)
	{
		for (int i=0;i<pages.size();i++)
		{
			if (pages.get(i).getId().equals(pageId))
				return i;
		}
		return 0;
	}

}
