/*
 * Turns a page JSON into blog page data. The constructor reads the layout and the list of feed
 * definitions (title, url, params) from the "meta" object. Each feed loads its items on demand by
 * running the CMS_FEEDS_GET service through the injected IServices. It parses the response's
 * "data" object into item objects and keeps them in a list that its getters read. The first load
 * and a refresh replace that list, while loading next items appends to it. The paging next URL
 * stored by the previous parse drives both the hasMore flag and the URL used for the next page, so
 * getFeedNextItems relies on an earlier successful load.
 */
package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.data.ShareInfo;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link IBlogPageData} implementation
 *
 */
public class BlogPageDataImpl extends PageDataImpl<IBlogPageData.IBlogFeedData> implements IBlogPageData {

    /* Constants */
    private static final String FEEDS_ARR_KEY       = "feeds";
    /**
     * Keys read from each entry of the meta "feeds" array.
     */
    private static final String FEED_TITLE_KEY      = "title";
    private static final String FEED_URL_KEY        = "url";
    private static final String FEED_PARAMS_KEY     = "params";
    
    /* Members */
	private int 							mLayout;
	/**
	 * Stays null when the page JSON has no "meta" object, and getFeeds then returns null; with
	 * "meta" present it is a non-null list, possibly empty.
	 */
	private List<IBlogFeedData>				        mFeedsList;

	public BlogPageDataImpl(JSONObject pageDataJson) {
	    super(pageDataJson);

	    // "meta" is optional; without it the layout stays 0 and no feed list is created.
	    JSONObject metaJson = pageDataJson.optJSONObject("meta");
	    mLayout = 0;

	    if (null != metaJson){
	        mLayout = metaJson.optInt("pageLayout", 0);

	        final JSONArray feedsJsonArr = metaJson.optJSONArray(FEEDS_ARR_KEY);
	        // A missing or non-array "feeds" value counts as length 0, so the list below is
	        // created empty rather than left null.
	        final int feedsArrLen = null == feedsJsonArr ? 0 : feedsJsonArr.length();

	        mFeedsList = new LinkedList<IBlogFeedData>();
	        
	        for (int i=0; i<feedsArrLen; i++){
	            BlogFeedDataImpl newBlogFeed = new BlogFeedDataImpl();
	            newBlogFeed.mTitle = "";        // Empty by default
	            newBlogFeed.mUrl = "";          // Empty by default
	            // An entry that is not a JSON object still yields a feed, with empty title and url
	            // and null params.
	            JSONObject feedJson = feedsJsonArr.optJSONObject(i);
	            if (null != feedJson){
	                newBlogFeed.mTitle = feedJson.optString(FEED_TITLE_KEY, "");
	                newBlogFeed.mUrl = feedJson.optString(FEED_URL_KEY, "");
	                newBlogFeed.mParams = feedJson.optJSONObject(FEED_PARAMS_KEY);
	            }
	            // Because i always equals the current list size here, add(i, ...) appends in array
	            // order.
	            mFeedsList.add(i, newBlogFeed);
	        }
	    }
    }

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IBlogPageData.IBlogFeedData> getFeeds() {
		return mFeedsList;
	}

	/**
	 * {@link IBlogFeedData} implementation
	 *
	 */
    private static class BlogFeedDataImpl implements IBlogPageData.IBlogFeedData {
    	/* Constants */
        private static final String BLOG_SERVICE_NAME           = "CMS_FEEDS_GET";
        /**
         * Parameter names of the request sent to the feed service.
         */
        private static final String PARAM_FEED_URL              = "feedUrl";
        private static final String PARAM_EXTRA_INFO            = "extraInfo";
        private static final String PARAM_TAKE                  = "take";
        private static final String PARAM_SKIP                  = "skip";

        /**
         * Keys read from the service response: "data" wraps the feed title, "paging" and "items",
         * and the rest are per-item fields.
         */
        private static final String KEY_RESULT_DATA             = "data";
        private static final String KEY_FEED_TITLE              = "title";
        private static final String KEY_PAGING                  = "paging";
        private static final String KEY_NEXT_URL                = "nextUrl";
        private static final String KEY_ITEMS_ARR               = "items";
        private static final String KEY_ITEM_TITLE              = "title";
        private static final String KEY_IMG_URL                 = "imageUrl";
        private static final String KEY_CONTENT_IMG_URL         = "contentImageUrl";
        private static final String KEY_DESCRIPTION             = "description";
        private static final String KEY_CONTENT_WITH_HTML       = "contentWithHtml";
        private static final String KEY_DESCRIPTION_WITH_HTML   = "descriptionWithHtml";
        private static final String KEY_LINK                    = "link";
        private static final String KEY_DATE_TIME               = "datetime";
        private static final String KEY_GEO                     = "geo";
        private static final String KEY_GEO_LONG                = "long";
        private static final String KEY_GEO_LAT                 = "lat";
        private static final String KEY_SOCIAL_INFO             = "socialInfo";
        private static final String KEY_SHARE_INFO              = "shareInfo";
        private static final String KEY_SHARE_INFO_TITLE        = "title";
        private static final String KEY_SHARE_INFO_URL          = "url";
        private static final String KEY_SHARE_INFO_SHORT_DESC   = "shortDesc";

