/*
 * Builds a report form from the feed chosen by the "page_index" and "tab_index" arguments: a
 * header with name, logo and description, one view per active control of a supported type, and a
 * send button. Control types map to ReportsControl subclasses that are built by reflection and
 * stored by control id in mControlsMap, which the submit, clear and activity-result paths walk.
 * Sending validates every control, gathers their data under "formData", and posts it through the
 * CONTACT_CONTENT_POST service while a progress dialog shows, then reports the outcome in a toast.
 * Side padding is recomputed on creation and on configuration change so wide screens keep the
 * content centered.
 */
package com.zalnovio.app.pages.reports;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.controls.CheckBoxControl;
import com.zalnovio.app.pages.reports.controls.ComboboxControl;
import com.zalnovio.app.pages.reports.controls.DateControl;
import com.zalnovio.app.pages.reports.controls.InputTextControl;
import com.zalnovio.app.pages.reports.controls.LocationCheckBoxControl;
import com.zalnovio.app.pages.reports.controls.PhotoControl;
import com.zalnovio.app.pages.reports.controls.RadioButtonsControl;
import com.zalnovio.app.pages.reports.controls.ReportsControl;
import com.zalnovio.app.pages.reports.controls.TextAreaControl;
import com.zalnovio.app.pages.reports.controls.TimeControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportFeedPostButton;

