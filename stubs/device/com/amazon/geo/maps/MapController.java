/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps), the maps library that comes with a Kindle and is
 * not built into the app: moves and zooms its MapView (at once, without animation).
 */
package com.amazon.geo.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.moveTo(point);
	}

	/**
	 * Returns the zoom level set, kept between 1 and the highest level.
	 */
	public int setZoom(int zoomLevel) {
		return mMapView.zoomTo(zoomLevel);
	}

	/**
	 * Zooms in one level keeping the place under the pixel (x, y) where it is.
	 */
	public boolean zoomInFixing(int x, int y) {
		GeoPoint fixed = mMapView.getProjection().fromPixels(x, y);
		int zoom = mMapView.getZoomLevel();
		if (mMapView.zoomTo(zoom + 1) == zoom) {
			return false;
		}
		// the centre moves so that the fixed place comes back under (x, y)
		GeoPoint center = mMapView.getMapCenter();
		double dx = MapView.worldX(fixed, zoom + 1) - MapView.worldX(center, zoom + 1) - (x - mMapView.getWidth() / 2);
		double dy = MapView.worldY(fixed, zoom + 1) - MapView.worldY(center, zoom + 1) - (y - mMapView.getHeight() / 2);
		mMapView.moveTo(MapView.fromWorld(MapView.worldX(center, zoom + 1) + dx, MapView.worldY(center, zoom + 1) + dy, zoom + 1));
		return true;
	}

	/**
	 * Takes the highest zoom level at which the spans (microdegrees) fit in the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = Math.max(mMapView.getWidth(), MapView.TILE_SIZE);
		int height = Math.max(mMapView.getHeight(), MapView.TILE_SIZE);
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (lonSpanE6 / 1E6 / 360 * MapView.worldSize(zoom) > width || latSpanE6 / 1E6 / 180 * MapView.worldSize(zoom) > height)) {
			zoom--;
		}
		mMapView.zoomTo(zoom);
	}
}
