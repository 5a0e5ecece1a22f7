/*
 * Builds one row or cell per page for the grid and list navigation views, showing the page's icon
 * and label. A new view is inflated from the constructor's layout, coloured once by LayoutApplier,
 * and given a holder stored as a tag keyed by that layout id. A recycled view gets its holder back
 * with the same key. The placement value chooses which icon URL Utils builds for each page.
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

public class NavigationAdapter extends ArrayAdapter<BasePageData> {

	private int mPlacement;
	private int mLyaoutResourceId;

	public NavigationAdapter(Context context, int resource,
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

		// Reused rows get a new image request each time so a recycled view shows this position's
		// icon.
		// id() sets AQuery's image defaults: image() on a bare AQuery(View) fails in AQuery 0.25.9
		new AQuery(convertView).id(holder.ivIcon).image(Utils.UI.getIconUrl(mPlacement, pageData.getIcon()));

		// A blank label hides the text so only the icon shows; the VISIBLE branch restores the
		// text when a recycled view had been hidden.
		if (Utils.Strings.isBlankString(pageData.getLabel())) {
			holder.tvText.setVisibility(View.GONE);
		} else {
			holder.tvText.setText(pageData.getLabel());
			holder.tvText.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private static class NavItemHolder {
		private ImageView ivIcon;
		private TextView tvText;
	}
}
