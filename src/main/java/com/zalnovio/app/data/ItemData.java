/*
 * Abstract holder for one piece of page content. setData stores the caller's CallbackContext, lets
 * the subclass parse the JSON into mData through parseData, and then notifies every registered
 * DataObserver. It also records when the data was last viewed, which isRefreshNeeded uses, and
 * when initial data was requested.
 */
package com.zalnovio.app.data;

import com.zalnovio.app.fragments.DataObserver;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public abstract class ItemData {
	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final long REFRESH_THRESHOLD = 1000 * 60 * 5;
	protected Object mData;
	protected CallbackContext mCallbackContext;
	protected HashSet<DataObserver> mListeners;
	/**
	 * Starting at -1 makes isRefreshNeeded true until setLastViewed is called, since now minus -1
	 * far exceeds the threshold.
	 */
	private long mLastViewed = -1;
	private long mInitialDataRequestedTimeStamp = 0;
	
	protected String title;
	
	public ItemData(){
	}
	
	public void setData(JSONObject data, CallbackContext callbackContext, int requestType, int resultType) {
		mCallbackContext = callbackContext;
		mData = parseData(data, requestType);
		// The base version passes requestType as both result and request code; resultType is
		// ignored.
		notifyListeners(requestType,requestType);
	}
	

	protected abstract Object parseData(JSONObject data, int requestType);
	
	public String getTitle(){
		return title;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	/**
	 * The set is created lazily on the first add, and a listener that is already present is not
	 * added twice.
	 */
	public void addListener(DataObserver listener) {
		if (mListeners == null)
			mListeners = new HashSet<DataObserver>();
		
		if(!mListeners.contains(listener))
			mListeners.add(listener);
	}
	
	
	public void removeListener(DataObserver listener) {
		if (mListeners == null)
			return;
		
		mListeners.remove(listener);
	}	
	
	
	/**
	 * Listeners are called in HashSet iteration order, not in registration order.
	 */
	protected void notifyListeners(int resultCode, int requestCode) {
		if (mListeners != null) {
			
			Iterator<DataObserver> iter = mListeners.iterator();
			while (iter.hasNext()) {
				iter.next().onDataChanged(resultCode, requestCode);
			}
		}
	}
	
	
	public CallbackContext getCallbackContext() {
		return mCallbackContext;
	}
	
	public void setCallbackContext(CallbackContext callbackContext){
		mCallbackContext = callbackContext;
	}

	/**
	 * The base class ignores index and returns the whole parsed object.
	 */
	public Object getItem(int index){
		return mData;
	}
	
	public int getNumberOfResultsNeeded(){
		return 1;
	}

	/**
	 * Example: viewed at time t, a check at t + 300001 ms returns true, while a check at t +
	 * 300000 returns false.
	 */
	public boolean isRefreshNeeded() {
		return ((System.currentTimeMillis() - mLastViewed) > REFRESH_THRESHOLD);
	}
	
	public void setLastViewed(long lastViewedTime) {
		mLastViewed = lastViewedTime;
	}

	public int getSize() {
		return 0;
	}
	
	public long getInitialDataRequestedTime() {
		return mInitialDataRequestedTimeStamp;
	}

	public void setInitialDataRequestedTime(long initialDataRequestedTimeStamp) {
		mInitialDataRequestedTimeStamp = initialDataRequestedTimeStamp;
	}
}
