/*
 * Shows the first event of an events page in a home widget: title, location, day, short month, and
 * an hour range with an AM or PM marker. onCreateView builds the view and a new EventsListData,
 * registers as listener, requests the page's data and schedules one refresh after the refresh
 * rate. onDataChanged fills the views on the UI thread.
 */
package com.zalnovio.app.pages.homepage.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.pages.events.EventsPageData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;

public class EventsWidget extends BaseWidget implements DataObserver {

	public static EventsWidget createInstance(JSONObject params)
	{
		EventsWidget eventsWidget = new EventsWidget();
		Bundle args = BaseWidget.createArgs(params);
		eventsWidget.setArguments(args);
		return eventsWidget;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.events_widget, null);
		mAq = new AQuery(getActivity(), root);
		mListData = new EventsPageData.EventsListData();
		mListData.addListener(this);
		// mSelectedItemIndex and mPageId come from the arguments read by the base onCreateView,
		// which has to run first.
		PagesManager.getInstance().requestPageInitialData(mSelectedItemIndex, mPageId, mListData);
		TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {        
                PagesManager.getInstance().refreshPageTab(mListData.getCallbackContext(), mListData);
            }
        };
		// Scheduling with a single delay runs the task once, mGetRefreshRate milliseconds later,
		// on the Timer's own thread.
		mRefreshTimer.schedule(task, mGetRefreshRate);
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A request or refresh still pending answers no more to this widget
		mListData.removeListener(this);
	}

	@Override
	public void onDataChanged(int resultType, int requestType) {

		getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

            	Object entryObj = mListData.getItem(0);
                // Nothing is shown until the list has a first entry, and that entry must have at
                // least one time slot.
                if (entryObj!=null)
				{
					String time;
					EventsPageData.EventEntry entry = (EventsPageData.EventEntry)entryObj;
                	mAq.id(R.id.home_page_next_events_event).text(entry.getTitle());
 					mAq.id(R.id.home_page_events_location).text(entry.getLocation());
 					List<EventsPageData.Times> timesArr = entry.getTimes();
 					long startTime = timesArr.get(0).getStartTime();
					long endTime = timesArr.get(0).getEndTime();
					// The calendar starts at the current moment and takes only the hour, day and
					// month from the start time, so the year stays the current one. For a start at
					// 14:30 on 5 March it formats as 05 and, in an English locale, MAR.
					Calendar startTimeCalender = Calendar.getInstance();
					Date startTimeDate = new Date(startTime);
					startTimeCalender.set(Calendar.HOUR_OF_DAY, startTimeDate.getHours());
					startTimeCalender.set(Calendar.DATE, startTimeDate.getDate());
					startTimeCalender.set(Calendar.MONTH, startTimeDate.getMonth());
					SimpleDateFormat startTimeFormatter = new SimpleDateFormat("dd");
					time = startTimeFormatter.format(startTimeCalender.getTime());
					mAq.id(R.id.events_widget_day_tv).text(time);
					
					startTimeFormatter = new SimpleDateFormat("MMM");
					time = startTimeFormatter.format(startTimeCalender.getTime());
					mAq.id(R.id.events_widget_month_tv).text(time.toUpperCase());
					
					
					// Only the hour is taken from the end time, and the AM or PM marker comes from
					// this end hour, so an event from 10 to 14 shows 10-2 with PM.
					Calendar endTimeCalender = Calendar.getInstance();
					Date endTimeDate = new Date(endTime);
					endTimeCalender.set(Calendar.HOUR_OF_DAY, endTimeDate.getHours());
					SimpleDateFormat endTimeFormatter = new SimpleDateFormat("aaa");
					// Hours are 1 to 12, as the AM or PM marker beside them. For example 14 and 16
					// give 2-4, and equal hours show a single number.
					SimpleDateFormat hourFormatter = new SimpleDateFormat("h");
					String startHour = hourFormatter.format(startTimeCalender.getTime());
					String endHour = hourFormatter.format(endTimeCalender.getTime());
					
					if (startHour.equals(endHour)) {
						time = startHour;
					} else {
						time =  startHour + "-" + endHour;	
					}
					
					mAq.id(R.id.events_widget_time_tv).text(time);
					
					mAq.id(R.id.events_woidget_time_ampm_tv).text(endTimeFormatter.format(endTimeCalender.getTime()));
				}

            }
        });

		
	}

}
