/*
 * Shows the app-info screen, either as a dialog or as an embedded fragment. The screen holds the
 * app icon, name and version, a share button, the brand's EULA as styled HTML, and an optional
 * clickable brand banner. While the view exists, the activity's ads container is hidden.
 * onCreateView saves the container's visibility and onDestroyView restores it, so the two calls
 * must come in pairs. generateShareInfo builds the share content from localized templates filled
 * with the app name and link.
 */
package com.zalnovio.app.pages.aboutus;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.IAppData.IBrand;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.HashMap;

public class AboutUsInfoFragment extends DialogFragment
{
	/**
	 * The ads container's visibility as it was before onCreateView hid it.
	 */
	private int mAdsVisibility;
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	 {
		 Dialog dialog = getDialog();
		 if (dialog != null)
		 {
			 // The title bar is removed only when the fragment is shown as a dialog. The feature
			 // must be requested before the dialog's content is set.
			 dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		 }
		 
		 // Ads are hidden while the info screen is shown. onDestroyView restores their visibility.
		 View ads = getActivity().findViewById(R.id.ads_container);
		 mAdsVisibility = ads.getVisibility();
		 ads.setVisibility(View.GONE);
		 
		 final IAppData appData = Injector.getInstance().inject(IAppData.class);
       
		 boolean isRtl = appData.isRtl();
		 View infoContainer = inflater.inflate(R.layout.about_us_info_wrraper, container, false);
          
         ///Filling parameters map
         HashMap<String, String> map = new HashMap<String, String>();
         String appVersion = Utils.getApplicationVersion();
         map.put("versionName", appVersion);
          
         AQuery aQuery = new AQuery(infoContainer);
         aQuery.id(R.id.about_us_info_image).image(appData.getApplicationIcon());
         aQuery.id(R.id.app_name).text(appData.getApplicationLabel());
         aQuery.id(R.id.app_version).text("v" + Utils.getApplicationVersion());
         
         ViewStub stub = (ViewStub) infoContainer.findViewById(R.id.share_button_view_stub);
         if (stub!=null)
 		 {
 			// The stub is replaced by the share button layout, mirrored for right-to-left, so the
 			// button exists in the tree when addShareButton is called.
 			stub.setLayoutResource(isRtl ? R.layout.button_share_rtl : R.layout.button_share);
 			stub.inflate();
 		 }
         
         Utils.UI.addShareButton(generateShareInfo(), aQuery, getActivity(), 
        		 LocalizationManager.getInstance().getTranslatedString("HtmlTextShareAppButtonText", null), null);
         
         // The EULA is wrapped left-to-right whatever the app's direction, with the contTypeB text
         // and link color tags, then turned into spans. The link color is applied separately from
         // the same link tag.
         String eulaHtml = Utils.UI.wrapHTMLWithStyle(getResources(), appData.getApplicationBrand().getEulaText(), false, "clr_contTypeB_txt",  "clr_contTypeB_lnkTxt");
         Spanned spanned = Html.fromHtml(eulaHtml);
         aQuery.id(R.id.about_us_eula).text(spanned).getTextView().setLinkTextColor(LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_lnkTxt"));
         
         // banner
         if (!Utils.Strings.isBlankString(appData.getApplicationBrand().getImageUrl())){
        	 // A click on the banner opens the brand's redirect URL in the internal browser. The
        	 // brand is read again at click time.
        	 aQuery.id(R.id.about_us_banner).gone().image(appData.getApplicationBrand().getImageUrl(), true, true, 0, 0).clicked(new View.OnClickListener() {
                 
                 @Override
                 public void onClick(View v) {
                    Utils.Navigation.openInternalBrowser(getActivity(), appData.getApplicationBrand().getRedirectUrl(), true);
                 }
             });
         }else{
        	 aQuery.id(R.id.about_us_banner).gone();
         }
         
         LayoutApplier.getInstance().applyColors(infoContainer);
         
         return infoContainer;
         
	 }
	 
	 /**
	  * Builds the share content: a title, a short description and a Twitter title from localized
	  * keys, the last two filled with appName. The email body is the description stripped of HTML,
	  * then the URL, then the app-link sentence, separated by blank lines. The URL is set from the
	  * application link, so a non-blank link appears in the body twice.
	  */
	 private SocialInfo generateShareInfo()
	    {
	        final IAppData appData = Injector.getInstance().inject(IAppData.class);
	        final String appName = appData.getApplicationLabel();
	        final HashMap<String, String> map = new HashMap<String, String>();
	        map.put("appName", appName);

	        final String appLink = appData.getApplicationLink();
	        IBrand brand = appData.getApplicationBrand();
	        
	        brand.getBrandLink();
	        brand.getBrandName();
	        
	        final SocialInfo info = new SocialInfo();
	        info.setUrl(appLink);
	        info.setTitle(LocalizationManager.getInstance().getTranslatedString("SShareAppMailSubject", null));
	        info.setShortDesc(LocalizationManager.getInstance().getTranslatedString("SShareAppMailBody" , map));
	        info.setTwitterTitle(LocalizationManager.getInstance().getTranslatedString("SShareApp", map));
	        final StringBuilder sb = new StringBuilder(Utils.Strings.stripHTMLTags(info.getShortDesc()));
	        if (!Utils.Strings.isBlankString(info.getUrl()))
	        {
	            sb.append("\n\n").append(info.getUrl());
	        }
	        if (!Utils.Strings.isBlankString(appLink))
	        {
	            // The map is cleared so that the app-link template receives only appLink.
	            map.clear();
	            map.put("appLink", appLink);
	            sb.append("\n\n").append(LocalizationManager.getInstance().getTranslatedString("SShareMailApplinkSimple", map));
	        }
	        info.setEmailBody(sb.toString());
	        return info;
	    }   

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Restores the ads visibility saved in onCreateView.
		getActivity().findViewById(R.id.ads_container).setVisibility(mAdsVisibility);
	}
}
