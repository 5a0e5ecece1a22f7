/*
 * Shows one point on a map in a window placed between the app's header and footer, and can launch
 * a navigation app for a point. onCreate reads the point, its title and address, and the header,
 * footer and status bar heights from the intent, then sizes the window and centres the map on the
 * point with a balloon marker. The static mapsActivityPointer refers to the live instance from
 * onCreate to onDestroy. Pressing back finishes the activity with the BACK_BUTTON_PRESSED result
 * code.
 */
package com.zalnovio.app.pages.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalnovio.app.ConduitApplication;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends MapActivity 
{
	private MapView mMapView;
	/**
	 * Double array holding latitude then longitude, in degrees.
	 */
	public static final String POINT_KEY = "location";
	public static final String POINT_TITLE_KEY = "title_key";
	public static final String POINT_ADDRESS_KEY = "address_key";
	/**
	 * Int array holding header height, footer height and status bar height in that order, in
	 * pixels.
	 */
	public static final String FOOTER_AND_HEADER_SIZE_KEY = "dimensions";
	public static final int BACK_BUTTON_PRESSED = 2;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance exists.
	 */
	public static Activity mapsActivityPointer = null; 
	private static final int INITIAL_MAP_ZOOM = 17;
	private static final int BALLON_BOTTOM_OFFSET = 5;
	/**
	 * Time of the last down event, written by the gesture listener and read on a single tap.
	 */
	private long downTime = -1;
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Hides every balloon only when the last down event came after
			// BalloonItemizedOverlay.tapTime.
			if(downTime > BalloonItemizedOverlay.tapTime)
			{
				List<Overlay> overLays = mMapView.getOverlays();
				for(Overlay overlay : overLays)
				{
					if(overlay instanceof BalloonItemizedOverlay)
					{
						((BalloonItemizedOverlay)overlay).hideBalloon();
					}
				}
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			downTime = System.currentTimeMillis();
			return super.onDown(e);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			int x = (int)e.getX();
			int y = (int)e.getY();
			mMapView.getController().zoomInFixing(x, y);
			return super.onDoubleTap(e);
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mapsActivityPointer = this;
		setContentView(R.layout.map_view);
		mMapView = (MapView)findViewById(R.id.mapview);
		
		GeoPoint geoPoint = null;
		String pointTitle = null;
		String pointAddress = null;
		int headerHeight = 0;
		int statusBarHeight = 0;
		int footerHeight = 0;
		
		Drawable mPointMarker = getResources().getDrawable(R.drawable.ic_location);
		BalloonOverlay mBalloonOverlay = new BalloonOverlay(mPointMarker, mMapView);
		mBalloonOverlay.setBalloonBottomOffset(BALLON_BOTTOM_OFFSET);
		
		Intent intent = this.getIntent();
		if(intent != null)
		{
			// Without dimensions all three heights stay 0, so the window takes the full display
			// height at y = 0.
			int[] dimentions = intent.getIntArrayExtra(FOOTER_AND_HEADER_SIZE_KEY);
			if(dimentions != null)
			{
				headerHeight = dimentions[0];
				footerHeight = dimentions[1];
				statusBarHeight = dimentions[2];
			}

			Display mDisplay = getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			// The window fills the space left after the bars. For example, a 1280-pixel display
			// with a status bar of 50, a header of 100 and a footer of 80 gives a 1050-pixel
			// window placed at y = 150.
			params.height = (mDisplay.getHeight() - statusBarHeight - headerHeight - footerHeight);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.y = statusBarHeight + headerHeight;
			double location[] = intent.getDoubleArrayExtra(POINT_KEY);
			if(location != null)
			{
				// Degrees are scaled to microdegrees. Without a location, geoPoint stays null and
				// no marker or centring happens below.
				geoPoint = new GeoPoint((int)(location[0] * 1E6), (int)(location[1] * 1E6));
			}
			pointTitle = intent.getStringExtra(POINT_TITLE_KEY);
			pointAddress = intent.getStringExtra(POINT_ADDRESS_KEY);
		}
		
		GestureDetector mGestureDetector = new GestureDetector(this, new MyGestureDetector());
		View.OnTouchListener rootListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return mGestureDetector.onTouchEvent(event);
			}
		};
		mMapView.setOnTouchListener(rootListener);
		
		Window win = this.getWindow();
		// Lets touches outside the window reach the windows behind it, and keeps the content
		// behind it undimmed.
		win.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	
		if(geoPoint != null)
		{
			MapController mMapController = mMapView.getController();
			// Centres on the point at a fixed zoom instead of fitting a span, since there is only
			// one point.
			mMapController.animateTo(geoPoint);
			mMapController.setZoom(INITIAL_MAP_ZOOM);
	
			OverlayItem overlayitem = new OverlayItem(geoPoint, pointTitle, pointAddress);
			mBalloonOverlay.addOverlay(overlayitem);			
			mMapView.getOverlays().add(mBalloonOverlay);
		}
		((ConduitApplication)getApplication()).registerOverlayActivity(this);
	}

	@Override
	protected boolean isRouteDisplayed() 
	{
		// MapActivity requires this, and false reports that no route is shown.
		return false;
	}
	
	/**
	 * With an address, starts a geo query for it at once. With a blank address, it
	 * reverse-geocodes the point on a new thread, because Geocoder can block on the network, and
	 * queries the result or falls back to plain coordinates.
	 */
	public void sendNavigationIntent(GeoPoint point, String address)
	{
		final Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW);
		if(Utils.Strings.isBlankString(address))
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					String adressString = DecodeAddress(point);
					String uriString = "";
					if(adressString == null)
					{
						// Without an address, falls back to the coordinates in degrees at zoom 18.
						uriString = "geo: " + point.getLatitudeE6() / 1E6 + "," + point.getLongitudeE6() / 1E6 + "?z=18";
					}
					else
					{
						// A 0,0 centre with q= makes the receiving app search for the address
						// text.
						uriString = "geo: 0,0?q=" + adressString;
					}
					navIntent.setData(Uri.parse(uriString));
					startActivity(navIntent);
				}
			}).start();
		}
		else
		{
			String uriString = "geo: 0,0?q=" + address;
			navIntent.setData(Uri.parse(uriString));
			startActivity(navIntent);
		}
	}
	
	/**
	 * Reverse-geocodes the point in the default locale and joins the first match's address lines
	 * with commas. It returns null on IOException, when there is no match, or when the match has
	 * no lines.
	 */
	public String DecodeAddress(GeoPoint point)
	{
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		String result = null;

		List<Address> addresses;
		try
		{
			// Asks for up to 100 matches, but only the first is used.
			addresses = geocoder.getFromLocation(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, 100);
		}
		catch (IOException e)
		{
			return result;
		}
		if (addresses != null && addresses.size() != 0)
		{
			Address address = addresses.get(0);
			String addressString = "";

			// getMaxAddressLineIndex is inclusive, hence <=, and it is -1 when there are no lines,
			// so the loop then runs zero times.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i)
			{
				addressString += address.getAddressLine(i) + ",";
			}
			// Removes the trailing comma, e.g. "A,B," becomes "A,B"; an address with no lines
			// gives no address.
			if (addressString.length() != 0)
			{
				addressString = addressString.substring(0, addressString.length() - 1);
				result = addressString;
			}
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back sets result code 2 with no data, finishes, and consumes the key, while other keys
		// get the default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(BACK_BUTTON_PRESSED,null);				
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the static reference so it does not keep a destroyed activity.
		mapsActivityPointer = null;
	}
}
