/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps), the maps library that comes with a Kindle and is
 * not built into the app: a layer drawn over the map that may take taps.
 */
package com.amazon.geo.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called with the tapped place; returns true when the overlay took the tap.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
