/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps), the maps library that comes with a Kindle and is
 * not built into the app. The map itself (tiles) is a renderer and is not rebuilt: it is a plain
 * placeholder colour. Its centre, zoom level, projection (Web Mercator), overlays, taps, drags and the
 * children placed at map points (MapView.LayoutParams) work.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int TILE_SIZE = 256;
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final int PLACEHOLDER_COLOR = Color.rgb(0xe5, 0xe3, 0xdf);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final int mTouchSlop;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private float mLastX, mLastY;
	private boolean mDragging;

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in, mZoom) - worldX(mCenter, mZoom)) + getWidth() / 2;
			out.y = (int) Math.round(worldY(in, mZoom) - worldY(mCenter, mZoom)) + getHeight() / 2;
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			return fromWorld(worldX(mCenter, mZoom) + x - getWidth() / 2, worldY(mCenter, mZoom) + y - getHeight() / 2, mZoom);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setClickable(true);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	void moveTo(GeoPoint center) {
		mCenter = center;
		requestLayout();
		invalidate();
	}

	int zoomTo(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
		return mZoom;
	}

	static double worldSize(int zoom) {
		return (double) TILE_SIZE * (1 << zoom);
	}

	static double worldX(GeoPoint p, int zoom) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize(zoom);
	}

	static double worldY(GeoPoint p, int zoom) {
		double lat = Math.toRadians(Math.max(-85, Math.min(85, p.getLatitudeE6() / 1E6)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize(zoom);
	}

	static GeoPoint fromWorld(double x, double y, int zoom) {
		double lon = x / worldSize(zoom) * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize(zoom)))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(PLACEHOLDER_COLOR);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This stub handles only one-finger drags and taps; pinch zooming, which the real map view
		// supports, does nothing here.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mLastX;
			float dy = event.getY() - mLastY;
			if (mDragging || Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
				mDragging = true;
				moveTo(fromWorld(worldX(mCenter, mZoom) - dx, worldY(mCenter, mZoom) - dy, mZoom));
				mLastX = event.getX();
				mLastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				// a tap: the overlays on top are asked first
				GeoPoint tapped = mProjection.fromPixels((int) event.getX(), (int) event.getY());
				List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapped, this)) {
						break;
					}
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point p = lp.point == null ? new Point(0, 0) : mProjection.toPixels(lp.point, null);
			p.offset(lp.x, lp.y);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int hGravity = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vGravity = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			int left = hGravity == Gravity.LEFT ? p.x : hGravity == Gravity.RIGHT ? p.x - w : p.x - w / 2;
			int top = vGravity == Gravity.TOP ? p.y : vGravity == Gravity.BOTTOM ? p.y - h : p.y - h / 2;
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	/**
	 * Places a child view at a point of the map moved by (x, y) pixels, aligned to it as the alignment
	 * (Gravity bits) says.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
