/*
 * Builds report page data from a page JSON object. The constructor turns each entry of meta.items
 * into a feed holder, with its texts, send button, success message, controls and their items.
 * Nearly every lookup uses an opt method, so a missing key gives a default or null rather than an
 * exception. The nested holder classes are plain fields that the constructor fills directly, and
 * their getters return those fields. getFeeds returns null when the page has no "meta" object and
 * an empty list when "meta" has no "items" array. The feed paging methods required by the
 * interface are empty.
 */
package com.zalnovio.app.pages.reports.data;

import android.text.TextUtils;

import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsPageDataImpl extends PageDataImpl<IReportsPageData.IReportFeedData> implements IReportsPageData {

	/**
	 * Key of the object in the page JSON that holds the feed array.
	 */
	private static final String META_KEY = "meta";
	/**
	 * getLayout always returns this value, whatever the page JSON holds.
	 */
	private static final int DEAFULT_LAYOUT = 0;

	/**
	 * Stays null unless the page JSON has a "meta" object.
	 */
	private List<IReportFeedData> mReportFeedsList;

	public ReportsPageDataImpl(JSONObject pageDataJson) {
		super(pageDataJson);

		JSONObject metaJson = pageDataJson.optJSONObject(META_KEY);

		if(metaJson != null) {

			// A "meta" object without an "items" array gives an empty feed list.
			JSONArray feedsJsonArray = metaJson.optJSONArray("items");

			final int feedsArrayLength = null == feedsJsonArray ? 0 : feedsJsonArray.length();

			mReportFeedsList = new LinkedList<IReportsPageData.IReportFeedData>();

			for(int i = 0; i < feedsArrayLength; i++) {
				
				ReportFeedDataImpl newReportFeedData = new ReportFeedDataImpl();
				
				// Title and description start empty, so an entry that is not a JSON object still
				// yields a feed with empty texts; its other fields stay null.
				newReportFeedData.mTitle = "";
				newReportFeedData.mDescription = "";

				JSONObject feedJson = feedsJsonArray.optJSONObject(i);
				
				if(feedJson != null) {
					
					// Missing string keys become empty strings here, not null.
					newReportFeedData.mTitle = feedJson.optString("title", "");
					newReportFeedData.mId = feedJson.optString("reportId", "");
					newReportFeedData.mVersion = feedJson.optString("reportVersion", "");
					newReportFeedData.mName = feedJson.optString("name", "");
					newReportFeedData.mDescription = feedJson.optString("description", "");
					newReportFeedData.mLogoImageUrl = feedJson.optString("icon", "");
					
					// "icon" is preferred, and "logoImgUrl" is read only when "icon" is missing or
					// empty; optString with no default gives an empty string if both are missing.
					if(TextUtils.isEmpty(newReportFeedData.mLogoImageUrl)) {
						newReportFeedData.mLogoImageUrl = feedJson.optString("logoImgUrl");
					}

					JSONObject sendButtonJson = feedJson.optJSONObject("sendButton");

					// Without a "sendButton" object, getPostButton returns null.
					if(sendButtonJson != null) {

						ReportFeedDataImpl.ReportFeedPostButtonImpl postButton = new ReportFeedDataImpl.ReportFeedPostButtonImpl();

						postButton.mCation = sendButtonJson.optString("caption", "");

						newReportFeedData.mPostButton = postButton;
					}
					
					JSONObject successJson = feedJson.optJSONObject("success");
					
					// Without a "success" object the success message stays null.
					if(successJson != null) {
						newReportFeedData.mSuccessMessage = getStringValueNotNull(successJson, "message", null);
					}
					
					JSONArray controlsListJson = feedJson.optJSONArray("controls");

					// Without a "controls" array the feed's control list stays null, not empty.
					if(controlsListJson != null) {

						final int controlsListLength = controlsListJson.length();

						List<IReportsPageData.IReportFeedData.IReportControl> controlsList = new ArrayList<IReportsPageData.IReportFeedData.IReportControl>();

						for(int j = 0; j < controlsListLength; j++) {

							JSONObject controlJson = controlsListJson.optJSONObject(j);

							ReportFeedDataImpl.ReportControlImpl reportControl = new ReportFeedDataImpl.ReportControlImpl();

							reportControl.mId = controlJson.optString("id", "");
							reportControl.mCation = controlJson.optString("caption", "");
							reportControl.mType = controlJson.optString("type", "");
							reportControl.mSubType = controlJson.optString("subType", "");
							// Both flags are false when absent, so a control with no "isActive"
							// key counts as inactive.
							reportControl.mIsMandatory = controlJson.optBoolean("isMandatory", false);
							reportControl.mIsActive = controlJson.optBoolean("isActive", false);

							JSONArray itemsJsonArray = controlJson.optJSONArray("items");

							// Without an "items" array, getItems returns null for this control.
							if(itemsJsonArray != null) {
								final int itemsArrayLength = itemsJsonArray.length();

								List<IReportsPageData.IReportFeedData.IReportControl.IReportControlItem> itemsList = new ArrayList<IReportsPageData.IReportFeedData.IReportControl.IReportControlItem>();

								for(int k = 0; k < itemsArrayLength; k++) {

									JSONObject itemJson = itemsJsonArray.optJSONObject(k);

									ReportFeedDataImpl.ReportControlImpl.ReportControlItemImpl item = new ReportFeedDataImpl.ReportControlImpl.ReportControlItemImpl();

									item.mCaption = itemJson.optString("caption", "");
									item.mValue = itemJson.optString("value", "");

									itemsList.add(item);
								}

								reportControl.mItems = itemsList;
							}

							controlsList.add(reportControl);
						}

						newReportFeedData.mControlsList = controlsList;
					}
				}
				
				// Every entry in meta.items gives one feed, in array order, including entries that
				// were not JSON objects.
				mReportFeedsList.add(newReportFeedData);
			}
		}
	}

	@Override
	public int getLayout() {
		return DEAFULT_LAYOUT;
	}

	@Override
	public List<IReportFeedData> getFeeds() {
		return mReportFeedsList;
	}

	/**
	 * A report feed is only a holder for its parsed fields. The paging methods never call their
	 * callbacks, the item count is always 0 and getFeedItem always returns null.
	 */
	private static class ReportFeedDataImpl implements IReportFeedData {

		private String mTitle;
		private String mId;
		private String mName;
		private String mDescription;
		private String mLogoImageUrl;
		private String mVersion;
		private String mSuccessMessage;

		private IReportFeedPostButton mPostButton;

		private List<IReportControl> mControlsList;

		@Override
		public void getFeedInitialItems(IPageFeedCallback<Void, Void> callback) {
		}

		@Override
		public void refreshFeedItems(IPageFeedCallback<Void, Void> callback) {
		}

		@Override
		public void getFeedNextItems(IPageFeedCallback<Void, Void> callback) {
		}

		@Override
		public int getFeedItemsCount() {
			return 0;
		}

		@Override
		public Void getFeedItem(int index) {
			return null;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getLogoImageUrl() {
			return mLogoImageUrl;
		}

		@Override
		public String getVersion() {
			return mVersion;
		}

		@Override
		public String getSuccessMessage() {
			return mSuccessMessage;
		}
		
		@Override
		public IReportFeedPostButton getPostButton() {
			return mPostButton;
		}

		@Override
		public List<IReportControl> getControlsList() {
			return mControlsList;
		}

		/**
		 * The caption comes from the "caption" key of the feed's "sendButton" object, or is empty
		 * if that key is missing.
		 */
		private static class ReportFeedPostButtonImpl implements IReportFeedPostButton {
			private String mCation;

			@Override
			public String getCaption() {
				return mCation;
			}
		}

		/**
		 * One form control as parsed from the "controls" array; string fields default to empty
		 * strings and the flags default to false.
		 */
		private static class ReportControlImpl implements IReportControl {

			private String mCation;
			private String mType;
			private String mSubType;
			private String mId;
			private boolean mIsMandatory;
			private boolean mIsActive;

			private List<IReportControlItem> mItems;

			@Override
			public String getCaption() {
				return mCation;
			}

			@Override
			public String getType() {
				return mType;
			}

			@Override
			public String getSubType() {
				return mSubType;
			}

			@Override
			public String getId() {
				return mId;
			}
			
			@Override
			public boolean isMandatory() {
				return mIsMandatory;
			}

			@Override
			public boolean isActive() {
				return mIsActive;
			}

			@Override
			public List<IReportControlItem> getItems() {
				return mItems;
			}

			/**
			 * One caption and value pair from a control's "items" array; both are empty strings
			 * when their keys are missing.
			 */
			private static class ReportControlItemImpl implements IReportControlItem {

				private String mCaption;
				private String mValue;

				@Override
				public String getCaption() {
					return mCaption;
				}

				@Override
				public String getValue() {
					return mValue;
				}

			}
		}
	}
}
