package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.override.FacebookExecutor;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;
import com.zalnovio.app.pages.facebook.FacebookDetailsFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link IFacebookPageData} for setting and getting data from a json object.
 */
public class FacebookPageDataImpl extends PageDataImpl<IFacebookPageData.IFacebookFeedData> implements IFacebookPageData {
	
	/** Key of the Feeds array if it's json response */
	private static final String CHANNELS_ARR_KEY = "channels";
	
	/** Default page layout */
	private static final int DEFAULT_LAYOUT = 0;

	/** Layout of the page */
	private int mLayout;

	/** List of all the feed data */
	private List<IFacebookPageData.IFacebookFeedData> mFeedsList;
	
	/**
	 * Creates a new FacebookPageDataImpl. Parses the given json and initialize all the the members.
	 * @param pageDataJson The data of the page as {@link JSONObject}. 
	 */
	public FacebookPageDataImpl(JSONObject pageDataJson) {
		// The base class is handed the full page JSON before "meta" is read here.
		super(pageDataJson);
		JSONObject metaJson = pageDataJson.optJSONObject("meta");
		mLayout = DEFAULT_LAYOUT;
		
		if (metaJson != null) {
			mLayout = metaJson.optInt("pageLayout", DEFAULT_LAYOUT);	
			JSONArray channelsJsonArr = metaJson.optJSONArray(CHANNELS_ARR_KEY);
			
			FacebookFeedDataImpl newFacebookfeed;
			JSONObject channelJson;
			// A "meta" object without a "channels" array gives no feeds. If "meta" is missing,
			// mFeedsList stays null and getFeeds returns null.
			int channelsArrLen = channelsJsonArr == null ? 0 : channelsJsonArr.length();
			mFeedsList = new LinkedList<IFacebookPageData.IFacebookFeedData>();
			
			// Entries that are not objects still get an empty feed, so feed positions match the
			// array indexes.
			for (int i = 0; i < channelsArrLen; i++) {
				channelJson = channelsJsonArr.optJSONObject(i);
				if (channelJson == null) {
					newFacebookfeed = new FacebookFeedDataImpl();
				} else {
					newFacebookfeed = new FacebookFeedDataImpl(channelJson);
				}
				mFeedsList.add(i,newFacebookfeed);
			}
		}
	}
	
	@Override
	public int getLayout() {
		return mLayout;
	}
	
	@Override
	public List<IFacebookFeedData> getFeeds() {
		return mFeedsList;
	}
	
	/**
	 * Structure class for holding the header's data
	 */
	public static class FacebookHeaderEntry {
		/** The feed title */
		private String title;
		/** Page user picture link */
		private String picture;
		/** The feed category */
		private String category;
		/** Likes count */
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
	
	/**
	 * Implementation of {@link IFacebookCommentsItemData} for supplying facebook comment item display strings.
	 */
	private static class FacebookCommentsItemDataImpl implements IFacebookCommentsItemData {
	
		/** The comment from name */
		private String mFromName;
		/** The comment message */
		private String mMessage;
		/** The comment from profile picture url string */
		private String mFromPicture;
		/** The comment creation time */
		private long mTime;
		/** The comment object id */
		private String mObjectId;
		/** The comment's number of likes */
		private int mLikeCount;
		/** Tells if the user marked "Like" to the comment or not */
		private boolean mWasLike;
		
		/**
		 * Create new FacebookCommentsItemDataImpl. Parse the comments from json.
		 * @param commentData The comment data json
		 */
		public FacebookCommentsItemDataImpl(JSONObject commentData) {
			mFromName = commentData.optString("fromName");
			mMessage = commentData.optString("message");
			mFromPicture = commentData.optString("profilePicture");
			mTime = commentData.optLong("time");		
			mObjectId = commentData.optString("objectId");
		}
		
		public void setLikeCount(int likeCount) {
			mLikeCount = likeCount;
		}
		
		@Override
		public void setWasLike(boolean wasLike) {
			mWasLike = wasLike;
			if (wasLike) {
				mLikeCount++;
			} else {
				mLikeCount--;
			}
		}
		
