/*
 * onMeasure and onLayout walk the children with the same wrapping rule, so the rows that layout
 * places match the size that measure reported. onLayout reuses the child sizes measured in
 * onMeasure.
 */
package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.R;

/**
 * Lays its children out left to right and wraps them into a new row when the width runs out.
 * horizontal_padding and vertical_padding are the gaps between children and between rows.
 */
public class FlowLayout extends ViewGroup {

	private int mHorizontalPadding;
	private int mVerticalPadding;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		mHorizontalPadding = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontal_padding, 0);
		mVerticalPadding = a.getDimensionPixelSize(R.styleable.FlowLayout_vertical_padding, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An unspecified width never wraps, so every child goes on one row.
		int maxRight = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Gone children take neither space nor a gap.
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// A row wraps only if it already holds a child, so a child wider than the row sits
			// alone on its own row rather than leaving an empty row. With width 100, no padding, a
			// gap of 10 and children 40 wide, the first two end at 40 and 90; the third would end
			// at 140 and wraps.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + mVerticalPadding;
				rowHeight = 0;
			}
			x += w;
			// Taken before the gap is added, so the trailing gap of a row adds nothing to the
			// width; in the example above widest is 90.
			widest = Math.max(widest, x);
			x += mHorizontalPadding;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// resolveSize caps the wanted size at an AT_MOST limit and takes an EXACTLY size as given.
		int width = resolveSize(widest + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// r - l is this view's own width, since children are laid out in this view's coordinates.
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + mVerticalPadding;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mHorizontalPadding;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
