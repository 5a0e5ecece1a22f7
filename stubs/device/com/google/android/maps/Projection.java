/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a library that comes with the device and is
 * not built into the app: converts between places and pixels of the MapView.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
