/*
 * Shows one location as a pushpin with a balloon on an Amazon map, read from intent extras holding
 * a latitude/longitude pair plus a title and an address. Map touches go through a GestureDetector
 * whose listener shares the activity's downTime and mMapView: a double tap zooms in around the
 * finger, and a confirmed single tap hides open balloons. sendNavigationIntent hands the point to
 * another app as a geo: URI, reverse-geocoding it on a background thread when no address is given.
 * The back key finishes the activity with result code BACK_BUTTON_PRESSED.
 */
package com.zalnovio.app.pages.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.OverlayItem;
import com.zalnovio.app.ConduitApplication;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivityAmazon extends MapActivity
{
	public static final String FOOTER_AND_HEADER_SIZE_KEY = "dimensions";
	/**
	 * Intent extra with a double array of latitude at index 0 and longitude at index 1, in
	 * degrees; when present it must have at least two entries.
	 */
	public static final String POINT_KEY = "location";
	public static final String POINT_TITLE_KEY = "title_key";
	public static final String POINT_ADDRESS_KEY = "address_key";
	/**
	 * Result code passed to setResult when the back key closes the map.
	 */
	public static final int BACK_BUTTON_PRESSED = 2;
	private static final int BALLON_BOTTOM_OFFSET = 5;
	private static final int INITIAL_MAP_ZOOM = 17;
	private MapView mMapView;
	/**
	 * Time in milliseconds of the latest touch-down on the map, or -1 before the first touch;
	 * onSingleTapConfirmed compares it with BalloonItemizedOverlayAmazon.tapTime.
	 */
	private long downTime = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view_amazon);
		
		mMapView = (MapView) findViewById(R.id.mapviewAmazon);
		MapController mMapController = null;
	
		// create pushpin
		GeoPoint geoPoint=null;
		String title = null;
		String address = null;
		Drawable pick = this.getResources().getDrawable(R.drawable.ic_location);
		BalloonOverlayAmazon balloonOverlay = new BalloonOverlayAmazon(pick, mMapView);
		balloonOverlay.setBalloonBottomOffset(BALLON_BOTTOM_OFFSET);
		
		Intent intent = getIntent();
		if (intent != null)
		{
			double[] loc = intent.getDoubleArrayExtra(POINT_KEY);
			if (loc != null) {
				// Degrees become integer microdegrees for GeoPoint, and the cast truncates toward
				// zero: 32.0801234 gives 32080123.
				geoPoint = new GeoPoint((int)(loc[0] * 1E6), (int)(loc[1] * 1E6));
			}
			
			title = intent.getStringExtra(POINT_TITLE_KEY);
			address = intent.getStringExtra(POINT_ADDRESS_KEY);
		}
	
		final GestureDetector mGestureDetector = new GestureDetector(this, new MyGestureDetector());
        View.OnTouchListener mGestureListener = new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
                    // The detector's result is returned, so when it reports an event as unhandled
                    // the MapView still gets it through its own touch handling and panning keeps
                    // working.
                    return mGestureDetector.onTouchEvent(event);
            }
        };
        
        mMapView.setOnTouchListener(mGestureListener); 
			
		// Receive outside touches and don't dim behind the window
		final Window win= getWindow();  
		win.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// Without a location extra the map keeps its default view and no overlay is added, so no
		// balloon can appear.
		if (geoPoint != null) {
			mMapController = mMapView.getController();
			mMapController.animateTo(geoPoint);
			mMapController.setZoom(INITIAL_MAP_ZOOM);
			
			// The title and the address become the item's title and snippet, which the balloon
			// overlay displays.
			OverlayItem overlayitem = new OverlayItem(geoPoint, title, address);
			balloonOverlay.addOverlay(overlayitem);
			mMapView.getOverlays().add(balloonOverlay);
		}
		
		((ConduitApplication) getApplication()).registerOverlayActivity(this);
	}
	
	
	@Override
	protected boolean isRouteDisplayed()
	{
		return true;
	}
	
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
        	// Balloons are hidden only when the last touch-down came later than tapTime; otherwise
        	// the tap is left alone.
        	if (downTime > BalloonItemizedOverlayAmazon.tapTime )
		    {
				// Hide open balloons when tapping the map
				List<Overlay> mapOverlays = mMapView.getOverlays();
				for (Overlay overlay: mapOverlays)
				{
					if (overlay instanceof BalloonItemizedOverlayAmazon)
					{
						((BalloonItemizedOverlayAmazon) overlay).hideBalloon();
					}
				}
		    }
        	return super.onSingleTapConfirmed(e);
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
        	// Records the touch-down time before the detector can confirm a single tap, so
        	// onSingleTapConfirmed compares against this touch.
        	downTime =  System.currentTimeMillis();
            return super.onDown(e);
           
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
        	int x = (int) e.getX();
        	int y = (int) e.getY();
            // Zooms in one level while keeping the tapped pixel over the same map point.
            mMapView.getController().zoomInFixing(x, y);

           return super.onDoubleTap(e);
        }
       
    }
	
    
    /**
     * With a blank address the point is first reverse-geocoded, on a new thread because Geocoder
     * can block on network I/O; that thread also calls startActivity. With an address, the geo:
     * query is built and started on the calling thread.
     */
    public void sendNavigationIntent(final GeoPoint point, final String address){
        final Intent navIntent = new Intent(Intent.ACTION_VIEW);
        if(Utils.Strings.isBlankString(address)){
        	new Thread(new Runnable() {
        		@Override
    			public void run(){
		            String adressString = DecodeAddress(point);
		            String formattedUriString;
		            if (adressString == null){
		            	// Without a geocoded address the raw coordinates are sent at zoom 18:
		            	// microdegrees 32080000 and 34780000 give "geo: 32.08,34.78?z=18".
		            	formattedUriString = "geo: "+(point.getLatitudeE6() / 1E6)+","+(point.getLongitudeE6() / 1E6)+"?z=18";
		            } else {
		            	formattedUriString = "geo: 0,0?q=" + adressString;
		            }
		            navIntent.setData(Uri.parse(formattedUriString));
		            startActivity(navIntent);
        		}
			}).start();
        }else{
        	String formattedUriString = "geo: 0,0?q=" + address;
        	navIntent.setData(Uri.parse(formattedUriString));
            startActivity(navIntent);
        }
    }
    
    /**
     * Requests up to 100 matches for the point and uses only the first one. That match's address
     * lines are joined with commas and the trailing comma is dropped, so the lines "1 Main St" and
     * "Springfield" give "1 Main St,Springfield". An IOException, an empty result or an address
     * with no lines returns null.
     */
    public String DecodeAddress(GeoPoint point) {
    	List<Address> addresses = null;
    	
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
		try {
			addresses = gcd.getFromLocation(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, 100);
		} catch (IOException e) {
			addresses = null;
		}
        
        if (addresses != null && addresses.size() != 0){
        	Address address = addresses.get(0);
        	String addressText = "";
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            	addressText += address.getAddressLine(i);
                addressText += ",";       
            }
            // Empty only when getMaxAddressLineIndex is -1, so the loop never ran and there is no
            // trailing comma to strip.
            if (addressText.length() == 0) {
            	return null;
            }
            addressText = addressText.substring(0, addressText.length()-1);
            return addressText;
        }
        return null;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is reported as consumed; every other key goes to the base class and its
		// result is returned.
		boolean retValue = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The result code is set before finish so the caller receives BACK_BUTTON_PRESSED
			// instead of the default result.
			this.setResult(BACK_BUTTON_PRESSED, null);
			this.finish();
			break;

		default:
			retValue = super.onKeyDown(keyCode, event);
			break;
		}
		return retValue;
	}
}
