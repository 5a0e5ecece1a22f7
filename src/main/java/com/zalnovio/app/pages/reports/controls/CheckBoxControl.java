/*
 * Builds a caption and a check box from the RTL or LTR layout, then serves the report form through
 * getControlData, isValid and clear. createControl must run first, because the other methods use
 * the views it stores. The error mark that isValid puts on the caption is removed by any change of
 * the box, and by clear.
 */
package com.zalnovio.app.pages.reports.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;

/**
 * Report control with a check box and its caption; submits true or false, and a mandatory one must
 * be checked.
 */
public class CheckBoxControl extends ReportsControl implements CompoundButton.OnCheckedChangeListener {

	protected CheckBox mCheckBox;

	public CheckBoxControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup container, boolean rtl) {
		int layout = rtl ? R.layout.report_page_control_checkbox_rtl : R.layout.report_page_control_checkbox;

		View root = inflater.inflate(layout, container, false);
		mViewAq = new AQuery(root);
		mViewAq.id(R.id.report_page_checkbox_text).text(mControlData.getCaption());

		mCheckBox = (CheckBox) mViewAq.id(R.id.report_page_checkbox).getView();
		// This control is the listener, so subclasses that override onCheckedChanged react to
		// every toggle, including toggles made from the caption.
		mCheckBox.setOnCheckedChangeListener(this);

		// a tap on the caption toggles the box too
		mViewAq.id(R.id.report_page_checkbox_text).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCheckBox.toggle();
			}
		});

		return root;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking and unchecking both drop the error mark shown by isValid.
		getCaptionView().setError(null);
	}

	protected TextView getCaptionView() {
		return (TextView) mViewAq.id(R.id.report_page_checkbox_text).getView();
	}

	@Override
	public Object getControlData() {
		// Submits a boxed Boolean, not a string.
		return mCheckBox.isChecked();
	}

	@Override
	public boolean isValid() {
		if(mControlData.isMandatory() && !mCheckBox.isChecked()) {
			getCaptionView().setError(getInvalidMessage(), getErrorDrawable());
			return false;
		}
		return true;
	}

	@Override
	public void clear() {
		// setChecked(false) notifies the listener only when the box was checked, so the error is
		// cleared again on the next line for a box that was already unchecked.
		mCheckBox.setChecked(false);
		getCaptionView().setError(null);
	}
}
