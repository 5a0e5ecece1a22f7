/*
 * Turns an audio page's JSON configuration into a list of album feeds, and loads each album's
 * tracks through the CMS_MEDIA_AUDIO_GET service. The constructor reads the layout and the album
 * entries from the page's meta object. It gives each album its request params and a cover URL
 * built from the CMS_MEDIA_ART_GET service map entry. Each album feed serves three loads that
 * share one request path: the initial load and the refresh replace the tracks it holds, while the
 * next-page load appends to them and goes to the next URL kept from the previous response. Each
 * response is parsed into a new header-only feed and a list of track items, which reach the
 * caller's callback with a has-more flag.
 */
package com.zalnovio.app.pages.audio.data;

import android.util.Pair;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data whose layout and albums are fixed once by the constructor; the albums load their own
 * tracks on request.
 */
public class AudioPageDataImpl extends PageDataImpl<IAudioPageData.IAudioFeedData> implements IAudioPageData {

    /**
     * Layout used when the page has no meta object or meta lacks a usable layout value.
     */
    private static final int DEFAULT_LAYOUT = 0;

    private static final String ALBUM_URL_KEY = "url";
    private static final String FEED_PARAMS_KEY = "params";
    private static final String ALBUM_TITLE_KEY = "title";
    private static final String FEEDS_ARR_KEY = "items";

    private static final String KEY_RESULT_DATA = "data";

    /**
     * One track, filled field by field by parseItem; it has no setters, so the enclosing class's
     * code is its only writer.
     */
    private static class AudioFeedItemDataImpl implements IAudioFeedData.IAudioFeedItemData {

        private String mTitle;
        private String mDescription;
        private String mLink;
        private int mIndex;
        private String mBuyLink;

        private static class AudioFeedItemGeoDataImpl implements IGeoLocation{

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

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public String getBuyLink() {
           return mBuyLink;
        }

        @Override
        public int getIndex() {
            // Position of the track within the response that carried it, counted from 0, not its
            // position in the whole held list.
            return mIndex;
        }

        @Override
        public String getLink() {
            return mLink;
        }

    }

    /**
     * One album feed; instances built by the page hold the request inputs (and the author of the
     * last response), while instances built by parseFeedResult carry only header fields.
     */
    public static class AudioFeedDataImpl implements IAudioFeedData {

        private static final String PARAM_SKIP = "skip";
        private static final String PARAM_TAKE = "take";
        private static final String PARAM_ALBUM_URL = "url";
        private static final String PARAM_PARAMS = "params";

        /**
         * Every request asks for 25 items from offset 0; later pages are reached through the next
         * URL, not by raising skip.
         */
        private static final int INITIAL_TAKE = 25;

        private static final String KEY_ITEM_STREAM_URL = "url";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_FEED_AUTHOR = "author";

        private static final String KEY_ITEM_TITLE = "title";
        private static final String KEY_IMG_URL = "imageUrl";
        private static final String KEY_FEED_TITLE = "title";
        private static final String KEY_ITEMS_ARR = "items";
        private static final String KEY_ITEM_STREAM = "stream";
        private static final String KEY_PAGING = "paging";
        private static final String KEY_NEXT_URL = "nextUrl";
        private static final String MEDIA_AUDIO_GET_SERVICE_NAME = "CMS_MEDIA_AUDIO_GET";
        private static final String KEY_ITEM_PURCHASE = "purchase";
        private static final String KEY_ITEM_PURCHASE_URL = "url";
        private static final String KEY_ITEM_PURCHASE_METHODS = "methods";

        private String mTitle;
        private String mDescription;
        private String mImageUrl;
        private String mAuthor;
        private String mUrl;
        /**
         * Next-page URL of the most recent response, reset on every parse; it drives both the
         * has-more flag and the target of getFeedNextItems.
         */
        private String mNextUrl;
        private JSONObject mParams;
        /**
         * Tracks held for this album and read by getFeedItemsCount and getFeedItem; initial loads
         * and refreshes replace them, next-page loads append to them.
         */
        private List<IAudioFeedData.IAudioFeedItemData> mAudioFeedItemsList = new ArrayList<IAudioFeedData.IAudioFeedItemData>();

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public String getAuthor() {
            return mAuthor;
        }

