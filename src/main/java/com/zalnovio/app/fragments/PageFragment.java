/*
 * Base for page fragments that show one tab's ItemData and redraw when it changes. onCreate
 * resolves the data from the page and tab indexes in the arguments and registers the fragment as
 * its listener; onCreateView inflates the subclass layout, applies colours, stamps the last viewed
 * time and binds the data; onDataChanged binds again on the UI thread. onDestroy removes the
 * listener, pairing with the registration in onCreate, so the listener outlives any single view.
 */
package com.zalnovio.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.IController;

public abstract class PageFragment extends Fragment implements DataObserver{

	protected ItemData mEntry;
	protected int mPageIndex;
	protected int mTabIndex;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View view = inflater.inflate(getPageLayoutId(), container, false);
		LayoutApplier.getInstance().applyColors(view);
		// Stamped on every view creation, including a return from the back stack, not once per
		// fragment.
		mEntry.setLastViewed(System.currentTimeMillis());
		bindData(view);
		return view;
	}
	
	/**
	 * Called from onCreateView and again on each data change with the same view, so
	 * implementations must tolerate repeated calls.
	 */
	protected abstract void bindData(View view);
	protected abstract int getPageLayoutId();
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEntry = getPageData(getArguments());
		mEntry.addListener(this);
	}
	
	/**
	 * Also stores mPageIndex and mTabIndex as a side effect; the data returned is the whole tab's
	 * data, found through the host activity's controller.
	 */
	protected ItemData getPageData(Bundle bundle){
		mPageIndex = bundle.getInt( IController.KEY_PAGE_INDEX );
		mTabIndex  = bundle.getInt( IController.KEY_TAB_INDEX );
		BaseCmsPageController controller = ((BaseCmsPageController) ( (ConduitFragAct) getActivity()).getController(mPageIndex ) );
		return controller.getTabData(mTabIndex); 
	}
	
	@Override
	public void onDataChanged(final int resultType, int dataType) {
		
		// Callbacks may come from worker threads, and the views may only be touched on the UI
		// thread. getActivity may be null after detach, and the view null while the fragment is
		// in the back stack; onCreateView binds the data again.
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final View view = PageFragment.this.getView();
				if (view == null) {
					return;
				}
				bindData(view);
				LayoutApplier.getInstance().applyColors(view);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mEntry.removeListener(this);
	}
}
