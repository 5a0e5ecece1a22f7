package com.zalnovio.app.pages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a page's list as the list makes them (the list tests of the social pages).
 */
public final class ListRows {

	private ListRows() {
	}

	/** The row (or header) that the list shows with the text, or null. */
	public static View findRow(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// the loading row (no item) is left alone: showing it loads the next page
			if (i < list.getHeaderViewsCount() || list.getAdapter().getItem(i) != null) {
				View row = list.getAdapter().getView(i, null, list);
				List<String> texts = new ArrayList<String>();
				collect(row, texts);
				if (texts.contains(text)) {
					return row;
				}
			}
		}
		return null;
	}

	/** The texts that the view and its visible children show, in view order. */
	public static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
