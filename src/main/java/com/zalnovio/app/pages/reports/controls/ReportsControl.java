package com.zalnovio.app.pages.reports.controls;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;

import java.util.HashMap;

/**
 * One control of a report form: builds its view from the control's data, gives its value for the
 * submitted form, checks itself (showing its own error) and clears itself after a submit.
 */
public abstract class ReportsControl {

	/**
	 * Set once by the constructor; subclasses read the caption, items and mandatory flag from it.
	 */
	protected IReportControl mControlData;
	protected ReportsFragment mFragment;
	/**
	 * Wraps the control's root view; set by createControl.
	 */
	protected AQuery mViewAq;

	public ReportsControl(IReportControl controlData, ReportsFragment fragment) {
		mControlData = controlData;
		mFragment = fragment;
	}

	/**
	 * Must set mViewAq before returning; getErrorDrawable and the subclasses' other methods use
	 * it.
	 */
	public abstract View createControl(LayoutInflater inflater, ViewGroup container, boolean rtl);

	/**
	 * The value sent for this control in the form data; "" when the control has none.
	 */
	public abstract Object getControlData();

	/**
	 * May change the view, e.g. show the control's error, so it is more than a query.
	 */
	public abstract boolean isValid();

	/**
	 * Called after a submit; should also hide any error that isValid showed.
	 */
	public abstract void clear();

	/**
	 * Every activity result of the form comes here; controls that start no activity ignore it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The error text of an invalid control, naming its caption.
	 */
	protected String getInvalidMessage() {
		HashMap<String, String> controlNameMap = new HashMap<String, String>();
		// The "name" key fills the caption into the translated message.
		controlNameMap.put("name", mControlData.getCaption());
		return LocalizationManager.getInstance().getTranslatedString("ReportsInvalidInputMessage", controlNameMap);
	}

	/**
	 * The error icon, with the bounds that TextView.setError needs to show it.
	 */
	protected Drawable getErrorDrawable() {
		Drawable errorDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
		// Without bounds the drawable has an empty rectangle and the error shows no icon.
		errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
		return errorDrawable;
	}
}
