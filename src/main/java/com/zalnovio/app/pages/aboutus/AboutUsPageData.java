/*
 * Models the About Us page as nested plain classes: the page holds a private Meta with a layout
 * and a list of details entries. Each entry carries profile text, social action links and a list
 * of typed detail rows whose data may be text, HTML, a string list or opening hours. The nested
 * classes only expose getters, and nothing in the code here assigns their fields. getInfoDetails
 * and getCustomBGImage both reach into Meta, and each returns null whenever a link in that chain
 * is absent.
 */
package com.zalnovio.app.pages.aboutus;

import com.zalnovio.app.data.BasePageData;

import java.util.List;

import org.json.JSONObject;

public class AboutUsPageData extends BasePageData {

    private Meta meta;

    @Override
    public void setData(int pageIndex, JSONObject data) {
        super.setData(pageIndex, data);
    }

    /**
     * Only the first entry of meta.items is treated as the page's details, and any further entries
     * are ignored; null comes back when meta or its list is missing or the list is empty.
     */
    public AboutUsPageData.AboutUsDetails getInfoDetails() {
        if (meta != null && meta.items != null && meta.items.size() > 0) {
            return meta.items.get(0);
        }
        return null;
    }

    @Override
    public String getCustomBGImage() {
        // Each step of meta, then layout, then layout meta is null-checked, so a page without
        // layout metadata yields null instead of throwing.
        if (meta != null && meta.layout != null && meta.layout.getLayoutMeta() != null) {
            return meta.layout.getLayoutMeta().getCustomBGImage();
        }
        return null;
    }

    /**
     * This is a non-static inner class, so every Meta instance is bound to an enclosing
     * AboutUsPageData.
     */
    private class Meta {
        private int pageLayout;
        private PageLayout layout;
        private List<AboutUsPageData.AboutUsDetails> items;
    }

    public static class AboutUsDetails {
        private String imgUrl;
        private String name;
        private String title;
        private String about;
        private String description;
        private String category;
        private String genere;
        private ActionButtons buttons;
        private List<ListDataItem> list;

        public String getImgUrl() {
            return imgUrl;
        }
        public String getName() {
            return name;
        }
        public String getTitle() {
            return title;
        }
        public String getAbout() {
            return about;
        }
        public String getDescription() {
            return description;
        }
        public String getCategory() {
            return category;
        }
        public String getGenere() {
            return genere;
        }
        public ActionButtons getButtons() {
            return buttons;
        }
        public List<ListDataItem> getList() {
            return list;
        }
    }

    public static class ActionButtons {
        private String facebook;
        private String twitter;
        private String linkedin;
        private String email;
        private String webSite;

        public String getFacebook() {
            return facebook;
        }
        public String getTwitter() {
            return twitter;
        }
        public String getLinkedin() {
            return linkedin;
        }
        public String getEmail() {
            return email;
        }
        public String getWebSite() {
            return webSite;
        }
    }

    /**
     * One row of a details entry; dataType tells which field of data carries the content.
     */
    public static class ListDataItem {
        private String icon;
        private String iconBlack;
        private String title;
        private String dataType;
        private DataItem data;

        public String getIconBlack() {
            return iconBlack;
        }
        public String getIcon() {
            return icon;
        }
        public String getTitle() {
            return title;
        }
        public String getDataType() {
            return dataType;
        }
        public DataItem getData() {
            return data;
        }
    }

    /**
     * Holds every payload shape at once; the row's dataType decides which fields are filled, and
     * the rest keep their default values.
     */
    public static class DataItem {
        private String text;
        private String html;
        private boolean alwaysOpen;
        private List<String> list;
        private List<OpeningHours> hours;

        public List<String> getList() {
            return list;
        }
        public List<OpeningHours> getHours() {
            return hours;
        }
        public String getText() {
            return text;
        }
        public String getHtml() {
            return html;
        }
        public boolean isAlwaysOpen() {
            return alwaysOpen;
        }
    }

    /**
     * Days are plain integers, and the start and end hours are kept as unparsed strings.
     */
    public static class OpeningHours {
        private List<Integer> days;
        private String startHour;
        private String endHour;

        public List<Integer> getDays() {
            return days;
        }
        public String getStartHour() {
            return startHour;
        }

        public String getEndHour() {
            return endHour;
        }
    }

}
