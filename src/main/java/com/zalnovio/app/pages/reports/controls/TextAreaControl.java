package com.zalnovio.app.pages.reports.controls;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;

/**
 * Report control with a text field of several lines; otherwise like InputTextControl.
 */
public class TextAreaControl extends InputTextControl {

	public TextAreaControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	protected int getLayout(boolean rtl) {
		// The same layout serves both directions; rtl is ignored here.
		return R.layout.report_page_control_textarea;
	}
}
