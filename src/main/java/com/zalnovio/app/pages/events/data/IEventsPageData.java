/*
 * Declares the read-only shapes of an events page: feeds of event items, each item with an
 * optional owner, an optional venue and a list of start and end times. EventHour pairs a local
 * time with a time-zone offset; the events data classes fill it with milliseconds from fixTime and
 * the offset read from JSON.
 */
package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface IEventsPageData extends IPageData<IEventsPageData.IEventsFeedData>{
	public static interface IOwner{
		String getId();
		String getImageUrl();
		String getName();
	}

	public static interface IVenue{
		 String getCity();
		 String getCountry();
		 String  getState();
		 String  getStreet();
		 double  getLat();
		 double  getLon();
	}
	public static interface IEventTime {
		public static class EventHour {
			private long mTime;
			private int mOffset;

			public EventHour (long time, int gmtOffset){
				mTime = time;
				mOffset = gmtOffset;
			}

			public long getLocalTime(){
				return mTime;
			}

			public int getTimeZoneOffset(){
				return mOffset;
			}
		}

		public long getStartTime();
		public long getEndTime();
		public EventHour getStartLocal();
		public EventHour getEndLocal();

	}

	public static interface IEventsFeedData extends IPageFeedData<Void, IEventsFeedItemData>{
		List<IEventsFeedItemData> getItems();
	};

	public static interface IEventsFeedItemData{
		 boolean isAllDayEvent();
		 /**
		  * Filled from the local start time of the item's first time entry, and 0 when there is
		  * none.
		  */
		 long getTime();
		 int getTimeZoneOffset();
		 String getTitle();
		 String getDescription();
		 String getDecoratedDescription();
		 String getImageUrl();
		 String getLocation();
		 List<IEventTime> getTimes();
		 IVenue getVenue();
		 SocialInfo getSocialInfo();
		 IOwner getOwner();
		 String getTicketUrl();
	}

}
