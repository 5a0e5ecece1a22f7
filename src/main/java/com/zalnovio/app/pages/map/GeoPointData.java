/*
 * Immutable holder for one map point: longitude, latitude, title and address, built by parsePoint
 * from the first object in a JSON array.
 */
package com.zalnovio.app.pages.map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoPointData
{
	private double mLng;
	private double mLat;
	private String mTitle;
	private String mAddress;
	
	/**
	 * Takes longitude before latitude, the reverse of the usual order.
	 */
	GeoPointData(double lng, double lat, String title, String address)
	{
		mLng = lng;
		mLat = lat;
		mTitle = title;
		mAddress = address;
	}
	
	public double getLng()
	{
		return mLng;
	}
	
	public double getLat()
	{
		return mLat;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public String getAddress()
	{
		return mAddress;
	}
	
	public static GeoPointData parsePoint(JSONArray mapData) throws JSONException
	{
		// Only element 0 is read, and an empty array throws JSONException.
		JSONObject mapItem = mapData.getJSONObject(0);
		JSONObject location = mapItem.getJSONObject("location");
		// lat and lng inside location are required and throw JSONException if absent, while header
		// and text are optional.
		double lat = location.getDouble("lat");
		double lng = location.getDouble("lng");
		String title = mapItem.optString("header");
		// The address is taken from the text key.
		String address = mapItem.optString("text");
		mapItem.optString("address");
		return new GeoPointData(lng, lat, title, address);
	}
}
