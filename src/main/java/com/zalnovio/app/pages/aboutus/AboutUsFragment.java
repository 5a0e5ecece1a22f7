/*
 * Builds the About Us page view from the first feed of the page data. The view has a description
 * pane (image, name, title, about text and an expandable description) and a features pane that
 * lists detail items such as text, HTML and opening hours. A row of action buttons (social links,
 * website, email, info) goes into the features list when the feed has detail items. Otherwise the
 * buttons go into the description pane and the empty features container is removed. In multi-pane
 * mode the view is a side-by-side layout, mirrored for right-to-left languages, whose pane weights
 * follow the orientation and are reset on each configuration change.
 */
package com.zalnovio.app.pages.aboutus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData.IAboutUsDetailItem;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData.IAboutUsFeedData;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData.IAboutUsOpeningDates;
import com.zalnovio.app.pages.aboutus.data.IAboutUsPageData.IAboutUsOpeningHours;

import java.util.Collections;
import java.util.List;

public class AboutUsFragment extends Fragment implements IMultiPaneSupport
{
	/**
	 * Placement codes returned by placeActionsOn, telling whether the action row goes into the
	 * description pane or the features list.
	 */
	private static final int ACTIONS_ON_DESCRIPTION = 0;
	private static final int ACTIONS_ON_FEATURES = 1;
	private IController mController;
	/**
	 * Read once when the fragment is constructed; it drives the layout choices and the gravity of
	 * every text this fragment sets.
	 */
	private boolean mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
	private int mGravity = mIsRtl ? Gravity.RIGHT : Gravity.LEFT;
	/**
	 * Set by the host through IMultiPaneSupport. onCreateView reads it to pick the layout, so it
	 * must be set before the view is created.
	 */
	private boolean mMultiPaneSupport;
	/**
	 * Kept after onCreateView so that configuration changes and HTML items can look up containers
	 * in the inflated tree.
	 */
	private View root;
	
	public AboutUsFragment(IController aController)
	{
		mController = aController;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutId = R.layout.about_us_container;
		if (isMultiPaneDisplay())
		{
			if (mIsRtl){
				layoutId = R.layout.about_us_container_multi_pane_rtl;
			}else{
				layoutId = R.layout.about_us_container_multi_pane_ltr;
			}
		}
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		root = inflater.inflate(layoutId, container, false);

		// Collecting data from global container
        IAboutUsPageData pageData = (IAboutUsPageData) mController.getIPageData();
        // Only the first feed is used; a page without feeds builds with a null feed.
        IAboutUsFeedData info = pageData.getFeeds().isEmpty() ? null : pageData.getFeeds().get(0);
        
        // Both builders read the same feed. buildDescription removes the features container only
        // when the feed has no detail items, so in that case buildFeatures has no items to list.
        buildDescription(root, info);
        buildFeatures(root, info);
		
		//set pane by configuration
        setPaneByConfiguration(getResources().getConfiguration());
		
        // Runs after the builders so that the views they added are part of the tree passed in.
        LayoutApplier.getInstance().applyColors(root);
        View screenDivider = root.findViewById(R.id.screen_divider);
		// The divider's direction flag is the inverse of the right-to-left setting.
		LayoutApplier.getInstance().setListDividerForTag(screenDivider, "clr_navSidebar_scrnDiv_bg", !mIsRtl);
        
		return root;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the pane weights are changed for the new orientation; the view is not inflated
		// again.
		setPaneByConfiguration(newConfig);
	}
	
