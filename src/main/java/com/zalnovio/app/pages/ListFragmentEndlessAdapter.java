/*
 * Endless list adapter that loads the next page of feed items from an IPageFeedData.
 * cacheInBackground requests the next items and blocks until the callback delivers them or a
 * timeout passes. appendCachedData then adds what arrived to the wrapped ArrayAdapter, and the
 * returned hasMore decides whether loading continues.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.views.EndlessAdapter;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ListFragmentEndlessAdapter<T,K> extends EndlessAdapter{

    private IPageData.IPageFeedData<T,K> mFeedData;
    private List<K> mNewFeedItemsList;
    private boolean mHasMore = false;

    public ListFragmentEndlessAdapter(Context context,
            ArrayAdapter<K> wrapped, int pendingResource,
            boolean keepOnAppending, IPageData.IPageFeedData<T,K> feedData) {
        super(context, wrapped, pendingResource, keepOnAppending);
        mFeedData = feedData; 
    }

    @Override
    protected boolean cacheInBackground() throws Exception { 
        final CountDownLatch lock = new CountDownLatch(1);
        // Reset first so a timed-out request reports no more items and appends nothing.
        mHasMore = false;
        mNewFeedItemsList = null;
        mFeedData.getFeedNextItems(new IPageData.IPageFeedData.IPageFeedCallback<T, K>() {
            @Override
            public void getFeedItemsResult(T pageFeedHeaderData, List<K> feedItemsList, boolean hasMore) {
                mNewFeedItemsList = feedItemsList;
                mHasMore = hasMore;
                lock.countDown();
            }

        });
        // Waits up to 10,000 ms; the result of await is not checked, so a timeout simply returns
        // the reset false.
        lock.await(10000, TimeUnit.MILLISECONDS);
        return mHasMore;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void appendCachedData() { 
        // Null when no callback arrived in time or the callback delivered no list.
        if(mNewFeedItemsList != null){ 
            ((ArrayAdapter<K>)getWrappedAdapter()).addAll(mNewFeedItemsList);
        }
    }
}
