/*
 * Builds and drives a page's list screen. The constructor picks the list item layout from a map of
 * layout keys to left-to-right and right-to-left resource pairs. createView inflates a single-pane
 * or two-pane view and stores it and its empty container, which setPaneByConfiguration,
 * showRetryView and showNoResultView read, so it must run first. In two-pane mode the list and
 * detail containers get weights by orientation, and a click checks the row and passes a
 * header-adjusted position to the page's controller.
 */
package com.zalnovio.app.pages.common;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.views.PageTabs;

import java.util.HashMap;

public class ListUIHelper
{
	public static final int LAYOUT_BUBBLE = 0;
	public static final int LAYOUT_CLASSIC = 1;
	
	/**
	 * Portrait weights add up to 1.0, so the list takes 55% and the detail pane 45%.
	 */
	public static final float DESC_PORT_WEIGHT = 0.55f;
	public static final float FEAT_PORT_WEIGHT = 0.45f;
	
	/**
	 * Landscape weights add up to 3, so the list takes two thirds and the detail pane one third.
	 */
	public static final int DESC_LAND_WEIGHT = 2;
	public static final int FEAT_LAND_WEIGHT = 1;
	
	/**
	 * The leading space separates this marker from any tag text it is appended to.
	 */
	protected static final String TAG_ROUNDED_RECT_4 = " round_edges_4_4_4_4"; 
	
	private boolean mHasHeader = false;
	private int mDefaultItemLayout = LAYOUT_BUBBLE;
	private int mPageLayout = LAYOUT_BUBBLE;
	/**
	 * Key is a page layout value; the pair holds the left-to-right layout id first and the
	 * right-to-left id second.
	 */
	private HashMap<Integer, Pair<Integer, Integer>> mLayouts; 
	private int mListItemLayoutId = 0; 
	private boolean mIsRtl = false;
	private View mView;
	private RelativeLayout mEmptyContainer;
	
	private boolean mIsMultiPane = false;
	
	private int mPageIndex;
	private int mFeedIndex;

	
	public ListUIHelper(boolean hasHeader, int pageLayout, int defaultItemLayout, HashMap<Integer, Pair<Integer, Integer>> layouts, boolean isMultiPane, int pageIndex, int feedIndex)
	{
		mHasHeader = hasHeader;
		mPageLayout = pageLayout;
		mDefaultItemLayout = defaultItemLayout;
		mLayouts = layouts;
		mIsMultiPane = isMultiPane;
		// Direction is read once here and used for every layout choice this helper makes.
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		mPageIndex = pageIndex;
		mFeedIndex = feedIndex;
		defineLayoutId();
	}
	
	private void defineLayoutId()
	{
		// An unknown page layout falls back to the default key, so the default key must be present
		// in mLayouts for ids to be non-null.
		if (!mLayouts.containsKey(mPageLayout))
		{
			mPageLayout = mDefaultItemLayout;
		}
		Pair<Integer, Integer> ids = mLayouts.get(mPageLayout);
		mListItemLayoutId = mIsRtl ? ids.second : ids.first;
	}
	
	/**
	 * Same direction-based choice as defineLayoutId but with no fallback, so key must be present
	 * in mLayouts.
	 */
	public int getListItemLayoutId(int key)
	{
		Pair<Integer, Integer> ids = mLayouts.get(key);
		return mIsRtl ? ids.second : ids.first;
	}
	
	public int getListItemLayoutId()
	{
		return mListItemLayoutId;
	}
	
	public int getPageLayout()
	{
		return mPageLayout;
	}
	