	/**
	 * Acts only in multi-pane mode, and only when both containers exist and the root is a
	 * LinearLayout. Landscape gives description and features weights of 1:2, a third and two
	 * thirds of the width. Portrait, and any other orientation value, gives 0.45:0.55. The weight
	 * sum is set to the total, which is 3.0 or 1.0.
	 */
	private void setPaneByConfiguration(Configuration aConfig){
		if (isMultiPaneDisplay())
		{
			View descContainer = root.findViewById(R.id.about_us_description_container);
	        View acContainer = root.findViewById(R.id.about_us_features_container);
	        final float smallPane, bigPane;
	        
	        switch (aConfig.orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					{
						smallPane = 1.0f;
						bigPane = 2.0f;
					}
					break;
					
				case Configuration.ORIENTATION_PORTRAIT:
				default:
					{
						smallPane = 0.45f;
						bigPane = 0.55f;
					}
					break;
			}
	     
	        if ((descContainer != null) && (acContainer != null)){
	        	if (root instanceof LinearLayout)
				{
					((LinearLayout) root).setWeightSum(smallPane + bigPane);
					
					// The description container takes the small weight and the features container
					// the big one. The weights are changed in place on the existing layout params.
					LinearLayout.LayoutParams descPrms = (LinearLayout.LayoutParams) descContainer.getLayoutParams();
		        	descPrms.weight = smallPane;
		        		
		        	LinearLayout.LayoutParams acPrms = (LinearLayout.LayoutParams) acContainer.getLayoutParams();
		        	acPrms.weight = bigPane;
				}
	        }
		}
	}
	
	
	/**
	 * A blank URL is skipped and the inflated image view is left as it is. The two true flags ask
	 * AQuery for memory and file caching. The callback sets the bitmap itself and requests layout
	 * so the view is resized to fit the image.
	 */
	private void  loadDescriptionImageByConfiguration(View root , String aDescImgUrl){

		if (!Utils.Strings.isBlankString(aDescImgUrl)){
			AQuery descriptionAQuery = new AQuery(root);
			descriptionAQuery.id(R.id.image).image(aDescImgUrl, true, true, 0, 0, new BitmapAjaxCallback() {
			
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					iv.setImageBitmap(bm);
					iv.requestLayout();
				}
		  });
		}
	}

	/**
	 * Returns the features placement when the feed has at least one detail item. An empty feed, or
	 * a null one, returns the description placement.
	 */
	private static int placeActionsOn(IAboutUsFeedData info)
	{
		return (info != null && info.getFeedItemsCount() > 0) ? ACTIONS_ON_FEATURES : ACTIONS_ON_DESCRIPTION;
	}
	
	/**
	 * Does nothing for a null feed, which leaves the inflated description views as they are.
	 */
	private void buildDescription(View aRoot ,IAboutUsFeedData info){
		if (info != null)
        {
			// load image
			loadDescriptionImageByConfiguration(root, info.getImageUrl());
        	
        	// Name And Title
            setTextIfNotEmpty(aRoot, R.id.name, info.getName());
            setTextIfNotEmpty(aRoot, R.id.title, info.getTitle());
            
            setTextIfNotEmpty(aRoot, R.id.about, info.getAbout());
            
            // Stays true unless the actions move into the description pane. Its value decides
            // whether a multi-pane description may show at full length.
            boolean displyingFeatures = true;
            
            // Add actions buttons if there's no detail items
            if (placeActionsOn(info) == ACTIONS_ON_DESCRIPTION)
            {
                 displyingFeatures = false;
                 Context context = aRoot.getContext();
                 ViewGroup descriptionContainer = (ViewGroup) aRoot.findViewById(R.id.about_us_description);
                 View actionsButtons = buildHeader(context, info);
                 // If either view is missing, the action row is dropped and the features container
                 // is kept.
                 if ((descriptionContainer != null) && (actionsButtons != null))
                 {
                     descriptionContainer.addView(actionsButtons);

                     // Since there is no content in fatures container, we'll remove it.
                     View featuresContainer = aRoot.findViewById(R.id.about_us_features_container);
                     if ((featuresContainer != null) && (aRoot instanceof ViewGroup))
                     {
                    	 ((ViewGroup)aRoot).removeView(featuresContainer);
                     }
                 }
            }
            
            // The header is shown only when a description was actually set, and hidden otherwise.
            final TextView descriptionHeader = (TextView) aRoot.findViewById(R.id.description_title);
            // Description
            if (setTextIfNotEmpty(aRoot, R.id.description, info.getDescription()))
            {
                
            	if (descriptionHeader != null)
            	{
            		descriptionHeader.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextAboutUsDescriptionTitle", null));
            		 descriptionHeader.setGravity(mGravity);
                     descriptionHeader.setVisibility(View.VISIBLE);
            	}
            	
                final TextView description = (TextView) aRoot.findViewById(R.id.description);
                // With multi-pane mode and features beside it, the description is shown in full.
                // Otherwise it is clamped after its first layout. For example, with
                // description_lines_max of 5 and a 9-line text, maxLines becomes 5 and a read-more
                // link appears. Tapping the link restores the full length and hides the link.
                if (isMultiPaneDisplay() && displyingFeatures)
                {
                    description.setMaxLines(Integer.MAX_VALUE);
                }
                else
                {
                    final TextView showMore = (TextView) aRoot.findViewById(R.id.show_more);
                    description.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            
                            int maxLinesDisplay = getResources().getInteger(R.integer.description_lines_max);
                            // getLayout is null until the text has been laid out. The listener
                            // stays registered until a layout exists, then removes itself, so the
                            // line check runs only once.
                            if (description.getLayout() != null)
                            {
                                int lineCount = description.getLayout().getLineCount();
                                if (lineCount > maxLinesDisplay)
                                {
                                    description.setMaxLines(maxLinesDisplay);
                                    showMore.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextAboutUsReadMore", null));
                                    showMore.setVisibility(View.VISIBLE);
                                    showMore.setOnClickListener(new View.OnClickListener() {
                                        
                                        @Override
                                        public void onClick(View v) {
                                           showMore.setVisibility(View.GONE);
                                           description.setMaxLines(Integer.MAX_VALUE);
                                        }
                                    });
                                }
                                description.removeOnLayoutChangeListener(this);
                            }
                        }
                    });
                }
            }else{
            	if (descriptionHeader != null)
            	{
            		descriptionHeader.setVisibility(View.GONE);
            	}
            }
        }
		
	}

	/**
	 * Hides the view when the text is blank or the view is not a TextView. Returns true only when
	 * text was set. A missing view is left untouched and also returns false.
	 */
	private boolean setTextIfNotEmpty(View root, int aResId, String aText)
	{
		boolean isSet = false;
		View view = root.findViewById(aResId);
        if (view != null)
        {
            if (Utils.Strings.isBlankString(aText) || !(view instanceof TextView))
            {
                view.setVisibility(View.GONE);
            }
            else
            {
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(aText);
                ((TextView) view).setGravity(mGravity);
                isSet = true;
            }
        }
        return isSet;
	}
	
	/**
	 * Appends to about_us_actions the action row, when placement puts it in the features list,
	 * followed by one row per detail item in feed order.
	 */
	private void buildFeatures(View root, IAboutUsFeedData info){
		
		
		if (root != null && info != null){
			// Data list
			LinearLayout actionsList = (LinearLayout) root.findViewById(R.id.about_us_actions);
			if (actionsList != null)
			{
                Context context = root.getContext();
                if (placeActionsOn(info) == ACTIONS_ON_FEATURES)
                {
                    View actionsButtons = buildHeader(context, info);
                    if (actionsButtons != null)
                    {
                        actionsList.addView(actionsButtons);
                    }
                }

                int detailsCount = info.getFeedItemsCount();
                if (detailsCount > 0)
                {
                    for (int index = 0; index < detailsCount; index++) {
                        buildListItem(actionsList, context, info.getFeedItem(index));
                    }
                }
				
			}
		}
		
	}

	private View buildHeader(Context context, IAboutUsFeedData info) {
        View actionsContainer = LayoutInflater.from(context).inflate(R.layout.about_us_share_actions_flow, null);

        setActionButton(actionsContainer, R.id.twitter_button, info.getTwitterActionLink(), null);
        setActionButton(actionsContainer, R.id.facebook_button, info.getFacebookActionLink(), null);
        setActionButton(actionsContainer, R.id.linkedin_button, info.getLinkedInActionLink(), null);
        setActionButton(actionsContainer, R.id.link_button, info.getWebSite(), null);
        setActionButton(
                actionsContainer, R.id.email_button,
                Utils.Strings.isBlankString(info.getEmailActionLink()) ? null : "mailto:" + info.getEmailActionLink(),
                null);

        setActionButton(actionsContainer, R.id.info_button, "info", new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
            	if (isMultiPaneDisplay())
				{
            		((IAboutUsController)mController).openInfoFragment(getActivity(), true);
            	}
				else
				{
					((IAboutUsController)mController).openInfoFragment(getActivity(), false);
				}          
            }
        });
        
        return actionsContainer;
    }

    /**
     * A button with no listener of its own gets an OpenInternalClick for its link. A missing
     * container or view is skipped silently.
     */
    private static void setActionButton(View container, int id, String link, View.OnClickListener listener)
    {
        if (container != null)
        {
            View view = container.findViewById(id);
            if (view != null)
            {
                if (Utils.Strings.isBlankString(link))
                {
                    view.setVisibility(View.GONE);
                }
                else
                {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(listener == null ? new OpenInternalClick(link) : listener);
                }
            }
        }
    }

	/**
	 * Builds one detail row with an icon, a translated title and content chosen by data type,
	 * compared case-insensitively. The text and list types become plain text, and html becomes a
	 * WebView. The hours type becomes an always-open text, one row per opening-hours entry, or a
	 * no-hours text. Any other type leaves the content container empty, but the row is still
	 * added.
	 */
	private void buildListItem(LinearLayout actionsList, Context context, IAboutUsDetailItem dataItem){
		
		 LayoutInflater inflater = LayoutInflater.from(context);
		 View item = inflater.inflate(mIsRtl ? R.layout.about_us_feature_item_rtl : R.layout.about_us_feature_item_ltr,null);
		 AQuery itemAQuery = new AQuery(item);

		 itemAQuery.id(R.id.icon).image(Utils.UI.getIconUrl(Utils.ABOUT_US_PACEMENT, dataItem.getIcon()));
		 itemAQuery.id(R.id.title).text(LocalizationManager.getInstance().getTranslatedString(dataItem.getTitle(), null));
		 LinearLayout container = (LinearLayout) item.findViewById(R.id.container);
		 
		 if (container != null)
		 {
			 if (dataItem.getDataType().equalsIgnoreCase("text") ||
				 	dataItem.getDataType().equalsIgnoreCase("list"))
			 {
				 buildTextItem(inflater, container, dataItem.getText());
			 }
			 else if (dataItem.getDataType().equalsIgnoreCase("html"))
			 {
				 buildHTMLItem(inflater, container, dataItem.getText());
			 }
			 else if (dataItem.getDataType().equalsIgnoreCase("hours"))
			 {
				 LocalizationManager localizationManager = LocalizationManager.getInstance();
				 IAboutUsOpeningDates openingTimes = dataItem.getHours();
				 if (openingTimes.isAlwaysOpen())
				 {
				    buildTextItem(inflater, container,
				            localizationManager.getTranslatedString("HtmlTextAboutUsItemHoursAlwaysOpen", null));
				 }
				 else
				 {
				    List<IAboutUsOpeningHours> openedHours = openingTimes.getOpeningHours();
				    if (openedHours != null && openedHours.size() > 0)
				    {
				        // Index 0 holds _day1s and index 6 holds _day7s. buildHoursItem maps a day
				        // number d to index d % 7.
				        String daysName[] = {
				                localizationManager.getTranslatedString("_day1s", null),
				                localizationManager.getTranslatedString("_day2s", null),
				                localizationManager.getTranslatedString("_day3s", null),
				                localizationManager.getTranslatedString("_day4s", null),
				                localizationManager.getTranslatedString("_day5s", null),
				                localizationManager.getTranslatedString("_day6s", null),
				                localizationManager.getTranslatedString("_day7s", null)
				        };
				        for (IAboutUsOpeningHours openingHour : openedHours) {
				            buildHoursItem(inflater, container, daysName, openingHour);
				        }
				    } 
				    else
				    {
				       buildTextItem(inflater, container,
				            localizationManager.getTranslatedString("HtmlTextAboutUsItemHoursNoHours", null));
				    }
				 }
			 }
		 }
		 
		 actionsList.addView(item);
	}
	
	private void buildTextItem(LayoutInflater inflater, LinearLayout container, CharSequence text){
		
	    // Each text gets its own inflated view, aligned to the reading direction.
	    TextView textView = (TextView) inflater.inflate(R.layout.about_us_item_text, null);
	    textView.setGravity(mGravity);
	    textView.setText(text);

	    container.addView(textView);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void buildHTMLItem(LayoutInflater inflater, LinearLayout container, String text){
        WebView webView = (WebView) inflater.inflate(R.layout.about_us_item_html, null);
        // The HTML is wrapped in the app's style, honoring right-to-left, and then loaded as UTF-8
        // data.
        text = Utils.UI.wrapHTMLWithStyle(getResources(), text, mIsRtl, null, null);
        webView.loadData(text, "text/html; charset=UTF-8", "UTF-8");

        
        webView.setBackgroundColor(Color.TRANSPARENT);
        //for kindle transparency 
        if (Injector.getInstance().inject(IAppData.class).isKindle()){
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        
        
        container.addView(webView);
        
        if (Injector.getInstance().inject(IAppData.class).isKindle() && root.findViewById(R.id.about_us_features_container) == null){
        	View descContainer = root.findViewById(R.id.about_us_description_container);
            if (descContainer != null)
			{
                descContainer.setTag("clr_contTypeA_bg");
            }
        }     
		
	}
	
	
	/**
	 * Sorts the day numbers, then collapses each run of three or more consecutive days into a
	 * range. For example, days [1,2,3,5] give names[1]-names[3], names[5]. Days [1,2] give
	 * names[1], names[2], because two consecutive days are not turned into a range.
	 */
	private void buildHoursItem(LayoutInflater inflater, LinearLayout container, String[] daysName,
            IAboutUsOpeningHours hourItem)
    {
        View root = inflater.inflate(mIsRtl ? R.layout.about_us_item_hours_rtl : R.layout.about_us_item_hours_ltr, null);
        TextView daysText = (TextView) root.findViewById(R.id.days_text);
        TextView hours = (TextView) root.findViewById(R.id.hours_text);
        
        hours.setText(hourItem.getStartHour() + " - " + hourItem.getEndHour());
        
        StringBuilder daysString = new StringBuilder();
        List<Integer> daysArray = hourItem.getDays();
        Collections.sort(daysArray);
        
        int daysSize = daysArray.size();
        for (int i = 0; i < daysSize; i++)
        {
            // day
            daysString.append(daysName[daysArray.get(i) % 7]);
            // check if we have more
            
            int n = i + 1;
            // there is next day
            while(n < daysSize && daysArray.get(n - 1) + 1 == daysArray.get(n)){  
                n++;
            }
            
            // More than 2 days
            if(n > i + 2){
                daysString.append('-');
                // i jumps to the second-to-last day of the run, so the loop's increment lands on
                // the run's last day, which is then appended after the dash.
                i = n - 2;
            }
            else if (i + 1 < daysSize)
            {
                // The separator is added only when a later day exists, so the text never ends with
                // a comma.
                daysString.append(", ");
            }
        }
        
        daysText.setText(daysString);
        container.addView(root);
    }

    
    @Override
	public void setMultiPaneDisplay(boolean aIsOn)
	{
		mMultiPaneSupport = aIsOn;
	}
	
	@Override
	public boolean isMultiPaneDisplay()
	{
		return mMultiPaneSupport;
	}
	
	/**
	 * Holds a single link and opens it in the app's internal browser, using the clicked view's
	 * context.
	 */
	private static class OpenInternalClick implements View.OnClickListener
    {
        private String mLink;

        private OpenInternalClick(String link)
        {
            super();
            this.mLink = link;
        }

        @Override
        public void onClick(View clickedView)
        {
            Utils.Navigation.openInternalBrowser(clickedView.getContext(), mLink, true);
        }
    }
}
