/*
 * Builds a text field from getLayout, shows the caption as its hint and, for subtype "email",
 * switches to an email keyboard. The trimmed text is what getControlData submits and what isValid
 * checks. An invalid field gets an error mark that the next edit removes.
 */
package com.zalnovio.app.pages.reports.controls;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;

/**
 * Report control with a one-line text field whose hint is the caption; submits the text. A
 * mandatory one must not be blank, and with subtype "email" a filled text must be an email address.
 */
public class InputTextControl extends ReportsControl {

	private static final String SUB_TYPE_EMAIL = "email";

	protected EditText mEditText;

	public InputTextControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	/**
	 * Ignores rtl and gives the same layout for both directions. It is protected, so a subclass
	 * may return another layout.
	 */
	protected int getLayout(boolean rtl) {
		return R.layout.report_page_control_inputtext;
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup container, boolean rtl) {
		mViewAq = new AQuery(inflater.inflate(getLayout(rtl), container, false));

		mEditText = (EditText) mViewAq.id(R.id.report_page_edit_text).getView();
		mEditText.setHint(mControlData.getCaption());

		if(isEmail()) {
			// Only the keyboard changes here; the address format is checked in isValid.
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		// the error goes once the user types again
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mEditText.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return mViewAq.getView();
	}

	private boolean isEmail() {
		return SUB_TYPE_EMAIL.equalsIgnoreCase(mControlData.getSubType());
	}

	@Override
	public Object getControlData() {
		// Trimmed, so "  a  " submits "a" and a field of only spaces submits "".
		return mEditText.getText().toString().trim();
	}

	@Override
	public boolean isValid() {
		String text = mEditText.getText().toString().trim();
		boolean isValid = true;

		// Blank text is valid only when the control is not mandatory. The email check runs only on
		// filled text, so an optional email field left empty passes.
		if(text.length() == 0) {
			isValid = !mControlData.isMandatory();
		} else if(isEmail()) {
			isValid = Utils.Strings.isValidEmail(text);
		}

		if(!isValid) {
			mEditText.setError(getInvalidMessage(), getErrorDrawable());
		}
		return isValid;
	}

	@Override
	public void clear() {
		mEditText.setText("");
		mEditText.setError(null);
	}
}
