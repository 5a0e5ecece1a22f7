package com.zalnovio.app.fragments;

/**
 * Notified when the data it watches changes.
 */
public interface DataObserver {

	public void onDataChanged(int resultType, int requestType);

}
