/*
 * Shows the caption on a clickable text view. A tap opens a DatePickerDialog, whose choice is
 * stored as a UTC calendar and shown in the device's date format. getControlData turns the stored
 * day into whole seconds. isValid flags a mandatory control with no day, and clear resets the day,
 * the error and the text. createControl must run before the other methods, since they all use
 * mViewAq.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.DatePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Report control that lets the user pick a day and submits it as seconds since 1970 at that day's
 * midnight (UTC), or an empty string when nothing was picked.
 */
public class DateControl extends ReportsControl implements DatePickerDialog.OnDateSetListener {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * The picked day at midnight UTC; null while none is picked.
	 */
	private Calendar mDate = null;

	public DateControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup container, boolean rtl) {
		int layout = rtl ? R.layout.report_page_control_date_rtl : R.layout.report_page_control_date;

		mViewAq = new AQuery(inflater.inflate(layout, container, false));
		mViewAq.clicked(new SelectDateButtonClickListener());
		mViewAq.text(mControlData.getCaption());

		return mViewAq.getView();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mDate = Calendar.getInstance(UTC);
		// clear zeroes every field, including the hour, minutes, seconds and milliseconds. Without
		// it the current time of day would remain, and the submitted value would not fall on
		// midnight.
		mDate.clear();
		mDate.set(year, monthOfYear, dayOfMonth);

		DateFormat format = android.text.format.DateFormat.getDateFormat(mViewAq.getContext());
		// Formats in UTC, so the shown day matches the picked one. In a zone west of UTC, the UTC
		// midnight would display as the previous day.
		format.setTimeZone(UTC);
		mViewAq.text(format.format(mDate.getTime()));
	}

	@Override
	public Object getControlData() {
		// Returns a Long or a String. The millisecond value is a multiple of 1000 at midnight, so
		// the division is exact. Consecutive days differ by 86400.
		return mDate == null ? "" : mDate.getTimeInMillis() / 1000;
	}

	@Override
	public boolean isValid() {
		if(mControlData.isMandatory() && mDate == null) {
			mViewAq.getTextView().setError(getInvalidMessage(), getErrorDrawable());
			return false;
		}
		return true;
	}

	@Override
	public void clear() {
		mDate = null;
		mViewAq.getTextView().setError(null);
		mViewAq.text(mControlData.getCaption());
	}

	private class SelectDateButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opening the picker removes any error mark from a previous isValid.
			mViewAq.getTextView().setError(null);

			// starts from the picked day, or from today
			Calendar day = Calendar.getInstance();
			// The picked day is read from its UTC fields and copied into a local calendar, so the
			// dialog opens on the same year, month and day that was picked.
			if(mDate != null) {
				day.set(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
			}
			new DatePickerDialog(v.getContext(), DateControl.this, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
		}
	}
}
