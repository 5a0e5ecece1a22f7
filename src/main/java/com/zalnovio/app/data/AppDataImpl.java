/*
 * Holds the application-wide settings parsed from one JSON document. setData replaces the icon,
 * label, link, brand, layout, header and pages, and the IAppData getters return what the last
 * setData stored. Each page object is turned into IPageData by PagesRegistery and can be looked up
 * by position or by id. The private constructor only probes for an Amazon maps class to set the
 * Kindle flag.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.pages.data.IPageData;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDataImpl implements IAppData {
	
	/*
	 * appSettings constants
	 */
	private static final String APP_SETTINGS_KEY = "appSettings";
	private static final String BRAND_KEY = "brand";
	private static final String NAME_KEY = "name";
	private static final String LINK_KEY = "link";
	private static final String SHOW_APP_LINKS_KEY = "showAppLinks";
	private static final String BRAND_INFO_KEY = "info";
	private static final String PRIVACY_POLICY_KEY = "privacyPolicy";
	private static final String EULA_TYPE_KEY = "type";
	private static final String EULA_TEXT_KEY = "text";
	private static final String BANNER_KEY = "banner";
	private static final String BANNER_IMAGE_URL_KEY = "imageUrl";
	private static final String BANNER_REDIRECT_URL_KEY = "redirectUrl";
	
	/*
	 * appLayout constants
	 */
	private static final String APP_LAYOUT_KEY = "appLayout";
	private static final String APP_LAYOUT_META_KEY = "meta";
	private static final String BG_IMG_KEY = "backgroundImage";
	private static final String IS_RTL_KEY = "isRtl";
	
	/*
	 * appHeader constants
	 */
	private static final String HEADER_KEY = "header";
	private static final String HEADER_TYPE_KEY = "type";
	private static final String HEADER_CONTENT_KEY = "content";
	private static final String HEADER_IMAGE_URL_KEY = "imageUrl";
	
	/*
	 * App details constants
	 */
	private static final String APP_ICON_KEY = "appIcon";
	private static final String APP_LABEL_KEY = "appLabel";
	private static final String APP_LINK_KEY = "appLink";
	private static final String PAGES_KEY = "pages";
	
	/**
	 * Header type codes read from the header's "type"; the default is text.
	 */
	public static final int HEADER_TYPE_TEXT = 0;
	public static final int HEADER_TYPE_IMAGE = 1;
	public static final int HEADER_TYPE_TEXT_IMAGE = 2;
	
	/**
	 * setData writes only the header fields that match the header type, so for an image header
	 * mHeaderText keeps any value from an earlier setData call.
	 */
	private int mHeaderType;
	private String mHeaderText;
	private String mHeaderImgUrl;
	private boolean mIsRtl;
	
	/**
	 * Stays null when appSettings or its brand object is absent.
	 */
	private IBrand mAppBrand;
	private String mBackgroundImage;
	private boolean mIsKindle;
	
	/*
	 * "Top level" application details
	 */
	private String mAppId;
	private String mAppIcon;
	private String mAppLabel;
	private String mAppLink;
	private IPageData[] mPagesArray;
	
	/**
	 * Class.forName succeeds only where that maps class is on the classpath; any exception leaves
	 * mIsKindle false.
	 */
	private AppDataImpl(){
		mIsKindle = false;
		try{		
			Class.forName( "com.amazon.geo.maps.MapView" );
			mIsKindle = true;
		}
		catch(Exception e){}
	}
	
	@Override
	public IPageData getPageData(int index) {
		return mPagesArray[index];
	}
	
	@Override
	public IPageData getPageData(String pageId) {
		if(pageId != null){
			for(IPageData page :mPagesArray){
				if(pageId.equals(page.getId())){
					return page;
				}
			}
		}
		return null;
	}
	
	/**
	 * Both a missing object and an explicit JSON null fall back. For example, {"name": null} gives
	 * "" instead of the text "null" that optString would produce. Non-string values come back in
	 * their string form.
	 */
	private static String getStringFromJSON(JSONObject jsonObject, String key, String fallback){
		return (jsonObject == null || jsonObject.isNull(key)) ? fallback : jsonObject.optString(key, fallback);
	}
	
	@Override
	public void setData(JSONObject appDataJson) {
		// Preconditions: appDataJson must be non-null and must contain a "header" object and a
		// "pages" array, because these are dereferenced below without null checks.
		mAppIcon = getStringFromJSON(appDataJson, APP_ICON_KEY, "");
		mAppLabel = getStringFromJSON(appDataJson, APP_LABEL_KEY, "");
		mAppLink = getStringFromJSON(appDataJson, APP_LINK_KEY, "");		
		JSONObject appSettingsJson = appDataJson.optJSONObject(APP_SETTINGS_KEY);
		mAppBrand = null;
		if(appSettingsJson != null){
			JSONObject appBrand = appSettingsJson.optJSONObject(BRAND_KEY);
			if(appBrand != null){
				String appName = getStringFromJSON(appBrand, NAME_KEY, "");
				String appLink = getStringFromJSON(appBrand, LINK_KEY, "");
				boolean showAppLinks = appBrand.optBoolean(SHOW_APP_LINKS_KEY, false);
				JSONObject info = appBrand.optJSONObject(BRAND_INFO_KEY);
				String eulaType = "";
				String eulaText = "";
				String imageUrl = "";
				String redirectUrl = "";
				// Without "info", the EULA and banner values stay "". A missing privacyPolicy or
				// banner object is handled by getStringFromJSON's null check.
				if(info != null){
					JSONObject privacyPolicy = info.optJSONObject(PRIVACY_POLICY_KEY);
					eulaType = getStringFromJSON(privacyPolicy, EULA_TYPE_KEY, "");
					// The EULA text is passed through LocalizationManager before it is stored, so
					// the brand holds the translated string.
					eulaText = LocalizationManager.getInstance().getTranslatedString(getStringFromJSON(privacyPolicy, EULA_TEXT_KEY, ""), null);
					JSONObject banner = info.optJSONObject(BANNER_KEY);
					imageUrl = getStringFromJSON(banner, BANNER_IMAGE_URL_KEY, "");
					redirectUrl = getStringFromJSON(banner, BANNER_REDIRECT_URL_KEY, "");
				}						
				mAppBrand = new ApplicationBrand(appName, appLink, showAppLinks, eulaType, eulaText, imageUrl,redirectUrl);
			}
		} 
		// Layout values are reset on every call, so an appLayout or meta missing from the new JSON
		// clears an earlier background or RTL setting.
		JSONObject appLayoutJson = appDataJson.optJSONObject(APP_LAYOUT_KEY);
		mBackgroundImage = "";
		mIsRtl = false;
		if(appLayoutJson != null){
			mBackgroundImage = appLayoutJson.optString(BG_IMG_KEY,""); 
			JSONObject metaObj = appLayoutJson.optJSONObject(APP_LAYOUT_META_KEY);
			if(metaObj != null){
				mIsRtl = metaObj.optBoolean(IS_RTL_KEY, false);
			}			
		}		
		JSONObject headerJson = appDataJson.optJSONObject(HEADER_KEY);
		// A type outside 0 to 2 matches no case and sets neither the header text nor the image.
		mHeaderType = headerJson.optInt(HEADER_TYPE_KEY, HEADER_TYPE_TEXT);
		switch(mHeaderType){
		case HEADER_TYPE_TEXT:
			mHeaderText = headerJson.optString(HEADER_CONTENT_KEY, "");
			break;
		case HEADER_TYPE_IMAGE:
			mHeaderImgUrl = headerJson.optString(HEADER_CONTENT_KEY, "");
			break;
		case HEADER_TYPE_TEXT_IMAGE:
			mHeaderText = headerJson.optString(HEADER_CONTENT_KEY, "");
			mHeaderImgUrl = headerJson.optString(HEADER_IMAGE_URL_KEY, "");
			break;
		}
		setPages(appDataJson.optJSONArray(PAGES_KEY));
	}	

	@Override
	public boolean isKindle() {
		return mIsKindle;
	}
	
	@Override
	public IPageData[] getPages() {
		return mPagesArray;
	}

	@Override
	public boolean isRtl() {
		return mIsRtl;
	}

	@Override
	public void setAppId(String appId) {
		mAppId = appId;		
	}
	
	@Override
	public String getAppId() {
		return mAppId;
	}
	
	@Override
	public String getApplicationLabel() {
		return mAppLabel;
	}
	
	@Override
	public String getApplicationIcon() {
		return mAppIcon;
	}
	
	@Override
	public String getApplicationLink() {
		return mAppLink;
	}
	
	@Override
	public String getBackgroundImage() {
		return mBackgroundImage;
	}

	@Override
	public IBrand getApplicationBrand() {
		return mAppBrand;
	}
	
	/**
	 * The array has one slot per JSON entry. Entries that are not objects leave a null slot; for
	 * example, [{...}, 5] gives length 2 with index 1 null.
	 */
	private void setPages(JSONArray pagesJsonArr){
		int pageArrLen = pagesJsonArr.length();
		mPagesArray = new IPageData[pageArrLen];
		for(int i = 0; i < pageArrLen; i++){
			JSONObject pageJson = pagesJsonArr.optJSONObject(i);
			if(pageJson != null){				
				mPagesArray[i] = PagesRegistery.getInstance().createPageData(pageJson);  
			}
		}
	}
	
	/**
	 * Brand values fixed at construction with no setters. mAppLink holds the brand's link, not the
	 * top-level appLink.
	 */
	private static class ApplicationBrand implements IBrand{		
		private String mAppName;
		private String mAppLink;
		private boolean mShowAppLink;
		private String mEulaType;
		private String mEulaText;
		private String mBannerImageUrl;
		private String mBannerRedirectUrl;
		
		public ApplicationBrand(String name, String appLink, boolean showAppLink, String eulaType, String eulaText, String bannerImageUrl, String bannerRedirectUrl) {
			mAppLink = appLink;
			mAppName = name;
			mShowAppLink = showAppLink;
			mEulaType = eulaType;
			mEulaText = eulaText;
			mBannerImageUrl = bannerImageUrl;
			mBannerRedirectUrl = bannerRedirectUrl;
		}

		@Override
		public boolean showBrandLinks() {
			return mShowAppLink;
		}

		@Override
		public String getBrandName() {
			return mAppName;
		}

		@Override
		public String getBrandLink() {
			return mAppLink;
		}
		
		@Override
		public String getImageUrl() {
			return mBannerImageUrl;
		}
		
		@Override
		public String getRedirectUrl() {
			return mBannerRedirectUrl;
		}
		
		@Override
		public String getEulaType(){
			return mEulaType;
		}
		
		@Override
		public String getEulaText(){
			return mEulaText;
		}
	}
}
