/*
 * Holds a Twitter page's feeds and loads their tweets through a named service. The constructor
 * builds one feed per entry of meta.feeds. Feeds pushed by stackFeed for drill-down sit on a
 * stack, and getFeed falls back to its top when an index is outside the configured list. Each feed
 * calls the user or query service with take and skip counts and its params. It parses the reply
 * into its shared user and a list of tweet items, keeps the next-page URL, and replaces or appends
 * its held items before passing the result to the caller's callback.
 */
package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterPageDataImpl  extends PageDataImpl<ITwitterPageData.ITwitterFeedData> implements ITwitterPageData {

	/*---------------------------------------------Fields---------------------------------------------*/
	
	private static final String EMPTY_STRING = "";

	/**
	 * Layout used when meta or its pageLayout entry is missing.
	 */
	private static final int DEFAULT_LAYOUT = 0;
	
	private static final String FEEDS_ARR_KEY = "feeds";
	
	private int mLayout;
	/**
	 * Stays null when the page JSON has no meta object; getFeed checks for that, while getFeeds
	 * returns it as is.
	 */
	private List<ITwitterFeedData> mFeedsList;
	
	/**
	 * Pushed by stackFeed and popped by onFeedLayerDestroyed; its top is what getFeed returns for
	 * indexes outside mFeedsList.
	 */
	private Stack<ITwitterFeedData> mTweetStack = new Stack<ITwitterFeedData>();

	/*---------------------------------------------Classes---------------------------------------------*/

	public static class TwitterUserImpl implements ITwitterUser {
		
		/**
		 * mUserName holds the account name and mUserDisplay the shown name; both counts start at
		 * -1, meaning unknown.
		 */
		private String mUserName;
		private String mUserDisplay;
		private String mUserIcon;
		private int mTotalFollowers;
		private int mTotalStatuses;
		
		public TwitterUserImpl() {
			mUserName = EMPTY_STRING;
			mUserDisplay = EMPTY_STRING;
			mUserIcon = EMPTY_STRING;
			mTotalFollowers = -1;
			mTotalStatuses = -1;
		}
		
		/**
		 * Sets the display name that getName returns; the account name is set only by
		 * setAccountName.
		 */
		public void setUserName(String userName) {
			mUserDisplay = userName;
		}
			
		@Override
		public String getName() {
			return mUserDisplay;
		}

		public void setAccountName(String userAccount) {
			mUserName = userAccount;
		}
			
		@Override
		public String getAccountName() {
			return mUserName;
		}
		
		public void setImageUrl(String imageUrl) {
			mUserIcon = imageUrl;
		}

		@Override
		public String getImageUrl() {
			return mUserIcon;
		}
		
		public void setTotalFollower(int totalFollowers) {
			mTotalFollowers = totalFollowers;
		}
		
		@Override
		public int getTotalFollowers() {
			return mTotalFollowers;
		}
		
		public void setTotalStatuses(int totalStatuses) {
			mTotalStatuses = totalStatuses;
		}
				
		@Override
		public int getTotalStatuses() {
			return mTotalStatuses;
		}
	}
	
	/**
	 * One feed: its configuration (title, type, account name, params) from the page JSON, the user
	 * and tweets from replies, and the next-page URL. Held items are replaced by initial and
	 * refresh loads and appended to by next-page loads.
	 */
	public static class TwitterFeedDataImpl implements ITwitterFeedData {

		/**
		 * Page size sent as "take"; for a next page "skip" is the number of items already held, so
		 * the next page follows the loaded ones.
		 */
		private static final int INITIAL_TAKE = 25;

		private static final String FEED_TITLE_KEY = "title";
		private static final String FEED_TYPE_KEY = "type";
		private static final String FEED_USERNAME_KEY = "userName";
		private static final String FEED_PARAMS_KEY = "params";
		
		private static final String TWITTER_SERVICE_NAME_USER_NAME = "CMS_TWITTER_USER_GET";
		private static final String TWITTER_SERVICE_NAME_QUERY = "CMS_TWITTER_QUERY_GET";

		private static final String PARAM_TAKE = "take";
		private static final String PARAM_SKIP = "skip";
		private static final String PARAM_EXTRA_INFO = "extraInfo";
		private static final String PARAM_TYPE = "type";
		private static final String PARAM_USER_NAME = "userName";
		private static final String PARAM_QUERY = "query";

		private static final String KEY_FEED_ICON = "icon";
		private static final String KEY_FEED_USER = "user";
		private static final String KEY_FEED_TOTAL_FOLLOWERS = "totalFollowers";
		private static final String KEY_FEED_TOTAL_STATUSES = "totalStatuses";
		
		private static final String KEY_ITEMS_ARR = "statuses";
		private static final String KEY_ITEMS_ARR2 = "results";
		
		private static final String KEY_PAGING = "paging";
		private static final String KEY_NEXT_URL = "nextUrl";
		
		private static final String KEY_RESULT_DATA = "data";

		private TwitterUserImpl mUser;		
		private String mTitle;
		private int mType;
		private JSONObject mParams;
		private List<ITwitterFeedItemData> mFeedItems;
		/**
		 * Rewritten by each parsed reply: null when the reply had no paging object, and an empty
		 * string when paging had no nextUrl.
		 */
		private String mNextUrl;

		public TwitterFeedDataImpl() {
			mUser = new TwitterUserImpl();
			mTitle = EMPTY_STRING;
			mType = 0;
			mParams = new JSONObject();
			mFeedItems = new ArrayList<ITwitterFeedItemData>();
		}


		/**
		 * Missing keys keep the defaults: empty title, type 0 (TYPE_USER), empty account name and
		 * an empty params object.
		 */
		public TwitterFeedDataImpl(JSONObject json) {
			this();
			mTitle = json.optString(FEED_TITLE_KEY, EMPTY_STRING);
			mType = json.optInt(FEED_TYPE_KEY, 0);
			mUser.setAccountName(json.optString(FEED_USERNAME_KEY, EMPTY_STRING));
			mParams = json.optJSONObject(FEED_PARAMS_KEY);
			if (mParams == null) {
				mParams = new JSONObject();
			}
		}

		@Override
		public String getTitle() {
			return mTitle;
		}
		
		public void setType(int type) {
			mType = type;
		}

		@Override
		public int getType() {
			return mType;
		}
		
		@Override
		public ITwitterUser getUser() {
			return mUser;
		}
		
		/**
		 * Loads the first page with EXEC_TYPE_HIT_AND_RUN_SILENT instead of forcing the network. A
		 * non-null list replaces the held items before the caller sees it; a failed load leaves
		 * them untouched and passes null on.
		 */
		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, ITwitterFeedItemData> callback) {
			IPageFeedCallback<Void, ITwitterFeedItemData> storingCallback = new IPageFeedCallback<Void, ITwitterFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<ITwitterFeedItemData> feedItemsList,
						boolean finishedLoading) {
					if (feedItemsList != null) {
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, finishedLoading);
				}
			};
			getFeedItemsInner(storingCallback, false, false);
		}

		/**
		 * Same as the initial load, but the network is forced.
		 */
		@Override
		public void refreshFeedItems(final IPageFeedCallback<Void, ITwitterFeedItemData> callback) {
			IPageFeedCallback<Void, ITwitterFeedItemData> storingCallback = new IPageFeedCallback<Void, ITwitterFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<ITwitterFeedItemData> feedItemsList,
						boolean finishedLoading) {
					if (feedItemsList != null) {
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, finishedLoading);
				}
			};
			getFeedItemsInner(storingCallback, true, false);
		}

		/**
		 * Forces the network and pages: skip is the held item count, e.g. 25 after one full page,
		 * and the stored next URL goes to the service; the new list is appended.
		 */
		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, ITwitterFeedItemData> callback) {
			IPageFeedCallback<Void, ITwitterFeedItemData> storingCallback = new IPageFeedCallback<Void, ITwitterFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<ITwitterFeedItemData> feedItemsList,
						boolean finishedLoading) {
					if (feedItemsList != null) {
						mFeedItems.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, finishedLoading);
				}
			};
			getFeedItemsInner(storingCallback, true, true);
		}
		
		private void getFeedItemsInner(final IPageFeedCallback<Void, ITwitterFeedItemData> callback, boolean allowNetwork, boolean usePaging) {
			JSONObject params = new JSONObject();
			boolean isUser = false;
			try {
				// TYPE_USER and TYPE_LIST go to the user service; TYPE_QUERY and any other value
				// go to the query service.
				switch (mType) {
					case ITwitterFeedData.TYPE_USER:
					case ITwitterFeedData.TYPE_LIST:
						isUser = true;
					break;
				}
			
				params.put(PARAM_TAKE, INITIAL_TAKE);
				// The first page (initial items, refresh) skips nothing, even when items are held
				params.put(PARAM_SKIP, usePaging ? mFeedItems.size() : 0);
				params.put(PARAM_EXTRA_INFO, mParams.toString());
				params.put(PARAM_TYPE, mType);
				// The account name is sent both as query and as userName, so one params object
				// serves either service; for a #abc drill-down it is abc.
				params.put(PARAM_QUERY, mUser.getAccountName());
				params.put(PARAM_USER_NAME, mUser.getAccountName());
			} catch (JSONException e) {}
			try {
				Injector.getInstance().inject(IServices.class)
				.executeService(isUser ? TWITTER_SERVICE_NAME_USER_NAME : TWITTER_SERVICE_NAME_QUERY, params,
						new CallBack<JSONObject>() {

					@Override
					public void success(JSONObject result) {
						List<ITwitterFeedItemData> feedItemsList = parseFeedsResult(result.optJSONObject(KEY_RESULT_DATA));
						// finishedLoading is passed true exactly when the reply carried a
						// non-blank nextUrl.
						callback.getFeedItemsResult(null, feedItemsList, !Utils.Strings.isBlankString(mNextUrl));
					}

					@Override
					public void fail(String error) {
						callback.getFeedItemsResult(null, null, false);
					}
				}, null, allowNetwork ? IServices.EXEC_TYPE_FORCE_NETWORK : IServices.EXEC_TYPE_HIT_AND_RUN_SILENT, usePaging ? mNextUrl : null);
			} catch (Exception e) {
				// A service call that throws is reported like a failure: a null list and false.
				callback.getFeedItemsResult(null, null, false);
			}
		}
		
		private List<ITwitterFeedItemData> parseFeedsResult(JSONObject json) {
			List<ITwitterFeedItemData> feedItemsList = null;
			
			// Cleared first, so a reply without paging leaves no next URL from an earlier page.
			mNextUrl = null;
			JSONObject pagingObject = json.optJSONObject(KEY_PAGING);
			if (pagingObject != null) {
				mNextUrl = pagingObject.optString(KEY_NEXT_URL, EMPTY_STRING);
			}
			
			// Feed-level details are written into the same mUser object that items without their
			// own user share, so those items show them too.
			mUser.setUserName(json.optString(KEY_FEED_USER, EMPTY_STRING));
			mUser.setImageUrl(json.optString(KEY_FEED_ICON, EMPTY_STRING));
			mUser.setTotalFollower(json.optInt(KEY_FEED_TOTAL_FOLLOWERS, -1));
			mUser.setTotalStatuses(json.optInt(KEY_FEED_TOTAL_STATUSES, -1));
			
			// Items come from statuses, or from results when statuses is absent. With neither, the
			// method returns null, which the load callbacks treat as nothing to store.
			JSONArray arrJson = json.optJSONArray(KEY_ITEMS_ARR);
			if (arrJson == null) {
				arrJson = json.optJSONArray(KEY_ITEMS_ARR2);
			}
			if (arrJson != null) {
				int arrCount = arrJson.length();
				feedItemsList = new LinkedList<ITwitterFeedItemData>(); 
				for (int i = 0; i < arrCount; i++) {
					ITwitterFeedItemData newFeedItem = new TweetFeedItemDataImpl(arrJson.optJSONObject(i), mUser);
					feedItemsList.add(newFeedItem);
				}
			}
			
			return feedItemsList;
		}

		@Override
		public int getFeedItemsCount() {
			return mFeedItems == null ? 0 : mFeedItems.size();
		}

		/**
		 * Returns the held list itself, which later loads clear and refill.
		 */
		@Override
		public List<ITwitterFeedItemData> getItems() {
			return mFeedItems;
		}

		@Override
		public ITwitterFeedItemData getFeedItem(int index) {
			return mFeedItems.get(index);
		}
	}

	/**
	 * One tweet built from a JSON object: the description goes through processDescription, share
	 * info is read by Gson, and time, retweeter and user are taken from their entries.
	 */
	private static class TweetFeedItemDataImpl implements ITwitterFeedItemData {
		private static final String KEY_ITEM_NAME = "name";
		private static final String KEY_ITEM_DESCRIPTION = "description";
		private static final String KEY_ITEM_SCREEN_NAME = "screenName";
		private static final String KEY_ITEM_TIME = "time";
		private static final String KEY_ITEM_ICON = "icon";
		private static final String KEY_ITEM_USER = "user";
		private static final String KEY_ITEM_RETWEETED_FROM = "TwitterRetweetDetails";
		private static final String KEY_ITEM_RETWEETER = "retweeter";
		private static final String KEY_ITEM_SOCIAL_INFO = "socialInfo";

		private ITwitterUser mUser;
		private String mDescription;
		private long mTime;
		private String mRetweetedFrom;
		private SocialInfo mSocialInfo;
		
		public TweetFeedItemDataImpl(JSONObject json, ITwitterUser defaultUser) {
			String desc = json.optString(KEY_ITEM_DESCRIPTION, null);
			mDescription = TwitterUtils.processDescription(desc);
			// When a retweeter object is present, the value getStringValueNotNull reads for its
			// name replaces the TwitterRetweetDetails string.
			mRetweetedFrom = json.optString(KEY_ITEM_RETWEETED_FROM, null);
			JSONObject retweeterJson = json.optJSONObject(KEY_ITEM_RETWEETER);
			if (retweeterJson != null) {
				mRetweetedFrom = getStringValueNotNull(retweeterJson, KEY_ITEM_NAME, null);
			}
			mSocialInfo = null;
			JSONObject socialInfoJson = json.optJSONObject(KEY_ITEM_SOCIAL_INFO);
			if (socialInfoJson != null) {
				Gson g = new Gson();
				mSocialInfo = g.fromJson(socialInfoJson.toString(), SocialInfo.class);
			}
			// -1 when the item has no time entry.
			mTime = json.optLong(KEY_ITEM_TIME, -1);
			String icon = json.optString(KEY_ITEM_ICON, null);
			String user = json.optString(KEY_ITEM_USER, null);
			String screenName = json.optString(KEY_ITEM_SCREEN_NAME, null);
			// An item with neither icon nor user shares the feed's user object. Otherwise it gets
			// its own user, whose display name is user and whose account name is screenName.
			if (Utils.Strings.isBlankString(icon) && Utils.Strings.isBlankString(user)) {
				mUser = defaultUser;
			} else {
				TwitterUserImpl newUser = new TwitterUserImpl();
				newUser.setImageUrl(icon);
				newUser.setUserName(user);
				newUser.setAccountName(screenName);
				mUser = newUser;
			}
		}
		
		@Override
		public ITwitterUser getUser() {
			return mUser;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public long getTimeInMiliSeconds() {
			return mTime;
		}
		
		@Override
		public String getRetweeterName() {
			return mRetweetedFrom;
		}
		
		@Override
		public SocialInfo getShareInfo() {
			return mSocialInfo;
		}
	}
	
	/*---------------------------------------------Constructor---------------------------------------------*/

	public TwitterPageDataImpl(JSONObject json) {
		super(json);

		JSONObject metaJson = json.optJSONObject("meta");
		mLayout = DEFAULT_LAYOUT;
		if (metaJson != null) {
			mLayout = metaJson.optInt("pageLayout", DEFAULT_LAYOUT);
			
			JSONArray feedsArr = metaJson.optJSONArray(FEEDS_ARR_KEY);
			// A "meta" without a "feeds" array gives no feeds.
			int feedsCount = feedsArr == null ? 0 : feedsArr.length();
			mFeedsList = new LinkedList<ITwitterFeedData>();
			for (int i = 0; i < feedsCount; i++) {
				JSONObject newFeedJson = feedsArr.optJSONObject(i);
				TwitterFeedDataImpl newFeed;
				if (newFeedJson == null) {
					newFeed = new TwitterFeedDataImpl();
				} else {
					newFeed = new TwitterFeedDataImpl(newFeedJson);
				}
				// Elements that are not objects still get a default feed, so feed indexes match
				// array positions.
				mFeedsList.add(i, newFeed);
			}
		}
	}
	
	@Override
	public int getLayout() {
		return mLayout;
	}

	/**
	 * With two configured feeds, index 1 gives the second; index 2 or -1 gives the top stacked
	 * feed, or null when the stack is empty.
	 */
	@Override
	public ITwitterFeedData getFeed(int feedIndex) {
		return mFeedsList != null && feedIndex >= 0 && feedIndex < mFeedsList.size() ? mFeedsList.get(feedIndex) : 
			!mTweetStack.isEmpty() ? mTweetStack.peek() : null;
	}

	/**
	 * Pushes a default feed with only its type and account or query name set; its items load later
	 * through the same calls as any feed.
	 */
	@Override
	public ITwitterFeedData stackFeed(int type, String userName) {
		TwitterFeedDataImpl newFeed = new TwitterFeedDataImpl();
		newFeed.setType(type);
		((TwitterUserImpl) newFeed.getUser()).setAccountName(userName);
		mTweetStack.push(newFeed);
		return newFeed;
	}

	@Override
	public void onFeedLayerDestroyed() {
		// The pop is skipped on an empty stack, so an extra call does nothing.
		if (!mTweetStack.isEmpty()) {
			mTweetStack.pop();
		}
	}

	/**
	 * May be null when the page JSON had no meta object.
	 */
	@Override
	public List<ITwitterFeedData> getFeeds() {
		return mFeedsList;
	}
}
