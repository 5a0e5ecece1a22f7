/*
 * Declares the audio page's data contract: the page exposes album feeds that add image, author and
 * description to the generic paged feed, and each feed item exposes title, description, link,
 * index and buy link.
 */
package com.zalnovio.app.pages.audio.data;

import com.zalnovio.app.pages.data.IPageData;

public interface IAudioPageData extends IPageData<IAudioPageData.IAudioFeedData> {

    public interface IAudioFeedData extends IPageData.IPageFeedData<IAudioFeedData, IAudioFeedData.IAudioFeedItemData> {

        String getImageUrl();
        String getAuthor();
        String getDescription();

        public interface IAudioFeedItemData {

            String getTitle();
            String getDescription();
            String getLink();
            int getIndex();
            String getBuyLink();
        }
    }

}