        @Override
        public String getDescription() {
            return mDescription;
        }

        @Override
        public void getFeedInitialItems(final IPageFeedCallback<IAudioFeedData, IAudioFeedData.IAudioFeedItemData> callback) {
            // Not forced to the network, and no override URL is passed, so the request goes to the
            // service's own URL.
            getFeedItemsInner(new IPageFeedCallback<IAudioFeedData, IAudioFeedData.IAudioFeedItemData>() {
                @Override
                public void getFeedItemsResult(IAudioFeedData pageFeedHeaderData,
                                               List<IAudioFeedData.IAudioFeedItemData> feedItemsList, boolean hasMore) {

                    // The initial items replace the held ones, as a refresh does.
                    if (feedItemsList != null) {
                        mAudioFeedItemsList.clear();
                        mAudioFeedItemsList.addAll(feedItemsList);
                    }

                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
                }
            }, false, false);
        }

        @Override
        public void refreshFeedItems(final IPageFeedCallback<IAudioFeedData, IAudioFeedData.IAudioFeedItemData> callback) {
            // Same request as the initial load, but with the network-forcing execution type.
            getFeedItemsInner(new IPageFeedCallback<IAudioFeedData, IAudioFeedData.IAudioFeedItemData>() {
                @Override
                public void getFeedItemsResult(IAudioFeedData pageFeedHeaderData,
                                               List<IAudioFeedData.IAudioFeedItemData> feedItemsList, boolean hasMore) {

                    // A failed request reports null items and leaves the held tracks untouched,
                    // while a response with an empty items array still clears them.
                    if (feedItemsList != null) {
                        mAudioFeedItemsList.clear();
                        mAudioFeedItemsList.addAll(feedItemsList);
                    }

                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
                }
            }, true, false);
        }

        @Override
        public void getFeedNextItems(final IPageFeedCallback<IAudioFeedData, IAudioFeedData.IAudioFeedItemData> callback) {
            // Sent to the last response's next URL; before any response that URL is null, so this
            // fetches the first page again but appends it.
            getFeedItemsInner(new IPageFeedCallback<IAudioFeedData, IAudioFeedData.IAudioFeedItemData>() {
                @Override
                public void getFeedItemsResult(IAudioFeedData pageFeedHeaderData,
                                               List<IAudioFeedData.IAudioFeedItemData> feedItemsList, boolean hasMore) {

                    if (feedItemsList != null) {
                        mAudioFeedItemsList.addAll(feedItemsList);
                    }

                    callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
                }
            }, false, true);
        }

        @Override
        public int getFeedItemsCount() {
            return mAudioFeedItemsList == null ? 0 : mAudioFeedItemsList.size();
        }

        @Override
        public IAudioFeedItemData getFeedItem(int itemIndex) {
            // Valid indexes run from 0 to getFeedItemsCount() - 1; any other index makes List.get
            // throw IndexOutOfBoundsException.
            return mAudioFeedItemsList.get(itemIndex);
        }

