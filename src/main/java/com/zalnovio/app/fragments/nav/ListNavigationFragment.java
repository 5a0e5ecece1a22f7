/*
 * Shows the app's pages as a vertical list and passes taps to a NavigationListener. Pages are read
 * from AppDataOld in onCreate, before onCreateView builds a NavigationAdapter with list placement.
 * The row layout is chosen by the app's right-to-left flag. Each tap passes its row position to
 * onPageClicked, and onResume tells the listener the navigation page is showing.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

public class ListNavigationFragment extends ListFragment {

	private NavigationListener mNavigationListener;
	private List<BasePageData> mPages;

	public ListNavigationFragment(NavigationListener navigationListener) {
		mNavigationListener = navigationListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPages = AppDataOld.getInstance().getPages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();
		// Only the row layout is mirrored; the page order is not reversed, so a clicked position
		// matches the index in the page list.
		int layoutResId = isRtl ? R.layout.list_item_view_rtl : R.layout.list_item_view_ltr;
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.list_layout, container, false);
		
		NavigationAdapter adapter = new NavigationAdapter(getActivity(), layoutResId, R.id.list_item_text, mPages, Utils.LIST_PLACEMENT);
		LayoutApplier.getInstance().applyColors(root);
		setListAdapter(adapter);
		return root;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mNavigationListener.onPageClicked(position);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mNavigationListener.onNavigationPageDisplay();
	}
}