		/**
		 * Set a field that is used to make the Like/Dislike buttons shape properly
		 * @param wasLike Whether the user already liked the item
		 */
		public void setInitialWasLike(boolean wasLike) {
			mWasLike = wasLike;
		}
		
		@Override
		public String getCommentMessage() {
			return mMessage;
		}

		@Override
		public String getFromPicture() {
			return mFromPicture;
		}
		
		@Override
		public String getFromName() {
			return mFromName;
		}

		@Override
		public int getLikeCount() {
			return mLikeCount;
		}

		@Override
		public String getObjectId() {
			return mObjectId;
		}

		@Override
		public long getTime() {
			return mTime;
		}

		@Override
		public boolean getWasLike() {
			return mWasLike;
		}
	}
	
	/**
	 * Implementation of {@link IFacebookFeedItemData} for supplying facebook post item display strings.
	 */
	private static class FacebookFeedItemDataImpl extends FacebookCommentsItemDataImpl implements IFacebookFeedItemData {
	
		/** Json key for the items array */
		private static final String KEY_ITEMS_ARR = "data";

		/** Json key for the next url */
		private static final String KEY_NEXT_URL = "next";

		/** Json key for the result data */
		private static final String KEY_RESULT_DATA = "data";

		/** Json key for the paging */
		private static final String KEY_PAGING = "paging";
		
		/** Number of items to load at initial service call */
		private static final int INITIAL_TAKE = 10;
		
		/** Service name for getting the post comments */
		private static final String CMS_FACEBOOK_SERVICE_NAME_COMMENTS_GET = "CMS_FACEBOOK_COMMENTS_GET"; 
		
		/** Service name for get the number of likes */
		private static final String CMS_FACEBOOK_SERVICE_NAME_LIKES_GET = "CMS_FACEBOOK_LIKES_GET";
		
		private static final String KEY_ITEM_POSTID = "id";
		
		private static final String KEY_ITEM_SOCIAL_INFO = "socialInfo";
		
		private static final String KEY_ITEM_IMAGE = "image";
		
		private static final String KEY_ITEM_FROM = "from";
		
		private static final String KEY_ITEM_NAME = "name";
		
		private static final String KEY_ITEM_DESCRIPTION = "description";
		/** Service parameter: the take number */
		private static final String PARAM_TAKE = "take";
		/** Service parameter: the skip number */
		private static final String PARAM_SKIP = "skip";
		/** Service parameter: the user name */
		private static final String PARAM_USER_NAME = "userName";
		/** Service parameter: the post id */
		private static final String PARAM_POSTID = "postId";
		
