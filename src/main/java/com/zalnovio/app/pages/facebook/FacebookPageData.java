/*
 * Describes a Facebook page whose tabs come from the channels in meta, and parses the JSON
 * responses that fill those tabs. For a feed response, FeedData turns each object in a "models"
 * array into a FacebookEntry; a response without that array becomes the page header.
 * CommentsListData turns its "models" array into FacebookCommentsEntry objects. Entry classes are
 * filled by Gson, so their field names must match the JSON keys.
 */
package com.zalnovio.app.pages.facebook;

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

public class FacebookPageData extends BasePageData{
	
	private static final String TAG = FacebookPageData.class.getName();
	
	/**
	 * Each element of channels is one tab, and list order is tab order.
	 */
	private class Meta {
		private List<FeedData> channels;
		private PageLayout layout;
		private int pageLayout;
	}
	

	private Meta meta;

	@Override
	public BaseListData getBaseList(int tabIndex) {
		return meta.channels.get(tabIndex);
	}

	@Override
	public Fragment getPageFragment() {
		return new FacebookListFragment(null);
	}



	@Override
	public ArrayList<String> getPageTabsTitles() {
		ArrayList<String> feedsTitles = new ArrayList<String>();
		for (BaseListData feed : meta.channels){
			feedsTitles.add(feed.getTitle());
		}
		return feedsTitles;
	}
	
	public static class FeedData extends BaseListData {
		
		private FacebookHeaderEntry mFacebookHeaderEntry;

		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType) {			
			ArrayList<FacebookEntry> result = null;
			if (data != null) {
				Gson gson = new Gson();			
				JSONArray  facebookEntrys = data.optJSONArray("models");
				if (facebookEntrys != null) {
					super.parseData(data, requestType);
					result = new ArrayList<FacebookEntry>();
					try {
						for (int i = 0; i < facebookEntrys.length(); i++) {
							JSONObject entry = facebookEntrys.getJSONObject(i);
							FacebookEntry facebookrEntry = gson.fromJson(entry.toString(), FacebookEntry.class);
							result.add(facebookrEntry);
						}
					} catch (JSONException e) {
						Log.e(TAG, e.toString());
						Log.e(TAG,Log.getStackTraceString(e));
					}	
			} else {
				// Without "models" the response describes the page header
				mFacebookHeaderEntry = gson.fromJson(data.toString(), FacebookHeaderEntry.class);
			}
		}
			return result;
		}

		@Override
		public int getNumberOfResultsNeeded() {
			return 2;
		}
		
		public FacebookHeaderEntry getFacebookHeaderEntry() {
			return mFacebookHeaderEntry;
		}
	}
	
	public static class CommentsListData extends BaseListData {
		
		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType) {
			
			Gson gson = new Gson();
			JSONArray  commentsEntrys = data.optJSONArray("models");
			super.parseData(data, requestType);
			ArrayList<FacebookCommentsEntry> result = new ArrayList<FacebookCommentsEntry>();
			try {
				for (int i = 0; i < commentsEntrys.length(); i++) {
					JSONObject entry = commentsEntrys.getJSONObject(i);
					FacebookCommentsEntry facebookrEntry = gson.fromJson(entry.toString(), FacebookCommentsEntry.class);
					result.add(facebookrEntry);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				Log.e(TAG,Log.getStackTraceString(e));
			}	
			return result;
		}
	}
	
	/**
	 * Adds post fields (picture, video, share info, permissions, comment count) to the comment
	 * fields it inherits.
	 */
	public class FacebookEntry extends FacebookCommentsEntry {

		private String name;
		private String picture;
		private String videoUrl;
		private SocialInfo shareInfo;
		private boolean commentable;
		private boolean likeable;
		private int commentsCount;

		public String getName() {
			return name;
		}

		public String getPicture() {
			return picture;
		}

		public String getVideoUrl() {
			return videoUrl;
		}

		public SocialInfo getShareInfo() {
			return shareInfo;
		}
		
		public boolean getIscommentable() {
			return commentable;
		}
		
		public boolean getIslikeable() {
			return likeable;
		}
		
		public int getCommentsCount() {									
			return commentsCount;
		}
		
		@Override
		public void updateComment() {
			commentsCount++;
		}
		

	}
	
	
	/**
	 * Fields are protected so that FacebookEntry, which Gson also fills, inherits the same JSON
	 * keys.
	 */
	public class FacebookCommentsEntry {

		protected String message;
		protected String fromName;
		protected String fromPicture;
		protected String id;
		protected int likesCount;
		protected boolean wasLike;
		protected long createdTime;

		public String getMessage() {
			return message;
		}

		public String getFromPicture() {
			return fromPicture;
		}

		public String getFromName() {
			return fromName;
		}

		public int getLikeCount() {
			return likesCount;
		}

		public String getObjectId() {
			return id;
		}

		public long getTime() {
			return createdTime;
		}
		
		public boolean getWasLike() {
			return wasLike;
		}
		
		/**
		 * Moves likesCount by one on every call without comparing to the old wasLike, so
		 * setWasLike(true) twice starting from 5 gives 7.
		 */
		public void setWasLike(boolean waslike) {
			wasLike = waslike;
			if (waslike) {
				likesCount++;
			} else {
				likesCount--;
			}
		}
		
		/**
		 * Empty for plain comments; FacebookEntry overrides it to count comments.
		 */
		public void updateComment() {
			
		}
	}
	
	/**
	 * Filled from a feed response that has no "models" array and held by FeedData as the page
	 * header.
	 */
	public class FacebookHeaderEntry {
		private String title;
		private String picture;
		private String category;
		private int likesCount;

		public String getTitle() {
			return title;
		}

		public String getPicture() {
			return picture;
		}

		public String getCategory() {
			return category;
		}

		public int getLikesCount() {
			return likesCount;
		}
		
	}

	@Override
	public String getCustomBGImage() {
		return (this.meta != null && this.meta.layout != null && 
				this.meta.layout.getLayoutMeta() != null) ? 
						this.meta.layout.getLayoutMeta().getCustomBGImage() : null;
	}

	public int getPageLayout() {
		// Unlike getCustomBGImage this does not check meta, so meta must already be set.
		return meta.pageLayout;
	}

}
