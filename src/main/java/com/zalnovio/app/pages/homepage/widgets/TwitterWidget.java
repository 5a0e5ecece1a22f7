/*
 * Shows a Twitter page's tweets one at a time: user name, short text and profile image. Unlike the
 * other widgets, it takes its list data from the page's controller, found through the host
 * activity by page index and tab; it then requests the data and schedules one refresh. Each data
 * change shows the first tweet and restarts the rotation after the initial interval. The runnable
 * then shows the next tweet every interval until onPause removes it.
 */
package com.zalnovio.app.pages.homepage.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.twitter.TwitterPageData;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TwitterWidget extends BaseWidget implements DataObserver {

	private int mTwitterIndex = 0;
	private Handler mHandler;
	private Runnable mChangeTweetRunnable;
	
	public static TwitterWidget createInstance(JSONObject params)
	{
		TwitterWidget twitterWidget = new TwitterWidget();
		Bundle args = BaseWidget.createArgs(params);
		twitterWidget.setArguments(args);
		return twitterWidget;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The host must be a ConduitFragAct and the controller at mPageIndex a
		// BaseCmsPageController; the list comes from that controller's tab at mSelectedItemIndex.
		BaseCmsPageController controller = (BaseCmsPageController)((ConduitFragAct)getActivity()).getController(mPageIndex);
		mListData = controller.getTabData(mSelectedItemIndex);
		mListData.addListener(this);
		mHandler = new Handler();
		mChangeTweetRunnable = new Runnable() {
			@Override
			public void run()
			{
				// Wraps to the first tweet when the index reaches the list size; with two tweets
				// the order is 0, 1, 0, 1.
				if (mTwitterIndex == mListData.getSize()) {
					mTwitterIndex = 0;
				}
				TwitterPageData.TwitterEntry curEntry = (TwitterPageData.TwitterEntry)(mListData.getItem(mTwitterIndex));
				mAq.id(R.id.twitter_widget_name_tv).text(curEntry.getUser().getUserName());
				mAq.id(R.id.twitter_widget_tweet_tv).text(curEntry.getSocialInfo().getShortDesc());
				mAq.id(R.id.twitter_widget_profile_img_iv).image(
						curEntry.getUser().getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN);
				mTwitterIndex++;
				mHandler.postDelayed(mChangeTweetRunnable, mGetInterval);
			}
		};
		PagesManager.getInstance().requestPageInitialData(mSelectedItemIndex, mPageId, mListData);
		TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {        
                PagesManager.getInstance().refreshPageTab(mListData.getCallbackContext(), mListData);
            }
        };
        // Runs the refresh once, mGetRefreshRate milliseconds later, on a Timer made here.
        Timer refreshTimer = new Timer();
        refreshTimer.schedule(task,mGetRefreshRate);
		
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.twitter_widget,
				null);
		mAq = new AQuery(getActivity(), root);

		return root;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		mListData.removeListener(this);
		mHandler.removeCallbacks(mChangeTweetRunnable);
	}

	@Override
	public void onDataChanged(int resultType, int requestType) {

		getActivity().runOnUiThread(new Runnable()
		{		
			@Override
			public void run() {
				// Nothing changes while the list is empty.
				if (mListData.getSize() > 0) {
					TwitterPageData.TwitterEntry firstEntry = (TwitterPageData.TwitterEntry)mListData.getItem(0);
					mAq.id(R.id.twitter_widget_name_tv).text(firstEntry.getUser().getUserName()); 
					mAq.id(R.id.twitter_widget_tweet_tv).text(firstEntry.getSocialInfo().getShortDesc());
					mAq.id(R.id.twitter_widget_profile_img_iv).image(firstEntry.getUser().getImageUrl());
					// Clearing first leaves only one pending rotation, however many times data
					// arrives.
					mHandler.removeCallbacks(mChangeTweetRunnable);
					mHandler.postDelayed(mChangeTweetRunnable, mGetInitialInterval);
				}				
			}
	
		});

	}


}
