/*
 * Lists the items of one blog feed and passes item clicks to the page controller, which opens the
 * details. onCreate resolves the page data and feed from the page_index and tab_index arguments
 * and builds a ListUIHelper that picks layouts and panes. onCreateView loads the first batch
 * asynchronously into an endless adapter that wraps BlogListAdapter. A static counter of live
 * views lets all instances share one header refresh button, removed only when the last view is
 * destroyed. In multi-pane display the first or last selected item is opened automatically.
 */
package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IListController;
import com.zalnovio.app.pages.ListFragmentEndlessAdapter;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.common.ListUIHelper;
import com.zalnovio.app.pages.data.IPageData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BlogListFragment extends ListFragment implements ListUIHelper.IRetryListener, IMultiPaneSupport {
	
	private BlogListAdapter mBlogListAdapter;

	private ListUIHelper mListUIHelper;
	
	/**
	 * Layout code 0; in this layout row 0 is drawn with layout code 2 instead.
	 */
	private static final int DEFAULT_LAYOUT = 0;

	private IBlogPageData.IBlogFeedData mFeedData;
	private IListController mController;
	private HeaderFragment headerFrag;
	private ListView mList;
	
	/**
	 * Position whose details are open; only updated in multi-pane display.
	 */
	private int mSelectedItem = ListView.INVALID_POSITION;
	/**
	 * Read by onCreate when building the ListUIHelper, so setMultiPaneDisplay must be called
	 * before onCreate for the helper to see it.
	 */
	private boolean mMultiPaneSupport = false;
	
	/**
	 * Number of BlogListFragment views alive across all instances; the shared header refresh
	 * button stays until this drops back to 0.
	 */
	private static int refreshCounter = 0;
		
	/**
	 * The controller receives the item clicks handled in onListItemClick.
	 */
	public BlogListFragment(IListController controller){
		super();
		mController = controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int pageIndex = getArguments().getInt("page_index");
		final int feedIndex = getArguments().getInt("tab_index");
		IBlogPageData blogPageData = (IBlogPageData) Injector.getInstance().inject(IAppData.class).getPageData(pageIndex);
		// The helper gets the page's layout code, the default code, the layout table and the pane
		// mode, plus the page and feed indices.
		mListUIHelper = new ListUIHelper(false, blogPageData.getLayout(), DEFAULT_LAYOUT, createLayoutsMap(), mMultiPaneSupport, pageIndex, feedIndex);
		mFeedData = blogPageData.getFeeds().get(feedIndex);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = mListUIHelper.createView(inflater, container, getActivity());
		mList = (ListView) layout.findViewById(android.R.id.list);
		// Loads once the view exists, since a failed load shows the retry view in it; a view
		// recreated on Back keeps the adapter already loaded.
		if (getListAdapter() == null) {
			mFeedData.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, IBlogPageData.IBlogFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData, List<IBlogPageData.IBlogFeedItemData> feedItemsList, boolean hasMore) {
					if (feedItemsList == null) { //we couldn't fetch the data, initialize it as an empty linked list, so our adapter will be initialized properly.
						mListUIHelper.showRetryView(BlogListFragment.this, getActivity().getLayoutInflater());
						feedItemsList = new LinkedList<IBlogPageData.IBlogFeedItemData>();
					}
					// getView below builds every row itself from the page layout, so the resource
					// id passed here does not choose the row layout.
					mBlogListAdapter = new BlogListAdapter(getActivity(), R.id.blog_item_title, feedItemsList);
					// The endless adapter wraps the row adapter with a loading footer layout, the
					// hasMore flag and the feed.
					ListFragmentEndlessAdapter<Void, IBlogPageData.IBlogFeedItemData> blogListEndlessAdapter = new ListFragmentEndlessAdapter<Void, IBlogPageData.IBlogFeedItemData>(getActivity(),
							mBlogListAdapter, R.layout.list_footer_loading_indicator, hasMore, mFeedData);
					setListAdapter(blogListEndlessAdapter);
				
					// Repeated here because onViewCreated runs before these items arrive on a
					// first load.
					openFirstIfNotSelected();
				}
			
			});
		}
		// Re-applies the current configuration so each new view gets the right single- or
		// dual-pane setup.
		onConfigurationChanged(getActivity().getResources().getConfiguration());
		refreshCounter++;
		headerFrag = ((ConduitFragAct) getActivity()).getHeaderFrag();
		// Each new view adds the refresh button; refresh reloads this fragment's feed.
		headerFrag.addRefreshButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(false);
			}
		});
		return layout;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the first item when the adapter already holds items, as when the view is
        // recreated.
        openFirstIfNotSelected();
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		refreshCounter--;
		if (refreshCounter == 0) {
			headerFrag.removeRefreshButton();
		}
	}
	
	/**
	 * Fires only in multi-pane display, with a list present, nothing checked and at least one feed
	 * item. Example: on first show mSelectedItem is invalid, so row 0 is clicked; if position 3
	 * was selected and the check is lost, row 3 is clicked again.
	 */
	protected void openFirstIfNotSelected() { // open first item for dual pane
		if (mMultiPaneSupport && mList != null && mList.getCheckedItemPosition() == ListView.INVALID_POSITION
				&& mFeedData != null && mFeedData.getItems() != null && mFeedData.getItems().size() > 0) {
			if (mSelectedItem == ListView.INVALID_POSITION) {
				mSelectedItem = 0;
			}
			// A null view makes onListItemClick open the item even when it equals mSelectedItem.
			mList.performItemClick(null, mSelectedItem, ListView.INVALID_POSITION);
		}
	}
	
	/**
	 * Replaces the rows with a fresh fetch. On failure the old rows stay, and the retry view is
	 * shown only when retry is true, as from onRetry.
	 */
	private void refresh(final boolean retry) {
		mFeedData.refreshFeedItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, IBlogPageData.IBlogFeedItemData>() {

			@Override
			public void getFeedItemsResult(Void pageFeedHeaderData, List<IBlogPageData.IBlogFeedItemData> feedItemsList, boolean hasMore) {
				if (feedItemsList != null) {
					((ListFragmentEndlessAdapter<?, ?>) getListAdapter()).setKeepOnAppending(hasMore);
					mBlogListAdapter.clear();
					mBlogListAdapter.addAll(feedItemsList);
				} else if (retry) {
					mListUIHelper.showRetryView(BlogListFragment.this, getActivity().getLayoutInflater());
				}
			}
			
		});
	}
	
	@Override
	public void onRetry() {
		refresh(true);
	}
	
	/**
	 * Stored on each row view under the tag key R.id.blog_page_list_item_root so recycled rows
	 * skip findViewById.
	 */
	private static class BlogViewHolder {
		TextView entryTitle;  // title textView
		TextView entryDescription; // Description TextView
		TextView entryTime; // entry time
		ImageView entryImage; // entry image
	}
	
	// The adapter that handles the custom data and view for Feed items
	private class BlogListAdapter extends ArrayAdapter<IBlogPageData.IBlogFeedItemData> {

		private AQuery mListAq;
		
		/**
		 * Layout code 2, used both as row 0's layout and as its view type in the default layout.
		 */
		private static final int TYPE_FIRST = 2;
		
		public BlogListAdapter(Context context, int resource, List<IBlogPageData.IBlogFeedItemData> objects) {
			super(context, resource, objects);
			mListAq = new AQuery(getContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Example: with page layout 0, row 0 uses layout 2 and row 5 uses layout 0; with page
			// layout 4 every row uses layout 4.
			int pageLayout = mListUIHelper.getPageLayout();
			if (position == 0 && pageLayout == DEFAULT_LAYOUT)
				pageLayout = TYPE_FIRST;
			
			int listItemLayout = mListUIHelper.getListItemLayoutId(pageLayout);
			IBlogPageData.IBlogFeedItemData entry = getItem(position);
			BlogViewHolder holder;
			if (convertView == null) {
	            LayoutInflater inflater = LayoutInflater.from(getActivity());
	            convertView = inflater.inflate(listItemLayout, null);
	            // TODO: don't use R.id
	            holder = new BlogViewHolder();
	            holder.entryTitle = (TextView) convertView.findViewById(R.id.blog_item_title);
	            holder.entryDescription = (TextView) convertView.findViewById(R.id.blog_item_description);
	            holder.entryImage = (ImageView) convertView.findViewById(R.id.blog_item_image);
	            holder.entryTime = (TextView) convertView.findViewById(R.id.blog_item_date);
	            // The holder is tagged with a key so it does not replace the view's plain tag.
	            convertView.setTag(R.id.blog_page_list_item_root, holder);
	            LayoutApplier.getInstance().applyColors(convertView);
			} else {
	            holder = (BlogViewHolder) convertView.getTag(R.id.blog_page_list_item_root);
			}
			
			// Reuses one AQuery bound to this row view instead of creating one per call.
			AQuery aq = mListAq.recycle(convertView);
			aq.id(holder.entryTitle).text(entry.getTitle());
			aq.id(holder.entryDescription).text(entry.getDescription());
			aq.id(holder.entryTime).text(Utils.DateTime.toTimeAgo(entry.getDateTime()));
			

			// While AQuery asks to delay this row's image, no image URL is loaded for it.
			if (aq.shouldDelay(position, convertView, parent, entry.getImageUrl())) {
				aq.id(holder.entryImage).image(null, 0.75F);
			} else {
				switch (pageLayout) {
				case DEFAULT_LAYOUT:
					if (Utils.Strings.isBlankString(entry.getImageUrl())) {
						// A default-layout row with no image gets width 0 so the text can use the
						// full row; a recycled row gets its width back below.
						aq.id(holder.entryImage).width(0);
					} else {
						aq.id(holder.entryImage).width(ViewGroup.LayoutParams.WRAP_CONTENT).image(entry.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
					}
					break;
				// Layouts 2 to 5 hide the image view but still start loading the URL into it.
				case TYPE_FIRST: // without break
				case 3: // without break
				case 4: // without break
				case 5:
	                aq.id(holder.entryImage).gone().image(entry.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
	                break;
				// Layout 6 never loads the item's image URL.
				case 6:
					aq.id(holder.entryImage).image(null, 0.75F);
					break;
				}						           
			}
				
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// In the default layout row 0 reports type 2 so the list reuses its layout-2 view only
			// for row 0.
			return mListUIHelper.getPageLayout() == DEFAULT_LAYOUT ? (position == 0 ? TYPE_FIRST : super.getItemViewType(position)) : super.getItemViewType(position);
		}
		
		@Override
		public int getViewTypeCount() {
			// Reports one extra view type for that row in the default layout.
			return mListUIHelper.getPageLayout() == DEFAULT_LAYOUT ? super.getViewTypeCount()+1 : super.getViewTypeCount();
		}

	}

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mMultiPaneSupport = multiPaneDisplay;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mMultiPaneSupport;
	}
	
	/**
	 * Maps each layout code to its (left-to-right, right-to-left) row layout ids; codes 0 and 2 to
	 * 6 have entries, code 1 has none.
	 */
	protected HashMap<Integer, Pair<Integer, Integer>> createLayoutsMap(){
		HashMap<Integer, Pair<Integer, Integer>> initList = new HashMap<Integer, Pair<Integer, Integer>>();
		initList.put(0, new Pair<Integer, Integer>(R.layout.blog_page_list_item_0, R.layout.blog_page_list_item_0_rtl));
		initList.put(2, new Pair<Integer, Integer>(R.layout.blog_page_list_item_2, R.layout.blog_page_list_item_2_rtl));
		initList.put(3, new Pair<Integer, Integer>(R.layout.blog_page_list_item_3, R.layout.blog_page_list_item_3_rtl));
		initList.put(4, new Pair<Integer, Integer>(R.layout.blog_page_list_item_4, R.layout.blog_page_list_item_4_rtl));
		initList.put(5, new Pair<Integer, Integer>(R.layout.blog_page_list_item_5, R.layout.blog_page_list_item_5_rtl));
		initList.put(6, new Pair<Integer, Integer>(R.layout.blog_page_list_item_6, R.layout.blog_page_list_item_6_rtl));
		return initList;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The helper switches between single and dual pane from the new configuration.
		mListUIHelper.setPaneByConfiguration(newConfig);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked position goes through ListUIHelper.calibrateIndex before it is compared with
		// mSelectedItem.
		position = mListUIHelper.calibrateIndex(position, true);
		if (position != mSelectedItem || v == null) {	// open item details only if it isn't open
			// Only multi-pane display remembers the selection, so in single pane every click opens
			// the details.
			if (mMultiPaneSupport) {
				mSelectedItem = position;
			}
			mController.onItemClicked(getActivity(), position, true);
		}
	}
			
}
