package com.zalnovio.app.data;

/**
 * A place on the map.
 */
public interface IGeoLocation {

	public double getLatitude();

	public double getLongitude();

}