        /**
         * Every request asks for 25 items with skip 0; later pages are reached only through the
         * override next URL, not by raising skip.
         */
        private static final int INITIAL_TAKE = 25;
    	
    	/* Members */
    	private String          mTitle;
    	private String          mUrl;
    	private JSONObject      mParams;
    	private String          mNextUrl;
    	/**
    	 * Shared by the initial, refresh and next loads and read by getItems, getFeedItemsCount
    	 * and getFeedItem; it is the same list object for the feed's lifetime.
    	 */
    	private List<IBlogFeedItemData> mBlogFeedItemsList = new ArrayList<IBlogFeedItemData>();

        @Override
		public String getTitle() {
	        return mTitle;
		}
        
        @Override
        public void getFeedInitialItems(final IPageFeedCallback<Void, IBlogFeedItemData> callback) {
            // First load replaces the stored items, as a refresh does.
            getFeedItemsInner(new IPageFeedCallback<Void, IBlogFeedItemData>() {
                @Override
                public void getFeedItemsResult(Void pageFeedHeaderData, List<IBlogFeedItemData> feedItemsList,
                        boolean hasMore) {
                    // A null list means the request failed or had no items array; the stored items
                    // are kept, but the caller is still notified with the null list.
                    if (null != feedItemsList) {
                        mBlogFeedItemsList.clear();
                        mBlogFeedItemsList.addAll(feedItemsList);
                    }

                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
                }
            }, false, false);
        }

        @Override
        public void refreshFeedItems(final IPageFeedCallback<Void, IBlogFeedItemData> callback) {
            // Same as the initial load except that forceNetwork is true, which selects
            // EXEC_TYPE_FORCE_NETWORK instead of EXEC_TYPE_HIT_AND_RUN_SILENT.
            getFeedItemsInner(new IPageFeedCallback<Void, IBlogFeedItemData>() {
                @Override
                public void getFeedItemsResult(Void pageFeedHeaderData, List<IBlogFeedItemData> feedItemsList,
                        boolean hasMore) {
                    if (null != feedItemsList) {
                        mBlogFeedItemsList.clear();
                        mBlogFeedItemsList.addAll(feedItemsList);
                    }

                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);                    
                }
            }, true, false);
        }
        
        @Override
		public void getFeedNextItems(final IPageFeedCallback<Void, IBlogFeedItemData> callback) {
            // Passes useOverrideUrl true, so the request goes to the mNextUrl saved by the last
            // parse; if that is null, the call is made with no override URL.
            getFeedItemsInner(new IPageFeedCallback<Void, IBlogFeedItemData>() {
                @Override
                public void getFeedItemsResult(Void pageFeedHeaderData, List<IBlogFeedItemData> feedItemsList,
                        boolean hasMore) {                    
                    // Appends, so pages accumulate in arrival order; a failed page leaves the
                    // existing items untouched.
                    if (null != feedItemsList) {
                        mBlogFeedItemsList.addAll(feedItemsList);
                    }

                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
                }
            }, false, true);
        }

