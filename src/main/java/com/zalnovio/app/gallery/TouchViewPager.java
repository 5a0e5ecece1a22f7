package com.zalnovio.app.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalnovio.app.R;

/**
 * The gallery pager. While the current image is zoomed, or pinched, it leaves the touches to the
 * image, which zooms and pans, so it doesn't page.
 */
public class TouchViewPager extends ViewPager {

	public TouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The image of the current page, whose layout is tagged with its position; null while that
	 * page isn't built.
	 */
	public TouchImageView getCurrentImageView() {
		// Integer.valueOf because findViewWithTag compares with equals against the Integer the
		// page was tagged with.
		View page = findViewWithTag(Integer.valueOf(getCurrentItem()));
		return page == null ? null : (TouchImageView) page.findViewById(R.id.image);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		TouchImageView imageView = getCurrentImageView();
		// Returning false leaves the touch to the image: a zoomed one pans, two fingers pinch.
		if (imageView != null && (imageView.isZoomed() || event.getPointerCount() > 1)) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