        /**
         * Shared request path of all three loads. It builds the same params each time and runs the
         * service. Success becomes parsed items and a header; failure, or an exception thrown by
         * the call, becomes a null result with hasMore false.
         */
        private void getFeedItemsInner(final IPageFeedCallback<IAudioFeedData, IAudioFeedData.IAudioFeedItemData> callback, boolean forceNetwork, boolean useOverrideUrl) {

            JSONObject params = new JSONObject();
            try {
                params.put(PARAM_TAKE, INITIAL_TAKE);
                params.put(PARAM_SKIP, 0);
                // If mUrl is null, org.json's put removes the key, so the request then carries no
                // url entry.
                params.put(PARAM_ALBUM_URL, mUrl);
                // An album without a "params" object sends empty params.
                params.put(PARAM_PARAMS, mParams != null ? mParams.toString() : "{}");
            } catch (JSONException e) {
            }
            try {
                Injector.getInstance().inject(IServices.class).executeService(MEDIA_AUDIO_GET_SERVICE_NAME, params, new CallBack<JSONObject>() {

                    @Override
                    public void success(JSONObject result) {
                        Pair<List<IAudioFeedData.IAudioFeedItemData>, AudioFeedDataImpl> parsedResult = parseFeedResult(result.optJSONObject(KEY_RESULT_DATA));
                        // hasMore is read after parsing, so it reflects this response: one without
                        // a paging object leaves mNextUrl null and hasMore false.
                        callback.getFeedItemsResult(parsedResult.second, parsedResult.first, mNextUrl != null);
                    }

                    @Override
                    public void fail(String errorMsg) {
                        // A null header and null items tell the load wrappers to keep their held
                        // tracks.
                        callback.getFeedItemsResult(null, null, false);
                    }
                }, null, forceNetwork?IServices.EXEC_TYPE_FORCE_NETWORK:IServices.EXEC_TYPE_HIT_AND_RUN_SILENT, useOverrideUrl?mNextUrl:null);
            } catch (Exception e) {
                callback.getFeedItemsResult(null, null, false);
            }
        }

        private Pair<List<IAudioFeedData.IAudioFeedItemData>, AudioFeedDataImpl> parseFeedResult(JSONObject resultJson) {

            List<IAudioFeedData.IAudioFeedItemData> feedItemsList = null;

            // Cleared first so that a response without paging ends the chain instead of reusing
            // the previous next URL.
            mNextUrl = null;
            JSONObject pagingObj = resultJson.optJSONObject(KEY_PAGING);
            if (pagingObj != null) {
                mNextUrl = getStringValueNotNull(pagingObj, KEY_NEXT_URL, "");
            }

            AudioFeedDataImpl headerData = new AudioFeedDataImpl();
            headerData.mTitle = getStringValueNotNull(resultJson, KEY_FEED_TITLE, "");
            headerData.mImageUrl = getStringValueNotNull(resultJson, KEY_IMG_URL, "");
            // The album's own feed keeps the author too: the track details read it there.
            headerData.mAuthor = mAuthor = getStringValueNotNull(resultJson, KEY_FEED_AUTHOR, "");
            headerData.mDescription = getStringValueNotNull(resultJson, KEY_DESCRIPTION, "");

            JSONArray itemsJsonArr = resultJson.optJSONArray(KEY_ITEMS_ARR);
            if (itemsJsonArr != null) {
                int itemsArrLen = itemsJsonArr.length();
                // Stays null when the response has no items array, which the load wrappers treat
                // as no change.
                feedItemsList = new LinkedList<IAudioFeedData.IAudioFeedItemData>();
                for (int i = 0; i < itemsArrLen ; i++) {
                    // Each item gets the feed title as its fallback title and its array position
                    // as its index; for example, the first item of a next-page response gets index
                    // 0 though it lands after 25 held tracks.
                    IAudioFeedData.IAudioFeedItemData newItemData = parseItem(itemsJsonArr.optJSONObject(i), getStringValueNotNull(resultJson, KEY_FEED_TITLE, ""), i);
                    feedItemsList.add(newItemData);
                }
            }

           return new Pair<List<IAudioFeedData.IAudioFeedItemData>, AudioFeedDataImpl>(feedItemsList, headerData);
        }

