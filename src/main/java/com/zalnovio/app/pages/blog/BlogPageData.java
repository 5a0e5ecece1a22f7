/*
 * Exposes a blog page's feeds, layout code and custom background from its meta, and parses feed
 * responses into BlogEntry objects with Gson. Tab titles come from the feeds in order, and
 * getBaseList returns the feed at the same index, so tab and feed indices line up.
 */
package com.zalnovio.app.pages.blog;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.SocialInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogPageData extends BasePageData {

	private static final String TAG = BlogPageData.class.getName();
	
	private Meta meta;
	
	private class Meta {
		private List<FeedData> feeds;
    	private PageLayout layout;
		private int pageLayout;	  	
    } 
	
	public int getPageLayout() {
		return meta.pageLayout;
	}
	
	@Override
	public ArrayList<String> getPageTabsTitles() {
		ArrayList<String> result = new ArrayList<String>();
		for (BaseListData item : this.meta.feeds) {
			result.add(item.getTitle());
		}
		return result;
	}

	@Override
	public Fragment getPageFragment() {
		return new BlogListFragment(null);
	}
	
	@Override
	public BaseListData getBaseList(int index) {
		return meta.feeds.get(index);
	}
	
	@Override
	public String getCustomBGImage() {
		// Returns null if meta, its layout or the layout's meta is null.
		return meta != null && meta.layout != null && meta.layout.getLayoutMeta() != null ? meta.layout.getLayoutMeta().getCustomBGImage() : null; 
	}
	
	/**
	 * Gson fills these fields by matching JSON keys to field names, so each model's keys must use
	 * names such as datetime and manipulatedHtml.
	 */
	public class BlogEntry {
		private String title;
		private String imageUrl;
		private String description;
		private String descriptionWithHtml;
		private String link;
		private String manipulatedHtml;
		private geo geo;
		private SocialInfo shareInfo;
		private long datetime;
		
		public String getTitle() {
			return title;
		}
		public String getImageUrl() {
			return imageUrl;
		}
		public String getDescription() {
			return description;
		}
		public String getDescriptionWithHtml() {
			return descriptionWithHtml;
		}
		public String getLink() {
			return link;
		}
		public geo getGeo() {
			return geo;
		}
		
		public SocialInfo getSocialInfo() {
			return shareInfo;
		}
		
		public long getTime() {
			return datetime;
		}
		
		public String getManipulatedHtml() {
			return manipulatedHtml;
		}
		
		public class geo {
			
			private double lon;
			private double lat;
			public double getLon() {
				return lon;
			}	
			
			public double getLat() {
				return lat;
			}	
			
		}
	}
	
	public static class FeedData extends BaseListData {
		
		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType) {
			super.parseData(data, requestType);
			Gson gson = new Gson();
			ArrayList<BlogEntry> result = new ArrayList<BlogEntry>();
			try {
				JSONArray blogEntrys = data.getJSONArray("models");
				for (int i = 0; i < blogEntrys.length(); i++) {
					JSONObject entry = blogEntrys.getJSONObject(i);
					BlogEntry blogEntry = gson.fromJson(entry.toString(), BlogEntry.class);
					result.add(blogEntry);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
			return result;
			
		}
	}

}
