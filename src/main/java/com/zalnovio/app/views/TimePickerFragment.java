package com.zalnovio.app.views;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Dialog fragment with a time picker that hands the picked time to its listener; an hour or minute
 * of -1 (no value yet) starts the picker at the current time.
 */
public class TimePickerFragment extends DialogFragment {

	private TimePickerDialog.OnTimeSetListener mListener;
	private int mHour;
	private int mMinute;

	public TimePickerFragment(TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
		mListener = listener;
		mHour = hour;
		mMinute = minute;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int hour = mHour;
		int minute = mMinute;

		// If either part is -1 both come from now, so a half-set time is never mixed with the
		// current one.
		if(hour == -1 || minute == -1) {
			Calendar now = Calendar.getInstance();
			hour = now.get(Calendar.HOUR_OF_DAY);
			minute = now.get(Calendar.MINUTE);
		}

		// 12- or 24-hour display follows the device setting.
		return new TimePickerDialog(getActivity(), mListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}
}
