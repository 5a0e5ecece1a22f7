/*
 * Shows the home page as a scrolling column of widget fragments. On resume it requests the page's
 * tab data with itself as listener. When the data arrives it reads the widgets array from the JSON
 * and, if the container is still empty, asks WidgetsRegistery for a fragment per entry and adds
 * each as a child fragment. The listener is removed on pause.
 */
package com.zalnovio.app.pages.homepage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.pages.homepage.widgets.WidgetsRegistery;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageFragment extends Fragment implements DataObserver
{
	private HomePageData.HomPageTabData mTabData;
	private AQuery mRootAq;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView root = (ScrollView)inflater.inflate(R.layout.home_page, null);
		mRootAq = new AQuery(getActivity(), root);
		return root;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The arguments must hold page_index, an index into AppDataOld's pages that must refer to
		// a HomePageData, and tab_index; a missing key reads as 0.
		int pageIndex = getArguments().getInt("page_index");
		int tabIndex = getArguments().getInt("tab_index");
		HomePageData pageData = (HomePageData)AppDataOld.getInstance().getPages().get(pageIndex);
		// Each resume builds new tab data and requests it again.
		mTabData = new HomePageData.HomPageTabData();
		mTabData.addListener(this);
		PagesManager.getInstance().requestPageInitialData(tabIndex, pageData.getId(), mTabData);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		mTabData.removeListener(this);
	}
	
	public void addWidgets(JSONArray widgets) {
		for (int i = 0; i < widgets.length(); i++) {
			JSONObject widgetData = widgets.optJSONObject(i);
			// Entries that are not JSON objects, and types for which the registry returns no
			// fragment, are skipped.
			if (widgetData != null) {
				Fragment widgetFragment = WidgetsRegistery.getInstance().getWidgetFragment(widgetData.optString("type"), widgetData);
				if (widgetFragment != null) {
					FragmentTransaction transaction =  getChildFragmentManager().beginTransaction();
					transaction.add(R.id.home_page_widgets_container, widgetFragment).commit();
				}
				
			}
		}
	}

	@Override
	public void onDataChanged(int resultType, int requestType) {
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					JSONArray widgetArr = ((JSONObject) mTabData.getItem(0)).optJSONArray("widgets");
					if (widgetArr != null) {
						LinearLayout widgetsContainer = (LinearLayout) mRootAq.id(R.id.home_page_widgets_container).getView();
						// Only an empty container gets widgets, so the fresh data that each resume
						// brings does not add a second set.
						if (widgetsContainer.getChildCount() == 0) {
							addWidgets(widgetArr);
						}
					}
					
				}
			});

	}

}
