package com.zalnovio.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and adds a pending row at the end while more items may come. Binding the
 * pending row starts cacheInBackground on a background thread; its result decides whether to keep
 * appending, and appendCachedData then runs on the UI thread.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final Context mContext;
	private final ListAdapter mWrapped;
	private final int mPendingResource;
	private boolean mKeepOnAppending;
	/**
	 * Keeps one fetch at a time while the pending row is bound again and again; read and written
	 * only on the UI thread.
	 */
	private boolean mLoading = false;
	private View mPendingView;
	/**
	 * Bound to the main looper so the fetch result is applied on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource, boolean keepOnAppending) {
		mContext = context;
		mWrapped = wrapped;
		mPendingResource = pendingResource;
		mKeepOnAppending = keepOnAppending;
		// Passes the wrapped adapter's changes on, so lists observing this adapter refresh too.
		mWrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Runs off the UI thread; returns whether more items may follow.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Runs on the UI thread after cacheInBackground, to add what it fetched to the wrapped adapter.
	 */
	protected abstract void appendCachedData();

	protected ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	/**
	 * Says again whether more items may follow, when the wrapped list was replaced (a refresh).
	 */
	public void setKeepOnAppending(boolean keepOnAppending) {
		mKeepOnAppending = keepOnAppending;
	}

	private boolean isPendingRow(int position) {
		// The pending row is the one just after the last wrapped item, e.g. position 20 when 20
		// items are wrapped.
		return mKeepOnAppending && position == mWrapped.getCount();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPendingRow(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingRow(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because the pending row is never enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPendingRow(position) && mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPendingRow(position)) {
			return mWrapped.getView(position, convertView, parent);
		}
		if (mPendingView == null) {
			// Inflated once and reused every time the pending row is bound.
			mPendingView = LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
		}
		if (!mLoading) {
			mLoading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean keepOnAppending;
					try {
						keepOnAppending = cacheInBackground();
					} catch (Exception e) {
						// A failed fetch stops appending, so the pending row goes away instead of
						// retrying on every bind.
						keepOnAppending = false;
					}
					final boolean more = keepOnAppending;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// appendCachedData runs even after a failure or a false result, so it
							// must cope with nothing fetched.
							mLoading = false;
							mKeepOnAppending = more;
							appendCachedData();
							// When more is false the count drops by one and the pending row
							// disappears.
							notifyDataSetChanged();
						}
					});
				}
			}, "EndlessAdapter").start();
		}
		return mPendingView;
	}
}
