package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.data.IGeoLocation;
import com.zalnovio.app.data.ShareInfo;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

/**
 * An interface which exposes the data available on a blog page
 * 
 *
 */
public interface IBlogPageData extends IPageData<IBlogPageData.IBlogFeedData> {
	
	/**
	 * Defines the interface that wraps the feed definition defined on the server.
	 * 
	 *
	 */
	public interface IBlogFeedData extends IPageFeedData<Void, IBlogFeedItemData> {
	    
	    /**
         * Gets the list of items in this feed
         * @return the list of items in this feed
         */
        List<IBlogFeedItemData> getItems();

    }
	
	/**
	 * A single entry parsed from a blog feed response. Fields the response omits come back as
	 * empty strings, 0, or null.
	 */
	public interface IBlogFeedItemData {
	    
	    /**
         * Gets the item title
         * @return the item title
         */
        String getTitle();
        
        /**
         * Get the item description
         * @return the item description
         */
        String getDescription();
        
        /** 
         * Gets the description manipulated HTML, should contain the full item description in HTML
         * @return the manipulated HTML
         */
        String getManipulatedHtml();
        
        /**
         * Get the URL for the item image
         * @return the URL for the blog image
         */
        String getImageUrl();
        
        /**
         * Get the link of this item
         * @return The link to this item
         */
        String getLink();
        
        /**
         * Gets the date time associated with this item
         * @return item's date time
         */
        long getDateTime();

        /**
         * Gets the information used for sharing this item
         * @return the item's share information
         */
        ShareInfo getShareInfo();
        
        /**
         * Gets the geo location for this item, if exists
         * @return the geo location for this item
         */
        IGeoLocation getGeo();
        
    }
}
