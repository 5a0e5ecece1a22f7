/*
 * Shows one or more points as balloon markers on a map view that the hosting activity owns and
 * shares between fragments. The createInstance factories pack the points into four parallel arrays
 * in the argument bundle. onCreateView unpacks them, adds one overlay item per point, fits the
 * zoom and centre to the points' bounding box through setMapZoom, and returns the shared map root.
 * onDestroyView takes this fragment's overlay off the map and detaches the root so it can be
 * attached again. A gesture listener hides balloons on a single tap and zooms in on a double tap.
 */
package com.zalnovio.app.pages.map;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapFragment extends Fragment
{
	private static final int INITIAL_MAP_ZOOM = 17;
	private static final int BALLON_BOTTOM_OFFSET = 5;
	
	private RelativeLayout mMapRoot;
	private MapView mMapView;
	private double[] mGetLatitude;
	private double[] mGetLongtitude;
	private String[] mGetTitle;
	private String[] mGetAdderss;
	private BalloonOverlay mBalloonOverlay;
	
	/**
	 * Bundle keys for the four parallel arrays, where index i of each array belongs to the same
	 * point.
	 */
	private static String MAP_VIEW_LAT = "lat";
	private static String MAP_VIEW_LON = "lon";
	private static String MAP_VIEW_TITLE = "title";
	private static String MAP_VIEW_ADDRESS = "string"; 
	
	/**
	 * Keeps only the points that have a location, counting them first so the arrays can be sized
	 * exactly. For example, three points where the middle one lacks a location give arrays of
	 * length 2 holding points 0 and 2.
	 */
	public static MapFragment createInstance(List<MapPageData.MapTab> points)
	{
		int count = points.size();
		int validCount = 0;
		
		for(int i = 0; i < count; i++)
		{
			if(points.get(i).getLocation() != null)
			{
				validCount++;
			}
		}
		
		double[] latArr = new double[validCount];
		double[] lngArr = new double[validCount];
		String[] titleArr = new String[validCount];
		String[] addressArr = new String[validCount];

		// points without a location are skipped, so the arrays are filled with their own index
		int validIndex = 0;
		for (int i = 0; i < count; i++)
		{
			if (points.get(i).getLocation() != null)
			{
				latArr[validIndex] = points.get(i).getLocation().getLat();
				lngArr[validIndex] = points.get(i).getLocation().getLng();
				titleArr[validIndex] = points.get(i).getHeader();
				addressArr[validIndex] = points.get(i).getAddress();
				validIndex++;
			}
		}

		Bundle bundle = new Bundle();	
		bundle.putDoubleArray(MAP_VIEW_LAT, latArr);
		bundle.putDoubleArray(MAP_VIEW_LON, lngArr);
		bundle.putStringArray(MAP_VIEW_TITLE, titleArr);
	    bundle.putStringArray(MAP_VIEW_ADDRESS, addressArr);		
	    MapFragment mapFragment = new MapFragment();
	    mapFragment.setArguments(bundle);
		return mapFragment;
	}
	
	/**
	 * Single-point version that wraps each value in a one-element array, so onCreateView reads
	 * both forms the same way.
	 */
	public static MapFragment createInstance(double lat, double lon, String title, String address)
	{
		Bundle bundle = new Bundle();
		bundle.putDoubleArray(MAP_VIEW_LAT, new double[] { lat });
		bundle.putDoubleArray(MAP_VIEW_LON, new double[] { lon });
		bundle.putStringArray(MAP_VIEW_TITLE, new String[] { title });
		bundle.putStringArray(MAP_VIEW_ADDRESS, new String[] { address });		
		MapFragment mapFragment = new MapFragment();
		mapFragment.setArguments(bundle);
		return mapFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		// The map view comes from the activity instead of being inflated, so one MapView is
		// reused, and the activity must be a ConduitFragAct.
		mMapRoot = ((ConduitFragAct) getActivity()).getMapRoot();
		mMapView = (MapView) mMapRoot.findViewById(R.id.mapview);
		
		Bundle bundle = getArguments();
		// All four arrays have the same length as written by createInstance, and the loop below
		// indexes them together on that basis.
		mGetLatitude = bundle.getDoubleArray(MAP_VIEW_LAT);
		mGetLongtitude = bundle.getDoubleArray(MAP_VIEW_LON);
		mGetTitle = bundle.getStringArray(MAP_VIEW_TITLE);
		mGetAdderss = bundle.getStringArray(MAP_VIEW_ADDRESS);
		Drawable mPointMarker = getActivity().getResources().getDrawable(R.drawable.ic_location);
		mBalloonOverlay = new BalloonOverlay(mPointMarker, mMapView);
		mBalloonOverlay.setBalloonBottomOffset(BALLON_BOTTOM_OFFSET);
		
		GestureDetector mGestureDetector = new GestureDetector(getActivity(), new MyGestureDetector());
		View.OnTouchListener rootListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return mGestureDetector.onTouchEvent(event);
			}
		};
		mMapView.setOnTouchListener(rootListener);
		MapController mMapController = mMapView.getController();
		mMapView.getOverlays();
		
		List<GeoPoint> geoPointArr = new ArrayList<GeoPoint>();
		GeoPoint geoPoint;
		for(int i = 0; i < mGetLatitude.length; i++ )
		{
			// Degrees are scaled to the microdegrees GeoPoint takes, and the cast truncates toward
			// zero, so 51.5074 becomes 51507400.
			geoPoint = new GeoPoint((int)(mGetLatitude[i] * 1E6), (int)(mGetLongtitude[i] * 1E6));
			OverlayItem overlayitem = new OverlayItem(geoPoint, mGetTitle[i], mGetAdderss[i]);
			mBalloonOverlay.addOverlay(overlayitem);
			// The same overlay is added to the map's list on every pass, so n points leave n
			// entries, and onDestroyView removes every copy with removeAll.
			mMapView.getOverlays().add(mBalloonOverlay);
		
			geoPointArr.add(geoPoint);
		}
		setMapZoom(mMapController, geoPointArr);

		return mMapRoot;
	}
	
	/**
	 * Finds the bounding box of the points in microdegrees, zooms so that the span fits, and
	 * animates to the box's centre. For example, latitudes 10000000 and 12000000 give a span of
	 * 2000000 and a centre of 11000000. A single point gives a span of 0 on both axes.
	 */
	protected void setMapZoom(MapController mMapController, List<GeoPoint> geoPointArr) 
	{
		int maxLat = Integer.MIN_VALUE;
		int minLat = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;

		for (GeoPoint item : geoPointArr) 
		{
			int lat = item.getLatitudeE6();
			int lon = item.getLongitudeE6();

			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);
		}

		mMapController.zoomToSpan(Math.abs(maxLat - minLat), Math.abs(maxLon - minLon));
		mMapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The shared map view keeps its overlays, so this fragment's points go with it.
		mMapView.getOverlays().removeAll(Collections.singleton(mBalloonOverlay));
		// The root is reused by the next fragment, so it is detached from its current parent,
		// because adding a view that still has a parent throws.
		ViewGroup parentViewGroup = (ViewGroup) mMapRoot.getParent();
		if (parentViewGroup != null)
		{
			parentViewGroup.removeView(mMapRoot);
		}
	}
	
	/**
	 * Hides every balloon overlay on a confirmed single tap and zooms in at the tapped pixel on a
	 * double tap.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		private long downTime = -1;
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Balloons are hidden only when the last down event happened later than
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
			// Wall-clock milliseconds, compared against tapTime above.
			downTime = System.currentTimeMillis();
			return super.onDown(e);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			int x = (int)e.getX();
			int y = (int)e.getY();
			// zoomInFixing zooms in one level while keeping the tapped pixel at the same place on
			// screen.
			mMapView.getController().zoomInFixing(x, y);
			return super.onDoubleTap(e);
		}
	}
}
