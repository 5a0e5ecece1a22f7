/*
 * Data model for a map page: a list of tabs under meta, each with a header, a Location in degrees
 * and a MapAddress. The getters on the page dereference meta and its list directly, so both must
 * be set before use.
 */
package com.zalnovio.app.pages.map;

import com.zalnovio.app.data.BasePageData;

import java.util.List;

public class MapPageData extends BasePageData
{
	private Meta meta;

	public MapTab getTab(int index)
	{
		return meta.items.get(index);
	}
	
	public int getTabsCount()
	{
		return meta.items.size();
	}
	
	public List<MapTab> getTabs()
	{
		// Returns the list itself, so changes the caller makes show in this page.
		return meta.items;
	}
	
	private class Meta
	{
		private List<MapPageData.MapTab> items;
	}
	
	public static class MapTab
	{
		private Location location;
		private String header;
		private MapPageData.MapAddress address;

		/**
		 * Leaves every field null, and getAddress on such a tab throws until address is set.
		 */
		public MapTab()
		{
			
		}
		
		public MapTab(MapAddress address, String header, Location location)
		{
			this.address = address;
			this.header = header;
			this.location = location;
		}
		
		public Location getLocation()
		{
			return location;
		}

		public String getAddress()
		{
			// Returns the wrapped text rather than the MapAddress, so address must not be null.
			return address.text;
		}

		public String getHeader()
		{
			return header;
		}
	}

	public static class Location
	{
		private double lng;
		private double lat;

		public double getLat()
		{
			return lat;
		}

		public double getLng()
		{
			return lng;
		}
	}
	
	public static class MapAddress
	{
		private String text;
			
		public MapAddress(String text)
		{
			this.text = text;
		}
		
		public String getText()
		{
			return text;
		}
	}
}
