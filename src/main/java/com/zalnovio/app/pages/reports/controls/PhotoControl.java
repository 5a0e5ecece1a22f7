package com.zalnovio.app.pages.reports.controls;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.data.IReportsPageData.IReportFeedData.IReportControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report control that takes a picture with the camera or picks one from the gallery, shows it and
 * uploads it through the web layer (PagesManager.genericRequest with
 * AppManager.PAGE_ACTIONS_REPORTS_UPLOAD_IMAGE and the picture's file uri; the reply's "url" is the
 * uploaded picture). Submits that url, or "" without a picture; a picture not uploaded yet, or a
 * mandatory control without one, is invalid.
 */
public class PhotoControl extends ReportsControl implements DataObserver {

	private static final int REQUEST_PHOTO = 4;
	private static final int REQUEST_CAMERA_PERMISSION = 5;
	private static final int MAX_SIZE = 1024;
	private static final int JPEG_QUALITY = 90;

	private String mPhotoPath;
	private boolean mWaitingForPhoto = false;
	private View mPhotoView;
	private UploadData mUpload;
	private String mImageUrl;

	public PhotoControl(IReportControl controlData, ReportsFragment reportsFragment) {
		super(controlData, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup container, boolean rtl) {
		View root = inflater.inflate(R.layout.report_page_control_photo, container, false);
		mViewAq = new AQuery(root);
		mViewAq.id(R.id.report_control_caption).text(mControlData.getCaption()).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePhoto();
			}
		});
		return root;
	}

	/**
	 * Offers the gallery and the camera in one chooser; the camera writes to a new temp file.
	 */
	private void choosePhoto() {
		Context context = mViewAq.getContext();
		getCaptionView().setError(null);

		// The camera permission is checked before the chooser opens, so without it the gallery is
		// not offered either.
		if(context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// the user taps again once it is granted
			mFragment.getActivity().requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
			return;
		}

		// Each choice makes a new temp file. The camera writes to it, and the JPEG for upload goes
		// there.
		mPhotoPath = Utils.FileManager.createTempImgFile(context);
		// The authority must match the app's FileProvider declaration, or getUriForFile throws.
		Uri outputUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(mPhotoPath));

		Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		// Lets the camera app write to the content uri.
		takeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.setType("image/*");

		// The gallery is the chooser's main intent; the camera is added as an extra entry.
		Intent chooser = Intent.createChooser(pickIntent, mControlData.getCaption());
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takeIntent });

		// Set before starting, so onActivityResult handles only a result this control asked for.
		mWaitingForPhoto = true;
		mFragment.startActivityForResult(chooser, REQUEST_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode != REQUEST_PHOTO || !mWaitingForPhoto) {
			return;
		}
		// Cleared before the result code is checked, so a cancel also ends the wait.
		mWaitingForPhoto = false;
		if(resultCode != Activity.RESULT_OK) {
			return;
		}

		// a picked picture comes as the result's uri, a taken one is in the temp file
		Uri imageUri = (data != null && data.getData() != null) ? data.getData() : Uri.fromFile(new File(mPhotoPath));
		Bitmap bitmap = Utils.Images.sampleBitmapFromUri(imageUri, mViewAq.getContext().getContentResolver(), MAX_SIZE);
		// An unreadable picture leaves the shown photo and its url as they were.
		if(bitmap == null) {
			return;
		}

		// the temp file holds the picture as it is uploaded: sampled down, as a JPEG
		try {
			// The file is rewritten even for a gallery pick, because upload always reads
			// mPhotoPath.
			FileOutputStream out = new FileOutputStream(mPhotoPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.close();
		} catch(IOException e) {
			return;
		}

		// The photo view must exist before upload, since showUploadState works on it.
		showPhoto(bitmap);
		upload();
	}

	private void showPhoto(Bitmap bitmap) {
		ViewGroup container = (ViewGroup) mViewAq.id(R.id.report_control_photo_img_container).getView();
		// Only one photo is shown at a time; a new one replaces the old view.
		container.removeAllViews();

		mPhotoView = LayoutInflater.from(container.getContext()).inflate(R.layout.report_page_control_photo_img, container, false);
		AQuery photoAq = new AQuery(mPhotoView);
		photoAq.id(R.id.report_control_photo_img).image(bitmap);
		photoAq.id(R.id.report_control_photo_img_delete).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		photoAq.id(R.id.report_control_photo_retry).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry resends the same file under a new UploadData.
				upload();
			}
		});
		container.addView(mPhotoView);
	}

	/**
	 * Asks the web layer to upload the picture; the reply comes to onDataChanged.
	 */
	private void upload() {
		// Cleared first, so the control is invalid until this upload succeeds.
		mImageUrl = null;
		showUploadState(true, false);

		JSONObject params = new JSONObject();
		try {
			params.put("controlId", mControlData.getId());
			params.put("imageUri", Uri.fromFile(new File(mPhotoPath)).toString());
		} catch(JSONException e) {
		}

		// Each upload gets a new UploadData, and its identity tells replies apart.
		mUpload = new UploadData();
		mUpload.addListener(this);
		PagesManager.getInstance().genericRequest(mUpload, AppManager.PAGE_ACTIONS_REPORTS_UPLOAD_IMAGE, params);
	}

	private void showUploadState(boolean uploading, boolean failed) {
		AQuery photoAq = new AQuery(mPhotoView);
		photoAq.id(R.id.report_control_photo_img_uploading).visibility(uploading ? View.VISIBLE : View.GONE);
		photoAq.id(R.id.report_control_photo_retry).visibility(failed ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDataChanged(int resultType, int requestType) {
		// mUpload is read when the reply comes and read again on the UI thread. Any change in
		// between drops the reply.
		final UploadData upload = mUpload;
		mFragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// a reply to an upload of a picture since deleted or replaced is dropped
				if(upload != mUpload || mPhotoView == null) {
					return;
				}
				String url = (String) upload.getItem(0);
				// A success with a blank url still counts as failed and shows retry.
				boolean uploaded = upload.mResultType == AppManager.RESULT_TYPE_SUCCESS && !Utils.Strings.isBlankString(url);
				mImageUrl = uploaded ? url : null;
				showUploadState(false, !uploaded);
			}
		});
	}

	private TextView getCaptionView() {
		return mViewAq.id(R.id.report_control_caption).getTextView();
	}

	@Override
	public Object getControlData() {
		return mImageUrl == null ? "" : mImageUrl;
	}

	@Override
	public boolean isValid() {
		// A photo that is not uploaded, or whose upload failed, is invalid even when the control
		// is optional.
		if(mImageUrl == null && (mPhotoView != null || mControlData.isMandatory())) {
			getCaptionView().setError(getInvalidMessage(), getErrorDrawable());
			return false;
		}
		return true;
	}

	@Override
	public void clear() {
		// With mUpload and mPhotoView null, any reply still on its way is dropped.
		mUpload = null;
		mImageUrl = null;
		mPhotoView = null;
		((ViewGroup) mViewAq.id(R.id.report_control_photo_img_container).getView()).removeAllViews();
		getCaptionView().setError(null);
	}

	/**
	 * The web layer's reply to one upload: its result type and the uploaded picture's url.
	 */
	private static class UploadData extends ItemData {

		private int mResultType;

		@Override
		public void setData(JSONObject data, CallbackContext callbackContext, int requestType, int resultType) {
			// genericRequestResult hands the result type on as the last argument
			mResultType = resultType;
			super.setData(data, callbackContext, requestType, resultType);
		}

		@Override
		protected Object parseData(JSONObject data, int requestType) {
			// A reply with no "url" gives null, which counts as a failed upload.
			return data == null ? null : data.optString("url", null);
		}
	}
}
