/*
 * Contract for app-wide data. One setData call with the application JSON fills what the getters
 * return. Pages are reachable by index or by id. IBrand exposes the brand name and link, the
 * banner image and redirect urls, and the EULA type and text.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.pages.data.IPageData;

import org.json.JSONObject;

public interface IAppData {
	
	public interface IBrand {
		boolean showBrandLinks();
		
		String getBrandName();
		
		String getBrandLink();
		
		String getImageUrl();
		
		String getRedirectUrl();
		
		String getEulaType();
		
		String getEulaText();
		
	}
	
	public IPageData getPageData(int pageIndex);
	public IPageData getPageData(String pageId);
	
	public void setData(JSONObject appDataJson);	
	public boolean isKindle();
	public IPageData[] getPages();
	
	public boolean isRtl();
	
	public void setAppId(String id);
	public String getAppId();
	
	public String getApplicationLabel();
	public String getApplicationIcon();
	public String getApplicationLink();	
	public String getBackgroundImage();
	
	public IBrand getApplicationBrand();
}