        /**
         * Builds the request, runs the service and reports to the callback through the success,
         * fail or exception path; the header argument is always null because the feed header type
         * is Void.
         */
        private void getFeedItemsInner(final IPageFeedCallback<Void, IBlogFeedItemData> callback, boolean forceNetwork,
                boolean useOverrideUrl) {

            final JSONObject params = new JSONObject();
            
            try {
                params.put(PARAM_TAKE, INITIAL_TAKE);
                params.put(PARAM_SKIP, 0);

                // mUrl is "" rather than null for feeds whose definition lacked a url.
                params.put(PARAM_FEED_URL, mUrl);
                // Feed params from the page JSON are sent as a serialized string, not as a nested
                // object; a feed without params sends "null".
                params.put(PARAM_EXTRA_INFO, String.valueOf(mParams));
            } catch (JSONException e) {
            }
            
            try {
                Injector.getInstance().inject(IServices.class)
                        .executeService(BLOG_SERVICE_NAME, params, new CallBack<JSONObject>() {

                            @Override
                            public void success(JSONObject result) {
                                // Parsing runs before the callback so that mNextUrl is already
                                // updated when hasMore is computed on the next line.
                                final List<IBlogFeedItemData> feedItemsList = parseFeedsResult(result
                                        .optJSONObject(KEY_RESULT_DATA));

                                // hasMore is true whenever the parsed response contained a
                                // "paging" object, even one without "nextUrl", because that case
                                // stores "".
                                callback.getFeedItemsResult(null, feedItemsList, mNextUrl != null);
                            }

                            @Override
                            public void fail(String errorMsg) {
                                // Failure is reported as a null list with hasMore false, which the
                                // wrapping callbacks treat as "keep current items".
                                callback.getFeedItemsResult(null, null, false);
                            }
                        }, null, forceNetwork ? IServices.EXEC_TYPE_FORCE_NETWORK : IServices.EXEC_TYPE_HIT_AND_RUN_SILENT,
                                useOverrideUrl ? mNextUrl : null);
            } catch (Exception e) {
                // Any exception thrown while obtaining or invoking the service is reported the
                // same way as a service failure.
                callback.getFeedItemsResult(null, null, false);
            }
        }

        @Override
        public int getFeedItemsCount() {
            // The list field is initialised at declaration and never reassigned, so in practice
            // this returns its size.
            return null == mBlogFeedItemsList ? 0 : mBlogFeedItemsList.size();
        }

        @Override
        public IBlogFeedItemData getFeedItem(int itemIndex) {
            // Throws IndexOutOfBoundsException for an index outside 0 to getFeedItemsCount() - 1.
            return mBlogFeedItemsList.get(itemIndex);
        }

        private List<IBlogFeedItemData> parseFeedsResult(JSONObject resultJson) {
            List<IBlogFeedItemData> feedItemsList = null;
            // Reset on every parse so that a response without "paging" ends paging: mNextUrl stays
            // null and hasMore becomes false.
            mNextUrl = null;

            final JSONObject pagingObj = resultJson.optJSONObject(KEY_PAGING);
            if (null != pagingObj) {
                // Example: {"paging":{}} gives mNextUrl "" (non-null), while
                // {"paging":{"nextUrl":"u"}} gives "u"; both make hasMore true.
                mNextUrl = pagingObj.optString(KEY_NEXT_URL, "");
            }

            final JSONArray itemsJsonArr = resultJson.optJSONArray(KEY_ITEMS_ARR);
            // Without an "items" array the method returns null, so callers keep their stored items
            // even though the service succeeded.
            if (null != itemsJsonArr) {
                final int itemsArrLen = itemsJsonArr.length();
                feedItemsList = new LinkedList<IBlogFeedItemData>();
                for (int i = 0; i < itemsArrLen; i++) {
                    final IBlogFeedItemData newItemData = parseItem(itemsJsonArr.optJSONObject(i),
                            resultJson.optString(KEY_FEED_TITLE, ""));
                    feedItemsList.add(newItemData);
                }
            }

            return feedItemsList;
        }

