/*
 * Fills a spinner from a captions list and keeps mValues in step with it, index for index. The
 * source is the control's own items, or an xml resource for the two subtypes. Position 0 is the
 * control's caption and is paired with "". getControlData maps the selected position through
 * mValues. isValid gives a mandatory control left at position 0 an error background. A later real
 * choice, or clear, restores the background saved at creation. createControl must run before the
 * other methods.
 */
package com.zalnovio.app.pages.reports.controls;

import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl.IReportControlItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Report control with a drop-down list: the control's items, or with subtype "countries" or "states"
 * the items of R.xml.countries or R.xml.states. Its first entry is the caption and stands for no
 * choice; it submits the value of the chosen item, or "" for none.
 */
public class ComboboxControl extends ReportsControl implements AdapterView.OnItemSelectedListener {

	private static final String SUB_TYPE_COUNTRIES = "countries";
	private static final String SUB_TYPE_STATES = "states";

	private Spinner mSpinner;
	private Drawable mSpinnerBackground;
	/**
	 * mValues.get(i) is the value of the spinner entry at position i.
	 */
	private List<String> mValues = new ArrayList<String>();

	public ComboboxControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup container, boolean rtl) {
		int layout = rtl ? R.layout.report_page_control_combobox_rtl : R.layout.report_page_control_combobox;

		View root = inflater.inflate(layout, container, false);
		mViewAq = new AQuery(root);
		mSpinner = (Spinner) mViewAq.id(R.id.report_control_combobox_spinner).getView();
		// Saved so the error background set by isValid can be undone.
		mSpinnerBackground = mSpinner.getBackground();

		List<String> captions = new ArrayList<String>();
		captions.add(mControlData.getCaption());
		// Pairs the caption entry with an empty value, so choosing nothing submits "".
		mValues.add("");

		String subType = mControlData.getSubType();
		// Subtypes are compared case-insensitively, so "Countries" also loads R.xml.countries. A
		// resource subtype takes the place of the control's items. With neither, the list holds
		// only the caption.
		if(SUB_TYPE_COUNTRIES.equalsIgnoreCase(subType)) {
			readItems(R.xml.countries, captions);
		} else if(SUB_TYPE_STATES.equalsIgnoreCase(subType)) {
			readItems(R.xml.states, captions);
		} else if(mControlData.getItems() != null) {
			for(IReportControlItem item : mControlData.getItems()) {
				captions.add(item.getCaption());
				mValues.add(item.getValue());
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(inflater.getContext(),
				rtl ? R.layout.report_page_control_combobox_layout_rtl : R.layout.report_page_control_combobox_layout, captions);
		adapter.setDropDownViewResource(rtl ? R.layout.report_page_control_combobox_list_item_rtl : R.layout.report_page_control_combobox_list_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(this);

		return root;
	}

	/**
	 * Reads the <item caption="..." value="..."/> entries of an xml resource.
	 */
	private void readItems(int xmlId, List<String> captions) {
		XmlResourceParser parser = mViewAq.getContext().getResources().getXml(xmlId);
		// On a parse or read error the loop stops and keeps the items read so far. The two lists
		// stay aligned because each pair is added together.
		try {
			for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				// Only start tags named item count, at any depth. A missing caption or value
				// attribute adds null at that position, which keeps the lengths equal.
				if(eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					captions.add(parser.getAttributeValue(null, "caption"));
					mValues.add(parser.getAttributeValue(null, "value"));
				}
			}
		} catch(XmlPullParserException e) {
		} catch(IOException e) {
		}
		// Reached both after a full parse and after a caught error.
		parser.close();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the caption, so only a real choice lifts the error background.
		if(position > 0) {
			mSpinner.setBackgroundDrawable(mSpinnerBackground);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public Object getControlData() {
		// For example, position 2 submits mValues.get(2), which is the value of the second item.
		return mValues.get(mSpinner.getSelectedItemPosition());
	}

	@Override
	public boolean isValid() {
		// A position of 0 (the caption) or below, as when nothing is selected, counts as empty.
		if(mControlData.isMandatory() && mSpinner.getSelectedItemPosition() <= 0) {
			mSpinner.setBackgroundResource(R.drawable.field_error_bg_thin);
			return false;
		}
		return true;
	}

	@Override
	public void clear() {
		mSpinner.setSelection(0);
		// Selecting position 0 does not restore the background in onItemSelected, so clear
		// restores it here.
		mSpinner.setBackgroundDrawable(mSpinnerBackground);
	}
}
