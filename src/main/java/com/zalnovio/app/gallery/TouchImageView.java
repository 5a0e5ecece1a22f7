package com.zalnovio.app.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Gallery image that fits the view, zooms with a pinch and pans while zoomed. A single tap is
 * handed to the gallery fragment. TouchViewPager does not page while isZoomed() is true.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix mMatrix = new Matrix();
	private RectF mRect = new RectF();
	/** Zoom over the fitted size; 1 is not zoomed. */
	private float mZoom = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private PhotoGalleryFragment mGalleryFrag;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type, or the matrix set with setImageMatrix is not used.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mGalleryFrag != null) {
					mGalleryFrag.onSingleTap();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (isZoomed()) {
					// Scroll distances are old minus new position, hence negated to follow the
					// finger.
					mMatrix.postTranslate(-distanceX, -distanceY);
					keepInView();
				}
				return true;
			}
		});
	}

	public void setGalleryFrag(PhotoGalleryFragment galleryFrag) {
		mGalleryFrag = galleryFrag;
	}

	public boolean isZoomed() {
		return mZoom > 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// During a pinch the gesture detector gets nothing, so finger movement isn't also a pan or
		// a tap.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image drops any zoom and is fitted again; so does a size change.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Drops the zoom and centers the whole image in the view.
	 */
	private void fitImage() {
		// The ImageView constructor may set a drawable before this class's fields exist.
		if (mMatrix == null) {
			return;
		}
		mZoom = 1f;
		mMatrix.reset();
		Drawable drawable = getDrawable();
		// With no drawable or no size yet the matrix stays identity; onSizeChanged fits it later.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
				&& getWidth() > 0 && getHeight() > 0) {
			mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// Example: at 3.5, a factor of 1.5 gives 5.25, clamped to 4, so 4 / 3.5 ≈ 1.14 is applied.
		float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
		factor = zoom / mZoom;
		mZoom = zoom;
		mMatrix.postScale(factor, factor, focusX, focusY);
		keepInView();
	}

	/**
	 * Centers the image along a side where it is smaller than the view, and elsewhere keeps its
	 * edges from moving inside the view.
	 */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			mMatrix.mapRect(mRect);
			mMatrix.postTranslate(shift(mRect.left, mRect.right, getWidth()),
					shift(mRect.top, mRect.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			// Centred: an image 300 wide at 50 in a view 500 wide moves by (500 - 300) / 2 - 50 =
			// 50.
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
