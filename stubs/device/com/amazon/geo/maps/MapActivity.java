/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps), the maps library that comes with a Kindle and is
 * not built into the app: the activity that hosts a MapView.
 */
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
