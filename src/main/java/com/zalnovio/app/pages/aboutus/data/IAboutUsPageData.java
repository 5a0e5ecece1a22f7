/*
 * Declares read-only views over About Us data: a page of feeds, where each feed exposes profile
 * strings and social links and uses detail items as its feed items, plus opening-hours types that
 * only hours rows fill in.
 */
package com.zalnovio.app.pages.aboutus.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface IAboutUsPageData extends IPageData<IAboutUsPageData.IAboutUsFeedData> {

    public interface IAboutUsFeedData extends IPageData.IPageFeedData<Void, IAboutUsDetailItem> {
        String getImageUrl();
        String getName();
        @Override
        String getTitle();
        String getAbout();
        String getDescription();
        String getFacebookActionLink();
        String getTwitterActionLink();
        String getLinkedInActionLink();
        String getEmailActionLink();
        String getWebSite();
    }

    interface IAboutUsDetailItem {
        String getIcon();
        String getIconBlack();
        String getDataType();
        String getTitle();
        String getText();
        /**
         * In AboutUsDataImpl only hours rows return non-null here, and those same rows return null
         * from getText.
         */
        IAboutUsOpeningDates getHours();
    }

    interface IAboutUsOpeningDates {
        List<IAboutUsPageData.IAboutUsOpeningHours> getOpeningHours();
        boolean isAlwaysOpen();
    }

    interface IAboutUsOpeningHours {
        List<Integer> getDays();
        String getStartHour();
        String getEndHour();
    }
}
