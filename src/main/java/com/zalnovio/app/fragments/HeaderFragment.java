/*
 * Builds the app header from the header settings in AppDataOld, showing a text label, an image or
 * both, and loads the header image asynchronously once the view exists. It also manages one
 * optional home button and one optional refresh button in side containers that swap in
 * right-to-left layouts: in left-to-right layouts refresh goes right and home goes left. Every
 * button method works through aq, which onCreateView sets, so the view must have been created
 * first; other fragments call the remove methods.
 */
package com.zalnovio.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class HeaderFragment extends Fragment {
	
	/**
	 * Query wrapper over the inflated header root, set in onCreateView and reused by every view
	 * lookup in the class.
	 */
	private AQuery aq;
	private static final float HEADER_TEXT_SIZE = 20.0f;
		
	/**
	 * Null while no button of that kind is shown; the add methods replace an existing button and
	 * the remove methods clear the field.
	 */
	private AQuery mRefreshButton = null;
	private AQuery mHomeButton = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.header, container, false);
        aq = new AQuery(getActivity(), view);
        
        final AQuery textLabel = aq.find(R.id.header_text);
        final AQuery headerImage = aq.find(R.id.header_img);
        
        AppDataOld.Header headerData = AppDataOld.getInstance().getHeader();
        
        // Any other header type leaves both views as they are in the layout.
        switch(headerData.getType()){
        case AppDataOld.Header.HEADER_TYPE_TEXT:
        	headerImage.invisible();
        	// The image view is made invisible rather than gone, so it still takes up its space in
        	// the layout.
        	textLabel.visible().text(headerData.getContent()).textSize(HEADER_TEXT_SIZE); //make sure text label is visible
        	break;
        case AppDataOld.Header.HEADER_TYPE_IMAGE:
        	textLabel.invisible();
        	headerImage.visible(); //make sure image is visible
        	break;
        case AppDataOld.Header.HEADER_TYPE_TEXT_IMAGE:
        	textLabel.visible().text(headerData.getContent()).textSize(HEADER_TEXT_SIZE);
        	headerImage.visible();
        	break;
        }
        
        // Colours are applied after the visibility choices, across the whole header tree.
        LayoutApplier.getInstance().applyColors(view);        
        
        return view;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Add Home Page Button
		int navigationType = Injector.getInstance().inject(INavigationProvider.class).getNavigationType();
		// The sliding menu is one of the navigation types that addHomeButton accepts, so the
		// button is shown here.
		if(navigationType == INavigationProvider.NAV_SLIDING_MENU){
			// The listener looks up the activity only when clicked and casts it to ConduitFragAct.
			addHomeButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ConduitFragAct)getActivity()).onHomePageButtonPressed();					
				}
			});
		}
		
		
		final AppDataOld.Header headerData = AppDataOld.getInstance().getHeader();
		
		AQuery imageQuery = aq.find(R.id.header_img);
		final ImageView headerIv = imageQuery.getImageView();
		final DisplayMetrics displayMetric = getResources().getDisplayMetrics();
		
		// The image of an image header is its content; a text and image header has its own image url.
		if (headerData.getType() == AppDataOld.Header.HEADER_TYPE_TEXT) {
			return;
		}
		// Any type other than text and image, including a plain image header, uses the content as
		// the image URL.
		String imageUrl = headerData.getType() == AppDataOld.Header.HEADER_TYPE_TEXT_IMAGE ? headerData.getImageUrl() : headerData.getContent();
		ImageLoader.getInstance().loadImage(getActivity(), imageUrl, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(Bitmap loadedImage) {
				// The bitmap's pixel sizes are treated as dp, scaled by the screen density and
				// truncated: a 40 by 120 bitmap at density 1.5 gives a minimum of 60 by 180
				// pixels.
				headerIv.setMinimumHeight((int)TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, loadedImage.getHeight(), displayMetric));
				headerIv.setMinimumWidth((int)TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, loadedImage.getWidth(), displayMetric));
				headerIv.setImageBitmap(loadedImage);
			}
		});
				
	}
	
	/**
	 * Adds a refresh button to the header, replacing any existing one.
	 *  
	 * @param onClickListener
	 */
	public void addRefreshButton(View.OnClickListener onClickListener)
    {
     	if(mRefreshButton != null)
    	{
    		removeRefreshButton();
    	}
     	
    	// The refresh button goes into the right container, or into the left one when the layout
    	// is right to left.
    	final boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();

    	int viewToUseId = isRtl ?
    		R.id.header_left_layout : R.id.header_right_layout;
    	
    	LinearLayout buttonsContainer = (LinearLayout)aq.find(viewToUseId).getView();
    	
		// A new image view is created on each call, carrying only the listener passed in now.
		mRefreshButton = new AQuery(new ImageView(getActivity()));
		
		mRefreshButton.image(R.drawable.refresh).clicked(onClickListener);
		
		buttonsContainer.addView(mRefreshButton.getView());
    }
 
    public void removeRefreshButton()
    {
    	if(mRefreshButton != null)
    	{
        	final boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();

        	int viewToUseId = isRtl ?
        		R.id.header_left_layout : R.id.header_right_layout;
        	
        	// The container is resolved with the current RTL flag just as in addRefreshButton, so
        	// removal relies on that flag being unchanged between the two calls.
        	LinearLayout buttonsContainer = (LinearLayout)aq.find(viewToUseId).getView();
    		
    		buttonsContainer.removeView(mRefreshButton.getView());
    		mRefreshButton = null;
    	}
    }
   
    
	public void addHomeButton(View.OnClickListener onClickListener)
    {
     	if(mHomeButton != null)
    	{
    		removeHomeButton();
    	}
     	
     	// The navigation type is read again here, apart from the check in onViewCreated, so calls
     	// from other fragments pass the same filter.
     	final int navigationType = Injector.getInstance().inject(INavigationProvider.class).getNavigationType();
     	
     	// Navigation other than grid, list and sliding menu gets no home button, and mHomeButton
     	// stays null.
     	if( navigationType == INavigationProvider.NAV_GRID
     		|| navigationType == INavigationProvider.NAV_LIST
     		|| navigationType == INavigationProvider.NAV_SLIDING_MENU){
     		
	    	final boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();
	
	    	final int viewToUseId = isRtl ?
	    		R.id.header_right_layout : R.id.header_left_layout;
	    	
	    	final LinearLayout buttonsContainer = (LinearLayout)aq.find(viewToUseId).getView();
	    	
	    	final ImageView btn = new ImageView(getActivity());
	    	// setPadding takes raw pixels, so this is 8 pixels at every density, not 8 dp.
	    	final int px = 8;
	    	btn.setPadding(px, px, px, px);
	    	
			mHomeButton = new AQuery(btn);
			
			// Grid navigation shows the grid icon; list and sliding menu show the list icon.
			int imageRes = navigationType == INavigationProvider.NAV_GRID ? R.drawable.grid : R.drawable.list;
			mHomeButton.image(imageRes).clicked(onClickListener);
			
			buttonsContainer.addView(mHomeButton.getView());
     	}
    }
 
    public void removeHomeButton()
    {
    	// With no home button shown this does nothing; the container is the mirror of the refresh
    	// button's side.
    	if(mHomeButton != null)
    	{
        	final boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();

        	int viewToUseId = isRtl ? R.id.header_right_layout : R.id.header_left_layout;
        	LinearLayout buttonsContainer = (LinearLayout)aq.find(viewToUseId).getView();
    		buttonsContainer.removeView(mHomeButton.getView());
    		mHomeButton = null;
    	}
    }
}
