/*
 * Builds the radio group from the control's items in createControl, which must run before the
 * other methods because it sets mRadioGroup and mViewAq. Each button carries its item's value as
 * its tag, so getControlData only reads the tag of the checked button. isValid shows the error
 * icon, and any change of the checked button hides it again, as clear does.
 */
package com.zalnovio.app.pages.reports.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl.IReportControlItem;

import java.util.List;

/**
 * Report control with a caption and one radio button per item; submits the value of the chosen
 * item, or "" when none is chosen, which a mandatory one flags with its error icon.
 */
public class RadioButtonsControl extends ReportsControl implements RadioGroup.OnCheckedChangeListener {

	private RadioGroup mRadioGroup;

	public RadioButtonsControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup container, boolean rtl) {
		int layout = rtl ? R.layout.report_page_control_radio_group_rtl : R.layout.report_page_control_radio_group;
		int buttonLayout = rtl ? R.layout.report_page_control_radio_single_btn_rtl : R.layout.report_page_control_radio_single_btn;

		View root = inflater.inflate(layout, container, false);
		mViewAq = new AQuery(root);
		mViewAq.id(R.id.report_control_caption).text(mControlData.getCaption());
		mViewAq.id(R.id.report_control_radio_error_img).gone();

		mRadioGroup = (RadioGroup) mViewAq.id(R.id.report_control_radio_group).getView();

		List<IReportControlItem> items = mControlData.getItems();
		if(items != null) {
			// Ids start at 1, so no button gets -1, the id RadioGroup reports when nothing is
			// checked; three items get ids 1, 2 and 3.
			for(int i = 0; i < items.size(); i++) {
				// Inflated against the group but not attached, so the group's layout params apply
				// before addView adds the button.
				RadioButton button = (RadioButton) inflater.inflate(buttonLayout, mRadioGroup, false);
				// ids only need to be unique inside the group
				button.setId(i + 1);
				button.setText(items.get(i).getCaption());
				button.setTag(items.get(i).getValue());
				mRadioGroup.addView(button);
			}
		}
		mRadioGroup.setOnCheckedChangeListener(this);

		return root;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// clearCheck also arrives here, with checkedId -1, so clear hides the icon either way.
		mViewAq.id(R.id.report_control_radio_error_img).gone();
	}

	@Override
	public Object getControlData() {
		// With nothing checked the id is -1 (View.NO_ID), for which findViewById finds no view, so
		// the result is "".
		View checked = mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
		return checked == null ? "" : checked.getTag();
	}

	@Override
	public boolean isValid() {
		if(mControlData.isMandatory() && mRadioGroup.getCheckedRadioButtonId() == -1) {
			mViewAq.id(R.id.report_control_radio_error_img).visible();
			return false;
		}
		return true;
	}

	@Override
	public void clear() {
		mRadioGroup.clearCheck();
		mViewAq.id(R.id.report_control_radio_error_img).gone();
	}
}
