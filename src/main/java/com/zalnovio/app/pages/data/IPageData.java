package com.zalnovio.app.pages.data;

import java.util.List;

public interface IPageData<P>
{
	String getId();
	
	String getType();
	
	String getLabel();
	
	String getIcon();
	
	P getFeed(int index);
	
	List<P> getFeeds();
	
	int getLayout();
	
	String getCustomBackground();
	
	public interface IPageFeedData<T, K>
	{
		String getTitle();
		
		K getFeedItem(int index);
		
		int getFeedItemsCount();
		
		/**
		 * Results arrive through the callback, not the return value.
		 */
		void getFeedInitialItems(IPageFeedCallback<T, K> pageFeedCallback);
		
		void getFeedNextItems(IPageFeedCallback<T, K> pageFeedCallback);
		
		void refreshFeedItems(IPageFeedCallback<T, K> pageFeedCallback);
		
		public interface IPageFeedCallback<T, K>
		{
			/**
			 * pageFeedHeaderData is the feed's header data, of type T; hasMore false signals no
			 * further pages, so getFeedNextItems need not be called again.
			 */
			void getFeedItemsResult(T pageFeedHeaderData, List<K> feedItemsList, boolean hasMore);
		}
	}
	
	public interface IUser
	{
		String getName();

		String getImageUrl();		

		String getAccountName();
	}
}
