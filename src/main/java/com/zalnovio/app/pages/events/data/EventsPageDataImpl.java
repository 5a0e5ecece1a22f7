/*
 * Turns an events page's JSON into feed objects and loads each feed's events from a calendar
 * service. The constructor reads "meta": the layout number and, for every view of every item, one
 * feed holding the item's id and type plus the view's title, since/until bounds and extraInfo. The
 * since and until bounds come from getEventTime, which evaluates "$date" month formulas into epoch
 * seconds. Each feed sends those fields to the service and parses the response into event items
 * with owners, venues and times. Which load method was called decides whether the feed's stored
 * list is replaced or extended.
 */
package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page data whose feeds are all built once in the constructor; mLayout and mViews are not changed
 * afterwards.
 */
public class EventsPageDataImpl extends PageDataImpl<IEventsPageData.IEventsFeedData> implements IEventsPageData{
	private static final String TAG = "EventsPageDataImpl";
	private int mLayout;
	private List<IEventsFeedData> mViews;

	private static class OwnerImpl implements IOwner {
		private String mId;
		private String mImageUrl;
		private String mName;

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		public String getName() {
			return mName;
		}
	}

	/**
	 * Built only by parseTimes: start and end times are epoch milliseconds after fixTime, and each
	 * hour stays null when the JSON has no start or end object or its localTime is missing.
	 */
	private static class EventTimeImpl implements IEventTime {
		private long mStartTime;
		private long mEndTime;
		private EventHour mStartHour;
		private EventHour mEndHour;

		@Override
		public long getStartTime() {
			return mStartTime;
		}

		@Override
		public long getEndTime() {
			return mEndTime;
		}

		@Override
		public EventHour getStartLocal() {
			return mStartHour;
		}

		@Override
		public EventHour getEndLocal() {
			return mEndHour;
		}

	}

