package com.zalnovio.app.data;

import com.zalnovio.app.cplugins.AppManager;

import java.util.ArrayList;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

/**
 * List-shaped ItemData; subclasses return new items from parseData and this class merges them into
 * mListItems.
 */
public class BaseListData extends ItemData {
	private static final String KEY_IS_END_OF_FILE = "isEOF";
	protected static final String KEY_MODELS = "models";
	protected static final String KEY_META_DATA = "metaData"; 
	
	protected ArrayList mListItems;	
	protected boolean mIsEOF= true;	

	@Override
	protected ArrayList<?> parseData(JSONObject data, int requestType){
		// Null data counts as end of file; a missing "isEOF" key reads as false.
		mIsEOF = data == null ? true : data.optBoolean(KEY_IS_END_OF_FILE);
		return null;		
	}
	
	/**
	 * Set the JSON formatted data, and the {@link CallbackContext} for the response.
	 * requestType used to set the source of the request from the UI,
	 *  resultType determined what type of result is returned
	 * */
	@Override
	public void setData(JSONObject data, CallbackContext callbackContext, int requestType, int resultType) {	
		mCallbackContext = callbackContext;
		ArrayList<?> newItems = parseData(data, requestType);
		if (newItems != null) {
			if (this.mListItems == null) {
				mListItems = new ArrayList<Object>();
			}

			/*
			 * A get-next-items request appends to the current items; any other request replaces them
			 */
			if (requestType != AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS) {
				mListItems.clear();
			}

			mListItems.addAll(newItems);
		}
		
		notifyListeners(resultType, requestType);
	}

	/**
	 * @return The list of items saved by the ItemData. When requires to get the
	 *         object by it's index use the getItem(int index) method.
	 */
	public ArrayList<?> getItems() {
		if (mListItems == null) {
			mListItems = new ArrayList<Object>();
		}

		return mListItems;
	}
	
	public boolean isEOF() {
		return mIsEOF;
	}

	@Override
	public Object getItem(int index) {
		Object ret = null;
		// Guards only emptiness: a null list throws, and an index out of range still throws.
		if (!mListItems.isEmpty())
			ret = mListItems.get(index);
		return ret;
	}

	@Override
	public int getSize() {
		int listSize = 0;
		if(mListItems != null)
			listSize = mListItems.size();
		return listSize;
	}
}
