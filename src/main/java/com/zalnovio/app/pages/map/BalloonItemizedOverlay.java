package com.zalnovio.app.pages.map;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Itemized overlay whose tapped item shows a balloon (R.layout.balloon_overlay) with the item's title
 * and snippet, standing above the item's marker; a tap on the balloon goes to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item>
{
	/**
	 * Time in ms of the last item tap; the map's gesture listener hides the balloons only on a tap
	 * that went down after it.
	 */
	public static long tapTime = -1;

	private MapView mMapView;
	private View mBalloonView;
	private int mCurrentIndex = -1;
	// how far the marker reaches above its point, plus the extra bottom offset
	private int mMarkerTop;
	private int mBalloonBottomOffset;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView)
	{
		super(defaultMarker);
		mMapView = mapView;
		// A marker drawn above its point has a negative bounds top, so a top of -40 gives
		// mMarkerTop 40.
		mMarkerTop = -defaultMarker.getBounds().top;
	}

	/**
	 * Space in pixels between the marker's top and the balloon's bottom.
	 */
	public void setBalloonBottomOffset(int pixels)
	{
		mBalloonBottomOffset = pixels;
	}

	@Override
	protected final boolean onTap(int index)
	{
		// This is stamped before the balloon opens, so the map's listener does not hide it on this
		// same tap.
		tapTime = System.currentTimeMillis();
		showBalloon(index);
		// True consumes the tap.
		return true;
	}

	protected boolean onBalloonTap(int index)
	{
		return false;
	}

	public void showBalloon(int index)
	{
		// The balloon is inflated once and reused for every item. Its click listener reads
		// mCurrentIndex, so it reports the item shown last.
		if (mBalloonView == null)
		{
			mBalloonView = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.balloon_overlay, null);
			mBalloonView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBalloonTap(mCurrentIndex);
				}
			});
		}
		mCurrentIndex = index;
		Item item = getItem(index);
		setText(R.id.balloon_item_title, item.getTitle());
		setText(R.id.balloon_item_snippet, item.getSnippet());

		// The negative y offset lifts the balloon's bottom centre above the point. With mMarkerTop
		// 40 and an offset of 10, it sits 50 px up.
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				item.getPoint(), 0, -(mMarkerTop + mBalloonBottomOffset), MapView.LayoutParams.BOTTOM_CENTER);
		// The balloon is added to the map only once; later calls only move it.
		if (mBalloonView.getParent() == null)
		{
			mMapView.addView(mBalloonView, params);
		}
		else
		{
			mBalloonView.setLayoutParams(params);
		}
		mBalloonView.setVisibility(View.VISIBLE);
	}

	public void hideBalloon()
	{
		if (mBalloonView != null)
		{
			// GONE keeps the view attached, so showBalloon can reuse it.
			mBalloonView.setVisibility(View.GONE);
		}
	}

	private void setText(int viewId, String text)
	{
		TextView textView = (TextView) mBalloonView.findViewById(viewId);
		textView.setText(text);
		// A null or empty title or snippet hides its line.
		textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
