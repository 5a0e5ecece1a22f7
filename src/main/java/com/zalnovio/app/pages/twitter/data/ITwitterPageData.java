package com.zalnovio.app.pages.twitter.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * Page data for a Twitter page: configured feeds plus a stack of feeds opened from links.
 */
public interface ITwitterPageData extends IPageData<ITwitterPageData.ITwitterFeedData>  {
	
	/*---------------------------------------------Classes---------------------------------------------*/
	
	public interface ITwitterUser extends IUser {
		/*Return the total followers on user.
		 * return -1 if unknown*/
		int getTotalFollowers();
		/*Return the total statuses on user.
		 * return -1 if unknown*/
		int getTotalStatuses();
	}

	public interface ITwitterFeedItemData {
		/*Return user associated with the feed item*/
		ITwitterUser getUser();
		/*Get item description*/
		String getDescription();
		/*Get item time*/
		long getTimeInMiliSeconds();
		/*Get name of user who retweeted this feed*/
		String getRetweeterName();
		/*Get social info for this feed, can be used for sharing*/
		SocialInfo getShareInfo();
	}

	public interface ITwitterFeedData extends IPageFeedData<Void, ITwitterFeedItemData> {
		
		/**
		 * Values returned by getType and passed to stackFeed.
		 */
		public static final int TYPE_USER = 0; 
		public static final int TYPE_LIST = 1; 
		public static final int TYPE_QUERY = 2; 

		/*Return user that this feed is related to*/
		ITwitterUser getUser();

		/*Return the feed type, one of the TYPE_ constants*/
		int getType();
		
		List<ITwitterFeedItemData> getItems();
	}
	

	/*---------------------------------------------Methods---------------------------------------------*/

	public ITwitterFeedData stackFeed(int type, String userName);

	/**
	 * Called when a stacked feed layer goes away; it should pair with an earlier stackFeed.
	 */
	public void onFeedLayerDestroyed();
}
