/*
 * Shows one Facebook post above a list of its comments. onCreate finds the post from the page, tab
 * and item indexes in the arguments. onCreateView then asks for its like count, which reaches the
 * header through a Handler, and for its first comments. Those fill the row adapter, build and
 * attach the header, and go into an endless adapter with a loading footer. Like, unlike and
 * comment actions on the post or a comment go through FacebookRequest with this fragment as
 * listener, and onComplete matches each reply by object id and refreshes the header and rows on
 * the UI thread.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.ListFragmentEndlessAdapter;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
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

public class FacebookDetailsFragment extends ListFragment implements AsyncFacebookRunner.RequestListener {
    
    /**
     * Receives the post's like count from serviceGetLikesCount; the fragment's implementation only
     * hands it on as a message to mRefreshHandler.
     */
    public interface LikesCallback{
    	void updateLikes(int likesCount);
    }
    
    /**
     * Caches the child views of one comment row so a recycled row skips findViewById; it is stored
     * on the row under the facebook_list_header_root tag key.
     */
    private static class FacebookViewHolder {
        TextView likeText;
        
        TextView time;
        TextView message;
        TextView fromName;
        ImageView fromPicture;
        
    }
    
    /**
     * Created in the constructor with the no-looper Handler constructor, so it is bound to the
     * looper of the thread that builds the fragment; its messages rewrite the header's like-count
     * text.
     */
    private Handler mRefreshHandler;
    
    private ListView mList;
    private View mHeaderView;
    
    /**
     * Holds the loaded comments; created on the first comments result and refilled on later ones,
     * and searched by onComplete for the comment a reply refers to.
     */
    private FacebookCommentPageAdapter mAdapter;
    
    private int mPageIndex;
    
    private IController mController;
    
    /**
     * The post shown; set in setData from the controller's feed data and read by the header, every
     * click listener and onComplete.
     */
    private IFacebookPageData.IFacebookFeedItemData mEntry;
    
    /**
     * Captured in onCreateView so onComplete's runnables can post to the UI thread and show toasts
     * through it.
     */
    private FragmentActivity mActivity;
    
	public FacebookDetailsFragment(IController controller){
		mController = controller;
		
		// The text is rebuilt from mEntry's own like count and wasLike flag rather than from
		// msg.obj; before the first comments arrive mHeaderView is null and the message changes
		// nothing.
		mRefreshHandler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				if(mHeaderView != null){
					HashMap<String, String> likeArgs = new HashMap<String,String>();
    		    	likeArgs.put("number", LocalizationManager.getInstance().formatNumber(mEntry.getLikeCount()));
    		    	
    		    	// The IncludeYou key is picked when the user already likes the post; e.g. 12
    		    	// likes with wasLike true gives that key with number set to 12 as formatted by
    		    	// LocalizationManager.
    		    	String likeStringName = "HtmlTextFacebookPostLikesCount";
    		    	if(mEntry.getWasLike())
    		    		likeStringName = "HtmlTextFacebookPostLikesCountIncludeYou";
    		    	
    		    	((TextView) mHeaderView.findViewById(R.id.facebook_page_comments_list_header_like_count)).
            			setText(LocalizationManager.getInstance().getTranslatedString(likeStringName, likeArgs));
				}
				
				// Returning false lets the Handler go on to its own handleMessage, which does
				// nothing by default.
				return false;
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments() must be non-null here, since setData reads from it directly; a missing
		// index key reads as 0 through Bundle.getInt.
		setData(getArguments());
	}
	
    private void setData(Bundle args) {
        mPageIndex = args.getInt("page_index");
        
        int tabIndex = args.getInt("tab_index");
        int entryIndex = args.getInt("item_index");
        
        // The controller's page data must be IFacebookPageData, and the tab and item indexes must
        // point at an existing feed and item.
        mEntry = ((IFacebookPageData)mController.getIPageData()).getFeed(tabIndex).getFeedItem(entryIndex);
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// ListFragment's default layout contains the ListView with id android.R.id.list found
		// below.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		mActivity = getActivity();
		
		mList = (ListView) view.findViewById(android.R.id.list);
		
		// The count is passed through the Handler so the header text is changed on the Handler's
		// thread rather than inside this callback.
		mEntry.serviceGetLikesCount(
			new LikesCallback() {
				@Override
				public void updateLikes(int likesCount) {
					Message msg= Message.obtain();
					msg.obj = likesCount;
					mRefreshHandler.sendMessage(msg);
				}
			}
		);
		
		// The list adapter is set only inside this callback, so the list shows nothing until the
		// first comments are delivered.
		mEntry.getFeedInitialItems(new IPageData.IPageFeedData.IPageFeedCallback<Void, IFacebookPageData.IFacebookCommentsItemData>() {
			
			@Override
			public void getFeedItemsResult(Void header,
			        List<IFacebookPageData.IFacebookCommentsItemData> children, boolean hasMore) {
				
				// A null result is treated as no comments, so the adapter, header and footer are
				// still built.
				if(children == null)
			    	children = new LinkedList<IFacebookPageData.IFacebookCommentsItemData>();
				
				// The row adapter is kept across results; a later result replaces its contents
				// instead of creating a new adapter.
				if (mAdapter == null) {
		    		mAdapter = new FacebookCommentPageAdapter(getActivity(),R.id.facebook_page_comments_list_from_name, children);
				} else {
					mAdapter.clear();
					mAdapter.addAll(children);
				}
		    	
		    	
		    	// The header is added before setListAdapter, the order older ListView versions
		    	// require; passing false makes it unselectable.
		    	mHeaderView = createHeader();
		    	mList.addHeaderView(mHeaderView, null, false);
		    	
		    	
		    	// Wraps the row adapter together with the loading-footer layout, the hasMore flag
		    	// and the post, which the endless adapter receives as its feed source.
		    	ListFragmentEndlessAdapter<Void, IFacebookPageData.IFacebookCommentsItemData> adapter = new ListFragmentEndlessAdapter<Void, IFacebookPageData.IFacebookCommentsItemData>(getActivity(),
		    			mAdapter, R.layout.list_footer_loading_indicator, hasMore, mEntry);	
				
		    	
				setListAdapter(adapter);
			}

		});

		
		return view;
	}

	/**
	 * Inflates the RTL or LTR header layout with parentView's layout params but without attaching
	 * it; createHeader picks the same two layouts on its own.
	 */
	public View createHeaderView(LayoutInflater lInflater, ViewGroup parentView){
		return lInflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.facebook_page_comments_list_header_rtl : R.layout.facebook_page_comments_list_header, parentView, false);
	}
	
	/**
	 * Builds the header from mEntry: author, message, link title, time, comment count, optional
	 * photo, share button, like and comment buttons and like count, then applies the app colors to
	 * the finished view.
	 */
	private View createHeader() {
		
		int resourceId;
        if (Injector.getInstance().inject(IAppData.class).isRtl()) {
            resourceId = R.layout.facebook_page_comments_list_header_rtl;
        } else {
            resourceId = R.layout.facebook_page_comments_list_header;
        }
        
		// Inflated with no parent, so the root view's layout_ attributes from the XML are not
		// applied.
		View header = LayoutInflater.from(getActivity()).inflate(resourceId, null);
		
		AQuery aQuery = new AQuery(getActivity(),header); 
		
		mEntry.setCommentsPlusSign(false);
		mEntry.setLikesPlusSign(false);
		
		Utils.UI.setImage(aQuery.id(R.id.facebook_list_comments_header_from_picture).getImageView(),
                mEntry.getUser().getImageUrl(), 4);
		
		setIfNotEmpty(aQuery, R.id.facebook_list_comments_header_message, mEntry.getMessage());
		setIfNotEmpty(aQuery, R.id.facebook_list_comments_header_from_name, mEntry.getUser().getName());
		
		
		// A blank name hides the link title; otherwise tapping the title opens getLink() in
		// whatever app handles ACTION_VIEW for that URI.
		if (Utils.Strings.isBlankString(mEntry.getName())) {
		    aQuery.id(R.id.facebook_list_comments_header_name).gone();
		} else {
		    aQuery.id(R.id.facebook_list_comments_header_name).visible().text(mEntry.getName()).clicked(new View.OnClickListener() {
                
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mEntry.getLink()));
                    startActivity(i);
                }
            });
		}
		
		// The post time is in milliseconds and toTimeAgo is given seconds; integer division
		// truncates, so 90,999 ms is passed as 90.
		aQuery.id(R.id.facebook_list_comments_header_likes_time).text(Utils.DateTime.toTimeAgo(mEntry.getTimeInMilliSeconds() / 1000));
		
		// The comments count is formatted by LocalizationManager and substituted for the number
		// argument of the translated comments-count string.
		HashMap<String, String> args = new HashMap<String,String>();
		args.put("number", LocalizationManager.getInstance().formatNumber(mEntry.getCommentsCount()));
		
		aQuery.id(R.id.facebook_list_comments_header_comments_count).text(LocalizationManager.getInstance()
		        .getTranslatedString("HtmlTextFacebookPostCommentsCount", args));
		
		
		// The photo appears only when the post has a picture URL; otherwise it keeps its layout
		// visibility and gets no click listener.
		if (!Utils.Strings.isBlankString(mEntry.getPicture())) {
		    
		    // AQuery loads it with memory cache off, file cache on, no target width and no
		    // fallback image; the callback scales the bitmap to the header width and max-height
		    // dimensions and adds a play button when a video URL exists.
		    aQuery.id(R.id.facebook_list_comments_header_photo).visible().image(mEntry.getPicture(), false, true, 0, 0, new BitmapAjaxCallback() {
                @Override
                protected void callback(String url, ImageView iv, Bitmap bm,
                        AjaxStatus status) {
                    boolean withPlayButton = !Utils.Strings.isBlankString(mEntry.getVideoUrl());
                    
                    iv.setImageBitmap(Utils.UI.getBitmap(iv.getResources(), bm, R.dimen.facebook_detail_header_image_width, 
                            R.dimen.facebook_detail_header_image_max_height, withPlayButton));
                }
            }).clicked(new View.OnClickListener() {
                // A tap plays the video through ACTION_VIEW if there is one, otherwise opens the
                // gallery at index 0 on the single picture with the post's message and share
                // texts.
                public void onClick(View v) {
                    if (!Utils.Strings.isBlankString(mEntry.getVideoUrl())) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mEntry.getVideoUrl()));
                        startActivity(i);
                    }
                    else {
                        Utils.Navigation.showGallery(getActivity(),0, new String[]{mEntry.getPicture()}, new String[]{mEntry.getMessage()}, new String[]{""}, new String[]{mEntry.getShareInfo().getTitle()}, 
                                new String[]{mEntry.getShareInfo().getEmailSubject()}, new String[]{mEntry.getShareInfo().getFbDesc()});
                    }
                }
            });
		}
		
		Utils.UI.addShareButton(mEntry.getShareInfo(), aQuery, getActivity());
		
		// Every request is keyed by the object id, so without one no like or comment listener is
		// set and both containers keep their layout defaults.
		if(mEntry.getObjectId() != null){
			final FacebookRequest facebookRequest = FacebookRequest.getInstance();
			// The wasLike flag is read at tap time to choose like or unlike; the RequestEntry with
			// the id and type is handed back to onComplete as its state.
			if(mEntry.getIsLikeable()){
				aQuery.id(R.id.facebook_list_comments_header_like_button_container).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mEntry.getWasLike()){
							FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(mEntry.getObjectId(),FacebookRequest.RequestEntry.TYPE_UNLIKE);
							facebookRequest.unlikeItem(mEntry.getObjectId() ,
									FacebookDetailsFragment.this,requestEntry,getActivity());
						}else{
							FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(mEntry.getObjectId(),FacebookRequest.RequestEntry.TYPE_LIKE);
							facebookRequest.likeItem(mEntry.getObjectId() ,
									FacebookDetailsFragment.this,requestEntry,getActivity());
						}
					}
				});
			}else{
				aQuery.id(R.id.facebook_list_comments_header_like_button_container).gone();
			}
			
			AQuery viewToUpdate = aQuery.id(R.id.facebook_list_comments_header_comment_button_container);
			if(mEntry.getIsCommentable()){
				viewToUpdate.id(R.id.facebook_list_comments_header_comment_button_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookAddCommentButton", null));
				viewToUpdate.clicked(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(mEntry.getObjectId(),FacebookRequest.RequestEntry.TYPE_COMMENT);
						FacebookRequest.getInstance().showDialog(mEntry.getObjectId(), FacebookDetailsFragment.this,requestEntry,getActivity());
					}
				});
			}else{
				viewToUpdate.gone();
			}
		}
		
		
		// The like button's label and icon follow the post's current like state: an already liked
		// post shows the unlike key and icon.
		int likeIcon;
		String likeStringName;
		if(mEntry.getWasLike()){
    		likeIcon = R.drawable.unlike_icon;
    		likeStringName = "HtmlTextFacebookUnikeComment";
    	}else{
    		likeIcon = R.drawable.like_icon;
    		likeStringName = "HtmlTextFacebookLikeComment";
    	}
		aQuery.id(R.id.facebook_list_comments_header_like_button_text).text(LocalizationManager.getInstance().getTranslatedString(likeStringName, null));
		aQuery.id(R.id.facebook_list_comments_header_like_button_icon).image(likeIcon);
		
		// The same like-count text the Handler builds, set here so the header is filled in before
		// any count update arrives.
		HashMap<String, String> likeArgs = new HashMap<String,String>();
    	likeArgs.put("number", LocalizationManager.getInstance().formatNumber(mEntry.getLikeCount()));
    	
    	likeStringName = "HtmlTextFacebookPostLikesCount";
    	if(mEntry.getWasLike())
    		likeStringName = "HtmlTextFacebookPostLikesCountIncludeYou";
    	
		aQuery.id(R.id.facebook_page_comments_list_header_like_count).text(LocalizationManager.getInstance().getTranslatedString(likeStringName, likeArgs));
		// Colors are applied after every text and visibility change on the header.
		LayoutApplier.getInstance().applyColors(header);
		
		return header;
	}
	
	/**
	 * Handles the reply to a like, unlike or comment request; state must be the RequestEntry
	 * passed with that request. It decides success, finds the changed entry, updates its wasLike
	 * flag and redraws views on the UI thread.
	 */
	@Override
	public void onComplete(String response, Object state) {
		FacebookRequest.RequestEntry requestEntry = (FacebookRequest.RequestEntry) state;
		boolean success = false;
		try {
			JSONObject result = new JSONObject(response);
			// An id or "true" tells the request succeeded; a Graph error ({"error":...}) does not.
			if(result.has("id") || result.has("true")){
				success = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A body that is not a JSON object ends up here with success false; e.g. the body true
		// fails JSONObject parsing, is caught, then passes this literal check, while any other
		// body toasts a failure and returns.
		if(!success){
			/*
			 * A plain "true" response also counts as success
			 */
			if(response == null || !response.equals("true")){
				FacebookRequest.getInstance().showResultToast(getActivity(),
						"unable to post");
				return;
			}
		}
		
		IFacebookPageData.IFacebookCommentsItemData changedEntry = null;
		
		// The request is matched by object id, first against the post and then against the loaded
		// comments; the request's id is never null, an entry's may be.
		if(requestEntry.getObjectId().equals(mEntry.getObjectId())){
			changedEntry = mEntry;
		}else{
			// Linear search over the loaded comments; null items are skipped, the first match
			// wins, and an id found nowhere leaves changedEntry null so nothing is updated.
			for(int i = 0; i < mAdapter.getCount(); i++){
				IFacebookPageData.IFacebookCommentsItemData entry = mAdapter.getItem(i);
				if(entry != null){
					if(requestEntry.getObjectId().equals(entry.getObjectId())){
						changedEntry = entry;
						break;
					}
				}
			}
		}
		
		if(changedEntry != null){
			// Only like and unlike change wasLike; a comment reply just redraws rows. The toast
			// text indexes POST_ACTIONS_TEXT by request type, so each type value must be a valid
			// index into it.
			switch (requestEntry.getRequestType()) {
			case FacebookRequest.RequestEntry.TYPE_LIKE:
				changedEntry.setWasLike(true);
				
				// AsyncFacebookRunner calls its listener from its own worker thread, so views are
				// touched only inside runOnUiThread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The header shows the post's own state, since the liked entry may be a
						// comment; the comment rows are refreshed for the same reason.
						AQuery aQuery = new AQuery(mActivity,mHeaderView);
						aQuery.id(R.id.facebook_list_comments_header_like_button_text).text(LocalizationManager.getInstance().getTranslatedString(mEntry.getWasLike() ? "HtmlTextFacebookUnikeComment" : "HtmlTextFacebookLikeComment", null));
						aQuery.id(R.id.facebook_list_comments_header_like_button_icon).image(mEntry.getWasLike() ? R.drawable.unlike_icon : R.drawable.like_icon);
						mAdapter.notifyDataSetChanged();
						
						HashMap<String, String> likeArgs = new HashMap<String,String>();
				    	likeArgs.put("number", LocalizationManager.getInstance().formatNumber(mEntry.getLikeCount()));
				    	
				    	String likeStringName = "HtmlTextFacebookPostLikesCount";
				    	if(mEntry.getWasLike())
				    		likeStringName = "HtmlTextFacebookPostLikesCountIncludeYou";
				    	
				    	
						aQuery.id(R.id.facebook_page_comments_list_header_like_count).text(LocalizationManager.getInstance().getTranslatedString(likeStringName, likeArgs));
						
						FacebookRequest.getInstance().showResultToast(mActivity,
								FacebookRequest.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
					}
				});
				break;
			// Same refresh as the like case, after clearing the flag.
			case FacebookRequest.RequestEntry.TYPE_UNLIKE:
				changedEntry.setWasLike(false);
				
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AQuery aQuery = new AQuery(mActivity,mHeaderView);
						aQuery.id(R.id.facebook_list_comments_header_like_button_text).text(LocalizationManager.getInstance().getTranslatedString(mEntry.getWasLike() ? "HtmlTextFacebookUnikeComment" : "HtmlTextFacebookLikeComment", null));
						aQuery.id(R.id.facebook_list_comments_header_like_button_icon).image(mEntry.getWasLike() ? R.drawable.unlike_icon : R.drawable.like_icon);
						mAdapter.notifyDataSetChanged();
						
						HashMap<String, String> likeArgs = new HashMap<String,String>();
				    	likeArgs.put("number", LocalizationManager.getInstance().formatNumber(mEntry.getLikeCount()));
				    	
				    	String likeStringName = "HtmlTextFacebookPostLikesCount";
				    	if(mEntry.getWasLike())
				    		likeStringName = "HtmlTextFacebookPostLikesCountIncludeYou";
				    	
				    	
						aQuery.id(R.id.facebook_page_comments_list_header_like_count).text(LocalizationManager.getInstance().getTranslatedString(likeStringName, likeArgs));
						
						FacebookRequest.getInstance().showResultToast(mActivity,
								FacebookRequest.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
					}
				});
				break;
			case FacebookRequest.RequestEntry.TYPE_COMMENT:
				// Only redraws the current rows and shows the result toast; the header is left
				// unchanged.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
						
						FacebookRequest.getInstance().showResultToast(mActivity,
								FacebookRequest.RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
					}
				});
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each transport or Graph error shows the same generic toast; the request state is not read.
	 */
	@Override
	public void onIOException(IOException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {	
		FacebookRequest.getInstance().showResultToast(getActivity(),
				"error during post");
	}

    /**
     * Blank text hides the view; non-blank text is set and the view made visible, undoing an
     * earlier gone on a reused header.
     */
    protected static void setIfNotEmpty(AQuery aQuery, int id, String text) {
        if (Utils.Strings.isBlankString(text)) {
            aQuery.id(id).gone();
        } else {
            aQuery.id(id).text(text).visible();
        }
    }
    
	/**
	 * Builds comment rows in getView from the RTL or LTR item layout and binds them through
	 * FacebookViewHolder.
	 */
	private class FacebookCommentPageAdapter extends ArrayAdapter<IFacebookPageData.IFacebookCommentsItemData> {
		public FacebookCommentPageAdapter(Context context,
				int layoutTextViewId, List<IFacebookPageData.IFacebookCommentsItemData> entries) {
			super(context, layoutTextViewId, entries);
		}
		
        /**
         * Every row reports disabled, so rows take no list clicks; the like text inside a row
         * keeps its own click listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final IFacebookPageData.IFacebookCommentsItemData facebookCommentsEntry = getItem(position);
			
			
			FacebookViewHolder commentViewHolder;
			
			// A new row inflates the layout, caches its views in the holder and has colors applied
			// once; a recycled row reuses its holder and its colors.
			if (convertView == null) {
				LayoutInflater lInflater = LayoutInflater
				        .from(getActivity());
				
				convertView = lInflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.facebook_page_comments_list_item_rtl : R.layout.facebook_page_comments_list_item,
						parent, false);
				
				commentViewHolder = new FacebookViewHolder();
				
				commentViewHolder.fromPicture = (ImageView) convertView
				        .findViewById(R.id.facebook_page_comments_list_from_picture);
				commentViewHolder.fromName = (TextView) convertView
						.findViewById(R.id.facebook_page_comments_list_from_name);
				commentViewHolder.message = (TextView) convertView
						.findViewById(R.id.facebook_page_comments_list_message);
				commentViewHolder.time = (TextView) convertView
						.findViewById(R.id.facebook_page_comments_list_time);
				commentViewHolder.likeText = (TextView) convertView
						.findViewById(R.id.facebook_page_comments_list_like_text);
					
				convertView.setTag(R.id.facebook_list_header_root, commentViewHolder);
				LayoutApplier.getInstance().applyColors(convertView);
			} else {
				commentViewHolder = (FacebookViewHolder) convertView
						.getTag(R.id.facebook_list_header_root);
			}
			
			
			Utils.UI.setImage(commentViewHolder.fromPicture, facebookCommentsEntry
                    .getFromPicture(), 4);
			
			commentViewHolder.fromName.setText(facebookCommentsEntry.getFromName());
			commentViewHolder.message.setText(facebookCommentsEntry.getCommentMessage());
			// Comment time is milliseconds turned into seconds, truncated like the header time.
			commentViewHolder.time.setText(Utils.DateTime.toTimeAgo(facebookCommentsEntry.getTime() / 1000));
		
			// Rows without an object id get no click listener; one left on a recycled view, which
			// would point at a different comment, is cleared.
			commentViewHolder.likeText.setOnClickListener(null);
			if(facebookCommentsEntry.getObjectId() != null){
				commentViewHolder.likeText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FacebookRequest facebookRequest = FacebookRequest.getInstance();
						// The flag is read at tap time, so the request type follows the comment's
						// state after onComplete has updated it.
						if(facebookCommentsEntry.getWasLike()){
							FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(facebookCommentsEntry.getObjectId(),FacebookRequest.RequestEntry.TYPE_UNLIKE);
							facebookRequest.unlikeItem(facebookCommentsEntry.getObjectId()
									,FacebookDetailsFragment.this,requestEntry,getActivity());
						}else{
							FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(facebookCommentsEntry.getObjectId(),FacebookRequest.RequestEntry.TYPE_LIKE);
							facebookRequest.likeItem(facebookCommentsEntry.getObjectId() ,
									FacebookDetailsFragment.this,requestEntry,getActivity());
						}
					}
				});
			}
			
			// The label follows wasLike, which onComplete sets before notifyDataSetChanged redraws
			// this row.
			if(facebookCommentsEntry.getWasLike()){
				commentViewHolder.likeText.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookUnikeComment", null));
			}else{
				commentViewHolder.likeText.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookLikeComment", null));
			}
			
			return convertView;
		}
	}

}
