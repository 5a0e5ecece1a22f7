/*
 * Shows one blog feed item. onCreate looks the item up in the app data by the page, tab and item
 * indices in the fragment arguments, so the arguments must be set before the fragment is created.
 * onCreateView then renders the title, relative time, styled HTML body in a WebView, an optional
 * original-post link, and map and share controls. The multi-pane flag, set through
 * IMultiPaneSupport before the view is built, enlarges the body text.
 */
package com.zalnovio.app.pages.blog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.AppDataOld;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.blog.data.IBlogPageData;

/**
 * This class is a blog item details fragment
 */

public class BlogDetailsFragment extends Fragment implements IMultiPaneSupport {
	/**
	 * Set by the host before onCreateView; only read there to choose the text zoom.
	 */
	protected boolean mMultiPaneSupport;
	private IBlogPageData.IBlogFeedItemData mBlogFeedItemData = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setData(getArguments());
	}
	
	private void setData(Bundle args) {
		// Bundle.getInt returns 0 for a missing key, so an absent index selects the first page,
		// tab or item.
		int pageIndex = args.getInt("page_index");
		int tabIndex = args.getInt("tab_index");
		int selectedItem = args.getInt("item_index");
		IBlogPageData pageData = (IBlogPageData) Injector.getInstance().inject(IAppData.class).getPageData(pageIndex);
		
		// The tab index picks the feed within the page and the item index picks the entry within
		// that feed.
		mBlogFeedItemData = pageData.getFeeds().get(tabIndex).getFeedItem(selectedItem);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		boolean isRtl = AppDataOld.getInstance().getAppLayout().getMeta().isRtl();
		// Right-to-left apps get a mirrored details layout.
		int detailsLayout = isRtl ? R.layout.blog_page_details_view_rtl : R.layout.blog_page_details_view;
		View v = inflater.inflate(detailsLayout, container, false);
		AQuery aq = new AQuery(getActivity(), v);
		aq.id(R.id.blog_detail_page_title).text(mBlogFeedItemData.getTitle());
		aq.id(R.id.blog_detail_page_date).text(Utils.DateTime.toTimeAgo(mBlogFeedItemData.getDateTime()));
		WebView description = aq.id(R.id.blog_detail_page_description).getWebView();
		description.setHorizontalScrollBarEnabled(false);
		// The WebView's cache and history are cleared before the item's HTML is loaded into it.
		description.clearCache(true);
		description.clearHistory();

		WebSettings webSettings = description.getSettings();
		webSettings.setFixedFontFamily("DroidSansHebrew.ttf");
		// In multi-pane display the body text is drawn at 120% of its normal size.
		if (isMultiPaneDisplay()) {
			webSettings.setTextZoom(120);
		}
		// The item's processed HTML is wrapped with the app's style and direction, then loaded as
		// UTF-8 with no base URL.
		description.loadDataWithBaseURL(null, Utils.UI.wrapHTMLWithStyle(getResources(), mBlogFeedItemData.getManipulatedHtml(), isRtl, null, null), "text/html", "UTF-8", null);
		description.setBackgroundColor(Color.TRANSPARENT);

		// Software layers exist only from Honeycomb on; this check is why NewApi is suppressed on
		// this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		AQuery link = aq.id(R.id.blog_detail_page_url_link);
		// The link row is hidden when the item link is blank or not an http or https URL;
		// otherwise it shows a localized label and opens the link in the in-app browser.
		if (Utils.Strings.isBlankString(mBlogFeedItemData.getLink()) || !URLUtil.isNetworkUrl(mBlogFeedItemData.getLink()))
			link.gone();
		else {
			link.text(LocalizationManager.getInstance().getTranslatedString("HtmlTextBlogViewOriginalPost", null));
			link.clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.Navigation.openInternalBrowser(view.getContext(), mBlogFeedItemData.getLink(), true);
				}
			});
		}
				
		// The host activity must be a ConduitFragAct for the map control to be added.
		Utils.UI.addShowOnMap(mBlogFeedItemData.getGeo(), (ConduitFragAct) getActivity(), aq, mBlogFeedItemData.getTitle());
		Utils.UI.addShareButton(mBlogFeedItemData.getShareInfo(), aq, getActivity());
		// Colors are applied last so they reach every view filled above.
		LayoutApplier.getInstance().applyColors(v);
		return v;
	}
	
	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mMultiPaneSupport = multiPaneDisplay;
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mMultiPaneSupport;
	}

}
