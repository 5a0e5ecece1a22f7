/*
 * Keeps the Amazon map's markers in a list that the base overlay reads through createItem after
 * each populate call, and opens the balloon for each marker as it is added. Balloon taps are
 * reported as handled, and drawing skips the shadow pass.
 */
package com.zalnovio.app.pages.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Amazon Maps twin of BalloonOverlay: its items live in mOverlays; every add repopulates the overlay
 * and opens the balloon for the item just added.
 */
public class BalloonOverlayAmazon extends BalloonItemizedOverlayAmazon<OverlayItem> {

    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    
    public BalloonOverlayAmazon(Drawable defaultMarker, MapView mapView)
    {
        // boundCenter sets the marker's bounds before the base constructor reads bounds.top for
        // the balloon's height above the point.
        super(boundCenter(defaultMarker), mapView);
    }

    public void addOverlay(OverlayItem overlay)
    {
        mOverlays.add(overlay);
        // populate runs after the add so the overlay knows the new item before showBalloon calls
        // getItem with its index.
        populate();
        
        int overlayIndex = mOverlays.indexOf(overlay);
        if(overlayIndex != -1)
        {
        	showBalloon(overlayIndex);
        }
    }
    
    @Override
    protected OverlayItem createItem(int i)
    {
        return mOverlays.get(i);
    }

    @Override
    protected boolean onBalloonTap(int index)
    {
    	return true;
    }
    
    public int size()
    {
        return mOverlays.size();
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapview, boolean shadow)
    {
    	// Passes false for every pass, so no marker shadow is drawn.
    	super.draw(canvas, mapview, false);
    }
}
