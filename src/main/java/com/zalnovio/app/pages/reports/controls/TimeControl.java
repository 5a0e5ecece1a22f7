/*
 * A report form control that lets the user pick a time of day in a picker dialog and reports it as
 * seconds since midnight. createControl inflates a left-to-right or right-to-left layout that
 * shows the caption. A tap clears any error and opens a TimePickerFragment seeded with the current
 * hour and minute, and its onTimeSet callback stores the values and rewrites the label. isValid
 * flags a mandatory control with no time chosen, and clear restores the unset state and the
 * caption. createControl must run first, because the methods that touch the view use the AQuery it
 * sets.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData;
import com.zalnovio.app.views.TimePickerFragment;

import java.util.HashMap;

public class TimeControl extends ReportsControl implements TimePickerDialog.OnTimeSetListener {
	
	/**
	 * Marks "no time chosen" and is outside the 0 to 23 hour range, so it cannot clash with a
	 * picked time.
	 */
	private static final int NO_VALUE = -1;

	private int mHour = NO_VALUE;
	private int mMinute = NO_VALUE;
	
	public TimeControl(IReportsPageData.IReportFeedData.IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup container, boolean rtl) {

		int layout = R.layout.report_page_control_time;

		if(rtl) {
			layout = R.layout.report_page_control_time_rtl;
		}
		
		mViewAq = new AQuery(inflater.inflate(layout, container, false));

		// AQuery has no child selected here, so the listener goes on the inflated root and a tap
		// anywhere on the control opens the picker.
		mViewAq.clicked(new SelectTimeButtonClickListener());
		
		// The caption stays as the label until a time is picked.
		mViewAq.text(mControlData.getCaption());

		return mViewAq.getView();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMinute = minute;
		
		updateText();
	}
	
	private void updateText() {
		// The hour is printed as is, and the minute goes through intToString with a width of 2.
		mViewAq.text(mHour + ":" + Utils.Strings.intToString(mMinute, 2));
	}

	@Override
	public Object getControlData() {
		// Only mHour is checked for the unset state; with no time this returns an empty string,
		// otherwise a number of seconds, for example 14:30 gives ((14*60)+30)*60 = 52200.
		return mHour == NO_VALUE ? "" : ((mHour * 60) + mMinute) * 60;
	}

	@Override
	public boolean isValid() {

		boolean isValid = true;

		// An optional control may stay unset; only a mandatory one with no time fails.
		if(mControlData.isMandatory() && mHour == NO_VALUE) {

			HashMap<String, String> controlNameMap = new HashMap<String, String>();
			// The translated message gets the control's caption under the "name" key.
			controlNameMap.put("name", mControlData.getCaption());

			Drawable errorDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
			// TextView.setError with an icon needs the drawable's bounds already set, or the icon
			// is not drawn.
			errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
			
			mViewAq.getTextView().setError(LocalizationManager.getInstance().getTranslatedString("ReportsInvalidInputMessage", controlNameMap), errorDrawable);

			isValid = false;
		}

		return isValid;
	}

	@Override
	public void clear() {
		// Both fields go back to -1, so getControlData returns an empty string again.
		mHour = NO_VALUE;
		mMinute = NO_VALUE;
		
		mViewAq.text(mControlData.getCaption());
	}		

	private class SelectTimeButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Opening the picker removes any earlier validation error from the label.
			mViewAq.getTextView().setError(null);

			LayoutApplier.getInstance().applyColors(mViewAq.getView());
			
			// While nothing is chosen the picker gets -1 for both values; this control receives
			// the onTimeSet callback.
			TimePickerFragment dialogFrag = new TimePickerFragment(TimeControl.this, mHour, mMinute);

			// The cast requires the view's context to be a FragmentActivity, or it throws
			// ClassCastException.
			FragmentActivity fragmentActivity  = (FragmentActivity)v.getContext();

			dialogFrag.show(fragmentActivity.getSupportFragmentManager(), "timePicker");
		}
	}
}
