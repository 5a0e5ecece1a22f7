/*
 * Supplies the blog page's pieces to the base CMS page controller: a list fragment that reports
 * item clicks back to this controller, a details fragment, per-item feed data and dual-pane
 * permission.
 */
package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.IListController;

public class BlogController extends BaseCmsPageController implements IListController{
	
	public BlogController(BasePageData entry, Context ctx) {
		super(entry, ctx);
	}
		
	@Override
	public Fragment getPageFragment() {
		return new BlogListFragment(this);
	}
	
	@Override
	public Fragment getPageDetailFragment() {
		return new BlogDetailsFragment();
	}
	
	@Override
	protected ItemData createItemData(int position) {
		return new BlogPageData.FeedData();
	}
	
	@Override
	protected boolean supportDualPaneDisplay(Fragment frag) {
		return true;
	}
}
