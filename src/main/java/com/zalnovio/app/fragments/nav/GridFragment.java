/*
 * Shows the app's pages as a grid of icon-and-label cells and passes taps to a NavigationListener.
 * onCreate reads the page list from AppDataOld. onCreateView then wraps that list in a
 * NavigationAdapter with grid placement, sizes the columns from the screen and applies the layout
 * colours. A tap passes the cell position to onPageClicked, and onResume tells the listener the
 * navigation page is showing.
 */
package com.zalnovio.app.fragments.nav;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

public class GridFragment extends Fragment {

	private NavigationListener mNavigationListener;
	private List<BasePageData> mPages;

	public GridFragment(NavigationListener navigationListener) {
		mNavigationListener = navigationListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPages = AppDataOld.getInstance().getPages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GridView grid = (GridView) inflater.inflate(R.layout.grid_layout,
				container, false);
		NavigationAdapter adapter = new NavigationAdapter(getActivity(),
				R.layout.grid_item_view, R.id.list_item_text, mPages,
				Utils.GRID_PLACEMENT);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mNavigationListener.onPageClicked(position);

			}

		});

		grid.setAdapter(adapter);
		Point realSize = Utils.UI.getScreenDimensions(getActivity(),
				null, null);
		configureColumnsWidth(grid, realSize);
		LayoutApplier.getInstance().applyColors(grid);
		return grid;
	}

	/**
	 * Fits four columns into the screen's shorter side, so the width is the same in portrait and
	 * landscape, and caps each column at 76dp.
	 */
	private void configureColumnsWidth(GridView grid, Point size) {
		if (grid != null) {
			int x;
			if (size.x < size.y) {
				x = size.x;
			} else {
				x = size.y;
			}
			int columnWidth;
			// Padding plus the three 4dp gaps between four columns. For example, take a 400px
			// short side with no padding, where 4dp is 8px and 76dp is 152px: this sum is 24px,
			// 376px is below 608px, and each column gets 94px.
			int occupiedWidth = grid.getPaddingLeft() + grid.getPaddingRight()
					+ 3 * Utils.UI.convertDpToPx(4);
			int maxColumnWidth = Utils.UI.convertDpToPx(76);

			if (x - occupiedWidth < 4 * maxColumnWidth) {
				columnWidth = (x - occupiedWidth) / 4;
			} else {
				columnWidth = maxColumnWidth;
			}

			grid.setColumnWidth(columnWidth);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		mNavigationListener.onNavigationPageDisplay();
	}
	
}
