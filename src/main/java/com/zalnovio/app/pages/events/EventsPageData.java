/*
 * Defines Gson-mapped event models and parses a response's models array into a list of them.
 */
package com.zalnovio.app.pages.events;

import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsPageData extends BasePageData
{
	/**
	 * Gson fills these fields by matching the JSON keys location, title and times; the class has
	 * getters but no setters.
	 */
	public class EventEntry
	{
		private String location;
		private String title;
		private List<Times> times;

		public String getTitle()
		{
			return title;
		}

		public String getLocation()
		{
			return location;
		}

		public List<Times> getTimes()
		{
			return times;
		}
	}



	public class Times
	{
		private long startTime;
		private long endTime;

		public long getStartTime()
		{
			return startTime;
		}

		public long getEndTime()
		{
			return endTime;
		}
	}

	public static class EventsListData extends BaseListData
	{
		private static final String KEY_MODELS = "models";

		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType)
		{
			// A null response is passed on as null rather than as an empty list.
			if (data == null)
			{ // error
				return null;

			}
			Gson gson = new Gson();
			ArrayList<EventsPageData.EventEntry> result = new ArrayList<EventsPageData.EventEntry>();
			// Each element is turned back into a string and parsed by Gson; a missing or malformed
			// models array raises a JSONException, which returns the entries parsed so far,
			// possibly none.
			try
			{
				JSONArray eventsEntrys = data.getJSONArray(KEY_MODELS);
				for (int i = 0; i < eventsEntrys.length(); ++i)
				{
					JSONObject entry = eventsEntrys.getJSONObject(i);
					EventEntry eventEntry = gson.fromJson(entry.toString(),
							EventEntry.class);
					result.add(eventEntry);
				}
			}
			catch (JSONException e)
			{

			}
			return result;
		}

	}
}
