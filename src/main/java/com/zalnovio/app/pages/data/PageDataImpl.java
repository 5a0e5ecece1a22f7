/*
 * Base page data read from a page's JSON object. The constructor copies id, type, label and icon,
 * each defaulting to an empty string, and reads the background image from
 * meta.layout.meta.bgImage. Subclasses supply getFeeds, and getFeed picks one feed from that list
 * with bounds checks.
 */
package com.zalnovio.app.pages.data;

import java.util.List;

import org.json.JSONObject;

public abstract class PageDataImpl<T> implements IPageData<T>
{
	private static final String ID_KEY = "id";
	private static final String TYPE_KEY = "type";
	private static final String LABEL_KEY = "label";
	private static final String ICON_KEY = "icon";
	private static final String LAYOUT_KEY = "layout";
	private static final String BACKGROUND_IMAGE_KEY = "bgImage";
	
	protected static final String META_KEY = "meta";
	
	public static final int DEFAULT_LAYOUT = 0;
	public static final String EMPTY_STRING = "";
	
	protected static final String PAGE_LAYOUT_KEY = "pageLayout";
	
	private String mId;
	private String mType;
	private String mLabel;
	private String mIcon;
	private String mBGImage;
	
	public PageDataImpl(JSONObject jsonObject)
	{
		mId = getStringValueNotNull(jsonObject, ID_KEY, EMPTY_STRING);
		mType = getStringValueNotNull(jsonObject, TYPE_KEY, EMPTY_STRING);
		mLabel = getStringValueNotNull(jsonObject, LABEL_KEY, EMPTY_STRING);
		mIcon = getStringValueNotNull(jsonObject, ICON_KEY, EMPTY_STRING);
		// Each level of meta, layout and meta may be absent; if any is, mBGImage stays null rather
		// than empty.
		JSONObject meta = jsonObject.optJSONObject(META_KEY);
		if(meta != null)
		{
			meta = meta.optJSONObject(LAYOUT_KEY);
			if(meta != null)
			{
				meta = meta.optJSONObject(META_KEY);
				if(meta != null)
				{
					mBGImage = getStringValueNotNull(meta, BACKGROUND_IMAGE_KEY, EMPTY_STRING);
				}
			}
		}
	}
	
	@Override
	public String getId()
	{
		return mId;
	}

	@Override
	public String getType()
	{
		return mType;
	}

	@Override
	public String getLabel()
	{
		return mLabel;
	}
	
	@Override
	public String getIcon()
	{
		return mIcon;
	}
	
	@Override
	public String getCustomBackground()
	{
		return mBGImage;
	}
	
	@Override
	public T getFeed(int index)
	{
		List<T> feeds  = getFeeds();
		// A negative or too-large index or a null list gives null, e.g. index 3 with three feeds.
		boolean isValid = (index >= 0) && ((feeds != null)) && feeds.size() > index ;
		return isValid ? feeds.get(index) : null;
	}

	protected static String getStringValueNotNull(JSONObject jsonObj, String key, String defaultIfNull)
	{
		// isNull is true for both a missing key and a JSON null value, so either one, like a null
		// jsonObj, yields defaultIfNull.
		return jsonObj != null && !jsonObj.isNull(key) ? jsonObj.optString(key, defaultIfNull) : defaultIfNull;
	}
}
