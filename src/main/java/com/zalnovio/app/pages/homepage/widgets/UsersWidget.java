/*
 * Shows up to four user images and a user total on the home page, then keeps swapping random user
 * images into those slots. onCreateView builds the list data, registers the widget as its
 * observer, asks PagesManager for the first data and schedules a refresh. Each onDataChanged fills
 * the slots in order, shows the total and restarts a runnable that reposts itself and puts one
 * random user into the next slot on each tick. onPause stops that runnable and the observer.
 */
package com.zalnovio.app.pages.homepage.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.pages.users.UsersPageData;

import java.util.Random;
import java.util.TimerTask;

import org.json.JSONObject;

public class UsersWidget extends BaseWidget implements DataObserver {

	/**
	 * Delay in milliseconds between two image swaps once rotation has started.
	 */
	private static int CHANGE_IMG_USER = 1000;
	
	private Handler mHandler;
	private Runnable mChangeImgRunnable;
	/**
	 * Child index of the image view the next swap writes to; it is kept across data updates.
	 */
	private int mImgIndex = 0;

	public static UsersWidget createInstance(JSONObject params) {
		UsersWidget usersWidget = new UsersWidget();
		Bundle args = BaseWidget.createArgs(params);
		usersWidget.setArguments(args);
		return usersWidget;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.users_widget, null);
		
		mListData = new UsersPageData.UsersListData();
		mListData.addListener(this);
		
		mHandler  = new Handler();
		
		mChangeImgRunnable = new Runnable() {
			
			@Override
			public void run() {
				
				// With no users the runnable returns without reposting, so rotation halts until
				// onDataChanged posts it again.
				int usersCount = mListData.getSize();
				
				if (usersCount == 0) return;
				// Wraps the slot index back to the first image view once it passes the last slot
				// in use (four, or fewer users), so slots are filled in order and then reused.
				if (mImgIndex == Math.min(4, usersCount)) { mImgIndex = 0; }
				
				// Choose a random user index
				int randImg = new Random().nextInt(usersCount);
				
				LinearLayout imagesContainer = (LinearLayout)mAq.id(R.id.users_widget_images_container).getView();
				
				// randImg lies in 0..usersCount-1, so the same user can fill several slots.
				UsersPageData.UserEntry userEntry = (UsersPageData.UserEntry) mListData.getItem(randImg);
			
				// Fill the image to the right view
				mAq.id(imagesContainer.getChildAt(mImgIndex)).image(userEntry.getUserImage(), true, true, 0, R.drawable.users_widget_no_image);
				
				mImgIndex++;
				
				mHandler.postDelayed(mChangeImgRunnable, CHANGE_IMG_USER);
			}
		};
		
		PagesManager.getInstance().requestPageInitialData(mSelectedItemIndex, mPageId, mListData);

		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				PagesManager.getInstance().refreshPageTab(mListData.getCallbackContext(), mListData);
			}
		};		

		mRefreshTimer.schedule(task, mGetRefreshRate);
		
		mAq = new AQuery(getActivity(), root);
		
		return root;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Without these removals the runnable and data callbacks would keep updating a paused
		// view.
		mHandler.removeCallbacks(mChangeImgRunnable);
		mListData.removeListener(this);
	}

	@Override
	public void onDataChanged(int resultType, int requestType) {
		
		// Views are changed only on the UI thread, so the update is posted there.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				int listSize = mListData.getSize();
			
				// An empty list leaves the slots as they were but still updates the total and
				// restarts rotation.
				if (listSize > 0) {
					// Take first 4 users only
					listSize = Math.min(4, listSize);
					
					for (int i = 0; i < listSize; i++) {
						UsersPageData.UserEntry userEntry = (UsersPageData.UserEntry) mListData.getItem(i);
						
						LinearLayout imagesContainer = (LinearLayout)mAq.id(R.id.users_widget_images_container).getView();
						
						// A null image shows the placeholder at once; a URL loads with memory and
						// file caching, full width and the placeholder as fallback.
						if (userEntry.getUserImage() == null) {
							mAq.id(imagesContainer.getChildAt(i)).image(R.drawable.users_widget_no_image);
						} else {
							mAq.id(imagesContainer.getChildAt(i)).image(userEntry.getUserImage(), true, true, 0, R.drawable.users_widget_no_image);
						}
					}
				}
				
				mAq.id(R.id.users_widget_total_tv).text(String.valueOf(((UsersPageData.UsersListData)mListData).getTotal()));
				
				// Wait mGetInterval miliseconds and then ask mChangeImgRunnable to change the image;
				// a pending change is dropped first, so updates don't stack rotations.
				mHandler.removeCallbacks(mChangeImgRunnable);
				mHandler.postDelayed(mChangeImgRunnable, mGetInterval);
			}
		});
	}
}
