/*
 * Holds a Twitter page's settings (page layout, feed list and layout meta) and the models for
 * tweets, users, retweeters and feed metadata. Each TweetsListData parses a server answer, turning
 * the "models" array into TwitterEntry objects with Gson and the "metaData" object into user or
 * query metadata according to the type set by setType. The page methods give tab titles, per-tab
 * list data, the page layout, a feed's type and the custom background image from meta.
 */
package com.zalnovio.app.pages.twitter;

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

public class TwitterPageData extends BasePageData {

	private static final String TAG = TwitterPageData.class.getName();

	private class Meta
	{
		private int pageLayout;
		private List<TwitterPageData.TweetsListData> feeds;
		private BasePageData.PageLayout layout;
	}

	/**
	 * Only getCustomBGImage checks meta for null; the other page methods throw if it or its feed
	 * list is missing.
	 */
	private Meta meta;

	//==============================================================================================
	// Data Models
	//==============================================================================================

	public class TwitterEntry
	{
		/**
		 * Exposed by getSocialInfo, while Gson matches the JSON key to this field name.
		 */
		private SocialInfo shareInfo;
		private User user;
		private String icon;
		/**
		 * These fields are exposed under shorter getter names such as getDescription and getTime.
		 */
		private String formattedDescription;
		private String formattedDatetime;
		private String formattedRetweeterName;
		private Retweeter retweeter;

		public SocialInfo getSocialInfo(){
			return  shareInfo;
		}
		public User getUser(){
			return user;
		}
		public String getIcon(){
			return icon;
		}
		public String getDescription(){
			return formattedDescription;
		}
		public String getTime(){
			return formattedDatetime;
		}
		public String getFormattedRetweeterName(){
			return formattedRetweeterName;
		}
		public Retweeter getRetweeter(){
			return retweeter;
		}

		public class User
		{
			private String userName;
			private String displayName;
			private String imageUrl;
			private int totalStatuses;
			private int totalFollowers;

			public String getUserName(){
				return userName;
			}
			public String getDisplayName(){
				return displayName;
			}
			public String getImageUrl(){
				return imageUrl;
			}
			public int getTotalStatuses(){
				return totalStatuses;
			}
			public int getTotalFollowers(){
				return totalFollowers;
			}
		}
	}

	public class Retweeter
	{
		private String name;

		public String getName() {
			return name;
		}
	}

	//==============================================================================================
	// List Data
	//==============================================================================================

	public static class TweetsListData extends BaseListData
	{
		/**
		 * type defaults to 0, so a feed whose type was never set is parsed as a user feed.
		 */
		public static final int TYPE_USER = 0;
		public static final int TYPE_QUERY = 2;
		private UserMetaData mUserMetaData;
		private QueryMetaData mQueryMetaData;
		private int type;

		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType)
		{
			// The base parse runs first; its returned list is ignored.
			super.parseData(data, requestType);
			ArrayList<TwitterEntry> result;
			// Null input gives null, unlike the empty list a response without entries gives.
			if (null == data)
			{
				result = null;
			}
			else {
				Gson gson = new Gson();
				result = new ArrayList<TwitterEntry>();
				try {
					// A missing "models" key throws here and yields an empty list; a failure later
					// keeps the entries parsed so far and skips the metadata.
					JSONArray twitterEntrys = data.getJSONArray("models");
					for (int i = 0; i < twitterEntrys.length(); i++) {
						JSONObject entry = twitterEntrys.getJSONObject(i);
						TwitterEntry twitterEntry = gson.fromJson(entry.toString(), TwitterEntry.class);
						result.add(twitterEntry);
					}

					// Meta data is received either for user or for query
					JSONObject metaData = data.optJSONObject("metaData");
					if (null != metaData) {
						// Any type other than TYPE_USER, not only TYPE_QUERY, fills the query
						// metadata.
						if (type == TYPE_USER) {
							mUserMetaData = gson.fromJson(metaData.toString(), UserMetaData.class);
						} else {
							mQueryMetaData = gson.fromJson(metaData.toString(), QueryMetaData.class);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
					Log.e(TAG, Log.getStackTraceString(e));
				}
			}
			return result;
		}

		public void setType(int type) {
			this.type = type;
		}

		public UserMetaData getUserMetaData(){
			return mUserMetaData;
		}
		public QueryMetaData getQueryMetaData(){
			return mQueryMetaData;
		}
		public int getType(){
			return type;
		}

		public class UserMetaData
		{
			private User user;

			public User getUser(){
				return  user;
			}

			/**
			 * A separate model from TwitterEntry.User, so metadata users and tweet authors are
			 * parsed into different classes.
			 */
			class User
			{
				private String userName;
				private String displayName;
				private String imageUrl;
				private int totalStatuses;
				private int totalFollowers;

				public String getUserName(){
					return userName;
				}
				public String getDisplayName(){
					return displayName;
				}
				public String getImageUrl(){
					return imageUrl;
				}
				public int getTotalStatuses(){
					return totalStatuses;
				}
				public int getTotalFollowers(){
					return totalFollowers;
				}
			}
		}

		public class QueryMetaData
		{
			private String query;

			public String getQuery() {
				return query;
			}
		}
	}

	//==============================================================================================
	// Page Data
	//==============================================================================================

	@Override
	public ArrayList<String> getPageTabsTitles()
	{
		ArrayList<String>feedsTitles = new ArrayList<String>();
		// Titles follow the order of meta.feeds, the same order getBaseList uses for tab indexes.
		for (TwitterPageData.TweetsListData feed : this.meta.feeds)
		{
			feedsTitles.add(feed.getTitle());
		}
		return feedsTitles;
	}

	@Override
	public BaseListData getBaseList(int tabIndex) {
		// An index outside meta.feeds throws IndexOutOfBoundsException.
		return meta.feeds.get(tabIndex);
	}
	
	public int getPageLayout()
	{
		return meta.pageLayout;
	}
	
	public int getItemType(int position)
	{
		// position is a feed index, as in getBaseList, not a row position.
		return meta.feeds.get(position).type;
	}

	@Override
	public String getCustomBGImage() {
		// Returns null when meta, its layout or the layout's meta is missing.
		if (null != meta && null != meta.layout && null != meta.layout.getLayoutMeta()) {
			return meta.layout.getLayoutMeta().getCustomBGImage();
		} else {
            return null;
        }
	}
}
