/*
 * Builds one sliding-menu row per page, with the page's icon and label, in the same way as
 * NavigationAdapter. A new view is inflated from the constructor's layout, coloured once by
 * LayoutApplier, and given a holder that also keeps the row background view. The holder is stored
 * as a tag keyed by the layout id and read back with that key when the view is recycled. Each call
 * then reloads the icon for the given placement and sets or hides the label.
 */
package com.zalnovio.app.fragments.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

public class SlidingMenuAdapter extends ArrayAdapter<BasePageData> {

	private int mPlacement;
	private int mLyaoutResourceId;

	public SlidingMenuAdapter(Context context, int resource,
			int textViewResourceId, List<BasePageData> objects, int placement) {
		super(context, resource, textViewResourceId, objects);
		this.mPlacement = placement;
		this.mLyaoutResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavItemHolder holder = null;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the layout root's own layout params are not resolved
			// against the list.
			convertView = li.inflate(mLyaoutResourceId, null);
			holder = new NavItemHolder();
			holder.bgView = convertView.findViewById(R.id.sliding_menu_item_bg);
			holder.ivIcon = (ImageView) convertView
					.findViewById(R.id.list_item_img);
			holder.tvText = (TextView) convertView
					.findViewById(R.id.list_item_text);
			convertView.setTag(mLyaoutResourceId, holder);
			LayoutApplier.getInstance().applyColors(convertView);
		} else {
			holder = (NavItemHolder) convertView
					.getTag(mLyaoutResourceId);
		}
		BasePageData pageData = getItem(position);

		// id() sets AQuery's image defaults: image() on a bare AQuery(View) fails in AQuery 0.25.9
		new AQuery(convertView).id(holder.ivIcon).image(Utils.UI.getIconUrl(mPlacement, pageData.getIcon()));

		// A blank label hides the text; the VISIBLE branch undoes that on a recycled row whose
		// previous page had no label.
		if (Utils.Strings.isBlankString(pageData.getLabel())) {
			holder.tvText.setVisibility(View.GONE);
		} else {
			holder.tvText.setText(pageData.getLabel());
			holder.tvText.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private static class NavItemHolder {
		private View bgView;
		private ImageView ivIcon;
		private TextView tvText;

	}
}