import java.nio.charset.UnsupportedCharsetException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsFragment extends Fragment
{
	private static final String TYPE_RADIO = "radio";
	private static final String TYPE_CHECKBOX = "checkbox";
	private static final String TYPE_PHOTO = "photo";
	private static final String TYPE_LOCATION = "location";
	private static final String TYPE_INPUTTEXT = "inputtext";
	private static final String TYPE_TEXTEARE = "textarea";
	private static final String TYPE_COMBOBOX = "combobox";
	private static final String TYPE_DATE = "date";
	private static final String TYPE_TIME = "time";
	
	/**
	 * Maps a control type string to its ReportsControl class; filled in onCreate, which runs
	 * before onCreateView builds the controls, and types missing from it are skipped.
	 */
	private HashMap<String, Class<? extends ReportsControl>> mSupportedControlsMap;
	// contain control id and control ui entry helper object.
	private HashMap<String, ReportsControl> mControlsMap;
	private AQuery mRootAq;
	/**
	 * Stays null when the page has no feed at tab_index; the send button is hidden in that case,
	 * so the submit listener never reads it as null.
	 */
	private IReportFeedData mReportFeedData;
	/**
	 * Non-null only while a submission is showing its progress dialog.
	 */
	private ProgressDialog mSubmitReportDlg = null;

	public ReportsFragment()
	{
		mControlsMap = new HashMap<String, ReportsControl>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSupportedControlsMap = new HashMap<String, Class<? extends ReportsControl>>();
		mSupportedControlsMap.put(TYPE_CHECKBOX, CheckBoxControl.class);
		mSupportedControlsMap.put(TYPE_INPUTTEXT, InputTextControl.class);
		mSupportedControlsMap.put(TYPE_TEXTEARE, TextAreaControl.class);
		mSupportedControlsMap.put(TYPE_RADIO, RadioButtonsControl.class);
		mSupportedControlsMap.put(TYPE_LOCATION, LocationCheckBoxControl.class);
		mSupportedControlsMap.put(TYPE_PHOTO, PhotoControl.class);
		mSupportedControlsMap.put(TYPE_COMBOBOX, ComboboxControl.class);
		mSupportedControlsMap.put(TYPE_DATE, DateControl.class);
		mSupportedControlsMap.put(TYPE_TIME, TimeControl.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();
		ScrollView rootView = (ScrollView) inflater.inflate(isRtl ? R.layout.report_page_rtl : R.layout.report_page, container, false);
		mRootAq = new AQuery(getActivity(), rootView);

		// get data
		int pageIndex = getArguments().getInt("page_index");
		// getArguments must be non-null; a missing index reads as 0 through getInt.
		int tabIndex = getArguments().getInt("tab_index");
		// A page without report items has no form: its header, controls and send button are hidden.
		if (Injector.getInstance().inject(IAppData.class).getPageData(pageIndex).getFeeds().size() <= tabIndex)
		{
			// Null arguments hide the whole form: the header and the send button's container
			// become gone and the controls container invisible; padding is not applied on this
			// path.
			createHeader(null, null, null);
			createControls(null);
			createPostButton(null);
			LayoutApplier.getInstance().applyColors(rootView);
			return rootView;
		}
		// The feed at tabIndex is cast to IReportFeedData, so every feed of this page is expected
		// to be a report feed.
		mReportFeedData = (IReportFeedData) Injector.getInstance().inject(IAppData.class).getPageData(pageIndex).getFeeds().get(tabIndex);

		// create header
		String name = mReportFeedData.getName();
		String imageURL = mReportFeedData.getLogoImageUrl();
		String description = mReportFeedData.getDescription();
		createHeader(name, imageURL, description);

		// create controls
		List<IReportControl> controlsList = mReportFeedData.getControlsList();
		createControls(controlsList);

		// create submit button
		IReportFeedPostButton btn = mReportFeedData.getPostButton();
		createPostButton(btn);

		// Runs after the header, controls and button exist, because it looks up and changes their
		// views.
		setAdditionalPadding();
		
		LayoutApplier.getInstance().applyColors(rootView);
		
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Screen width changes on rotation, so the centering padding is worked out again.
		setAdditionalPadding();
	}
	
	/**
	 * Centers content on screens wider than 3.5 inches. Example: width 1200 px and xdpi 240 leave
	 * moreWidth 1200 - 840 = 360, so padding is 180 px per side and the 20 dp top/bottom padding
	 * stays (30 px at density 1.5, below the 180 cap). sideXPadding is 11 - 180, clamped to 0. On
	 * a 720 px screen with xdpi 320, moreWidth is negative, padding stays 0 and the controls keep
	 * 11 dp side padding.
	 */
	private void setAdditionalPadding()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		Point dimensions = Utils.UI.getScreenDimensions(getActivity(), null, metrics);
		int moreWidth = (int)(dimensions.x - 3.5* metrics.xdpi);
		int padding = 0;
		int sideXPadding = 11;
		int topBottomPadding = 0;
		
		if(moreWidth > 0){
			padding = moreWidth / 2;
			topBottomPadding = Utils.UI.convertDpToPx(20);
			if(topBottomPadding > padding){
				topBottomPadding = padding;
			}
		}
		sideXPadding -= padding;
		if(sideXPadding < 0){
			sideXPadding = 0;
		}
		
		
		mRootAq.find(R.id.report_page_header_container).getView().setPadding(padding, topBottomPadding, padding, topBottomPadding);
		mRootAq.find(R.id.report_page_controls_container).getView().setPadding(Utils.UI.convertDpToPx(sideXPadding) + padding, Utils.UI.convertDpToPx(5), Utils.UI.convertDpToPx(sideXPadding) + padding, Utils.UI.convertDpToPx(13));
		mRootAq.find(R.id.report_page_button_container).getView().setPadding(padding, 0, padding, 0);
		View v = mRootAq.find(R.id.report_page_send_btn).getView();
		if(v != null){
			ViewGroup.LayoutParams params = v.getLayoutParams();
		
			// Margins are set only when the button sits in a LinearLayout; with other parent
			// layouts they are left unchanged.
			if(params instanceof LinearLayout.LayoutParams){
				LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)params;
				linearLayoutParams.leftMargin = Utils.UI.convertDpToPx(sideXPadding);
				linearLayoutParams.rightMargin = Utils.UI.convertDpToPx(sideXPadding);
			}
		}
		
		v = mRootAq.find(R.id.report_page_header_text).getView();
		if(v!= null){
			int originalPaddingTop = 10;
			// The new top is the distance between 10 dp and the current top: at 2 px per dp, a top
			// of 20 becomes 0 and a top of 0 becomes 20, so each call flips between the two.
			int newTopPadding = Math.abs(Utils.UI.convertDpToPx(originalPaddingTop) - v.getPaddingTop());
			int leftPadding = v.getPaddingLeft();
			int rightPadding = v.getPaddingRight();
			int bottomPadding = v.getPaddingBottom();
			v.setPadding(leftPadding, newTopPadding, rightPadding, bottomPadding);
		}
		
		v = mRootAq.find(R.id.report_page_description_text).getView();
		if(v!= null){
			int originalPaddingBottom = 10;
			int topPadding = v.getPaddingTop();
			int leftPadding = v.getPaddingLeft();
			int rightPadding = v.getPaddingRight();
			// Same rule for the bottom of the description: a current 20 px becomes 0 and 0 becomes
			// 20 at 2 px per dp.
			int newBottomPadding = Math.abs(Utils.UI.convertDpToPx(originalPaddingBottom) - v.getPaddingBottom());
			v.setPadding(leftPadding, topPadding, rightPadding, newBottomPadding);
		}
	}
	

	/**
	 * Resets every created control; called only after a successful submit.
	 */
	private void clearReport()
	{
		Iterator<String> iter = mControlsMap.keySet().iterator();

		ReportsControl reportControl = null;

		while (iter.hasNext())
		{
			reportControl = mControlsMap.get(iter.next());
			reportControl.clear();
		}
	}

	/**
	 * A null list makes the container invisible, so it keeps its space, unlike the gone header.
	 * Inactive controls, unsupported types and classes that fail reflective construction are
	 * skipped silently. A second control with the same id replaces the first in mControlsMap, but
	 * both views stay in the container.
	 */
	private void createControls(List<IReportControl> controlsList)
	{
		if (controlsList == null)
		{
			mRootAq.find(R.id.report_page_controls_container).invisible();
		}
		else
		{
			LinearLayout controlsContainer = (LinearLayout) mRootAq.find(R.id.report_page_controls_container).getView();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();
			
			for (int i = 0; i < controlsList.size(); i++)
			{

				IReportControl curControl = controlsList.get(i);
				String type = curControl.getType();
				String id = curControl.getId();

				if (!curControl.isActive() || !mSupportedControlsMap.containsKey(type))
				{
					continue;
				}

				try
				{
					Class<? extends ReportsControl> curControlClass = mSupportedControlsMap.get(type);
					
					@SuppressWarnings("unchecked")
					Constructor<ReportsControl>  curControlCtor = (Constructor<ReportsControl>) curControlClass.getConstructor(new Class[] {IReportControl.class, ReportsFragment.class});

					ReportsControl reportsControl = curControlCtor.newInstance(curControl, this);
					View controlView = reportsControl.createControl(inflater, controlsContainer, isRtl);
					// Only controls whose view was created reach the map, so submit, clear and
					// result forwarding see exactly the controls built here.
					mControlsMap.put(id, reportsControl);
					controlsContainer.addView(controlView);
				}
				catch (NoSuchMethodException e)
				{}
				catch (InvocationTargetException e)
				{}
				catch (java.lang.InstantiationException e)
				{}
				catch (IllegalAccessException e)
				{}
			}
		}
	}

	/**
	 * Blank name, logo and description hide the whole header. A logo takes precedence: the
	 * standalone header text is hidden and the name, if any, is shown beside the logo. Without a
	 * logo the name goes into the header text instead.
	 */
	private void createHeader(String name, String imageURL, String description)
	{
		boolean displayImage = !Utils.Strings.isBlankString(imageURL);
		boolean displayName = !Utils.Strings.isBlankString(name);
		boolean displayDescription = !Utils.Strings.isBlankString(description);

		if (!displayImage && !displayDescription && !displayName)
		{
			mRootAq.find(R.id.report_page_header_container).gone();
		}
		else
		{
			mRootAq.find(R.id.report_page_header_container).visible();

			if (displayImage)
			{
				mRootAq.find(R.id.report_page_header_text).gone();
				mRootAq.find(R.id.report_page_header_image).visible();
				mRootAq.id(R.id.report_page_logo_image).image(imageURL);

				if (displayName)
				{
					mRootAq.find(R.id.report_page_name_text).text(name);
				}
				else
				{
					View nameContainer = mRootAq.find(R.id.report_page_name_text).getView();
					// The name text sits inside its own container next to the logo, so that parent
					// is hidden rather than leaving an empty block.
					nameContainer = (View) nameContainer.getParent();
					nameContainer.setVisibility(View.GONE);
				}
			}
			else
			{
				mRootAq.find(R.id.report_page_header_image).gone();

				if (displayName)
				{
					mRootAq.find(R.id.report_page_header_text).visible().text(name);
					View reportHeaderText = mRootAq.find(R.id.report_page_header_text).getView();
					int left = reportHeaderText.getPaddingLeft();
					int right = reportHeaderText.getPaddingRight();
					// Vertical padding is zeroed here; setAdditionalPadding then computes |10 dp -
					// 0|, so the top ends at 10 dp.
					reportHeaderText.setPadding(left, 0, right, 0);
				}
				else
					mRootAq.find(R.id.report_page_header_text).gone();
			}

			if (displayDescription)
			{
				mRootAq.find(R.id.report_page_description_text).visible().text(description);
			}
			else
			{
				mRootAq.find(R.id.report_page_description_text).gone();
			}
		}
	}

	private void createPostButton(IReportFeedPostButton postButton)
	{
		if (postButton == null)
		{
			// Without a post button its parent container is hidden, and no click listener exists
			// to submit the form.
			View containerView = (View) mRootAq.find(R.id.report_page_send_btn).getView().getParent();
			containerView.setVisibility(View.GONE);
		}
		else
		{
			mRootAq.find(R.id.report_page_send_btn).text(postButton.getCaption()).clicked(new SubmitButtonClickListener());
		}
	}

	/**
	 * Clearing the field after dismissing lets later calls from any path do nothing.
	 */
	private void dismissSubmitProgressDialog()
	{
		if (mSubmitReportDlg != null)
		{
			mSubmitReportDlg.dismiss();
			mSubmitReportDlg = null;
		}
	}

	/**
	 * Every result goes to every created control with the same requestCode, whichever control
	 * started the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Iterator<String> iter = mControlsMap.keySet().iterator();

		ReportsControl reportsControl = null;

		while (iter.hasNext())
		{
			reportsControl = mControlsMap.get(iter.next());
			reportsControl.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class SubmitButtonClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Controls are visited in HashMap order, not display order, and the loop stops at the
			// first invalid one. A field whose data cannot be put into the JSON is left out.
			JSONObject formDataJson = new JSONObject();
			boolean isValid = true;
			for (String key : mControlsMap.keySet())
			{
				ReportsControl reportsControl = mControlsMap.get(key);
				if (!reportsControl.isValid())
				{
					isValid = false;
					break;
				}
				try
				{
					formDataJson.put(key, reportsControl.getControlData());
				}
				catch (JSONException e)
				{
				}
			}
			
			JSONObject entity = new JSONObject();
			try
			{
				entity.put("formData", formDataJson);
			}
			catch (JSONException e)
			{
			}
			
			// The empty BasicHttpEntity remains only if StringEntity throws for the UTF-8 charset.
			HttpEntity stringEntity = new BasicHttpEntity();
			try
			{
				stringEntity = new StringEntity(entity.toString(),"UTF-8");
			}
			catch (UnsupportedCharsetException e)
			{
			}
			HashMap<String, Object> bodyParams = new HashMap<String, Object>();
			// The service receives the JSON body as the "%entity" body parameter.
			bodyParams.put("%entity", stringEntity);

			JSONObject params = new JSONObject();
			try
			{
				params.put("formId", mReportFeedData.getId());
				params.put("version", mReportFeedData.getVersion());
				params.put("postUrl", "");
			}
			catch (JSONException e)
			{
			}
			
			// The payload is built either way, but the dialog and request happen only for a valid
			// form.
			if (isValid)
			{
				mSubmitReportDlg = new ProgressDialog(getActivity());
				String saving = LocalizationManager.getInstance().getTranslatedString("ReportsSavingMessage", null);
				mSubmitReportDlg.setMessage(saving);
				mSubmitReportDlg.setCancelable(true);
				mSubmitReportDlg.show();

				try
				{
					Injector.getInstance().inject(IServices.class).executeService("CONTACT_CONTENT_POST", params, new CallBack<JSONObject>()
					{

						@Override
						public void success(JSONObject message)
						{
							dismissSubmitProgressDialog();
							// A null feed message falls back to a translation key; showToast
							// translates either value.
							String successMessage = mReportFeedData.getSuccessMessage();
							if (successMessage == null)
							{
								successMessage = "ReportsSavedSuccessfullyMessage";
							}
							showToast(successMessage, R.drawable.ic_success);
							// Entered values are cleared only after success; on failure they stay
							// for another try.
							clearReport();
						}

						@Override
						public void fail(String message)
						{
							dismissSubmitProgressDialog();
							showToast("ReportsSaveFailedMessage", R.drawable.ic_error);
						}
					}, bodyParams, IServices.EXEC_TYPE_FORCE_NETWORK, null);
				}
				catch (Exception e)
				{
					// An exception thrown while starting the request is handled like a failed
					// response.
					dismissSubmitProgressDialog();
					showToast("ReportsSaveFailedMessage", R.drawable.ic_error);
				}
			}
			else
			{
				dismissSubmitProgressDialog();
				// Nothing was shown for an invalid form, so this dismiss clears only a dialog left
				// from an earlier submit.
				showToast("ReportsInvalidFormPopupTitle", R.drawable.ic_error);
			}
		}
	}
	
	/**
	 * Looks up the key as a translation and shows the key itself when the lookup is blank, so a
	 * literal feed success message with no translation appears unchanged. The icon sits left of
	 * the text, and the toast is long and centered.
	 */
	private void showToast(String translationKey, int imageResource)
	{
		Toast toast = new Toast(getActivity());
		
		TextView toastLayout = (TextView)getActivity().getLayoutInflater().inflate(R.layout.custom_toast_with_image, null);
		String message = LocalizationManager.getInstance().getTranslatedString(translationKey, null);
		
		if(Utils.Strings.isBlankString(message))
		{
			message = translationKey;
		}
		
		toastLayout.setText(message);
		toastLayout.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0);
		
		toast.setView(toastLayout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
