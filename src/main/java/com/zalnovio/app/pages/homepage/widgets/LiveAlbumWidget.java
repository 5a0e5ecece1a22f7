/*
 * Shows the photos of a photo page as a titled slideshow. Data is requested when the view is
 * created. Each data change shows the first photo and restarts the cycle after the initial
 * interval. From then on, the runnable advances one photo per interval on a Handler made in
 * onCreateView, until onPause removes it.
 */
package com.zalnovio.app.pages.homepage.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.pages.photos.PhotosPageData;

import java.util.TimerTask;

import org.json.JSONObject;

public class LiveAlbumWidget extends BaseWidget implements DataObserver {

	private int mPhotoIndex = 0;
	private Handler mHandler;
	private Runnable mChangeImgRunnable;
	
	public static LiveAlbumWidget createInstance(JSONObject params) {
		LiveAlbumWidget liveAlbumWidget = new LiveAlbumWidget();
		Bundle args = BaseWidget.createArgs(params);
		liveAlbumWidget.setArguments(args);
		return liveAlbumWidget;
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		String title = getArguments().getString("tabText");
		FrameLayout root = (FrameLayout) inflater
				.inflate(R.layout.live_album_widget, null);
		TextView textWidget = (TextView)root.findViewById(R.id.home_page_text_widget);
		textWidget.setText(title);
		mListData = new PhotosPageData.PhotosListData();
		mListData.addListener(this);
		mHandler = new Handler();
		mChangeImgRunnable = new Runnable() {
			@Override
			public void run()
			{
				// The index wraps to 0 once it reaches the list size: with three photos it shows
				// 0, 1, 2, then 0 again.
				if (mPhotoIndex == mListData.getSize()) {
					mPhotoIndex = 0;
				}
				PhotosPageData.PhotosEntry currentPhoto = (PhotosPageData.PhotosEntry) mListData
						.getItem(mPhotoIndex);
				mAq.id(R.id.home_page_live_album_widget_photo).image(
						currentPhoto.getMediumImage(),
						true, true, 0, 0, null, AQuery.FADE_IN);
				mPhotoIndex++;
				// Reposts itself, so the cycle continues until its callbacks are removed.
				mHandler.postDelayed(mChangeImgRunnable, mGetInterval);
			}

		};
		PagesManager.getInstance().requestPageInitialData(
				mSelectedItemIndex, mPageId, mListData);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				PagesManager.getInstance().refreshPageTab(
						mListData.getCallbackContext(), mListData);
			}
		};
		// A single refresh, mGetRefreshRate milliseconds later, on the base class Timer that
		// onPause cancels.
		mRefreshTimer.schedule(task, mGetRefreshRate);
		mAq = new AQuery(getActivity(), root);
		return root;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		mHandler.removeCallbacks(mChangeImgRunnable);
		mListData.removeListener(this);
	}
	
	@Override
	public void onDataChanged(int resultType, int requestType) {
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// An empty list leaves the view as it is and starts no cycle.
					if (mListData.getSize() > 0) {
						PhotosPageData.PhotosEntry firstEntry = (PhotosPageData.PhotosEntry)mListData.getItem(0);
						mAq.id(R.id.home_page_live_album_widget_photo).image(firstEntry.getMediumImage());
						// Removing first keeps only one pending cycle when data changes more than
						// once.
						mHandler.removeCallbacks(mChangeImgRunnable);
						mHandler.postDelayed(mChangeImgRunnable, mGetInitialInterval);
					}
					
					
				}
			});

	}

}
