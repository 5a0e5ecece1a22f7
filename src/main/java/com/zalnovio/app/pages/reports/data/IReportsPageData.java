/*
 * Describes report page data, in which a page holds report feeds. Each feed carries its id, name,
 * texts, logo URL, version, success message, an optional send button and a list of form controls.
 * Each control has a type, a subtype, mandatory and active flags, and optional caption and value
 * items.
 */
package com.zalnovio.app.pages.reports.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

public interface IReportsPageData extends IPageData<IReportsPageData.IReportFeedData> {

	/**
	 * Both feed type parameters are Void, because a report feed has no list items of its own.
	 */
	public interface IReportFeedData extends IPageFeedData<Void, Void> {
		
		public interface IReportFeedPostButton {
			String getCaption();
		}
		
		public interface IReportControl {
			
			public interface IReportControlItem {
				
				String getCaption();
				
				String getValue();
				
			}
			
			String getCaption();
			
			String getType();
			
			String getSubType();
			
			String getId();
			
			boolean isMandatory();
			
			boolean isActive();
			
			/**
			 * In the JSON-backed implementation this is null when the control has no "items"
			 * array.
			 */
			List<IReportControlItem> getItems();
			
		}
		
		String getId();
		
		String getName();
		
		String getDescription();
		
		String getLogoImageUrl();
		
		String getVersion();
		
		String getSuccessMessage();
		
		IReportFeedPostButton getPostButton();
		
		/**
		 * In the JSON-backed implementation this is null when the feed has no "controls" array.
		 */
		List<IReportControl> getControlsList();

	}
}
