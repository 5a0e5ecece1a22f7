/*
 * Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu, written for this project
 * from the app's callers: a menu that lies behind the activity's content, on its left (LEFT) or right
 * (RIGHT) side, leaving behindOffset pixels of the content in view when it is open. showMenu and
 * toggle slide the content aside to show it; a touch on the content that remains in view slides it
 * back; with TOUCHMODE_MARGIN a drag from the menu's edge of the screen opens it.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** the menu is on the left of the content */
	public static final int LEFT = 0;
	/** the menu is on the right of the content */
	public static final int RIGHT = 1;

	/** a drag from the menu's edge of the screen opens the menu */
	public static final int TOUCHMODE_MARGIN = 0;

	/** attachToActivity: the activity's content slides, the window's title stays */
	public static final int SLIDING_CONTENT = 1;

	private static final int SLIDE_DURATION_MS = 250;
	private static final int MARGIN_DP = 32;
	private static final int SHADOW_COLOR = 0x66000000;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mShadowPaint = new Paint();
	private final int mTouchSlop;
	private final int mMargin;

	private int mMode = LEFT;
	private int mTouchModeAbove = -1;
	private int mShadowWidth = 0;
	private int mBehindOffset = 0;
	private boolean mMenuShowing = false;

	private float mDownX;
	private boolean mDragFromMargin;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	public void setMode(int mode) {
		mMode = mode;
		updateBehindBounds();
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** width of the shadow that the content casts on the open menu */
	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	/** how much of the content stays in view when the menu is open */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		updateBehindBounds();
		if (mMenuShowing) {
			slide(false);
		}
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Puts the activity's content above the menu: the views of the content frame move into this
	 * view, which takes their place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, so the content always slides as with SLIDING_CONTENT. The
		// library's SLIDING_WINDOW would slide the window's decor, title included.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			mAbove.addView(child);
		}
		TypedArray background = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mAbove.setBackgroundDrawable(background.getDrawable(0));
		background.recycle();
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showMenu(boolean animate) {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		slide(animate);
	}

	public void toggle(boolean animate) {
		if (mMenuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	/**
	 * This is private in this stub, while the library's SlidingMenu.showContent is public.
	 */
	private void showContent(boolean animate) {
		mMenuShowing = false;
		slide(animate);
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void updateBehindBounds() {
		LayoutParams params = (LayoutParams) mBehind.getLayoutParams();
		params.leftMargin = (mMode == RIGHT) ? mBehindOffset : 0;
		params.rightMargin = (mMode == RIGHT) ? 0 : mBehindOffset;
		mBehind.setLayoutParams(params);
	}

	/** Moves the content to where the menu state wants it. */
	private void slide(boolean animate) {
		float target = mMenuShowing ? ((mMode == RIGHT) ? -menuWidth() : menuWidth()) : 0;
		mAbove.animate().cancel();
		if (animate) {
			mAbove.animate().translationX(target).setDuration(SLIDE_DURATION_MS)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							hideClosedMenu();
						}
					});
		} else {
			mAbove.setTranslationX(target);
			hideClosedMenu();
		}
		invalidate();
	}

	private void hideClosedMenu() {
		if (!mMenuShowing) {
			mBehind.setVisibility(View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMenuShowing) {
			slide(false);
		}
	}

	/** Is x on the part of the content that stays in view while the menu is open? */
	private boolean onContentInView(float x) {
		return (mMode == RIGHT) ? x < mBehindOffset : x > getWidth() - mBehindOffset;
	}

	private boolean inMargin(float x) {
		return (mMode == RIGHT) ? x > getWidth() - mMargin : x < mMargin;
	}

	private boolean draggedInward(float x) {
		return (mMode == RIGHT) ? mDownX - x > mTouchSlop : x - mDownX > mTouchSlop;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDragFromMargin = !mMenuShowing && mTouchModeAbove == TOUCHMODE_MARGIN && inMargin(mDownX);
			return mMenuShowing && onContentInView(mDownX);
		case MotionEvent.ACTION_MOVE:
			return mDragFromMargin && draggedInward(event.getX());
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mMenuShowing) {
				showContent(true);
			} else if (mDragFromMargin && draggedInward(event.getX())) {
				showMenu(true);
			}
			mDragFromMargin = false;
			return true;
		}
		return mMenuShowing || mDragFromMargin;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float shift = mAbove.getTranslationX();
		if (mShadowWidth > 0 && shift != 0) {
			// the content's edge next to the menu
			float edge = (shift > 0) ? mAbove.getLeft() + shift : mAbove.getRight() + shift;
			float outer = (shift > 0) ? edge - mShadowWidth : edge + mShadowWidth;
			mShadowPaint.setShader(new LinearGradient(outer, 0, edge, 0, 0, SHADOW_COLOR, Shader.TileMode.CLAMP));
			canvas.drawRect(Math.min(outer, edge), 0, Math.max(outer, edge), getHeight(), mShadowPaint);
		}
	}
}
