/*
 * Shows one events feed of a page as a list. onCreate finds the feed from the page_index and
 * tab_index arguments, and onCreateView loads its first items into a row adapter wrapped by an
 * endless adapter. The header refresh button or the retry view reloads those rows in place.
 * ListUIHelper owns the empty, retry and pane views and handles item clicks, while the inner
 * adapter draws each event row. A static counter shared by every instance tracks how many views
 * added the header refresh button, so the button is removed only when the last such view is
 * destroyed.
 */
package com.zalnovio.app.pages.events;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IListController;
import com.zalnovio.app.pages.ListFragmentEndlessAdapter;
import com.zalnovio.app.pages.common.ListUIHelper;
import com.zalnovio.app.pages.common.ListUIHelper.IRetryListener;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventsFeedData;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventsFeedItemData;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EventsListFragment extends ListFragment implements IRetryListener, IMultiPaneSupport
{
	private IListController mController;
	/**
	 * Key of the only entry in createLayoutsMap, also handed to ListUIHelper next to the page's
	 * own layout.
	 */
	private static final int DEFAULT_LAYOUT = 0;
	/**
	 * Read in onCreate when ListUIHelper is built, so setMultiPaneDisplay must run before onCreate
	 * for the helper to see it; openFirstIfNotSelected reads it later.
	 */
	private boolean mMultiPaneSupport = false;
	/**
	 * Row clicked automatically in multi-pane mode; it starts invalid and becomes 0 on the first
	 * automatic selection.
	 */
	private int mSelectedItem = ListView.INVALID_POSITION;
	private ListUIHelper mListUIHelper;
	private ListView mList;
	private IEventsFeedData mFeedData;
	private EventsListAdapter mEventsListAdapter;
	
	// Reference count of views that added the refresh button to the header
	private static int refreshCounter = 0;
	
	public EventsListFragment(IListController controller)
	{
		mController = controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The arguments must carry both indexes, and the page data at that index must be an
		// IEventsPageData or the cast throws.
		int pageIndex = getArguments().getInt("page_index");
		int feedIndex = getArguments().getInt("tab_index");
		IEventsPageData eventsPageData = (IEventsPageData) Injector.getInstance().inject(IAppData.class).getPageData(pageIndex);
		mListUIHelper = new ListUIHelper(false, eventsPageData.getLayout(), DEFAULT_LAYOUT, createLayoutsMap(), 
				mMultiPaneSupport, pageIndex, feedIndex);
		mFeedData = eventsPageData.getFeeds().get(feedIndex);
		// Starts with the no-result view hidden; the load callback in onCreateView shows it if the
		// feed comes back empty.
		mListUIHelper.showNoResultView(getActivity().getLayoutInflater(), false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = mListUIHelper.createView(inflater, container, getActivity());
		mList = (ListView) view.findViewById(android.R.id.list);
		
		mFeedData.getFeedInitialItems(new IPageFeedCallback<Void, IEventsFeedItemData>()
        {
            @Override
            public void getFeedItemsResult(Void pageFeedHeaderData, List<IEventsFeedItemData> feedItemsList, boolean hasMore)
            {
            	// A failed load (null list) shows the retry view and goes on with an empty list,
            	// so the adapters are still installed and a later refresh can fill them.
            	if (feedItemsList == null)
        		{
            		mListUIHelper.showRetryView(EventsListFragment.this, getActivity().getLayoutInflater());
            		feedItemsList = new LinkedList<IEventsFeedItemData>();
        		}
        		else if (feedItemsList.size() == 0)
        		{
        			mListUIHelper.showNoResultView(getActivity().getLayoutInflater(), true, R.layout.event_no_results, "HtmlTextEventsNoEventsStr", R.drawable.event_not_events_display);
        		}
            	
                mEventsListAdapter = new EventsListAdapter(getActivity(),
                		R.id.item_title,
                        feedItemsList);
                // hasMore and mFeedData go to the endless adapter that wraps the row adapter;
                // refresh later updates the same flag through setKeepOnAppending.
                ListFragmentEndlessAdapter<Void, IEventsFeedItemData> endlessAdapter = new ListFragmentEndlessAdapter<Void, IEventsFeedItemData> (getActivity(),
                		mEventsListAdapter,
                        R.layout.list_footer_loading_indicator,
                        hasMore,
                        mFeedData);
                setListAdapter(endlessAdapter);
                // Runs after the adapter is set, so in multi-pane mode the first row can be opened
                // as soon as items exist.
                openFirstIfNotSelected();

            }
        });
		
		// add a refresh button to the header
		++refreshCounter;
		
	    // Each created view raises the shared counter and adds a button; with two live fragments
	    // the counter is 2.
	    HeaderFragment headerFrag = ((ConduitFragAct)getActivity()).getHeaderFrag();
	    headerFrag.addRefreshButton(new OnClickListener()
	    {
			
			@Override
			public void onClick(View v) 
			{
				// The header button refreshes without retry, so a failed refresh keeps the current
				// rows and shows nothing new.
				refresh(false);
			}
		});
	    
	    
		return view;
	}
	
	@Override
    public void onDestroyView()
    {
		super.onDestroyView();
		
		// remove the refresh button from the header once the last view is gone
		--refreshCounter;
	    // With two views alive, the first destruction takes the counter from 2 to 1 and keeps the
	    // button the other view still uses.
	    if (refreshCounter == 0)
	    {
	    	HeaderFragment headerFrag = ((ConduitFragAct)getActivity()).getHeaderFrag();
	    	if (headerFrag != null)
	    	{
	    		headerFrag.removeRefreshButton();
	    	}
	    }
    }
	
	// in multi pane mode, select the first item if nothing is selected yet
		protected void openFirstIfNotSelected()
		{
			if (mMultiPaneSupport)
			{
				// Clicks only when the list exists, no row is checked and the feed holds at least
				// one item; mSelectedItem defaults to 0, so the first row opens.
				if (mList != null && mList.getCheckedItemPosition() == ListView.INVALID_POSITION && mFeedData != null && mFeedData.getItems() != null && mFeedData.getItems().size() > 0)
				{
					if (mSelectedItem == ListView.INVALID_POSITION)
					{
						mSelectedItem = 0;
					}
					// Passes a null view and an invalid row id; the click reaches onListItemClick
					// and then ListUIHelper as a tap would.
					mList.performItemClick(null, mSelectedItem, ListView.INVALID_ROW_ID);
				}
			}
		}

	private void refresh(final boolean retry)
	{
		mFeedData.refreshFeedItems(new IPageFeedCallback<Void, IEventsFeedItemData>() 
		{
			
			@Override
			public void getFeedItemsResult(Void pageFeedHeaderData, List<IEventsFeedItemData> feedItemsList, boolean hasMore) 
			{
				// Success replaces every row of the row adapter in place and updates whether the
				// endless adapter keeps appending.
				if (feedItemsList != null)
				{
					((ListFragmentEndlessAdapter<?, ?>) getListAdapter()).setKeepOnAppending(hasMore);
					mEventsListAdapter.clear();
					mEventsListAdapter.addAll(feedItemsList);					
				}
				else if (retry)
				{
					mListUIHelper.showRetryView(EventsListFragment.this, getActivity().getLayoutInflater());
				}
			}
		});
	}
	
	@Override
	public void onRetry() 
	{
		refresh(true);
	}
	
	
	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) 
	{
		mMultiPaneSupport = multiPaneDisplay;
	}

	@Override
	public boolean isMultiPaneDisplay() 
	{
		return mMultiPaneSupport;
	}
	
	/**
	 * Override to create a different mapping for layouts
	 */
	protected HashMap<Integer, Pair<Integer,Integer>> createLayoutsMap()
	{
		HashMap<Integer, Pair<Integer,Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		// Each key maps to a pair of row layouts, the second being the _rtl variant; getView picks
		// one through ListUIHelper.getListItemLayoutId.
		layouts.put(DEFAULT_LAYOUT, new Pair<Integer,Integer>( R.layout.events_page_list_item, R.layout.events_page_list_item_rtl));
		return layouts;
		}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Lets the helper rearrange its panes when the configuration, such as orientation,
		// changes.
		mListUIHelper.setPaneByConfiguration(newConfig);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		mListUIHelper.onListItemClicked(l, position, getActivity());
	}
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById; it is stored on the row under
	 * the R.id.list_item_root tag key.
	 */
	private static class EventsViewHolder
	{
		ImageView backgroundImage;
		TextView month;
		TextView day;
		TextView year;
		TextView title;
		TextView description;
		ImageView tickets;
		ImageView location;
	}
	
	private class EventsListAdapter extends ArrayAdapter<IEventsFeedItemData>
	{
		private AQuery mListAq;

		public EventsListAdapter(Context context, int textViewResourceId,
				List<IEventsFeedItemData> events)
		{
			super(context, textViewResourceId, events);
			mListAq = new AQuery(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The layout id is looked up on every call but is used only when a new row has to be
			// inflated.
			int pageLayout = mListUIHelper.getPageLayout();
			int pageLayoutId = mListUIHelper.getListItemLayoutId(pageLayout);
			IEventsFeedItemData entry = getItem(position);
			EventsViewHolder holder;
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(EventsListFragment.this.getActivity());
				convertView = inflater.inflate(pageLayoutId, null);
				
				holder = new EventsViewHolder();
				holder.backgroundImage = (ImageView)convertView.findViewById(R.id.item_image);
				holder.month = (TextView)convertView.findViewById(R.id.item_month);
				holder.day = (TextView)convertView.findViewById(R.id.item_day);
				holder.year = (TextView)convertView.findViewById(R.id.item_year);
				holder.title = (TextView)convertView.findViewById(R.id.item_title);
				holder.description = (TextView)convertView.findViewById(R.id.item_description);
				holder.tickets = (ImageView)convertView.findViewById(R.id.item_ticket_image);
				holder.location = (ImageView)convertView.findViewById(R.id.item_location_image);
				convertView.setTag(R.id.list_item_root, holder);
				// Colors are applied once, when the row is inflated; recycled rows keep them.
				LayoutApplier.getInstance().applyColors(convertView);
			}
			else
			{
				holder = (EventsViewHolder)convertView.getTag(R.id.list_item_root);
			}
			
			// Rebinds the one list-level AQuery to this row instead of creating a new one for each
			// row.
			AQuery aq = mListAq.recycle(convertView);
			
			// Calendar uses the device's default time zone; MONTH is zero-based, so an event in
			// March gives 2 and the key below becomes _month3s.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(entry.getTime());
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			
			aq.id(holder.day).text(Integer.toString(day));
			aq.id(holder.month).text(LocalizationManager.getInstance().getTranslatedString("_month" + (month + 1) + "s", null));
			aq.id(holder.year).text(Integer.toString(year));
			
			// Each optional field sets visibility both ways, because a recycled row may still
			// carry the state left by its earlier entry.
			if (Utils.Strings.isBlankString(entry.getTitle()))
			{
				holder.title.setVisibility(View.GONE);
			}
			else
			{
				holder.title.setVisibility(View.VISIBLE);
				aq.id(holder.title).text(entry.getTitle());
			}
			
			if (Utils.Strings.isBlankString(entry.getDescription()))
			{
				holder.description.setVisibility(View.GONE);
			}
			else
			{
				holder.description.setVisibility(View.VISIBLE);
				aq.id(holder.description).text(entry.getDescription());
			}
			
			// Ticket and location images are only shown or hidden here; no URL or text is bound to
			// them.
			if (Utils.Strings.isBlankString(entry.getTicketUrl()))
			{
				holder.tickets.setVisibility(View.GONE);
			}
			else
			{
				holder.tickets.setVisibility(View.VISIBLE);
			}
			
			if (Utils.Strings.isBlankString(entry.getLocation()))
			{
				holder.location.setVisibility(View.GONE);
			}
			else
			{
				holder.location.setVisibility(View.VISIBLE);
			}
			
			// A blank URL clears the image, so a recycled row drops the image of its earlier entry.
			if (!Utils.Strings.isBlankString(entry.getImageUrl()))
			{
				// Caches the image in memory and on file, with no target width, fallback image or
				// preset, and fades it in only when it is fetched from the network.
				aq.id(holder.backgroundImage).image(entry.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
			}
			else
			{
				aq.id(holder.backgroundImage).clear().gone();
			}
			
			return convertView;
		}
	}
}
