/*
 * Matches asynchronous page requests to their replies. Each request method gives the call a new
 * integer token, stores the caller's ItemData and a request type under it, and forwards the token
 * to the registered ContentGetter. The getter later calls one of the result methods with that
 * token, which hands the data to the stored ItemData. setContentGetter must be called first, since
 * without a getter requests are dropped and nothing is stored. One lazily created instance is
 * shared.
 */
package com.zalnovio.app;

import android.util.SparseArray;

import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.ItemData;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public class PagesManager {
    
    /**
     * Implemented by whatever performs the actual work; every method except reportUsage takes the
     * token it must pass back to a result method.
     */
    public interface ContentGetter {
        public void selectPage(String pageId, int tabIndex, int requestId);
        
        public void requestPageInitialData(String pageId, int tabIndex, int requestId);
        
        public void genericRequest(int requestId, CallbackContext callbackContext, JSONObject requestData, int dataNeeded);
        
        public void getPageSubData(int requestId, CallbackContext callbackContext, String parameters);
        
        public void refreshPageTab(int requestId, CallbackContext callbackContext);
        
        public void getNextItems(int requestId, CallbackContext callbackContext);
        
        public void openNewPage(int requestId, CallbackContext callbackContext, String parameters);
        
        public void reportUsage(String pageId, String label);
    }

    /**
     * Pending-request record: which ItemData receives results, the request type handed back to its
     * setData, and how many results are still expected.
     */
    private class RequestData {
        private ItemData mItemData;
        private int mRequestType;
        private int mNumberOfResultsNeeded;

        public RequestData(ItemData itemData, int requestType) {
            mItemData = itemData;
            mRequestType = requestType;
            if(itemData != null) {
                mNumberOfResultsNeeded = itemData.getNumberOfResultsNeeded();
            } else {
                // Without ItemData a single result is expected, so the entry is removed on its
                // first reply.
                mNumberOfResultsNeeded = 1;
            }
        }

        public ItemData getItemData() {
            return mItemData;
        }
        
        public int getRequestType() {
            return mRequestType;
        }
        
        /**
         * The pre-decrement returns the new count; a request needing 2 results returns 1 on the
         * first reply, so the entry is kept, and 0 on the second, so it is removed.
         */
        public int decreaseNumberOfResultsNeeded() {
            return --mNumberOfResultsNeeded;
        }
    }
    
    private static PagesManager mInstance;
    /**
     * Incremented before each use, so the first token handed out is 1.
     */
    private int mRequestToken = 0;
    private ContentGetter mContentGetter;
    /**
     * Pending requests keyed by token; an entry stays until its expected result count reaches
     * zero.
     */
    SparseArray<RequestData> mRequests = new SparseArray<RequestData>();
    
    public static PagesManager getInstance() {
        if (mInstance == null) {
            mInstance = new PagesManager();
        }

        return mInstance;
    }
    
    private PagesManager() {

    }
    
    public void setContentGetter(ContentGetter contentGetter) {
        mContentGetter = contentGetter;
    }

    public void requestPageInitialData(int tabIndex, String pageId, ItemData data) {
        if (mContentGetter != null) {
            mRequestToken++;
            // The stored type here is AppManager's page-data action, whereas genericRequest stores
            // the caller's dataNeeded value.
            mRequests.put(mRequestToken, new RequestData(data, AppManager.PAGE_ACTIONS_REQUEST_PAGE_DATA));
            mContentGetter.requestPageInitialData(pageId, tabIndex, mRequestToken);
        }
    }

    public void genericRequest(ItemData data, int dataNeeded, JSONObject parameters) {
        if (mContentGetter != null) {
            mRequestToken++;
            mRequests.put(mRequestToken, new RequestData(data, dataNeeded));
            // data must be non-null because its callback context is read here; dataNeeded serves
            // both as the stored request type and as an argument to the getter.
            mContentGetter.genericRequest(mRequestToken, data.getCallbackContext(), parameters, dataNeeded);
        }
    }
    
    public void selectPage(int tabIndex, String pageId, ItemData data) {
        if (mContentGetter != null) {
            mRequestToken++;
            mRequests.put(mRequestToken, new RequestData(data, AppManager.PAGE_ACTIONS_SELECT_PAGE));
            mContentGetter.selectPage(pageId, tabIndex, mRequestToken);
        }
    }
    
    public void getItemsResult(int requestToken, CallbackContext callbackContext, JSONObject data, int status) {
        // Replies for unknown or already completed tokens are ignored.
        RequestData requestEntry = mRequests.get(requestToken);
        if(requestEntry != null) {
            if(requestEntry.decreaseNumberOfResultsNeeded() == 0) {
                // The entry is removed before setData runs, but the local reference still delivers
                // this final result.
                mRequests.delete(requestToken);
            }
            
            ItemData listData = requestEntry.getItemData(); 
            if(listData != null) {
                listData.setData(data, callbackContext, requestEntry.getRequestType(), status);
            }
        }
    }
    
    public void genericRequestResult(int requestToken, CallbackContext callbackContext, JSONObject data, int status) {
        // Handles a reply exactly as getItemsResult does: decrement, remove at zero, then deliver
        // to the stored ItemData if present.
        RequestData requestEntry = mRequests.get(requestToken);
        if(requestEntry != null) {
            if(requestEntry.decreaseNumberOfResultsNeeded() == 0) {
                mRequests.delete(requestToken);
            }
            
            ItemData itemData = requestEntry.getItemData();
            if(itemData != null) {
                itemData.setData(data, callbackContext, requestEntry.getRequestType(), status);
            }
        }
    }

    public void getPageResult(int requestToken, CallbackContext callbackContext, JSONObject data, int status) {
        RequestData requestEntry = mRequests.get(requestToken);
        if(requestEntry != null) {
            if(requestEntry.decreaseNumberOfResultsNeeded() == 0) {
                mRequests.delete(requestToken);
            }
            
            ItemData listData = requestEntry.getItemData(); 
            // Unlike the other two result methods, this delivers without a null check on the
            // stored ItemData, so it expects the token to come from a request made with non-null
            // data.
            listData.setData(data, callbackContext, requestEntry.getRequestType(), status);
        }
    }
    
    public void refreshPageTab(CallbackContext callbackContext, ItemData pageListData) {
        if (mContentGetter != null) {
            mRequestToken++;
            // The action type passed to RequestData here and below is the request type handed
            // back to ItemData.setData with each result.
            mRequests.put(mRequestToken, new RequestData(pageListData, AppManager.PAGE_ACTIONS_REFRESH_PAGE));
            // This forwards the callbackContext argument, while getNextItems, openNewPage and
            // getPageSubData forward the one held by their BaseListData.
            mContentGetter.refreshPageTab(mRequestToken, callbackContext);
        }
    }

    
    public void getNextItems(CallbackContext callbackContext, BaseListData pageListData) {
        if (mContentGetter != null) {
            mRequestToken++;
            mRequests.put(mRequestToken, new RequestData(pageListData, AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS));
            mContentGetter.getNextItems(mRequestToken, pageListData.getCallbackContext());
        }
    }
    
    public void openNewPage(BaseListData pageListData, String parameters) {
        if (mContentGetter != null) {
            mRequestToken++;
            mRequests.put(mRequestToken, new RequestData(pageListData, AppManager.PAGE_ACTIONS_OPEN_NEW_PAGE));
            mContentGetter.openNewPage(mRequestToken, pageListData.getCallbackContext(), parameters);
        }
    }
    
    public void getPageSubData(BaseListData pageListData, String parameters) {
        if (mContentGetter != null) {
            mRequestToken++;
            mRequests.put(mRequestToken, new RequestData(pageListData, AppManager.PAGE_ACTIONS_GET_SUB_DATA));
            mContentGetter.getPageSubData(mRequestToken, pageListData.getCallbackContext(), parameters);
        }
    }

    /**
     * Usage reports pass straight through with no token or stored entry, so no result is matched
     * to them.
     */
    public void reportUsage(String itemId, String parameters) {
        if (mContentGetter != null) {
            mContentGetter.reportUsage(itemId, parameters);
        }
    }
}