		/** The url for getting the next comments */
		private String mNextUrl;
		/** List of all the calculated comments items so far */
		private List<IFacebookCommentsItemData> mCommentsItems;
		/** The extra post info */
		private SocialInfo mSocialInfo;
		/** The post id string */
		private String mPostId;
		/** The post type string */
		private String mType;
		/** The post Timestamp in milliseconds */
		private long mTime;
		/** The post id as defined by facebook */
		private String mObjectId;
		/** The user that posted the post */
		private IPageData.IUser mUser;
		/** The post title */
		private String mTitle;
		/** The post description */
		private String mDescription;
		/** The post name */
		private String mName;
		/** The post picture url */
		private String mPictureUrl;
		/** The post video url */
		private String mVideoUrl;
		/** The post message */
		private String mPostMessage;
		/** The post link */
		private String mLink;
		/** The post comments count */
		private int mCommentsCount;
		/** Boolean value that indicate if the post should display a "plus" sign next to the comment count */
		private boolean mCommentsPlusSign;
		/** Boolean value that indicate if the post should display a "plus" sign next to the like count */
		private boolean mLikesPlusSign;
		/** Boolean value that indicate if the post is commentable */
		private boolean mIsCommentable;
		/** Boolean value that indicate if the post is likeable */
		private boolean mIsLikable;

		
		/**
		 * Create new FacebookFeedItemDataImpl. Parse the comments items from json.
		 * @param postData The post json
		 */
		public FacebookFeedItemDataImpl(JSONObject postData, IPageData.IUser defaultUser) {
			super(postData);
			mCommentsItems = new ArrayList<IFacebookPageData.IFacebookCommentsItemData>();
			mSocialInfo = null;
			JSONObject shareInfoJson = postData.optJSONObject(KEY_ITEM_SOCIAL_INFO);
			if (shareInfoJson != null) {
				Gson gson = new Gson();
				mSocialInfo = gson.fromJson(shareInfoJson.toString(), SocialInfo.class);
			}
			mPostId = postData.optString(KEY_ITEM_POSTID, "");
			mDescription = postData.optString(KEY_ITEM_DESCRIPTION,null);
			mTime = postData.optLong("time", 0);
			mTitle = postData.optString("name", "");
			// The initial like state is set without changing the like count, so the count read
			// below is kept as sent by the server.
			super.setInitialWasLike(postData.optBoolean("wasLiked", false));
			mPictureUrl = postData.optString(KEY_ITEM_IMAGE, "");
			mType = postData.optString("type");
			// Only "video" and "photo" change the picture and video fields. A video takes its
			// video URL from "link" and keeps the "image" picture. A photo takes its picture from
			// "largeImage". Every other type keeps "image" and gets an empty video URL. optString
			// with no fallback returns an empty string for a missing "type", so the equals calls
			// never see null.
			if(mType.equals("video")){
				mVideoUrl = postData.optString("link", "");
			}
			else if(mType.equals("photo")){
				mPictureUrl = postData.optString("largeImage", "");
				mVideoUrl = "";
			}
			else{
				mPictureUrl = postData.optString(KEY_ITEM_IMAGE, "");
				mVideoUrl = "";
			}
			mPostMessage = postData.optString("message");
			mName = postData.optString("name", "");
			mLink = postData.optString("link", "");
			mCommentsCount = postData.optInt("commentCount",0);
			mCommentsPlusSign = postData.optBoolean("commentsPlusSign");
			mLikesPlusSign = postData.optBoolean("likesPlusSign");
			// The like count is stored on the base comment fields. This lets setWasLike add or
			// subtract one from the post's own count when the user likes or unlikes it.
			super.setLikeCount(postData.optInt("likesCount",0));
			mIsCommentable = postData.optBoolean("commentable",true);
			mIsLikable = postData.optBoolean("likable",true);
			mObjectId = postData.optString(KEY_ITEM_POSTID, "");
			
			JSONObject fromJson = postData.optJSONObject(KEY_ITEM_FROM);
			// A post with no "from" object shows the feed's own user.
			if (fromJson == null) {
				mUser = defaultUser;
				return;
			}
			String userImage = fromJson.optString(KEY_ITEM_IMAGE, null);
			String userName = fromJson.optString(KEY_ITEM_NAME, null);
			
			// in case that there is no user image - we take the default one
			if (userImage == null) {
				// A missing image is replaced by a picture URL built from the "from" id. After
				// this the image is never null, so the default user below is used only if the
				// image is blank and the name is also blank or missing.
				userImage = FacebookExecutor.getGraphUrl() + fromJson.optString(KEY_ITEM_POSTID) + "/picture?type=large";
			}
		
			// The feed's shared user object is reused only when the post carries neither an image
			// nor a name. Otherwise the post gets its own user, whose account name is also the
			// display name.
			if (Utils.Strings.isBlankString(userImage) && Utils.Strings.isBlankString(userName)) {
				mUser = defaultUser;
			} else {
				FacebookUserImpl user = new FacebookUserImpl();
				user.setImageUrl(userImage);
				user.setUserName(userName);	
				user.setAccountName(userName);
				mUser = user;
			}
			
		}

		@Override
		public void getFeedInitialItems(final IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookCommentsItemData> callback) {
			getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookCommentsItemData>() {
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IFacebookCommentsItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						mCommentsItems.clear();
						mCommentsItems.addAll(feedItemsList);
					}
					
					// Call the original callback
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, false, false);
		}


