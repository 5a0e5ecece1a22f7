/*
 * Shows one tweet in full. The header has the author's image, names and follow button, and tweet
 * and follower counts when they are known. Below it come the description with tappable links, the
 * relative time, a share button and, for a retweet, who retweeted it. onCreate reads the page, tab
 * and item indexes from the arguments and looks the tweet up in the controller's page data, so
 * arguments must be set before creation, and onCreateView relies on mEntry being loaded. Taps on
 * links and on the retweeter both go to TwitterUtils.onLinkPressed with the controller and page
 * index. The right-to-left flag from the injected app data picks the layout.
 */
package com.zalnovio.app.pages.twitter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

public class TwitterDetailsFragment extends Fragment {
	
	private ITwitterController mController;
	
	private ITwitterPageData.ITwitterFeedItemData mEntry;
	/**
	 * Kept only to pass along with tapped links to TwitterUtils.onLinkPressed.
	 */
	private int mPageIndex;
	
	public TwitterDetailsFragment(IController controller) {
		// The cast throws ClassCastException unless the controller implements ITwitterController.
		mController = (ITwitterController) controller;		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setData reads the arguments directly, so they must be set before onCreate, or it fails
		// on a null bundle.
		setData(getArguments());
	}
	
	private void setData(Bundle bundle) {
		// Bundle.getInt returns 0 for a missing key, so absent indexes fall back to the first
		// page, tab and item.
		mPageIndex = bundle.getInt("page_index");
		int tabIndex = bundle.getInt("tab_index");
		int itemIndex = bundle.getInt("item_index");
		
		ITwitterPageData pageData = (ITwitterPageData) mController.getIPageData();
		// The tab index selects the feed and the item index selects the tweet within it.
		mEntry = pageData.getFeed(tabIndex).getFeedItem(itemIndex);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		int layout;
		
		if(Injector.getInstance().inject(IAppData.class).isRtl()) {
			layout = R.layout.twitter_page_details_view_rtl;
		} else {
			layout = R.layout.twitter_page_details_view;
		}
		
		View layoutView = inflater.inflate(layout, container, false);
		final AQuery aq = new AQuery(getActivity(), layoutView);
		ImageView userImage = (ImageView) layoutView.findViewById(R.id.twitter_list_header_user_image);
		Utils.UI.setImage(userImage, mEntry.getUser().getImageUrl(), 4); 
		aq.id(R.id.twitter_list_header_screen_name).text(mEntry.getUser().getName());
		aq.id(R.id.twitter_list_header_user_name).text("@"+mEntry.getUser().getAccountName());
		aq.id(R.id.twitter_list_header_user_follow_btn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Following is handed to TwitterUtils with the author's account name, without the
				// "@" prefix.
				TwitterUtils.onFollowPressed(getActivity(), mEntry.getUser().getAccountName());
				
			}
		}).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowButton", null));
				
		
		// A negative count means the value is unknown, so both the number and its label are
		// hidden; for example, -1 statuses hides the tweets row.
		if (mEntry.getUser().getTotalStatuses() < 0){
			aq.id(R.id.twitter_list_header_tweets_number).gone();
			aq.id(R.id.twitter_list_header_tweets_string).gone();
		}else {
			// Both views are set visible explicitly, whatever state the layout starts them in.
			aq.id(R.id.twitter_list_header_tweets_string).visible().text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterTweets", null));
			aq.id(R.id.twitter_list_header_tweets_number).visible().text(LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalStatuses()));
		}
		if (mEntry.getUser().getTotalFollowers() < 0){
			aq.id(R.id.twitter_list_header_followers_number).gone();
			aq.id(R.id.twitter_list_header_followers_string).gone();
		}else {
			aq.id(R.id.twitter_list_header_followers_string).visible().text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowers", null));
			aq.id(R.id.twitter_list_header_followers_number).visible().text(LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalFollowers()));
		}
		
		
		// Each link in the description becomes a TwitterLinkedText, so tapping it goes through
		// onLinkPressed; the container view is passed along with the text view.
		TwitterUtils.setTextLinks(aq.id(R.id.twitter_details_page_description).getTextView(), mEntry.getDescription(), new TwitterLinkedText(), aq.id(R.id.twitter_description_container).getView());
		// The tweet time, in milliseconds, is shown as a relative "time ago" string.
		aq.id(R.id.twitter_details_page_time).text(Utils.DateTime.toTimeAgo(mEntry.getTimeInMiliSeconds()));
		
		// Add Share button
		Utils.UI.addShareButton(mEntry.getShareInfo(), aq, getActivity());
		
		// If this is a retweet, show who retweeted 
		final String retwitter = mEntry.getRetweeterName();
		// A null or blank name leaves the retweeter container as the layout defines it.
		if (!Utils.Strings.isBlankString(retwitter)){
			aq.id(R.id.twitter_details_retweeter_container).visible();
			aq.id(R.id.twitter_details_retweeter_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterRetweetDetails", null));
			aq.id(R.id.twitter_details_retweeter_name).text(retwitter).clicked(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The name gets an "@" prefix so the tap is handled like an @mention link in
					// the tweet text.
					TwitterUtils.onLinkPressed(getActivity(), mController, mPageIndex, "@"+retwitter);
				}
			});
		}
		
		// Apply the layout colors
		LayoutApplier.getInstance().applyColors(layoutView);
		
		return layoutView;
	}
	
	/**
	 * A link span that sends taps to TwitterUtils.onLinkPressed; newInstance returns another
	 * TwitterLinkedText, so every copy made through it has the same click behaviour.
	 */
	private class TwitterLinkedText extends LinkedText {		
		@Override
		public void onClick(View widget) {
			// mLink is inherited from LinkedText and holds the link that was tapped.
			TwitterUtils.onLinkPressed(getActivity(), mController, mPageIndex, mLink);			
		}
		@Override
		public LinkedText newInstance() {
			return new TwitterLinkedText();
		}		
	}
}