	public void setPaneByConfiguration(Configuration configuration)
	{
		// Needs mView from createView; single-pane views are left untouched.
		if(mIsMultiPane)
		{
			View listContainer = mView.findViewById(R.id.page_list_container);
			View detailsContainer = mView.findViewById(R.id.page_detail_container);
			float feat, desc;
			switch(configuration.orientation)
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					feat = FEAT_LAND_WEIGHT;
					desc = DESC_LAND_WEIGHT;
					break;
				case Configuration.ORIENTATION_PORTRAIT:
				// Any orientation other than landscape uses the portrait split.
				default:
					feat = FEAT_PORT_WEIGHT;
					desc = DESC_PORT_WEIGHT;
					break;
			}
			// Weights are set only when the root is a LinearLayout holding both containers.
			if(listContainer != null && detailsContainer != null && mView instanceof LinearLayout)
			{
				try
				{
					((LinearLayout) mView).setWeightSum(feat + desc);
					((LinearLayout.LayoutParams) listContainer.getLayoutParams()).weight = desc; 
					((LinearLayout.LayoutParams) detailsContainer.getLayoutParams()).weight = feat;
				}
				catch(ClassCastException e)
				{
					// Reached when a container's layout params are not LinearLayout params; the
					// current split is kept.
					Utils.Log.w(getClass().getSimpleName(), "Unable to change fragments ratio", e);
				}
			}
		}
	}
	
	public int calibrateIndex(int position, boolean subtract)
	{
		// With a header, subtracting maps a list row to a data index (row 3 gives 2, row 0 gives 0
		// rather than -1) and adding maps back (2 gives 3); without a header the position is
		// returned unchanged.
		return mHasHeader ? (subtract ? (position > 0 ? position - 1 : 0) : position + 1) : position;
	}
	
	public View createView(LayoutInflater layoutInflaterParam, ViewGroup container, FragmentActivity activity)
	{
		return createView(layoutInflaterParam, container, activity, true);
	}
	
	public View createView(LayoutInflater layoutInflaterParam, ViewGroup container, FragmentActivity activity, boolean addTabs)
	{
		int resId = R.layout.page_list_view;
		if(mIsMultiPane)
		{
			if(mIsRtl)
			{
				resId = R.layout.page_list_pane_view_rtl;
			}
			else
			{
				resId = R.layout.page_list_pane_view_ltr;
			}
		}		
		// The view is stored because the pane, retry and no-result methods work on it later.
		mView = layoutInflaterParam.inflate(resId, container, false);
		
		if(mIsMultiPane)
		{
			// Applies the split for the current orientation right after inflation.
			setPaneByConfiguration(activity.getResources().getConfiguration());
			ListView list = (ListView) mView.findViewById(android.R.id.list);
			// Single choice keeps the clicked row highlighted next to its detail pane.
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// The show methods swap their content into this container, replacing what was there.
		mEmptyContainer = (RelativeLayout) mView.findViewById(android.R.id.empty);
		if(addTabs)
		{
			PageTabs.addPageTabs(mView.findViewById(R.id.page_tabs_view_stub), mPageIndex, activity, mFeedIndex);
		}
		
		return mView;
	}
	
	public View createHeaderView(LayoutInflater inflater, ViewGroup parent, int headerLayoutId, int headerLayoutIdRtl)
	{
		// Chooses the header layout by text direction, the same way as the list item layout.
		return inflater.inflate(mIsRtl ? headerLayoutIdRtl : headerLayoutId, parent, false);
	}
	
	public void showRetryView(IRetryListener retryListener, final LayoutInflater inflater)
	{
		// Inflating with a root attaches the new layout, so old content is cleared first to avoid
		// stacking.
		mEmptyContainer.removeAllViews();
		View reloadList = inflater.inflate(R.layout.reload_list, mEmptyContainer);
		AQuery reloadListAq = new AQuery(reloadList);
		reloadListAq.id(R.id.reload_title).text(LocalizationManager.getInstance().getTranslatedString("ErrorHandleTitle", null));
		reloadListAq.id(R.id.reload_subTitle).text(LocalizationManager.getInstance().getTranslatedString("ErrorHandleSubTitle", null));
		final IRetryListener listener = retryListener;
		// Title, subtitle and button text come from localization keys.
		reloadListAq.id(R.id.reload_btn).text(LocalizationManager.getInstance().getTranslatedString("ErrorHandleReloadButtonTitle", null)).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// The spinner replaces the retry layout before onRetry runs, so progress shows
				// while the reload is under way.
				mEmptyContainer.removeAllViews();
				inflater.inflate(R.layout.empty_progress_bar, mEmptyContainer);
				listener.onRetry();
			}
			
		});
		// Colors are applied after the texts are set, to the whole retry layout.
		LayoutApplier.getInstance().applyColors(reloadList);
	}
	
	public void showNoResultView(final LayoutInflater inflater, boolean isNoResults)
	{
		showNoResultView(inflater, isNoResults, 0, null, 0);
	}
	
	/**
	 * Not a no-results state shows a spinner. With no-results, layoutId is the layout shown; the
	 * short overload passes 0, which inflates nothing and shows the spinner too.
	 */
	public void showNoResultView(final LayoutInflater inflater, boolean isNoResults, int layoutId, String title, int icon)
	{
		// Does nothing when createView has not yet set the empty container.
		if(mEmptyContainer != null)
		{
			mEmptyContainer.removeAllViews();
			if(isNoResults)
			{
				// layoutId 0 inflates nothing, so the spinner branch below is taken.
				View inflated = layoutId != 0 ? inflater.inflate(layoutId, mEmptyContainer) : null;
				if(inflated !=null)
				{
					AQuery aq = new AQuery(inflated);
					// title is a localization key and is translated before it is shown.
					if(!Utils.Strings.isBlankString(title))
					{
						aq.id(R.id.title).text(LocalizationManager.getInstance().getTranslatedString(title, null));	
					}							
					if(icon != 0)
					{
						aq.id(R.id.icon).visible().image(R.drawable.event_not_events_display);				
					}
					else
					{
						aq.id(R.id.icon).gone();		
					}
					// Colors are applied to the no-result layout only after its title and icon are
					// set.
					LayoutApplier.getInstance().applyColors(inflated);
				}
				else
				{
					inflater.inflate(R.layout.empty_progress_bar, mEmptyContainer);
				}
			}
			else
			{
				inflater.inflate(R.layout.empty_progress_bar, mEmptyContainer);
			}
		}
	}
	
	public static void addRoundEdges(ViewGroup v)
	{
		// Only the first child is tagged; v must have at least one child.
		View view = v.getChildAt(0); 
		Object tag = view.getTag();
		if(tag != null && tag instanceof String)
		{
			// An existing text tag keeps its text, e.g. "card" becomes "card round_edges_4_4_4_4";
			// a null or non-text tag is replaced by the marker.
			tag = ((String) tag) + TAG_ROUNDED_RECT_4;
		}
		else
		{
			tag = TAG_ROUNDED_RECT_4;
		}
		view.setTag(tag);
	}
	
	public void onListItemClicked(ListView listView, int position, FragmentActivity activity)
	{
		// The raw row is checked for the highlight, while the controller gets the header-adjusted
		// index.
		listView.setItemChecked(position, true);
		int calibratedPosition = calibrateIndex(position, true);
		if(activity!=null)
		{			BaseCmsPageController feedController = (BaseCmsPageController) ((ConduitFragAct) activity).getController(mPageIndex);
			if(feedController != null)
			{
				feedController.onItemClicked(activity, calibratedPosition, true);
			}
		}
	}
	
	/**
	 * onRetry is called when the reload button is clicked, after the spinner has replaced the
	 * retry layout.
	 */
	public interface IRetryListener
	{
		public void onRetry();
	}
		
}
