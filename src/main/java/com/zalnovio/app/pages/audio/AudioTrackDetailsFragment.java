/*
 * Builds the detail view for one audio track: it picks an RTL or LTR layout from the app meta,
 * then reads the tab and item indexes from the fragment arguments to find the album feed and its
 * track through the controller. It fills in the album cover, a zero-padded track number inside a
 * translated string, the title, and the description and author sections. Each section's heading is
 * hidden when its text is blank, and the layout's colors are then applied to the whole view tree.
 * The arguments must be set before the view is created.
 */
package com.zalnovio.app.pages.audio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.audio.data.IAudioPageData;

import java.util.HashMap;

public class AudioTrackDetailsFragment extends Fragment {
    private IController mController;

    /**
     * The controller supplies the page data; the fragment keeps no other state.
     */
    public AudioTrackDetailsFragment(IController controller) {
    	mController = controller;
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	LocalizationManager localizationManager = LocalizationManager.getInstance();
    	int layoutResId;
        if (AppDataOld.getInstance().getAppLayout().getMeta().isRtl()) {
        	layoutResId = R.layout.audio_page_details_page_rtl;
        } else {
        	layoutResId = R.layout.audio_page_details_page;
        }
        
        View rootView = inflater.inflate(layoutResId, container, false);

        // The tab index selects the album feed and the item index selects the track within it.
        int trackIdx = getArguments().getInt(IController.KEY_ITEM_INDEX);
        int tabIdx = getArguments().getInt(IController.KEY_TAB_INDEX);
        
        // The feed at the tab index is cast to an audio feed, so the controller's page data must
        // hold audio feeds at that position.
        IAudioPageData.IAudioFeedData albumData = (IAudioPageData.IAudioFeedData)mController.getIPageData().getFeeds().get(tabIdx);
        IAudioPageData.IAudioFeedData.IAudioFeedItemData trackData = albumData.getFeedItem(trackIdx);

        // Album image
        ImageView covImageView = (ImageView)rootView.findViewById(R.id.audio_page_details_page_album_image);
        AQuery aq = new AQuery(getActivity(), getView());
        // Loads the album image with memory and file caching and no target width, falling back to
        // the default cover if the image cannot be loaded.
        aq.id(covImageView).image(albumData.getImageUrl(), true, true, 0, R.drawable.audio_album_default_cover);
        
        // Track indexe
        String trackIdxString;
        // Pads single digits to two, so 7 shows as 07 and 12 as 12; the first track is 01.
        int trackNumber = trackIdx + 1;
        // Division by 10 is nonzero from 10 upward, so only numbers below 10 get the leading zero.
        if (trackNumber / 10 > 0) {
            trackIdxString = Integer.toString(trackNumber);
        } else {
            trackIdxString = "0" + Integer.toString(trackNumber);
        }
        TextView indexView = (TextView)rootView.findViewById(R.id.audio_page_details_page_track_index);
        HashMap<String, String> replaceTokensMap = new HashMap<String, String>();
        // The padded number fills the "number" token in the translated template.
        replaceTokensMap.put("number", trackIdxString);
        indexView.setText(localizationManager.getTranslatedString("HtmlTextAudioTrackNumber", replaceTokensMap));

        // Track Title
        TextView titleView = (TextView)rootView.findViewById(R.id.audio_page_details_page_track_title);
        titleView.setText(trackData.getTitle());

        // Track Details Title
        TextView detailsTitleView = (TextView)rootView.findViewById(R.id.audio_page_details_page_track_details_title);

        // Track Details Text
        if (Utils.Strings.isBlankString(trackData.getDescription())) {
            // A blank description hides only the heading; the text view is left as inflated.
            detailsTitleView.setVisibility(View.GONE);
        } else {
            detailsTitleView.setText(localizationManager.getTranslatedString("HtmlTextAudioDetails", null));
            TextView detailsView = (TextView)rootView.findViewById(R.id.audio_page_details_page_track_details_text);
            detailsView.setText(trackData.getDescription());
        }
        
        // Track Artist/Writer Title
        TextView artistTitleView = (TextView)rootView.findViewById(R.id.audio_page_details_page_track_writers_title);
        
        // Track Artist/Writer Text
        if (Utils.Strings.isBlankString(albumData.getAuthor())) {
            // The same rule applies to the album author: a blank author hides the heading and
            // leaves the text view untouched.
            artistTitleView.setVisibility(View.GONE);
        } else {
            artistTitleView.setText(localizationManager.getTranslatedString("HtmlTextAudioWriters", null));
            TextView artistView = (TextView)rootView.findViewById(R.id.audio_page_details_page_track_writers_text);
            artistView.setText(albumData.getAuthor());
        }
        
        // Colors are applied last so they cover every view set up above.
        LayoutApplier.getInstance().applyColors(rootView);
        return rootView;
    }
}