		@Override
		public void refreshFeedItems(final IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookCommentsItemData> callback) {

			// When manually refreshing we know that if there are currently no
			// items loaded and can just load the initial items.
			// Or return the currently loaded items if we already have them
			if (mCommentsItems.size() == 0) {
				getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookCommentsItemData>() {
					@Override
					public void getFeedItemsResult(Void pageFeedHeaderData, List<IFacebookCommentsItemData> feedItemsList, boolean hasMore) {
						if (feedItemsList != null) {
							mCommentsItems.clear();
							mCommentsItems.addAll(feedItemsList);
						}
						
						// Call the original callback
						callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
					}
				}, true, false);
			}
			else {
				// We have all the loaded items already so we can send them to the callback.
				callback.getFeedItemsResult(null, mCommentsItems, ( mNextUrl == null ? false : true) );
			}
			
		}

		@Override
		public void getFeedNextItems(final IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookCommentsItemData> callback) {
			getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookCommentsItemData>() {
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IFacebookCommentsItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						// Pages are appended after the current items. Clearing the list elsewhere
						// would change the skip value sent with the next request.
						mCommentsItems.addAll(feedItemsList);
					}
					
					// Call the original callback
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, true, true);
			
		}

		/**
		 * Loads a list of {@link IFacebookCommentsItemData} items from the server and calls
		 * the given callback with the results.
		 * 
		 * @param callback - The callback that will be called with the results or null if none.
		 * @param forceNetwork - Whether or not to force load the items from the network
		 * @param useOverrideUrl - Whether or not to use the next url or ignore it
		 */
		private void getFeedItemsInner(final IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookCommentsItemData> callback, boolean forceNetwork, boolean useOverrideUrl) {
			JSONObject params = new JSONObject();
			try {
				params.put(PARAM_TAKE, INITIAL_TAKE);
				// The skip value is the number of comments already held. After two pages of 10,
				// the next request asks for skip 20.
				params.put(PARAM_SKIP, mCommentsItems.size());
				params.putOpt(PARAM_POSTID, mPostId);
				// mUser is never null once the constructor has finished, but a blank account name
				// is sent as it stands.
				params.put(PARAM_USER_NAME, mUser.getAccountName());
			} catch (JSONException e) {}
			
			try {
				IServices services = Injector.getInstance().inject(IServices.class);
				
				CallBack<JSONObject> callBack = new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject result) {
						// The actual data is in the "data" key; an answer without it is a failure
						if (result.optJSONObject(KEY_RESULT_DATA) == null) {
							fail("no data");
							return;
						}
						List<IFacebookCommentsItemData> feedItemsList = parseFeedsResult(result.optJSONObject(KEY_RESULT_DATA));
						// Call the callback with the result
						callback.getFeedItemsResult(null, feedItemsList, !Utils.Strings.isBlankString(mNextUrl));
					}

					@Override
					public void fail(String errorMsg) {
						// Call the callback with null as result
						callback.getFeedItemsResult(null, null, false);
					}
				};
				
				int requestMode;
				if (forceNetwork) {
					// Will force the service to get the data from the network and will not use the cache
					requestMode = IServices.EXEC_TYPE_FORCE_NETWORK;
				}
				else {
					requestMode = IServices.EXEC_TYPE_HIT_AND_RUN_SILENT;
				}
				
				// Call the service
				services.executeService(CMS_FACEBOOK_SERVICE_NAME_COMMENTS_GET, params, callBack, null, requestMode, (useOverrideUrl ? mNextUrl : null));
			} catch (Exception e) {
				// Call the callback with null as result
				callback.getFeedItemsResult(null, null, false);
			}
		}
		
		  /**
	     * Parses the given json and fills the members of the comments items list. 
	     * @param resultJson The json object to parse
	     */
	    private List<IFacebookCommentsItemData> parseFeedsResult(JSONObject resultJson) {
	    	List<IFacebookCommentsItemData> commentsItemsList = null;
	    	// The next URL is cleared before every parse. A response with no "paging" object
	    	// therefore ends paging.
	    	mNextUrl = null;
	    	
	    	JSONObject pagingObj = resultJson.optJSONObject(KEY_PAGING);
	    	if (pagingObj != null) {
	    		// If "paging" has no "next" key, the result is an empty string rather than null.
	    		// Callers that check for blank see "no more", but the refresh branch compares with
	    		// null only and would report more.
	    		mNextUrl = pagingObj.optString(KEY_NEXT_URL, "");
	    	}
	    	
	    	// A missing total replaces the count with 0, which also wipes out any local increments
	    	// made by updateComment.
	    	mCommentsCount = resultJson.optInt("total_comments_count"); 
	    	JSONArray itemsJsonArr = resultJson.optJSONArray(KEY_ITEMS_ARR);
			if (itemsJsonArr != null) {
								
				int itemsArrLen = itemsJsonArr.length();
				commentsItemsList = new LinkedList<IFacebookPageData.IFacebookCommentsItemData>();
		    	
				for (int i = 0; i < itemsArrLen; i++) {
					// A non-object entry passes null to the comment constructor, which then
					// throws.
					IFacebookCommentsItemData newCommentItemData = new FacebookCommentsItemDataImpl(itemsJsonArr.optJSONObject(i));
					commentsItemsList.add(newCommentItemData);
				}
			}

			// This returns null when there is no items array. Callers then keep the list they
			// already had.
			return commentsItemsList;
	    }
		
		
		/**
		 * Gets the likes count of this feed item
		 */
		@Override
		public void serviceGetLikesCount(final FacebookDetailsFragment.LikesCallback callback) {
			JSONObject params = new JSONObject();
			
			try {
				params.putOpt(PARAM_POSTID, mPostId);
			} catch (JSONException e) {}

			try {
				IServices services = Injector.getInstance().inject(IServices.class);
				
				CallBack<JSONObject> callBack = new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject result) {
						JSONObject data = result.optJSONObject(KEY_RESULT_DATA);
						// An answer without a "data" object is a failure. The like count is stored
						// before the caller's callback is told, so getLikeCount already matches
						// inside updateLikes.
						if (data == null) {
							fail("no data");
							return;
						}
						FacebookFeedItemDataImpl.super.setLikeCount(data.optInt("total_likes_count"));
						callback.updateLikes(data.optInt("total_likes_count"));
					}

					@Override
					public void fail(String errorMsg) {
						// On failure the count is reset to 0 and the caller's callback is not
						// called.
						FacebookFeedItemDataImpl.super.setLikeCount(0);
					}
				};
				
				// Call the service
				services.executeService(CMS_FACEBOOK_SERVICE_NAME_LIKES_GET, params, callBack, null, IServices.EXEC_TYPE_HIT_AND_RUN_SILENT, null);
			} catch (Exception e) {
				Utils.Log.e("FacebookPageDataImpl : serviceGetLikesCount", "Error while trying to execute service getLikesCount");
			}
		}
		
		@Override
		public IPageData.IUser getUser() {
			return mUser;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}
		
		@Override
		public long getTimeInMilliSeconds() {
			return mTime;
		}
		
		@Override
		public SocialInfo getShareInfo() {
			return mSocialInfo;
		}

		@Override
		public int getFeedItemsCount() {
			// The list is created in the constructor, so the null branch is never taken for a
			// fully built item.
			return mCommentsItems == null ? 0 : mCommentsItems.size();
		}

		@Override
		public IFacebookCommentsItemData getFeedItem(int itemIndex) {
			// There is no range check, so an index outside the loaded comments throws.
			return mCommentsItems.get(itemIndex);
		}
		
		@Override
		public String getTitle() {
			return mTitle;
		}
		
		@Override
		public String getObjectId() {
			return mObjectId;
		}
		
		@Override
		public String getPicture() {
			return mPictureUrl;
		}
		
		@Override
		public String getVideoUrl() {
			return mVideoUrl;
		}
		
		@Override
		public String getMessage() {
			return mPostMessage;
		}
		
		@Override
		public String getName() {
			return mName;
		}
		
		@Override
		public String getLink() {
			return mLink;
		}
		
		@Override
		public boolean getIsCommentable() {
			return mIsCommentable;
		}
		
		@Override
		public boolean getIsLikeable() {
			return mIsLikable;
		}
		
		@Override
		public int getCommentsCount() {
			return mCommentsCount;
		}
		
		@Override
		public void updateComment() {
			// This raises only the local count. The next comments response overwrites it with the
			// server total.
			mCommentsCount++;
		}
		
		@Override
		public boolean getCommentsPlusSign() {
			return mCommentsPlusSign;
		}
		
		@Override
		public boolean getLikesPlusSign() {
			return mLikesPlusSign;
		}
		
		@Override
		public void setCommentsPlusSign(Boolean isPlus) {
			// Passing a null Boolean throws when it is unboxed into the primitive field.
			mCommentsPlusSign = isPlus;
		}
		
		@Override
		public void setLikesPlusSign(Boolean isPlus) {
			mLikesPlusSign = isPlus;
		}
	}

	
	/**
	 * Implementation of {@link IFacebookFeedData} for providing all of the facebook feed information.
	 */
	public static class FacebookFeedDataImpl implements IFacebookFeedData {
		
		/** Feed post source json key */
		private static final String FEED_POST_SOURCE_KEY = "postsSource";
		
		/** Feed title json key */
		private static final String FEED_TITLE_KEY = "title";
		
		/** Feed username json key */
		private static final String FEED_USERNAME_KEY = "user";
		
		/** Key of the items array */
		private static final String KEY_ITEMS_ARR = "data";
		/** Key for the next url */
		private static final String KEY_NEXT_URL = "next";
		/** Key for the result data */
		private static final String KEY_RESULT_DATA = "data";
		/** Key for the paging */
		private static final String KEY_PAGING = "paging";
		/** Service name for fetching the initial data and get the initial items */
		private static final String FACEBOOK_SERVICE_NAME_DATA = "CMS_FACEBOOK_DATA_GET"; 
		private static final String KEY_FEED_NAME = "name";
		private static final String KEY_FEED_PICTURE = "picture";
		/** Number of items to load at initial service call */
		private static final int INITIAL_TAKE = 25;
		/** Service parameter: the take number */
		private static final String PARAM_TAKE = "take";
		/** Service parameter: the skip number */
		private static final String PARAM_SKIP = "skip";
		private static final String PARAM_USER_NAME = "pageName";
		private static final String PARAM_EXTRA_INFO = "extraInfo";
		
		/** The url for getting the next feed items */
		private String mNextUrl;
		/** The user name for the feed */
		private FacebookUserImpl mUser;
		/** The header data for the feed */
		private FacebookHeaderEntry mFacebookHeaderEntry;
		/** The list of facebook items that were loaded */
		private List<IFacebookFeedItemData> mFeedItems;
		/** The feed post source string */
		private String mPostSource;
		/** The feed title string */
		private String mTitle;
		
		/**
		 * Creates a new {@link FacebookFeedDataImpl} and initialized the members. 
		 */
		public FacebookFeedDataImpl() {
			mUser = new FacebookUserImpl();
			mFeedItems = new ArrayList<IFacebookPageData.IFacebookFeedItemData>();
			mFacebookHeaderEntry = new FacebookHeaderEntry();
		}
		
		/**
		 * Creates a new {@link FacebookFeedDataImpl}, initialize the feed item list and use
		 * the given json object for parsing and filling the members. 
		 * @param feedJson The feed json object
		 */
		public FacebookFeedDataImpl(JSONObject feedJson) {
			this();
			// A missing "user" key gives an empty account name, which is still sent as the page
			// name in every feed request.
			mUser.setAccountName(feedJson.optString(FEED_USERNAME_KEY, ""));
			mPostSource = FacebookPageDataImpl.getStringValueNotNull(feedJson, FEED_POST_SOURCE_KEY, "");
			mTitle = FacebookPageDataImpl.getStringValueNotNull(feedJson, FEED_TITLE_KEY, "");
		}

		@Override
		public void getFeedInitialItems(final IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookFeedItemData> callback) {
			getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookFeedItemData>() {
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IFacebookFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}
					
					// Call the original callback
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, false, false);
		}

		@Override
		public void getFeedNextItems(final IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookFeedItemData> callback) {
			getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookFeedItemData>() {
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IFacebookFeedItemData> feedItemsList, boolean hasMore) {		
					if (feedItemsList != null) {
						mFeedItems.addAll(feedItemsList);
					}
					
					// Call the original callback
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, true, true);
		}

		@Override
		public void refreshFeedItems(final IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookFeedItemData> callback) {
			getFeedItemsInner(new IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookFeedItemData>() {
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IFacebookFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						mFeedItems.clear();
						mFeedItems.addAll(feedItemsList);
					}
					
					// Call the original callback
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, true, false);
		}
		
		/**
		 * Loads a list of {@link IFacebookFeedItemData} items from the server and calls
		 * the given callback with the results.
		 * 
		 * @param callback - The callback that will be called with the results or null if none.
		 * @param forceNetwork - Whether or not to force load the items from the network
		 * @param useOverrideUrl - Whether or not to use the next url or ignore it
		 */
		private void getFeedItemsInner(final IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookFeedItemData> callback, boolean forceNetwork, boolean useOverrideUrl) {
			JSONObject params = new JSONObject();
			JSONObject extraInfo = new JSONObject();
			try {
				params.put(PARAM_TAKE, INITIAL_TAKE);
				// The skip value is the number of posts held. Each page takes 25, so the third
				// request sends skip 50.
				params.put(PARAM_SKIP, mFeedItems.size());
				params.put(PARAM_USER_NAME, mUser.getAccountName());
				// The post source is wrapped in its own JSON object and sent as a string, not as a
				// nested object. putOpt drops a null source, which leaves an empty "{}".
				extraInfo.putOpt("type", mPostSource);
				params.put(PARAM_EXTRA_INFO, extraInfo.toString());
			} catch (JSONException e) {}
			
			try {
				IServices services = Injector.getInstance().inject(IServices.class);
				
				CallBack<JSONObject> callBack = new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject result) {
						// The actual data is in the "data" key; an answer without it is a failure
						if (result.optJSONObject(KEY_RESULT_DATA) == null) {
							fail("no data");
							return;
						}
						List<IFacebookFeedItemData> feedItemsList = parseFeedsResult(result.optJSONObject(KEY_RESULT_DATA));
						// Call the callback with the result
						callback.getFeedItemsResult(null, feedItemsList, !Utils.Strings.isBlankString(mNextUrl));
					}

					@Override
					public void fail(String errorMsg) {
						// Call the callback with null as result
						callback.getFeedItemsResult(null, null, false);
					}
				};
				int requestMode;
				if (forceNetwork) {
					// Will force the service to get the data from the network and will not use the cache
					requestMode = IServices.EXEC_TYPE_FORCE_NETWORK;
				} else {
					requestMode = IServices.EXEC_TYPE_HIT_AND_RUN_SILENT;
				}
				
				// Call the service
				services.executeService(FACEBOOK_SERVICE_NAME_DATA, params, callBack, null, requestMode, (useOverrideUrl ? mNextUrl : null));
			} catch (Exception e) {
				// Call the callback with null as result
				callback.getFeedItemsResult(null, null, false);
			}
		}
		
		/**
	     * Parses the given json and fills the members of the facebook items list. 
	     * @param resultJson The json object to parse
	     */
	    private List<IFacebookFeedItemData> parseFeedsResult(JSONObject resultJson) {
	    	List<IFacebookFeedItemData> feedItemsList = null;
	    	mNextUrl = null;
	    	
	    	JSONObject pagingObj = resultJson.optJSONObject(KEY_PAGING);
	    	if (pagingObj != null) {
	    		// As with comments, a paging object without "next" gives an empty string. That
	    		// counts as no more because the has-more check tests for blank.
	    		mNextUrl = pagingObj.optString(KEY_NEXT_URL, "");
	    	}
	    	//get header data:
	    	setPageHeader(resultJson);
	    	
	    	mUser.setUserName(resultJson.optString(KEY_FEED_NAME, ""));
	    	mUser.setImageUrl(resultJson.optString(KEY_FEED_PICTURE, ""));
	    	
	    	JSONArray itemsJsonArr = resultJson.optJSONArray(KEY_ITEMS_ARR);
			if (itemsJsonArr != null) {
								
				int itemsArrLen = itemsJsonArr.length();
				feedItemsList = new LinkedList<IFacebookPageData.IFacebookFeedItemData>();
		    	
				for (int i = 0; i < itemsArrLen; i++) {
					// Every post gets the same mUser instance as its fallback user, so later name
					// or image updates to the feed show on those posts too.
					IFacebookFeedItemData newItemData =  new FacebookFeedItemDataImpl(itemsJsonArr.optJSONObject(i), mUser);
					feedItemsList.add(newItemData);
				}
			}
			return feedItemsList;
	    }
	    
	    /**
	     * Gets a json facebook header data and fill the facebook header data object members 
	     * @param json The json object 
	     */
	    private void setPageHeader(JSONObject json){
	    	mFacebookHeaderEntry.category = json.optString("category","");
	    	mFacebookHeaderEntry.title = json.optString("name","");
	    	mFacebookHeaderEntry.likesCount = json.optInt("likes",0);
	    	// If the "picture" key is missing or JSON null, a URL is built from the page title.
	    	// With an empty title this gives a URL with an empty path segment.
	    	String pictureUrl = json.isNull("picture")?
	    			FacebookExecutor.getGraphUrl()+mFacebookHeaderEntry.title+"/picture?type=large":
	    				json.optString("picture");
	    	mFacebookHeaderEntry.picture = pictureUrl;
	    }
	    
		@Override
		public int getFeedItemsCount() {
			return mFeedItems == null ? 0 : mFeedItems.size();
		}

		@Override
		public IPageData.IUser getUser() {
			return mUser;
		}
		
		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public List<IFacebookFeedItemData> getItems() {
			return mFeedItems;
		}

		@Override
		public IFacebookFeedItemData getFeedItem(int itemIndex) {
			// There is no range check, so an index outside the loaded posts throws.
			return mFeedItems.get(itemIndex);
		}
		
		public FacebookHeaderEntry getFacebookHeaderEntry() {
			return mFacebookHeaderEntry;
		}
		
	}
	
	/**
	 * Implementation of {@link IPageData.IUser} for supplying user display information such as name and image.
	 */
	public static class FacebookUserImpl implements IPageData.IUser {
		
		/** The user account name */
		private String mUserName;
		/** The user display name label */
		private String mUserDisplay;
		/** The user picture url */
		private String mUserIcon;
		
		/**
		 * All fields start as empty strings, so the getters return non-null values until a setter
		 * passes null.
		 */
		FacebookUserImpl() {
			mUserName = "";
			mUserDisplay = "";
			mUserIcon = "";
		}
		
		/**
		 * Sets the user name
		 * @param userName The user name
		 */
		public void setUserName(String userName) {
			// This sets the display name returned by getName. The account name returned by
			// getAccountName is set separately by setAccountName.
			mUserDisplay = userName;
		}
		
		@Override
		public String getName() {
			return mUserDisplay;
		}
		
		 /**
		 * Sets the account name
		 * @param userAccount The account name
		 */
		public void setAccountName(String userAccount) {
			mUserName = userAccount;
		}
		
		@Override
		public String getAccountName() {
			return mUserName;
		}

		 /**
		 * Sets the image url
		 * @param imageUrl The image url
		 */
		public void setImageUrl(String imageUrl) {
			mUserIcon = imageUrl;
		}
		
		@Override
		public String getImageUrl() {
			return mUserIcon;
		}
	}
}