	public EventsPageDataImpl(JSONObject pageDataJson){
		super(pageDataJson);

		JSONObject metaData = pageDataJson.optJSONObject("meta");
		mLayout = 0;

		if (metaData != null){
			mLayout = metaData.optInt("pageLayout", 0);

			JSONArray itemJsonArr = metaData.optJSONArray("items");
			// If "meta" has no "items" array, there are no views. If "meta" itself is missing,
			// mViews stays null and getFeeds returns null.
			int itemArrLen = null == itemJsonArr ? 0 : itemJsonArr.length();
			mViews = new LinkedList<IEventsFeedData>();

			for(int index = 0; index< itemArrLen; index++){
				JSONObject itemJson = itemJsonArr.optJSONObject(index);
				if (itemJson != null){
					String itemId = null;
					// These defaults remain when the item has no params, and are still copied into
					// each of its views.
					int itemType = -1;
					JSONObject params = itemJson.optJSONObject("params");
					if (params != null){
						itemType = params.optInt("type", -1);
						itemId = getStringValueNotNull(params, "id", null);
					}
					JSONArray views = itemJson.optJSONArray("views");
					if (views != null){

						int viewsLen = views.length();
						// Every view object becomes its own feed, so an item with three views
						// yields three feeds sharing one id and type; entries that are not objects
						// are skipped.
						for (int j = 0; j < viewsLen; j++) {
							JSONObject viewJson = views.optJSONObject(j);
							if (viewJson != null){
								EventsFeedDataImpl feedData = new EventsFeedDataImpl();
								feedData.mId = itemId;
								feedData.mType = itemType;
								feedData.mTitle = LocalizationManager.getInstance().getTranslatedString(
										getStringValueNotNull(viewJson, "title", null), null);

								// A since or until that is not a "$date" formula becomes -1 and is
								// sent to the service as it is.
								feedData.mSince =  getEventTime( getStringValueNotNull(viewJson, "since", null));
								feedData.mUntil =  getEventTime(getStringValueNotNull(viewJson, "until", null));

								feedData.mExtraInfo = viewJson.optJSONObject("extraInfo");
								mViews.add(feedData);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * One instance is reused for all terms of a formula, and each successful getSpan call
	 * overwrites its unit and value before getEventTime applies them.
	 */
	private static class DateSpan {
		boolean addition;
		int value;//number of units to add or subtract
		int unit;//Calendar field
	}

	/*
	 * The function handles simple calendar logic, e.g:
	 *  "$date-1m+2m": one month ago plus 2 months. Only months ('m') are supported.
	 */
	public static long getEventTime(String timeFormula){
		if (!Utils.Strings.isBlankString(timeFormula) && timeFormula.startsWith("$date")){
			Calendar current = Calendar.getInstance();
			current.set(Calendar.ZONE_OFFSET, 0);
			int pos = "$date".length();
			int nextPos;
			DateSpan date = new DateSpan();
			// For "$date-1m+2m" parsing starts at index 5: the first term returns 8 and subtracts
			// one month, the second returns 11 and adds two, and the third call runs off the end
			// of the string and returns -1, ending the loop.
			for(;;){
				nextPos = getSpan(timeFormula, pos, date);
				if (nextPos > -1){
					pos = nextPos;
					if (date.addition){
						current.add(date.unit, date.value);
					}
					else {
						current.add(date.unit, - date.value);
					}
				}
				else {
					break;
				}
			}
			// Dividing milliseconds by 1000 gives epoch seconds, the unit sent to the service as
			// since and until; a blank or non-"$date" formula returns -1 instead.
			return current.getTimeInMillis()/1000;
		}
		return -1;
	}

	/**
	 * Reads one term at start, made of a sign character, decimal digits and a unit letter, and
	 * returns the index just after the unit, or -1 when no term can be read.
	 */
	private static int getSpan(String formula, int start, DateSpan span) {
		if (Utils.Strings.isBlankString(formula)){
			return -1;
		}
		try {
			if (formula.charAt(start) == '-') {
				span.addition = false;
			}
			else if (formula.charAt(start) == '+') {
				span.addition = true;
			}
			int pos = start + 1;
			int value = 0;
			// Reading past the last character throws StringIndexOutOfBoundsException, which the
			// catch turns into -1, so a term ending in digits such as "+3" applies nothing and
			// stops evaluation.
			while (formula.charAt(pos) != 0) {
				if (formula.charAt(pos) >= '0' && formula.charAt(pos) <= '9') {
					// Digits accumulate in base 10, so "12m" gives 12; a term with no digits gives
					// 0.
					value = value * 10 + (formula.charAt(pos) - '0');
					pos++;
				}
				else {
					break;
				}
			}
			if (formula.charAt(pos) != 0) {
				int type = -1;
				switch (formula.charAt(pos)) {
					case 'm':
						type = Calendar.MONTH;
						break;
					// Any unit other than 'm' leaves type at -1, so the term is rejected and
					// evaluation stops there, keeping the months already applied.
					default:
						break;
				}
				if (type != -1) {
					span.unit = type;
					span.value = value;

					return pos + 1;
				}
			}
		} catch (Exception e){
		}
		return -1;
	}

	public int getLayout(){
		return mLayout;
	}

	public List<IEventsFeedData> getFeeds(){
		return mViews;
	}

	/**
	 * Built only by parseItem; getTime and getTimeZoneOffset come from the start hour of the first
	 * entry in times and stay 0 when there is none.
	 */
	private static class EventsFeedItemDataImpl implements IEventsFeedItemData {
		private String mTitle;
		private String mDescription;
		private String mHTMLDescription;
		private String mImage;
		private String mLocation;
		private IVenue mVenue;
		private List<IEventTime> mTimes;
		private boolean mAllDayEvent;
		private long mEventTime;
		private int mTimeZoneOffset;
		private String mTicketUrl;
		private IOwner mOwner;
		private SocialInfo mSocialInfo;

		@Override
		public boolean isAllDayEvent() {
			return mAllDayEvent;
		}

		@Override
		public long getTime() {
			return mEventTime;
		}

		@Override
		public int getTimeZoneOffset() {
			return mTimeZoneOffset;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDescription(){
			return mDescription;
		}

		@Override
		public String getDecoratedDescription(){
			return mHTMLDescription;
		}

		@Override
		public String getImageUrl() {
			return mImage;
		}

		@Override
		public String getLocation() {
			return mLocation;
		}

		@Override
		public List<IEventTime> getTimes() {
			return mTimes;
		}

		@Override
		public IVenue getVenue() {
			return mVenue;
		}

		@Override
		public SocialInfo getSocialInfo() {
			return mSocialInfo;
		}

		@Override
		public IOwner getOwner() {
			return mOwner;
		}

		@Override
		public String getTicketUrl() {
			return mTicketUrl;
		}

		@Override
		public String toString() {
			return getTitle();
		}
	}

	/**
	 * Latitude and longitude are 0 when absent; parseVenue discards the whole venue when it has no
	 * address text and both coordinates read as 0.
	 */
	private static class VenueImpl implements IVenue {
		private String mCity;
		private String mCountry;
		private String mState;
		private String mStreet;
		private double mLat;
		private double mLon;

		@Override
		public String getCity() {
			return mCity;
		}

		@Override
		public String getCountry() {
			return mCountry;
		}

		@Override
		public String getState() {
			return mState;
		}

		@Override
		public String getStreet() {
			return mStreet;
		}

		@Override
		public double getLat() {
			return mLat;
		}

		@Override
		public double getLon() {
			return mLon;
		}

	}
	/**
	 * One feed per page view; mEventsFeedItemsList holds the loaded items and mNextUrl the paging
	 * URL from the most recent response, both shared by the three load methods.
	 */
	private static class EventsFeedDataImpl implements IEventsFeedData {
		private static final String EVENTS_SERVICE_NAME = "CMS_CALENDAR_GET";
		private static final String KEY_RESULT_DATA = "data";
		private String mTitle;
		private String mId;
		private int mType;
		private long mSince;
		private long mUntil;
		private JSONObject mExtraInfo;
		private String mNextUrl;
		private List<IEventsFeedItemData> mEventsFeedItemsList = new LinkedList<IEventsFeedItemData>();

		public EventsFeedDataImpl(){
		}

		@Override
		public String getTitle(){
			return mTitle;
		}

		@Override
		public int getFeedItemsCount() {
			return mEventsFeedItemsList == null ? 0 : mEventsFeedItemsList.size();
		}

		@Override
		public IEventsFeedItemData getFeedItem(int itemIndex) {
			return mEventsFeedItemsList == null ? null : mEventsFeedItemsList.get(itemIndex);
		}

		@Override
		public void getFeedInitialItems(final IPageFeedCallback<Void, IEventsFeedItemData> callback) {
			getFeedItemsInner(new IPageFeedCallback<Void, IEventsFeedItemData>(){
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
											   List<IEventsFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null){
						mEventsFeedItemsList.clear();
						mEventsFeedItemsList.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, false, false);
		}

		@Override
		public void refreshFeedItems(final IPageFeedCallback<Void, IEventsFeedItemData> callback) {
			getFeedItemsInner(new IPageFeedCallback<Void, IEventsFeedItemData>(){
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
												   List<IEventsFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null) {
						mEventsFeedItemsList.clear();
						mEventsFeedItemsList.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, true, false);
		}

		@Override
		public void getFeedNextItems(final IPageFeedCallback<Void, IEventsFeedItemData> callback) {
			getFeedItemsInner(new IPageFeedCallback<Void, IEventsFeedItemData>(){
				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
											   List<IEventsFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList != null){
						mEventsFeedItemsList.addAll(feedItemsList);
					}
					callback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				}
			}, false, true);
		}

		private void getFeedItemsInner(final IPageFeedCallback<Void, IEventsFeedItemData> callback,
									   boolean forceNetwork, boolean useOverrideUrl) {
			JSONObject params = new JSONObject();
			try {
				params.put("id", mId);
				params.put("type", mType);
				// The take and skip values are fixed at 10 and 0, so later pages are reached only
				// through the override URL.
				params.put("take", 10);
				params.put("skip", 0);
				params.put("since", mSince);
				params.put("until", mUntil);
				// A view without "extraInfo" sends "null".
				params.put("extraInfo", String.valueOf(mExtraInfo));
			} catch (JSONException e){
				// A failed put is only logged, and the request is still sent with the params added
				// so far.
				Utils.Log.e(TAG, "Error while inserting params: ", e);
			}
			try {
				IServices servicesModule = Injector.getInstance().inject(IServices.class);
				// The caller's callback is reached on success, on service failure, or through the
				// catch below when injection or execution throws; both failure paths pass null
				// items and hasMore false.
				servicesModule.executeService(EVENTS_SERVICE_NAME, params, new CallBack<JSONObject>(){

					@Override
					public void success(JSONObject result) {
						List<IEventsFeedItemData> feedItemsList = parseFeedsResult(result.optJSONObject(KEY_RESULT_DATA));
						// The hasMore flag is true whenever the response carried a paging object,
						// because parseFeedsResult then leaves mNextUrl non-null.
						callback.getFeedItemsResult(null, feedItemsList, mNextUrl != null);
					}

					@Override
					public void fail(String errorMsg) {
						callback.getFeedItemsResult(null, null, false);
					}
				}, null, (forceNetwork ? IServices.EXEC_TYPE_FORCE_NETWORK : IServices.EXEC_TYPE_HIT_AND_RUN_SILENT), (useOverrideUrl ? mNextUrl : null));
			} catch (Exception e){
				Utils.Log.e(TAG, "error when trying to execute service", e);
				callback.getFeedItemsResult(null, null, false);
			}
		}

		private List<IEventsFeedItemData> parseFeedsResult(JSONObject resultJson) {
			List<IEventsFeedItemData> items = null;
			// Reset before reading, so a response without paging clears the URL and ends paging.
			mNextUrl = null;
			JSONObject pagingObj = resultJson.optJSONObject("paging");
			if (pagingObj != null) {
				mNextUrl = pagingObj.optString("nextUrl", "");
			}
			// No items array gives a null result, which the load callbacks treat like a failure by
			// leaving the stored list unchanged.
			JSONArray itemsArray = resultJson.optJSONArray("items");
			if (itemsArray != null) {
				int itemsArrLength = itemsArray.length();
				items = new LinkedList<IEventsFeedItemData>();
				for (int index = 0; index < itemsArrLength; index++) {
					IEventsFeedItemData newItemData = parseItem(itemsArray.optJSONObject(index));
					if (newItemData != null){
						items.add(newItemData);
					}
				}
			}
			return items;
		}

		private static IEventsFeedItemData parseItem(JSONObject itemJson) {
			EventsFeedItemDataImpl item = null;
			if (itemJson != null){
				item = new EventsFeedItemDataImpl();
				item.mTitle = getStringValueNotNull(itemJson, "title", "");
				item.mDescription = getStringValueNotNull(itemJson, "descriptionPlainText", "");
				item.mHTMLDescription = getStringValueNotNull(itemJson, "description", "");
				item.mImage = getStringValueNotNull(itemJson, "imageUrl", "");
				item.mLocation = getStringValueNotNull(itemJson, "location", "");
				item.mVenue = parseVenue(itemJson.optJSONObject("venue"));
				item.mAllDayEvent = itemJson.optBoolean("isAllDayEvent", false);
				item.mTimes = parseTimes(itemJson.optJSONArray("times"));
				// Only the first time entry sets the item's time and offset, and only when it has
				// a start hour; otherwise both stay 0.
				if (item.mTimes != null && item.mTimes.size() > 0){
					IEventTime timeEvent = item.mTimes.get(0);
					if (timeEvent.getStartLocal() != null){
						item.mEventTime = timeEvent.getStartLocal().getLocalTime();
						item.mTimeZoneOffset = timeEvent.getStartLocal().getTimeZoneOffset();
					}
				}
				item.mTicketUrl = parseTicketUrl(itemJson.optJSONObject("meta"));
				item.mOwner = parseOwner(itemJson.optJSONObject("owner"));
				item.mSocialInfo = SocialInfo.build(itemJson.optJSONObject("socialInfo"));
			}
			return item;
		}

		private static String parseTicketUrl(JSONObject jsonObject) {
			String ticketUrl = null;
			if (jsonObject != null) {
				ticketUrl = getStringValueNotNull(jsonObject, "ticketUrl", null);
			}
			return ticketUrl;
		}

		private static IOwner parseOwner(JSONObject jsonObject) {
			OwnerImpl ownerIns = null;
			if (jsonObject != null){
				ownerIns = new OwnerImpl();
				ownerIns.mId = getStringValueNotNull(jsonObject, "id", "");
				ownerIns.mImageUrl = getStringValueNotNull(jsonObject, "imageUrl", "");
				ownerIns.mName = getStringValueNotNull(jsonObject, "name", "");
			}
			return ownerIns;
		}

		private static List<IEventTime> parseTimes(JSONArray jsonArray) {
			List<IEventTime> timesList = null;
			if(jsonArray != null){
				int length = jsonArray.length();
				if (length > 0){
					timesList = new ArrayList<IEventTime>();
					for(int index = 0; index< length; index++){
						JSONObject data = jsonArray.optJSONObject(index);
						if (data != null){
							EventTimeImpl timeIns = new EventTimeImpl();
							// A missing startTime or endTime reads as 0, which fixTime returns
							// unchanged.
							timeIns.mStartTime = fixTime(data.optLong("startTime", 0));
							timeIns.mEndTime = fixTime(data.optLong("endTime", 0));
							JSONObject time = data.optJSONObject("start");
							if (time != null){
								long localTime = time.optLong("localTime", -1);
								int timeOffset = time.optInt("timeZoneOffset", 0);

								// A localTime of -1, the default for a missing value, leaves the
								// hour null.
								if (localTime != -1) {
									timeIns.mStartHour = new IEventTime.EventHour(fixTime(localTime), timeOffset);
								}
							}
							time = data.optJSONObject("end");
							if (time != null){
								long localTime = time.optLong("localTime", -1);
								int timeOffset = time.optInt("timeZoneOffset", 0);
								if (localTime != -1) {
									timeIns.mEndHour = new IEventTime.EventHour(fixTime(localTime), timeOffset);
								}
							}
							timesList.add(timeIns);
						}
					}
				}
			}
			return timesList;
		}

		/**
		 * Seconds become milliseconds, and the device zone's offset at that instant is subtracted:
		 * 1700000000 on a device at UTC+2 gives 1700000000000 - 7200000 = 1699992800000. Zero and
		 * negative values are returned unchanged and unscaled.
		 */
		private static long fixTime(long time){
			//The time values that are received from the server are supposed to be GMT.
			//The java Dated/Calendar/etc treat timezone as related to the device setting (currently)
			//So we fix the time to be the same as the one from the server in the following way:
			long gmt = time;
			if (time > 0) {
				gmt = time * 1000;
				gmt -= TimeZone.getDefault().getOffset(gmt);
			}
			return gmt;
		}

		private static IVenue parseVenue(JSONObject jsonObject) {
			VenueImpl venue = null;
			if (jsonObject != null){
				venue = new VenueImpl();
				venue.mCity = getStringValueNotNull(jsonObject, "city", null);
				venue.mCountry = getStringValueNotNull(jsonObject, "country", null);
				venue.mState = getStringValueNotNull(jsonObject, "state", null);
				venue.mStreet = getStringValueNotNull(jsonObject, "street", null);
				venue.mLat = jsonObject.optDouble("lat", 0);
				venue.mLon = jsonObject.optDouble("long", 0);
				// Reading the coordinates with optInt truncates them, so lat 0.4 and long -0.7
				// both read as 0 and such a venue with no address text is dropped.
				if (venue.mCountry == null && venue.mCity == null && venue.mStreet == null && venue.mState == null) {
					try  {
						int lat = jsonObject.optInt("lat", 0);
						int lon = jsonObject.optInt("long", 0);
						if (lat == 0 && lon == 0) {
							// no real Venue information
							venue = null;
						}
					} catch (Exception e) {

					}
				}
			}
			return venue;
		}

		@Override
		public List<IEventsFeedItemData> getItems() {
			return mEventsFeedItemsList;
		}
	}
}
