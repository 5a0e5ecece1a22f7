package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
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

	/**
	 * Static helpers only.
	 */
	private ListRows() {
	}

	/** The activity's resumed fragment of that type, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// A fragment that is added but not resumed is skipped, as are null entries; the first
			// match in the manager's order wins.
			if (type.isInstance(fragment) && fragment.isResumed()) {
				return (T) fragment;
			}
		}
		return null;
	}

	/** Whether the activity's list of that kind shows a row with the text. */
	public static boolean shows(FragmentActivity activity, Class<? extends ListFragment> type, String text) {
		ListFragment fragment = fragment(activity, type);
		// A list without an adapter has not been filled yet and counts as not showing the text.
		return fragment != null && fragment.getListAdapter() != null && findRow(fragment.getListView(), text) != null;
	}

	/** The row (or header) that the list shows with the text, or null. */
	public static View findRow(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// the loading row (no item) is left alone: showing it loads the next page
			if (i < list.getHeaderViewsCount() || list.getAdapter().getItem(i) != null) {
				// A null convertView asks the adapter for a fresh row instead of reusing a row on
				// screen.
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
		// A hidden or gone view adds nothing, and neither do its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Texts are trimmed so padded text still matches, but a text of only spaces adds an
			// empty entry.
			texts.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
