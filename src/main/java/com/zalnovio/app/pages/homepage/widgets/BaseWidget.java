/*
 * Base fragment for home page widgets. createArgs turns a widget's JSON config into fragment
 * arguments, and onCreateView reads them back into fields and makes a fresh refresh Timer.
 * Subclasses call onCreateView first, then inflate their own view and set mAq before onViewCreated
 * wires the click.
 */
package com.zalnovio.app.pages.homepage.widgets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.homepage.HomePageData;
import com.google.gson.Gson;

import java.util.Timer;

import org.json.JSONObject;

public class BaseWidget extends Fragment {

	protected Timer mRefreshTimer;
	protected AQuery mAq;
	protected int mPageIndex;
	protected String mPageId;
	protected int mSelectedItemIndex;
	protected ItemData mListData;
	protected int mGetInitialInterval;
	protected int mGetInterval;
	protected int mGetRefreshRate;
	
	/**
	 * Only the first entry in pages is used. When pages is null, only tabText is set, so the other
	 * fields read as 0 or null in onCreateView; when pages is present, params must be present too.
	 */
	public static Bundle createArgs(JSONObject params) {
		Bundle args = new Bundle();
		Gson gson = new Gson();
		HomePageData.HomePageWidget widgetData = gson.fromJson(params.toString(), HomePageData.HomePageWidget.class);
		String tabText = widgetData.getTitle();
		args.putString("tabText", tabText);
		if (widgetData.getPages() != null) {
			String pageId = widgetData.getPages().get(0).getPageId();
			args.putString("pageId", pageId);
			// The page id becomes the index that the click handler later passes to the activity.
			args.putInt("pageIndex", AppDataOld.getInstance().getPageIndexById(pageId));
			args.putInt("selectedItemIndex", widgetData.getPages().get(0)
					.getSelectedItemIndex());
			args.putInt("initialInterval", widgetData.getParams().getInitialInterval());
			args.putInt("interval", widgetData.getParams().getInterval());
			args.putInt("refreshRate", widgetData.getParams().getRefreshRate());
		}
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		mPageId = args.getString("pageId");		
		mPageIndex = args.getInt("pageIndex");
		mSelectedItemIndex = args.getInt("selectedItemIndex");
		mGetInitialInterval = args.getInt("initialInterval");
		mGetInterval = args.getInt("interval");
		mGetRefreshRate = args.getInt("refreshRate");
		mRefreshTimer = new Timer();

		return null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Drops any refresh still scheduled; a cancelled Timer accepts no new tasks, so
		// onCreateView makes a new one each time.
		mRefreshTimer.cancel();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Clicking the widget opens its page through the host activity, which must be a
		// ConduitFragAct.
		mAq.clicked(new View.OnClickListener() {		
			@Override
			public void onClick(View v)
			{
				((ConduitFragAct)getActivity()).onPageClicked(mPageIndex);
				
			}
		});
	}
	

}