        private IAudioFeedData.IAudioFeedItemData parseItem(JSONObject itemJson, String feedTitle, int index) {
            AudioFeedItemDataImpl parsedItem = new AudioFeedItemDataImpl();
            // A null array entry still yields an item, with null strings and index 0.
            if (itemJson != null) {
                parsedItem.mTitle = getStringValueNotNull(itemJson, KEY_ITEM_TITLE, feedTitle);
                parsedItem.mDescription = getStringValueNotNull(itemJson, KEY_DESCRIPTION, "");
                parsedItem.mLink = getStringValueNotNull(itemJson.optJSONObject(KEY_ITEM_STREAM), KEY_ITEM_STREAM_URL, "");
                parsedItem.mIndex = index;
                parsedItem.mBuyLink = "";
                JSONObject purchase = itemJson.optJSONObject(KEY_ITEM_PURCHASE);
                if (purchase != null) {
                    JSONArray purchaseMethods = purchase.optJSONArray(KEY_ITEM_PURCHASE_METHODS);
                    if (purchaseMethods != null && purchaseMethods.length() > 0) {
                        // Only the first purchase method is used: its url goes through
                        // UrlGenerator with no params, and without a usable method the buy link
                        // stays empty.
                        JSONObject firstMethod = purchaseMethods.optJSONObject(0);
                        if (firstMethod != null) {
                            String url = getStringValueNotNull(firstMethod, KEY_ITEM_PURCHASE_URL, "");
                            parsedItem.mBuyLink = UrlGenerator.getInstance().generateUrl(url, null);
                        }
                    }
                }
            }
            return parsedItem;
        }
    }

    private int mLayout;

    /**
     * Albums in config order; stays null when the page JSON has no meta object, since the list is
     * only created inside that branch.
     */
    private List<IAudioFeedData> mAlbumsList;

    public AudioPageDataImpl(JSONObject pageDataJson) {
        super(pageDataJson);

        JSONObject metaJson = pageDataJson.optJSONObject(META_KEY);

        mLayout = DEFAULT_LAYOUT;

        if (metaJson != null) {

            // Falls back to the default when meta lacks a usable layout value.
            mLayout = metaJson.optInt(PAGE_LAYOUT_KEY, DEFAULT_LAYOUT);

            JSONArray feedsJsonArr = metaJson.optJSONArray(FEEDS_ARR_KEY);

            // feedsJsonArr is null when meta has no "items" array: the page then has no feeds.
            int feedsArrLength = feedsJsonArr == null ? 0 : feedsJsonArr.length();

            mAlbumsList= new LinkedList<IAudioFeedData>();

            for (int i = 0; i < feedsArrLength ; i++) {

                AudioFeedDataImpl newAlbumFeed = new AudioFeedDataImpl();
                newAlbumFeed.mTitle = ""; //in case the title is missing from the page config
                newAlbumFeed.mImageUrl = ""; //in case the image is missing from the page config

                JSONObject albumJson = feedsJsonArr.optJSONObject(i);

                if (albumJson != null) {

                    newAlbumFeed.mTitle = getStringValueNotNull(albumJson, ALBUM_TITLE_KEY, "");
                    // The album's params object is kept for every audio request; its url entry
                    // names the album to both the audio and the art services.
                    newAlbumFeed.mParams = albumJson.optJSONObject(FEED_PARAMS_KEY);
                    newAlbumFeed.mUrl = getStringValueNotNull(newAlbumFeed.mParams, ALBUM_URL_KEY, "");

                    // Cover art params pair the album URL with empty params, unlike audio
                    // requests, which send the album's own params.
                    JSONObject mediaArtParams = new JSONObject();
                    try{
                        mediaArtParams.put(AudioFeedDataImpl.PARAM_ALBUM_URL, newAlbumFeed.mUrl);
                        mediaArtParams.put(AudioFeedDataImpl.PARAM_PARAMS, "{}");
                    } catch (JSONException e) {
                    }

                    IServiceMap.IServiceMapEntry smEntry = Injector.getInstance().inject(IServiceMap.class).getServiceEntry("CMS_MEDIA_ART_GET");
                    // The cover URL is built once here from the service map's CMS_MEDIA_ART_GET
                    // URL; feed loads don't change it, as their header feeds take imageUrl from
                    // the response instead.
                    newAlbumFeed.mImageUrl = UrlGenerator.getInstance().generateUrl(smEntry.getUrl(), mediaArtParams);

                }

                // Inserting at i appends, since the list already holds exactly i albums at this
                // point.
                mAlbumsList.add(i, newAlbumFeed);

            }
        }
    }

    @Override
    public int getLayout() {
        return mLayout;
    }

    @Override
    public List<IAudioFeedData> getFeeds() {
        // Returns the held list itself, not a copy.
        return mAlbumsList;
    }

}
