/*
 * Shows one feed of a Facebook page as a list, with a page header above the items. The initial
 * load fills an ArrayAdapter, which is wrapped in an endless adapter that fetches more items from
 * the same feed data. Row buttons send like, unlike and comment requests through FacebookRequest
 * with this fragment as the listener, and onComplete finds the row by object id and redraws it.
 * The header refresh button and the retry view both reload the feed through refresh. In multi-pane
 * mode the first item is opened automatically and the selection is tracked; a static counter
 * shared by all instances keeps the header refresh button until the last view is destroyed.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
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
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.DateTime;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IListController;
import com.zalnovio.app.pages.ListFragmentEndlessAdapter;
import com.zalnovio.app.pages.common.ListUIHelper;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.zalnovio.app.pages.facebook.data.FacebookPageDataImpl.FacebookFeedDataImpl;
import com.zalnovio.app.pages.facebook.data.FacebookPageDataImpl.FacebookHeaderEntry;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the RequestListener for like and comment requests and as the retry listener for the
 * retry view that ListUIHelper shows.
 */
public class FacebookListFragment extends ListFragment
	implements AsyncFacebookRunner.RequestListener, IMultiPaneSupport, ListUIHelper.IRetryListener {

	/**
	 * Holds the plain item list. It is created by the first load and reused afterwards; the list
	 * itself gets the endless wrapper, not this adapter.
	 */
	private FacebookPageAdapter mAdapter;
	private IFacebookFeedData mFeedData;
	private ListUIHelper listHelper;
	private boolean mMultiPaneSupport;
	private ListView mList;
	/**
	 * Index of the selected item with the header row left out, or -1 for none. It is only changed
	 * in multi-pane mode.
	 */
	private int mSelectedItem = -1;
	private HeaderFragment headerFrag;
	/**
	 * Static, so it is shared by every instance: views created minus views destroyed.
	 */
	private static int refreshCounter = 0;
	/**
	 * Bound to the header view and stays null until the first load callback builds the header,
	 * which setFacebookHeader relies on.
	 */
	private AQuery mHeaderAq;
	private IListController mController;
	private int pageIndex;
	private int feedIndex;

	private static final int LAYOUT_BUBBLE = 0;
	private static final int LAYOUT_CLASSIC = 1;
	protected static final String TAG_ROUNDED_RECT_4 = " round_edges_4_4_4_4";

	/**
	 * The controller is used in onCreate, so it must not be null.
	 */
	public FacebookListFragment(IListController controller) {
		this.mController = controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IFacebookPageData pageData = (IFacebookPageData)mController.getIPageData();
		pageData.getLayout();
		// Indexes from the fragment arguments; they select the page data and the feed within it
		// when the view is created.
		pageIndex = getArguments().getInt("page_index");
		feedIndex = getArguments().getInt("tab_index");
		// mMultiPaneSupport is a primitive passed by value, so setMultiPaneDisplay must run before
		// onCreate for the helper to see it.
		listHelper = new ListUIHelper(true, pageData.getLayout(), LAYOUT_BUBBLE, createLayoutsMap(), mMultiPaneSupport, pageIndex, feedIndex);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = listHelper.createView(inflater, container, getActivity());
		mList = (ListView) view.findViewById(android.R.id.list);
		// Sets the pane mode for the current configuration before any data arrives.
		this.onConfigurationChanged(getActivity().getResources().getConfiguration());
		
		// The feed comes from the injected app data by page and tab index, not from the
		// controller's page data.
		IFacebookPageData facebookPageData = (IFacebookPageData) Injector.getInstance().inject(IAppData.class).getPageData(pageIndex);
		mFeedData = facebookPageData.getFeeds().get(feedIndex);
		
		// Balanced by the decrement in onDestroyView.
		refreshCounter++;
		headerFrag = ((ConduitFragAct)getActivity()).getHeaderFrag();
		headerFrag.addRefreshButton(new OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// A failed refresh from the button leaves the list as it is, with no retry view.
				refresh(false);
			}
		});
		mFeedData.getFeedInitialItems(new IPageFeedCallback<Void, IFacebookFeedItemData>() {

			@Override
			public void getFeedItemsResult(Void feedHeaderData, List<IFacebookFeedItemData> feedItemsList, boolean hasMore) {
				// A null list means the load failed. The retry view is shown and an empty list is
				// used, so the adapter and header are still built.
				if(feedItemsList == null) {
					listHelper.showRetryView(FacebookListFragment.this, getActivity().getLayoutInflater());
					feedItemsList = new LinkedList<IFacebookPageData.IFacebookFeedItemData>();
				}
				
				if(feedItemsList.size() == 0) {
					// With no items the empty view is detached, so ListView does not hide the list
					// and its header in favor of it. refresh attaches it again.
					mList.setEmptyView(null);
				}
				if(mAdapter == null) {
					mAdapter = new FacebookPageAdapter(getActivity(),
							R.id.facebook_list_item_from_name, feedItemsList);			
				} else {
					mAdapter.clear();
					mAdapter.addAll(feedItemsList);
				}
				
				// A failed load may answer twice (page info and posts): the list gets one header.
				if (mList.getHeaderViewsCount() == 0) {
					View headerView = listHelper.createHeaderView(LayoutInflater.from(mList.getContext()), 
																	mList,
																	R.layout.facebook_list_header,
																	R.layout.facebook_list_header_rtl);
					
					mHeaderAq = new AQuery(getActivity(), headerView);
					LayoutApplier.getInstance().applyColors(headerView);
	                // Added as not selectable, so tapping the header does not reach
	                // onListItemClick.
	                mList.addHeaderView(headerView, null, false);
				}
				// Runs on every callback, so a later answer that carries the header entry still
				// fills it.
				setFacebookHeader();
		
				// A new wrapper is set on each callback. hasMore decides whether it keeps asking
				// mFeedData for more items behind the loading footer.
				ListFragmentEndlessAdapter<Void, IFacebookFeedItemData> adapter = new ListFragmentEndlessAdapter<Void, IFacebookFeedItemData>(getActivity(), mAdapter, R.layout.list_footer_loading_indicator, hasMore, mFeedData);
				setListAdapter(adapter);
				// The data may arrive after onViewCreated has run, so opening the first item is
				// tried again once items exist.
				openFirstIfNotSelected();
			}
		});
		
        return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Covers the case where the items were already loaded when the view was created.
		openFirstIfNotSelected();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		refreshCounter--;
		// Only the last live view removes the shared refresh button.
		if(refreshCounter == 0) {
			headerFrag.removeRefreshButton();
		}
		
	}
	
	protected void openFirstIfNotSelected() {
		// Acts only in multi-pane mode, when nothing is checked yet and the feed holds at least
		// one item.
		if(mMultiPaneSupport && mList != null && mList.getCheckedItemPosition() == ListView.INVALID_POSITION && mFeedData != null && mFeedData.getItems() != null && mFeedData.getItems().size() > 0) {
			if (mSelectedItem == -1) {
				mSelectedItem = 0;
			}
			// The null view marks this as a programmatic click, so onListItemClick acts even if
			// the position equals mSelectedItem. The list position counts the header row.
			mList.performItemClick(null, listHelper.calibrateIndex(mSelectedItem, false), ListView.INVALID_POSITION);
		}
	}
	
	private void setFacebookHeader() {
		// Assumes the feed data is the FacebookFeedDataImpl type. Without a header entry the
		// header is left as it is.
		FacebookHeaderEntry facebookHeaderEntry = ((FacebookFeedDataImpl)mFeedData).getFacebookHeaderEntry();
		if (facebookHeaderEntry != null) {
			com.zalnovio.app.Utils.UI.setImage(mHeaderAq.id(R.id.facebook_list_header_picture).getImageView(), facebookHeaderEntry.getPicture(), 4);
			mHeaderAq.id(R.id.facebook_list_header_title).text(facebookHeaderEntry.getTitle());
			mHeaderAq.id(R.id.facebook_list_header_catagory).text(facebookHeaderEntry.getCategory());			
			// The label is translated and the count is formatted by LocalizationManager.
			mHeaderAq.id(R.id.facebook_list_header_likes_count_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookPageLikesCount", null));
			mHeaderAq.id(R.id.facebook_list_header_likes_count).text(LocalizationManager.getInstance().formatNumber(facebookHeaderEntry.getLikesCount()));
		}
	}
	
	/**
	 * Called after an item was liked, unliked or commented on. Updates the matching item in the list.
	 */
	@Override
	public void onComplete(String response, Object state) {
		// state is the RequestEntry built in the row's like, unlike or comment click handler.
		final FacebookRequest.RequestEntry requestEntry = (FacebookRequest.RequestEntry)state;
		
		boolean isSucceded = false;
		try {
			// A response that is not JSON throws and leaves isSucceded false. For example, a plain
			// "true" fails to parse here but passes the equals check below.
			JSONObject json = new JSONObject(response);
			//If there is an id or it equals 'true' then the post was completed successfully
			isSucceded = json.has("id") || json.has("true") ? true : false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(isSucceded || (response != null? response.equals("true") : false)) {
			IFacebookFeedItemData changedEntry = null;
			// Linear search by object id. The first match is updated, and if nothing matches the
			// method ends without a toast.
			for(int i = 0; i < mAdapter.getCount(); i++) {
				IFacebookFeedItemData entry = mAdapter.getItem(i);
				if(requestEntry.getObjectId().equals(entry.getObjectId())) {
					changedEntry = entry;
					break;
				}
			}
			
			if(changedEntry == null) {
				return;
			}
			
			// A request type not listed here ends the method with no redraw and no toast.
			switch(requestEntry.getRequestType()) {
			case RequestEntry.TYPE_LIKE:
				changedEntry.setWasLike(true);
				break;
			case RequestEntry.TYPE_COMMENT:
				changedEntry.updateComment();
				break;
			case RequestEntry.TYPE_UNLIKE:
				changedEntry.setWasLike(false);
				break;
			default:
				return;
			}
			
			// The callback may arrive off the UI thread, so the adapter is notified on the UI
			// thread; a list that has left its activity by then has nothing to show.
			FragmentActivity activity = getActivity();
			if(activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
					// POST_ACTIONS_TEXT is indexed by the request type, so each type constant must
					// be a valid index into it.
					FacebookRequest.getInstance().showResultToast(getActivity(), RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
				}
			});
		} else {
			// Covers both a response with no id or true key and a null response.
			FacebookRequest.getInstance().showResultToast(getActivity(), "unable to post");
		}
	}
	
	
	@Override
	public void onIOException(IOException e, Object state) {
		// Each of the four error callbacks shows the same toast, whatever the request was.
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}
	
	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		// Read by onCreate and by every row inflation, so it should be set before the fragment is
		// created.
		mMultiPaneSupport = multiPaneDisplay;
	}
	
	@Override
	public boolean isMultiPaneDisplay() {
		return mMultiPaneSupport;
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Converts the list position, which counts the header row, back to an item index.
    	// openFirstIfNotSelected does the reverse with false.
    	int fixedPosition = listHelper.calibrateIndex(position, true);
    	// A repeated tap on the selected item is ignored. A programmatic click, which has a null
    	// view, always passes.
    	if (fixedPosition != mSelectedItem || v == null) { // v == null when the click was performed programmatically
    		if (mMultiPaneSupport) {
                // In single-pane mode mSelectedItem stays -1, so every tap reaches the controller.
                mSelectedItem = fixedPosition;
    		}
            mController.onItemClicked(getActivity(), fixedPosition, true);
    	}
    }
    
	/**
	 * Stored under a keyed tag on the row, so the plain view tags stay free for the style tokens
	 * set in getView.
	 */
	static class FacebookViewHolder {
		TextView likesCount;
		ImageView picture;
		TextView fromName;
		TextView message;
		TextView commentsCount;
		TextView link;
		TextView time;
		TextView likeText;
		TextView commentText;
		ImageView fromPicture;
	}

	/**
	 * An inner class, because it reads the fragment's listHelper, mMultiPaneSupport and activity.
	 */
	class FacebookPageAdapter extends ArrayAdapter<IFacebookFeedItemData> {
		/**
		 * A single AQuery that is rebound to each row by recycle.
		 */
		private AQuery mListAq;

		public FacebookPageAdapter(Context context, int resource, List<IFacebookFeedItemData> objects) {
			super(context, resource, objects);
			mListAq = new AQuery(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final IFacebookFeedItemData facebookEntry = getItem(position);
			
			FacebookViewHolder facebookViewHolder;
			if(convertView == null) {
				LayoutInflater inflater =  LayoutInflater.from(getActivity());
				// The layout id comes from the helper, out of the map built by createLayoutsMap.
				convertView = inflater.inflate(listHelper.getListItemLayoutId(), parent , false) ;
				
				facebookViewHolder = new FacebookViewHolder();
				facebookViewHolder.fromPicture = (ImageView) convertView.findViewById(R.id.facebook_list_item_from_picture);
				facebookViewHolder.picture = (ImageView) convertView.findViewById(R.id.facebook_list_item_photo);
				facebookViewHolder.fromName = (TextView) convertView.findViewById(R.id.facebook_list_item_from_name);
				facebookViewHolder.message = (TextView) convertView.findViewById(R.id.facebook_list_item_message);
				if(mMultiPaneSupport) {
					// Set only at inflation, so a recycled row keeps the three-line limit.
					facebookViewHolder.message.setMaxLines(3);
					facebookViewHolder.message.setEllipsize(TextUtils.TruncateAt.END);
				}
				facebookViewHolder.link = (TextView) convertView.findViewById(R.id.facebook_list_item_name);
				facebookViewHolder.likesCount = (TextView) convertView.findViewById(R.id.facebook_list_item_likes_count);
				facebookViewHolder.commentsCount = (TextView) convertView.findViewById(R.id.facebook_list_item_comment_count);
				facebookViewHolder.time = (TextView) convertView.findViewById(R.id.facebook_list_item_time);
				facebookViewHolder.likeText = (TextView) convertView.findViewById(R.id.facebook_list_item_like_text);
				facebookViewHolder.commentText = (TextView) convertView.findViewById(R.id.facebook_list_item_comment_text);
				
				convertView.setTag(R.id.facebook_list_item_root, facebookViewHolder);
                
				ViewGroup convertViewVg = ((ViewGroup)convertView);
				// The tags on the first child are completed before applyColors is called on the
				// row.
				if (listHelper.getPageLayout() == LAYOUT_BUBBLE) {
					convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
				} else {
					// Classic rows drop their outer padding.
					convertView.setPadding(0, 0, 0, 0);
					convertViewVg.getChildAt(0).setTag("clr_contTypeA_bg clr_contTypeA_brdr");
				}
				// For bubble rows this appends the rounded-corner token, so the tag becomes
				// "clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr round_edges_4_4_4_4".
				// Classic rows keep their tag as it is.
				processViewAccordingToLayout(convertViewVg);
				
				LayoutApplier.getInstance().applyColors(convertView);
				
			} else {
				facebookViewHolder = (FacebookViewHolder)convertView.getTag(R.id.facebook_list_item_root);
			}
			// Rebinds the shared AQuery to this row before any id lookups.
			AQuery aq = mListAq.recycle(convertView);
			Utils.UI.setImage(facebookViewHolder.fromPicture, facebookEntry.getUser().getImageUrl(), 4);
			// A blank picture hides the image view, so a recycled row never shows the previous
			// item's photo.
			if(!Strings.isBlankString(facebookEntry.getPicture())) {
				aq.id(facebookViewHolder.picture).visible().image(facebookEntry.getPicture(), false, true, 0, 0, new BitmapAjaxCallback() {

					@Override
					protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						// The bitmap is scaled to the item image width and maximum height
						// dimensions, and the video flag is passed along.
						boolean hasVideo = !Strings.isBlankString(facebookEntry.getVideoUrl());
						iv.setImageBitmap(Utils.UI.getBitmap(iv.getResources(), bm, R.dimen.facebook_list_item_image_width, R.dimen.facebook_list_item_image_max_height, hasVideo));
					}
					
				}).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A video URL opens in an ACTION_VIEW intent. Otherwise a one-image
						// gallery opens with the message and the share info.
						if(!Strings.isBlankString(facebookEntry.getVideoUrl())) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookEntry.getVideoUrl()));
							startActivity(intent);
						} else {
							Utils.Navigation.showGallery(getActivity(), 0, 
									new String[]{facebookEntry.getPicture()}, 
									new String[]{facebookEntry.getMessage()}, 
									new String[] {""}, 
									new String[]{facebookEntry.getShareInfo().getTitle()}, 
									new String[]{facebookEntry.getShareInfo().getEmailSubject()}, 
									new String[]{facebookEntry.getShareInfo().getFbDesc()});
						}
					}
				});
			} else {
				aq.id(facebookViewHolder.picture).gone();
			}
			
			// setIfNotEmpty hides blank fields, so text left on a recycled row does not stay
			// visible.
			setIfNotEmpty(aq, facebookViewHolder.fromName, facebookEntry.getUser().getName());		
			setIfNotEmpty(aq, facebookViewHolder.message, facebookEntry.getMessage());
			setIfNotEmpty(aq, facebookViewHolder.link, facebookEntry.getName());

			// like count
			if(facebookEntry.getLikesPlusSign()) {
				// With the plus flag the count gets a leading "+" before the formatted number.
				aq.id(facebookViewHolder.likesCount).text("+" + LocalizationManager.getInstance().formatNumber(facebookEntry.getLikeCount()));
			} else {
				aq.id(facebookViewHolder.likesCount).text(LocalizationManager.getInstance().formatNumber(facebookEntry.getLikeCount()));
			}
			
			// comment count	
			if(facebookEntry.getCommentsPlusSign()) {
				aq.id(facebookViewHolder.commentsCount).text("+" + LocalizationManager.getInstance().formatNumber(facebookEntry.getCommentsCount()));
			} else {	
				aq.id(facebookViewHolder.commentsCount).text(LocalizationManager.getInstance().formatNumber(facebookEntry.getCommentsCount()));
			}
			
			// The timestamp is divided by 1000 to give seconds, so 90000 ms is passed as 90.
			aq.id(facebookViewHolder.time).text(DateTime.toTimeAgo(facebookEntry.getTimeInMilliSeconds() / 1000));
					
			aq.id(facebookViewHolder.commentText).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookAddCommentButton", null));
			LocalizationManager localizationManager = LocalizationManager.getInstance();
			// An item that is already liked shows the unlike label.
			String likeLabel = (facebookEntry.getWasLike()? localizationManager.getTranslatedString("HtmlTextFacebookUnikeComment", null) : localizationManager.getTranslatedString("HtmlTextFacebookLikePostButton", null));
			aq.id(facebookViewHolder.likeText).text(likeLabel);
			
			// Listeners are set only for items that have an object id and are likeable or
			// commentable. Those a recycled row kept from an earlier item are cleared first.
			facebookViewHolder.likeText.setOnClickListener(null);
			facebookViewHolder.commentText.setOnClickListener(null);
			// Items with a null object id get no like or comment actions.
			if(facebookEntry.getObjectId() != null) {
				final FacebookRequest facebookRequest = FacebookRequest.getInstance();
				
				if(facebookEntry.getIsLikeable()) {
					facebookViewHolder.likeText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// wasLike is read at click time, so after onComplete flips it the same
							// listener sends the opposite request.
							if(facebookEntry.getWasLike()) {
								RequestEntry requestEntry = new RequestEntry(facebookEntry.getObjectId(), RequestEntry.TYPE_UNLIKE);
								facebookRequest.unlikeItem(facebookEntry.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());						
							} else {
								RequestEntry requestEntry = new RequestEntry(facebookEntry.getObjectId(), RequestEntry.TYPE_LIKE);
								facebookRequest.likeItem(facebookEntry.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());		
							}
						}
					});
				}
				
				if(facebookEntry.getIsCommentable()) {	
					facebookViewHolder.commentText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							RequestEntry requestEntry = new RequestEntry(facebookEntry.getObjectId(), RequestEntry.TYPE_COMMENT);
							// The comment text is entered in a dialog, and the result comes back
							// through onComplete as TYPE_COMMENT.
							facebookRequest.showDialog(facebookEntry.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
						}
					});
				}
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Both layout keys map to the same pair of resources, so the layout choice only changes tags
	 * and padding in getView.
	 */
	protected HashMap<Integer, Pair<Integer, Integer>> createLayoutsMap() {
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		layouts.put(LAYOUT_BUBBLE, new Pair<Integer, Integer>(R.layout.facebook_page_list_item, R.layout.facebook_page_list_item_rtl));
		layouts.put(LAYOUT_CLASSIC, new Pair<Integer, Integer>(R.layout.facebook_page_list_item, R.layout.facebook_page_list_item_rtl));
		return layouts;
	}

	@Override
	public void onRetry() {
		refresh(true);
	}
	
	/**
	 * Attaches the empty view again, which the initial load may have removed. On failure the retry
	 * view appears only for the retry path.
	 */
	private void refresh(final boolean showRetryView) {
		mList.setEmptyView(getView().findViewById(android.R.id.empty));
		
		mFeedData.refreshFeedItems(new IPageFeedCallback<Void, IFacebookFeedItemData>() {
			@Override
			public void getFeedItemsResult(Void feedHeaderData, List<IFacebookFeedItemData> feedItemsList, boolean hasMore) {
				if(feedItemsList != null) {
					((ListFragmentEndlessAdapter<?, ?>) getListAdapter()).setKeepOnAppending(hasMore);
					mAdapter.clear();
					mAdapter.addAll(feedItemsList);
					setFacebookHeader();
				} else if (showRetryView) {
					listHelper.showRetryView(FacebookListFragment.this, getActivity().getLayoutInflater());
				}
			}
		});
	}
	
    /**
     * Returns true when the rounded-corner token was added, which happens for every layout except
     * classic.
     */
    protected boolean processViewAccordingToLayout(ViewGroup convertViewVg) {
    	boolean processed = true;
    	if (listHelper.getPageLayout() != LAYOUT_CLASSIC) {
			View v = convertViewVg.getChildAt(0);
			Object tag = v.getTag();
			// An existing string tag gets the token appended after a space. A null or non-string
			// tag is replaced by the token alone.
			if (tag != null && tag instanceof String) {
				tag = tag + TAG_ROUNDED_RECT_4;
			} else {
				tag = TAG_ROUNDED_RECT_4;
			}
			v.setTag(tag);
    	} else {
    		processed = false;
    	}
    	
    	return processed;
    }
    
	/**
	 * A blank value hides the view. Otherwise the text is set and the view is made visible again,
	 * which undoes an earlier hide on a recycled row.
	 */
	protected static void setIfNotEmpty(AQuery aq, View view, String value) {
		if(com.zalnovio.app.Utils.Strings.isBlankString(value)) {
			aq.id(view).gone();
		} else {
			aq.id(view).text(value).visible();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// onCreateView also calls this, so the helper's pane mode follows both the first layout
		// and every later configuration change.
		listHelper.setPaneByConfiguration(newConfig);
	}
}
