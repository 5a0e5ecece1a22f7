/*
 * Parses an About Us page's JSON into read-only feed objects, all at construction time. The outer
 * constructor walks meta.items and builds one feed per object. Each feed reads its profile strings
 * and social links, then turns every entry of its list array into a detail item: it looks up the
 * entry's dataType in a static table of class names and instantiates that class reflectively with
 * the entry's JSON. Detail items share icon, title and type parsing in an abstract base, and each
 * subclass reads its own data object as plain or HTML text, a joined string list, or opening
 * hours. Because everything is built up front, later getters just return stored values.
 */
package com.zalnovio.app.pages.aboutus.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutUsDataImpl extends PageDataImpl<IAboutUsPageData.IAboutUsFeedData> implements IAboutUsPageData {

    private static final String TAG = "AboutUsDataImpl";

    private static final String ITEMS_ARR_KEY = "items";
    private static final String TITLE_KEY = "title";
    private static final String DATA_TYPE_KEY = "dataType";

    private List<IAboutUsPageData.IAboutUsFeedData> mScreens;

    /**
     * Builds one feed per JSON object in meta.items, skipping entries that are not objects. When
     * meta is missing, mScreens stays null and getFeeds returns null. When meta exists but has no
     * items array, the list is empty.
     */
    public AboutUsDataImpl(JSONObject jsonObject) {
        super(jsonObject);
        JSONObject metaJson = jsonObject.optJSONObject("meta");
        JSONArray screensJsonArr = null;
        if (metaJson != null) {
            screensJsonArr = metaJson.optJSONArray(ITEMS_ARR_KEY);
            int screensArrLen = null == screensJsonArr ? 0 : screensJsonArr.length();
            mScreens = new LinkedList<IAboutUsPageData.IAboutUsFeedData>();
            for (int screenIndex = 0; screenIndex < screensArrLen; screenIndex++) {
                // optJSONObject gives null for strings, numbers or nulls in the array, so feed
                // positions can differ from JSON positions: [obj, 5, obj] yields two feeds at
                // indexes 0 and 1.
                JSONObject currentFeedData = screensJsonArr.optJSONObject(screenIndex);
                if (currentFeedData != null) {
                    mScreens.add(new AboutUsFeedDataImpl(currentFeedData));
                }
            }
        }
    }

    @Override
    public int getLayout() {
        return 0;
    }

    @Override
    public List<IAboutUsPageData.IAboutUsFeedData> getFeeds() {
        return mScreens;
    }

    /**
     * Built from one meta.items object; its parsed detail items serve as the feed's items through
     * getFeedItemsCount and getFeedItem.
     */
    private static class AboutUsFeedDataImpl implements IAboutUsPageData.IAboutUsFeedData {

        private static final String IMG_URL_KEY = "imgUrl";
        private static final String NAME_KEY = "name";
        private static final String ABOUT_KEY = "about";
        private static final String DESCRIPTION_KEY = "description";
        private static final String LIST_KEY = "list";
        private static final String BUTTONS_KEY = "buttons";
        private static final String BUTTON_FACEBOOK_KEY = "facebook";
        private static final String BUTTONS_TWITTER_KEY = "twitter";
        private static final String BUTTONS_LINKED_IN_KEY = "linkedin";
        private static final String BUTTONS_EMAIL_KEY = "email";
        private static final String BUTTONS_WEBSITE_KEY = "webSite";

        private String imgUrl;
        private String name;
        private String title;
        private String about;
        private String description;
        private String actionButtonFacebook;
        private String actionButtonTwitter;
        private String actionButtonLinkedIn;
        private String actionButtonEmail;
        private String actionButtonWebSite;
        private List<IAboutUsPageData.IAboutUsDetailItem> list;

        // Maps a detail item's data type to the class that parses it
        private static Map<String, String> factory;
        static {
            // Both "text" and "html" map to the same class, but the item keeps its original
            // dataType, so callers can still tell the two apart through getDataType.
            factory = new HashMap<>();
            factory.put("text", TextDetailItem.class.getName());
            factory.put("list", ListDetailItem.class.getName());
            factory.put("html", TextDetailItem.class.getName());
            factory.put("hours", HoursDetailItem.class.getName());
        }

        public AboutUsFeedDataImpl(JSONObject feedDataJson) {
            Utils.Log.i(TAG, "Init resource");
            imgUrl = getStringValueNotNull(feedDataJson, IMG_URL_KEY, "");
            name = getStringValueNotNull(feedDataJson, NAME_KEY, "");
            title = getStringValueNotNull(feedDataJson, TITLE_KEY, "");
            about = getStringValueNotNull(feedDataJson, ABOUT_KEY, "");
            description = getStringValueNotNull(feedDataJson, DESCRIPTION_KEY, "");
            final JSONObject buttons = feedDataJson.optJSONObject(BUTTONS_KEY);
            // The five action links are only assigned when a buttons object exists; without one
            // they all stay null rather than getting the "" fallback used for the profile strings.
            if (buttons != null) {
                actionButtonFacebook = getStringValueNotNull(buttons, BUTTON_FACEBOOK_KEY, "");
                actionButtonTwitter = getStringValueNotNull(buttons, BUTTONS_TWITTER_KEY, "");
                actionButtonLinkedIn = getStringValueNotNull(buttons, BUTTONS_LINKED_IN_KEY, "");
                actionButtonEmail = getStringValueNotNull(buttons, BUTTONS_EMAIL_KEY, "");
                actionButtonWebSite = getStringValueNotNull(buttons, BUTTONS_WEBSITE_KEY, "");
            }
            // Without a list array, list stays null; getFeedItemsCount then reports 0, and
            // getFeedItem returns null for every index.
            JSONArray detailsList = feedDataJson.optJSONArray(LIST_KEY);
            if (detailsList != null) {
                list = new LinkedList<>();
                int detailsCount = detailsList.length();
                for (int detailsIndex = 0; detailsIndex < detailsCount; detailsIndex++) {
                    final JSONObject currentDetailItem = detailsList.optJSONObject(detailsIndex);
                    if (currentDetailItem != null) {
                        // Entries whose dataType is absent or reads as the empty string are
                        // skipped before any reflection happens.
                        final String type = getStringValueNotNull(currentDetailItem, DATA_TYPE_KEY, "");
                        if (!"".equals(type)) {
                            try {
                                // factory.get returns null for an unmapped type such as "video",
                                // and Class.forName(null) then throws a NullPointerException; the
                                // catch below logs it and the loop moves on to the next entry.
                                Class<?> cl = Class.forName(factory.get(type));
                                // The mapped class must offer a public constructor taking exactly
                                // one JSONObject, and it receives the whole entry object, not just
                                // its data field.
                                Constructor<?> cons = cl.getConstructor(JSONObject.class);
                                IAboutUsPageData.IAboutUsDetailItem item = (IAboutUsDetailItem) cons.newInstance(currentDetailItem);
                                list.add(item);
                            } catch (Exception e) {
                                Utils.Log.e(TAG, "Error creating detail item: ", e);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public String getImageUrl() {
            return imgUrl;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getAbout() {
            return about;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getFacebookActionLink() {
            return actionButtonFacebook;
        }

        @Override
        public String getTwitterActionLink() {
            return actionButtonTwitter;
        }

        @Override
        public String getLinkedInActionLink() {
            return actionButtonLinkedIn;
        }

        @Override
        public String getEmailActionLink() {
            return actionButtonEmail;
        }

        @Override
        public String getWebSite() {
            return actionButtonWebSite;
        }

        @Override
        public void getFeedInitialItems(IPageFeedCallback<Void, IAboutUsPageData.IAboutUsDetailItem> pageFeedCallback) {
        }

        @Override
        public void refreshFeedItems(IPageFeedCallback<Void, IAboutUsPageData.IAboutUsDetailItem> pageFeedCallback) {
        }

        @Override
        public void getFeedNextItems(IPageFeedCallback<Void, IAboutUsPageData.IAboutUsDetailItem> pageFeedCallback) {
        }

        @Override
        public int getFeedItemsCount() {
            // Counts only the detail items that parsed successfully, which can be fewer than the
            // length of the JSON list.
            return list == null ? 0 : list.size();
        }

        @Override
        public IAboutUsPageData.IAboutUsDetailItem getFeedItem(int itemIndex) {
            // Indexes the LinkedList directly, so each call walks the list; an index outside
            // 0..count-1 throws instead of returning null.
            return list == null ? null : list.get(itemIndex);
        }
    }

    /**
     * Holds the fields every row type shares; each subclass calls this constructor first and then
     * reads its own data object under DATA_KEY.
     */
    private static abstract class DetailItem implements IAboutUsPageData.IAboutUsDetailItem {

        protected static final String DATA_KEY = "data";

        private static final String ICON_KEY = "icon";
        private static final String ICON_BLACK_KEY = "iconBlack";

        private String mDataType;
        private String mTitle;
        private String mIcon;
        private String mIconBlack;

        public DetailItem(JSONObject jsonObject) {
            mDataType = getStringValueNotNull(jsonObject, DATA_TYPE_KEY, "");
            mTitle = getStringValueNotNull(jsonObject, TITLE_KEY, "");
            mIcon = getStringValueNotNull(jsonObject, ICON_KEY, "");
            mIconBlack = getStringValueNotNull(jsonObject, ICON_BLACK_KEY, "");
        }

        @Override
        public String getIcon() {
            return mIcon;
        }

        @Override
        public String getIconBlack() {
            return mIconBlack;
        }

        @Override
        public String getDataType() {
            return mDataType;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Serves both "text" and "html" rows; mText stays null when the row has no data object.
     */
    private static class TextDetailItem extends DetailItem {

        private static final String HTML_KEY = "html";
        private static final String TEXT_KEY = "text";

        private String mText;

        public TextDetailItem(JSONObject jsonObject) {
            super(jsonObject);
            final JSONObject data = jsonObject.optJSONObject(DATA_KEY);
            if (data != null) {
                mText = getStringValueNotNull(data, TEXT_KEY, "");
                // Falls back to html only when text is empty or absent. For example,
                // {"text":"","html":"<p>Hi</p>"} yields "<p>Hi</p>", while a non-empty text wins
                // over any html.
                if ("".equals(mText)) mText = getStringValueNotNull(data, HTML_KEY, "");
            }
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public IAboutUsPageData.IAboutUsOpeningDates getHours() {
            return null;
        }
    }

    /**
     * Flattens data.list into one newline-separated string; mText stays null if there is no data
     * object or no list array.
     */
    private static class ListDetailItem extends DetailItem {

        private static final String LIST_KEY = "list";

        private String mText;

        public ListDetailItem(JSONObject jsonObject) {
            super(jsonObject);
            final JSONObject data = jsonObject.optJSONObject(DATA_KEY);
            if (data != null) {
                final JSONArray items = data.optJSONArray(LIST_KEY);
                if (items != null) {
                    final int itemsCount = items.length();
                    StringBuilder completeText = new StringBuilder();
                    for (int itemIndex = 0; itemIndex < itemsCount; itemIndex++) {
                        String s;
                        // JSON nulls are checked first so they are skipped instead of being turned
                        // into text by optString; non-string values such as 3 are converted to
                        // their text form.
                        if (items.isNull(itemIndex)) s = "";
                        else s = items.optString(itemIndex, "");
                        // Empty strings are left out, so ["a", null, "", "b"] builds "a\nb\n"
                        // before the trailing break is removed below.
                        if (!"".equals(s)) completeText.append(s).append("\n");
                    }
                    // Drop the trailing line break
                    final int length = completeText.length();
                    // The guard is needed because an all-empty list appends nothing, and in that
                    // case mText ends up as "", not null.
                    if (length > 0) {
                        completeText.replace(length - 1, length, "");
                    }
                    mText = completeText.toString();
                }
            }
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public IAboutUsPageData.IAboutUsOpeningDates getHours() {
            return null;
        }
    }

    /**
     * Acts as its own opening-dates object, so getHours returns this item and getText returns
     * null.
     */
    private static class HoursDetailItem extends DetailItem implements IAboutUsPageData.IAboutUsOpeningDates {

        private static final String HOURS_KEY = "hours";
        private static final String ALWAYS_OPEN_KEY = "alwaysOpen";

        private boolean mAlwaysOpen;
        private List<IAboutUsPageData.IAboutUsOpeningHours> mOpeningDates;

        public HoursDetailItem(JSONObject jsonObject) {
            super(jsonObject);
            final JSONObject data = jsonObject.optJSONObject(DATA_KEY);
            if (data != null) {
                // alwaysOpen defaults to false when the key is absent.
                mAlwaysOpen = data.optBoolean(ALWAYS_OPEN_KEY, false);
                final JSONArray items = data.optJSONArray(HOURS_KEY);
                if (items != null) {
                    // mOpeningDates stays null when data has no hours array, and it is an empty
                    // list when that array is empty.
                    mOpeningDates = new LinkedList<>();
                    int itemsCount = items.length();
                    for (int itemIndex = 0; itemIndex < itemsCount; itemIndex++) {
                        final JSONObject currentItem = items.optJSONObject(itemIndex);
                        mOpeningDates.add(new OpeningHoursImpl(currentItem));
                    }
                }
            }
        }

        @Override
        public String getText() {
            return null;
        }

        @Override
        public IAboutUsPageData.IAboutUsOpeningDates getHours() {
            return this;
        }

        @Override
        public boolean isAlwaysOpen() {
            return mAlwaysOpen;
        }

        @Override
        public List<IAboutUsPageData.IAboutUsOpeningHours> getOpeningHours() {
            return mOpeningDates;
        }
    }

    /**
     * One opening-hours span: a list of days plus start and end strings copied as given, with no
     * time parsing.
     */
    private static class OpeningHoursImpl implements IAboutUsPageData.IAboutUsOpeningHours {

        private static final String DAYS_KEY = "days";
        private static final String START_HOUR_KEY = "startHour";
        private static final String END_HOUR_KEY = "endHour";

        private List<Integer> mDays;
        private String mStartHour;
        private String mEndHour;

        public OpeningHoursImpl(JSONObject jsonObject) {
            final JSONArray days = jsonObject.optJSONArray(DAYS_KEY);
            if (days != null) {
                // mDays stays null when the days key is missing.
                mDays = new LinkedList<>();
                int size = days.length();
                for (int dayIndex = 0; dayIndex < size; dayIndex++) {
                    // optInt falls back to 0 for entries it cannot read as a number, so ["1", "x",
                    // 3] gives [1, 0, 3].
                    mDays.add(days.optInt(dayIndex));
                }
            }
            mStartHour = getStringValueNotNull(jsonObject, START_HOUR_KEY, "");
            mEndHour = getStringValueNotNull(jsonObject, END_HOUR_KEY, "");
        }

        @Override
        public List<Integer> getDays() {
            return mDays;
        }

        @Override
        public String getStartHour() {
            return mStartHour;
        }

        @Override
        public String getEndHour() {
            return mEndHour;
        }
    }

}
