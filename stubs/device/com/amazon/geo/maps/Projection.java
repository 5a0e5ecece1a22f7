/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps), the maps library that comes with a Kindle and is
 * not built into the app: converts between places and pixels of the MapView.
 */
package com.amazon.geo.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
