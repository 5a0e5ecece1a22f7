/*
 * Shows the tracks of one audio feed as a list under an album header, and keeps the audio
 * service's playlist in step with the rows. onCreate picks the feed for the tab index in the
 * arguments, and onViewCreated loads its first items. Once the controller has handed the tracks to
 * the service, the header is filled and an endless adapter is set. A row click goes to the
 * controller, which plays the track at the same index, so the list and the service must hold the
 * same order. In multi-pane display the first row opens on its own, and a shared header refresh
 * button reloads the feed.
 */
package com.zalnovio.app.pages.audio;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.ListFragmentEndlessAdapter;
import com.zalnovio.app.pages.audio.AudioService.Track;
import com.zalnovio.app.pages.audio.IAudioController.BinderCallback;
import com.zalnovio.app.pages.audio.data.IAudioPageData.IAudioFeedData;
import com.zalnovio.app.pages.audio.data.IAudioPageData.IAudioFeedData.IAudioFeedItemData;
import com.zalnovio.app.pages.common.ListUIHelper;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;

import java.util.HashMap;
import java.util.List;

public class AudioAlbumTracksListFragment extends ListFragment implements
		ListUIHelper.IRetryListener, IMultiPaneSupport {

	private static final int LAYOUT_ID = 0;

	/**
	 * Static count shared by every instance: each created view adds one and each destroyed view
	 * removes one, and the header refresh button is removed when it falls to zero.
	 */
	private static int refreshCounter = 0;

	private IAudioController mController;

	private boolean mMultiPaneSupport;

	private ListView mList;
	private AudioListAdapter mAudioListAdapter;
	private ListUIHelper mListUIHelper;
	/**
	 * Feed index of the opened row, not a list position; -1 until a row is opened.
	 */
	private int mSelectedItem = -1;
	private IAudioFeedData mFeeds;
	/** Builds the list from the initial load's result; a refresh after a failed initial load uses it too. */
	private IPageFeedCallback<IAudioFeedData, IAudioFeedItemData> mInitialLoadCallback;

	private AQuery mHeaderAq;
	private HeaderFragment headerFrag;

	/**
	 * The controller must be an IAudioController, or the cast fails here.
	 */
	public AudioAlbumTracksListFragment(IController controller) {
		this.mController = (IAudioController) controller;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// in any case bind the audio service
		bindAudioService();

		// The page data's feed list is indexed by tab, so the tab index in the arguments picks
		// this fragment's feed.
		if (mController.getIPageData().getFeeds() != null) {
			this.mFeeds = (IAudioFeedData) mController.getIPageData().getFeeds()
					.get(getArguments().getInt(IController.KEY_TAB_INDEX));
		}

		// mMultiPaneSupport is read here, so setMultiPaneDisplay has to be called before onCreate
		// for the helper to get the right mode.
		mListUIHelper = new ListUIHelper(true, LAYOUT_ID, LAYOUT_ID, createLayoutsMap(),
				mMultiPaneSupport, getArguments().getInt(IController.KEY_PAGE_INDEX),
				getArguments().getInt(IController.KEY_TAB_INDEX));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = mListUIHelper.createView(inflater, container,
				getActivity(), false);
		mList = (ListView) view.findViewById(android.R.id.list);

		View headerView = mListUIHelper.createHeaderView(inflater, null,
				R.layout.audio_page_tracks_list_header,
				R.layout.audio_page_tracks_list_header_rtl);
		mHeaderAq = new AQuery(getActivity(), headerView);

		mList.addHeaderView(headerView);
		LayoutApplier.getInstance().applyColors(view);
		LayoutApplier.getInstance().applyColors(headerView);

		// Count the live fragments sharing the header refresh button
		refreshCounter++;


		headerFrag = ((ConduitFragAct)getActivity()).getHeaderFrag();

		// Each created view adds its own listener, but onDestroyView removes the button only once
		// refreshCounter is back to zero.
		headerFrag.addRefreshButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh(false);
            }
        });

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// On a null item list the retry view is shown and the adapter stays unset, until a refresh
		// or retry brings the tracks and builds the list through this callback.
		mFeeds.getFeedInitialItems(mInitialLoadCallback = new IPageFeedCallback<IAudioFeedData, IAudioFeedItemData>() {

			@Override
			public void getFeedItemsResult(final IAudioFeedData pageFeedHeaderData,
					final List<IAudioFeedItemData> feedItemsList, final boolean hasMore) {
				if (feedItemsList == null) {
					mListUIHelper.showRetryView(AudioAlbumTracksListFragment.this, getActivity().getLayoutInflater());
					return;
				}

				AudioAlbumTracksListFragment.this.mAudioListAdapter = new AudioListAdapter(getActivity(),
						R.id.blog_item_title, feedItemsList);

				// The header and adapter are set only after the service holds the tracks:
				// setTracks runs this callback at once if the service is bound, or keeps it until
				// the service connects.
				BinderCallback callback = new BinderCallback() {

					@Override
					public void execute() {

						setHeaderData(pageFeedHeaderData);

						mAudioListAdapter = new AudioListAdapter(getActivity(),
								R.id.blog_item_title, feedItemsList);

						// setListAdapter gets this wrapper rather than the track adapter, which is
						// why refresh casts getListAdapter() back to ListFragmentEndlessAdapter to
						// change hasMore.
						ListFragmentEndlessAdapter<IAudioFeedData, IAudioFeedItemData> endlessAdapter = new ListFragmentEndlessAdapter<IAudioFeedData, IAudioFeedItemData>(
								getActivity(), mAudioListAdapter, R.layout.list_footer_loading_indicator, hasMore,
								mFeeds);

						setListAdapter(endlessAdapter);

						// Rows added by paging or replaced by a refresh go to the service as well,
						// so that each row plays its own track.
						mAudioListAdapter.registerDataSetObserver(new DataSetObserver() {
							@Override
							public void onChanged() {
								// ArrayAdapter works on the list it was given, so clear and addAll
								// in refresh change feedItemsList itself, and this sends the
								// current rows; the empty callback has nothing left to do.
								setTracks(feedItemsList, new BinderCallback() {
									@Override
									public void execute() {
									}
								});
							}
						});


						// Called here as well, because the list had no rows when onResume last
						// tried.
						selectFirstIfNotSelected();
					}
				};

				setTracks(feedItemsList, callback);

			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		refreshCounter--;

		if (refreshCounter == 0) {
			headerFrag.removeRefreshButton();
		}
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		// Turns the clicked list position back into a feed index, undoing the header offset added
		// in selectFirstIfNotSelected. The same-item guard below needs a real view, so the
		// programmatic click from selectFirstIfNotSelected, which passes a null view, always opens
		// the item.
		int fixedPosition = mListUIHelper.calibrateIndex(position, true);
		// Prevent from re-opening the same selected item
		if (fixedPosition == mSelectedItem && v != null && mMultiPaneSupport) {
			Utils.Log.d(this.getClass().getSimpleName(),
					"onListItemClick - Abort opening item: " + position);
		} else {
			mSelectedItem = fixedPosition;
			// The feed index is also the position in the track array given to the service, which
			// is how the matching track plays.
			mController.onTrackSelected(getActivity(), fixedPosition);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		selectFirstIfNotSelected();
	}

	/**
	 * Selects and "opens" the first item if needed
	 */
	private boolean selectFirstIfNotSelected() {
		boolean selected = false;

		// Acts only in multi-pane display, once the list exists, with no row checked and at least
		// one feed item. An earlier selection is kept; otherwise index 0 is used. For example,
		// with mSelectedItem at -1 and five items, feed index 0 is clicked.
		if (mMultiPaneSupport && mList != null
				&& mList.getCheckedItemPosition() == ListView.INVALID_POSITION
				&& mFeeds != null && mFeeds.getFeedItemsCount() > 0) {
			if (mSelectedItem == -1) {
				mSelectedItem = 0;
			}
			// mSelectedItem is a feed index; the list's positions count the header.
			mList.performItemClick(null, mListUIHelper.calibrateIndex(mSelectedItem, false), -1);
			selected = true;
		}
		// Tells whether a click was made; the callers here ignore it.
		return selected;
	}

	private void setHeaderData(IAudioFeedData pageFeedHeaderData) {
		// header
		// id(), not find(): AQuery 0.25.9 sets up an image request only through id().
		mHeaderAq.id(R.id.audio_page_list_header_image).image(pageFeedHeaderData.getImageUrl());

		// header author

		if (Utils.Strings.isBlankString(pageFeedHeaderData.getAuthor())) {
			// invisible keeps the author's space in the header, unlike GONE.
			mHeaderAq.find(R.id.audio_page_list_header_author).invisible();
		} else {
			mHeaderAq.find(R.id.audio_page_list_header_author).text(pageFeedHeaderData.getAuthor()).visible();
		}

		// header title
		mHeaderAq.find(R.id.audio_page_list_header_title).text(pageFeedHeaderData.getTitle());

	}



	private boolean bindAudioService() {
		return mController.bindAudioService(getActivity());
	}

	/**
	 * Maps the single LAYOUT_ID to a pair of row layouts, the plain one and its _rtl counterpart,
	 * for ListUIHelper to choose from.
	 */
	protected HashMap<Integer, Pair<Integer, Integer>> createLayoutsMap() {
		HashMap<Integer, Pair<Integer, Integer>> layoutsMap = new HashMap<Integer, Pair<Integer, Integer>>();

		layoutsMap.put(LAYOUT_ID, new Pair<Integer, Integer>(
				R.layout.audio_page_list_item,
				R.layout.audio_page_list_item_rtl));

		return layoutsMap;
	}

	/**
	 * A list item adapter
	 */
	private class AudioListAdapter extends ArrayAdapter<IAudioFeedItemData> {

		public AudioListAdapter(Context context, int textViewResourceId,
				List<IAudioFeedItemData> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AudioTrackViewHolder viewHolder = new AudioTrackViewHolder();

			final IAudioFeedItemData audioEntry = getItem(position);
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
		
				// The row layout comes from the helper, which was given the pair from
				// createLayoutsMap.
				convertView = inflater.inflate(mListUIHelper.getListItemLayoutId(), parent, false);
				

				viewHolder.titleTv = ((TextView) convertView
						.findViewById(R.id.audio_page_list_item_track_name));

				viewHolder.buyButtonTv = (TextView) convertView
						.findViewById(R.id.audio_page_list_item_buy_button);

				// The holder is stored under a resource-id key, and the same key reads it back
				// when the row is recycled.
				convertView
						.setTag(R.id.audio_page_tracks_list_item_root, viewHolder);

				
				LayoutApplier.getInstance().applyColors(convertView);

			} else {
				viewHolder = (AudioTrackViewHolder) convertView
						.getTag(R.id.audio_page_tracks_list_item_root);

			}

			viewHolder.titleTv.setText(audioEntry.getTitle());

			// The buy button shows for a track with a link and is hidden for one without, so a
			// recycled row doesn't keep another track's button.
			if (!Utils.Strings.isBlankString(audioEntry.getBuyLink())) {
				AQuery buyBtnAq = new AQuery(viewHolder.buyButtonTv);
				buyBtnAq.text(
						LocalizationManager.getInstance().getTranslatedString(
								"HtmlTextPurchaseItemBuy", null)).visible().clicked(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Opens the buy link with whichever app handles
										// ACTION_VIEW for that URI.
										Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(audioEntry.getBuyLink()));
										startActivity(openLinkIntent);
									}
								});
							
							
			} else {
				viewHolder.buyButtonTv.setVisibility(View.GONE);
			}


			return convertView;
		}

		private class AudioTrackViewHolder {
			TextView titleTv;
			TextView buyButtonTv;
		}
	}

	@Override
	public void onRetry() {
		refresh(true);

	}

	/**
	 * retry is true only from onRetry; the header button passes false, so a failed reload from
	 * there leaves the current list as it is.
	 */
	public void refresh(final boolean retry) {
		mFeeds.refreshFeedItems(new IPageFeedData.IPageFeedCallback<IAudioFeedData, IAudioFeedItemData>() {

			@Override
			public void getFeedItemsResult(final IAudioFeedData pageFeedHeaderData, final List<IAudioFeedItemData> feedItemsList,
					boolean hasMore) {
				// There are three cases. Tracks with no adapter yet reuse the initial-load
				// callback. Tracks with an adapter replace its rows in place, which fires the
				// observer that resends them to the service. No tracks show the retry view only
				// when retry is set.
				if (feedItemsList != null && mAudioListAdapter == null) {
					// The initial load failed, so there is no list yet: build it as that load does.
					mInitialLoadCallback.getFeedItemsResult(pageFeedHeaderData, feedItemsList, hasMore);
				} else if (feedItemsList != null) {
					((ListFragmentEndlessAdapter<?, ?>) getListAdapter()).setKeepOnAppending(hasMore);
					mAudioListAdapter.clear();
					mAudioListAdapter.addAll(feedItemsList);
					selectFirstIfNotSelected();
				} else if (retry) {
					mListUIHelper.showRetryView(AudioAlbumTracksListFragment.this, getActivity().getLayoutInflater());
				}
			}
		});
	}

	private void setTracks(List<IAudioFeedItemData> listData, BinderCallback callback) {

		// Builds one Track per item in list order, with the title as name and the link as URL, so
		// row i and track i match; three items give tracks[0] to tracks[2].
		Track[] tracks = new Track[listData.size()];
		for (int i = 0; i < listData.size(); i++) {
			tracks[i] = new Track();
			tracks[i].name = listData.get(i).getTitle();
			tracks[i].url = listData.get(i).getLink();
		}

		mController.setTracks(tracks, callback);

	}

	/**
	 * selectFirstIfNotSelected and the click guard read this flag each time they run.
	 */
	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		this.mMultiPaneSupport = multiPaneDisplay;

	}

	@Override
	public boolean isMultiPaneDisplay() {
		return this.mMultiPaneSupport;
	}

}