        /**
         * A null item JSON still produces an item, with every string field null, a date of 0 and
         * no geo or share info.
         */
        private IBlogFeedItemData parseItem(JSONObject itemJson, String feedTitle) {
            final BlogFeedItemDataImpl parsedItem = new BlogFeedItemDataImpl();
            
            if (null != itemJson) {
                parsedItem.mTitle = itemJson.optString(KEY_ITEM_TITLE, "");
                parsedItem.mImageUrl = getStringValueNotNull(itemJson, KEY_IMG_URL, "");
                parsedItem.mDescription = itemJson.optString(KEY_DESCRIPTION, "");
                parsedItem.mLink = itemJson.optString(KEY_LINK, "");
                // Defaults to 0 when "datetime" is missing.
                parsedItem.mDateTime = itemJson.optLong(KEY_DATE_TIME, 0);

                final JSONObject geoJson = itemJson.optJSONObject(KEY_GEO);
                // mGeo stays null without a "geo" object, so getGeo() returns null for such items.
                if (null != geoJson) {
                    parsedItem.mGeo = new BlogFeedItemDataImpl.BlogFeedItemGeoDataImpl();
                    parsedItem.mGeo.mLongitude = geoJson.optDouble(KEY_GEO_LONG, 0);
                    parsedItem.mGeo.mLatitude = geoJson.optDouble(KEY_GEO_LAT, 0);
                }
                
                // "shareInfo" takes precedence; "socialInfo" is read only when "shareInfo" is
                // absent or not an object.
                JSONObject shareInfoJson = itemJson.optJSONObject(KEY_SHARE_INFO);
                if (null == shareInfoJson) {
                    shareInfoJson = itemJson.optJSONObject(KEY_SOCIAL_INFO);
                }
                                
                if (null != shareInfoJson) {
                    final ShareInfo shareInfo = new ShareInfo();
                    HashMap<String, String> emailSubjectParam = new HashMap<String, String>();
                    emailSubjectParam.put("title", feedTitle);
                    // The subject is the localized "SRssShareEmailSubject" string, with the feed
                    // title passed as the "title" parameter.
                    shareInfo.setEmailSubject(LocalizationManager.getInstance().getTranslatedString("SRssShareEmailSubject", emailSubjectParam));
                    shareInfo.setShortDescription(shareInfoJson.optString(KEY_SHARE_INFO_SHORT_DESC, ""));
                    // The short description is set on the line above so it can be read back here;
                    // with title "A" and short description "B" the body is "A\n\nB".
                    shareInfo.setEmailBody(shareInfoJson.optString(KEY_SHARE_INFO_TITLE, "") + '\n' + '\n' + shareInfo.getShortDescription());
                    shareInfo.setTitle(shareInfoJson.optString(KEY_SHARE_INFO_TITLE, ""));
                    shareInfo.setUrl(shareInfoJson.optString(KEY_SHARE_INFO_URL, ""));
                    parsedItem.mShareInfo = shareInfo;
                }

                // HTML content comes from "contentWithHtml", falling back to "descriptionWithHtml"
                // when the former is blank.
                String htmlBody = getStringValueNotNull(itemJson, KEY_CONTENT_WITH_HTML, null);
                    if (Utils.Strings.isBlankString(htmlBody)) {
                        htmlBody = getStringValueNotNull(itemJson, KEY_DESCRIPTION_WITH_HTML, "");
                    }
                    String contentImageUrl = getStringValueNotNull(itemJson, KEY_CONTENT_IMG_URL, null);
                    if (!Utils.Strings.isBlankString(contentImageUrl)) {
                        // Example: contentImageUrl "x.png" and body "<p>Hi</p>" give "<img
                        // border="0" width="100%" src="x.png" alt="" /><br/><br/><p>Hi</p>".
                        htmlBody = "<img border=\"0\" width=\"100%\" src=\"" + contentImageUrl
                                + "\" alt=\"\" /><br/><br/>" + htmlBody;
                    }
                parsedItem.mManipulatedHtml = htmlBody;
            }
            
            return parsedItem;
        }

        @Override
        public List<IBlogFeedItemData> getItems() {
            // Returns the live list that later loads clear or extend, not a snapshot.
            return mBlogFeedItemsList;
        }

        /**
         * Used as base of a blog entry.
         *
         */
        private static class BlogFeedItemDataImpl implements IBlogFeedItemData {
                
            /* Members */
            private String   mTitle;
            private String   mImageUrl;
            private String   mDescription;
            /**
             * HTML built by parseItem from the content or description HTML, with the content image
             * prepended when present.
             */
            private String   mManipulatedHtml;
            private ShareInfo mShareInfo;
            private String   mLink;
            /**
             * Value of "datetime" as a long, 0 when the key is missing.
             */
            private long     mDateTime;
            /**
             * Null when the item JSON had no "geo" object.
             */
            private BlogFeedItemGeoDataImpl mGeo;

            
            @Override
            public String getTitle() {
                return mTitle;
            }

            @Override
            public String getDescription() {
                return mDescription;
            }

            @Override
            public String getManipulatedHtml() {
                return mManipulatedHtml;
            }

            @Override
            public String getImageUrl() {
                return mImageUrl;
            }

            @Override
            public String getLink() {
                return mLink;
            }

            @Override
            public long getDateTime() {
                return mDateTime;
            }
            
            @Override
            public ShareInfo getShareInfo() {
                return mShareInfo;
            }

            @Override
            public IGeoLocation getGeo() {
                return mGeo;
            }
            
            /**
             * Coordinates are written directly by parseItem and default to 0 when "lat" or "long"
             * is missing.
             */
            private static class BlogFeedItemGeoDataImpl implements IGeoLocation {

                /* Members */
                private double mLatitude;
                private double mLongitude;

                @Override
                public double getLatitude() {
                    return mLatitude;
                }

                @Override
                public double getLongitude() {
                    return mLongitude;
                }    
            }
        }
    }
}
