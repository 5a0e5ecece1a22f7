/*
 * Builds the detail screen for one event feed item. onCreateView picks the item from the
 * controller's events page data using the "tab_index" and "item_index" arguments, then
 * populateView fills in the title, the description (plain text or HTML, with a collapsible "read
 * more"), the image, the action buttons and the detail rows. The description's layout listeners
 * post a message carrying the line limit to mHandler, which then shows the show-more view and
 * clamps the text. Detail rows for date, time, location and venue are built as TitleDesc lists and
 * inflated as icon rows. The arguments must be set before the view is created.
 */
package com.zalnovio.app.pages.events;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventTime;
import com.zalnovio.app.pages.events.data.IEventsPageData.IEventsFeedItemData;
import com.zalnovio.app.pages.twitter.TwitterUtils;
import com.zalnovio.app.views.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class EventsDetailsFragment extends Fragment {

	/**
	 * Day, month and four-digit year. The quoted slashes are literal text, not pattern letters.
	 */
	private static final String DATE_PATTERN = "dd'/'MM'/'yyyy";
	private static final String TIME_PATTERN = "HH:mm";

	/**
	 * Two calendars that match on year and day-of-year fall on the same day, whatever their time
	 * of day.
	 */
	private static final int[] DATES_COMPARE_PARAMS = new int[] { Calendar.YEAR, Calendar.DAY_OF_YEAR };
	/**
	 * Adds hour and minute, so two times count as equal down to the minute and seconds are
	 * ignored.
	 */
	private static final int[] HOURS_COMPARE_PARAMS = new int[] { Calendar.YEAR, Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE };

	/**
	 * Source of the events page data that onCreateView indexes into.
	 */
	private IController mController;
	private boolean mIsRtl;
	/**
	 * Alignment for the text views and the image, fixed at construction from the RTL flag.
	 */
	private int mGravity;
	/**
	 * Created in onCreateView. The layout listeners post to it so that the show-more change runs
	 * after the current layout callback has returned.
	 */
	private Handler mHandler;

	/**
	 * Reads the app-wide RTL flag once, so a later change to that flag does not affect this
	 * instance.
	 */
	public EventsDetailsFragment(IController controller) {

		mController = controller;
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
		mGravity = mIsRtl ? Gravity.RIGHT : Gravity.LEFT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// msg.what carries the maximum line count. A message posted with sendEmptyMessage is
		// queued on this thread's looper, so it is handled after the layout listener that sent it
		// has finished.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				View view = getView();
				// getView() is null if the fragment's view was destroyed before the queued message
				// ran.
				if (view != null) {

					View showMore = view.findViewById(R.id.show_more);
					showMore.setVisibility(View.VISIBLE);

					View description = view.findViewById(R.id.description);
					// In the HTML branch the text description is GONE, so only the show-more view
					// changes and the line limit is skipped.
					if (description != null && description.getVisibility() != View.GONE) {

						((TextView) description).setMaxLines(msg.what);
					}
				}

				// Returning false lets the Handler's own handleMessage run as well. The base
				// implementation does nothing.
				return false;
			}
		});

		View content = inflater.inflate(R.layout.events_container, container, false);

		// Throws if the arguments are missing. tab_index selects the feed and item_index selects
		// the item within it.
		IEventsFeedItemData feedItemData = ((IEventsPageData) mController.getIPageData()).getFeeds().get(this.getArguments().getInt("tab_index")).getFeedItem(this
				.getArguments().getInt("item_index"));

		populateView(content, feedItemData);

		// Colors are applied after populateView, so the detail rows and buttons that were added
		// dynamically are colored too.
		LayoutApplier.getInstance().applyColors(content);

		return content;
	}

	private void populateView(View content, IEventsFeedItemData itemData) {

		// setLineSpacing(0, 1) means no extra spacing and a multiplier of 1. It is skipped when
		// the title is blank and hidden.
		View titleView = setTextIfNotEmpty(content, R.id.title, itemData.getTitle());
		if (titleView != null) {
			((TextView) titleView).setLineSpacing(0, 1);
		}
		String descriptionString = itemData.getDescription();
		final TextView showMore = (TextView) content.findViewById(R.id.show_more);
		// Null when the description is blank, because setTextIfNotEmpty then hides the view and
		// returns null.
		final TextView description = setTextIfNotEmpty(content, R.id.description, descriptionString);
		final WebView descriptionHtml = (WebView) content.findViewById(R.id.descriptionHTML);

		// Plain description first. The decorated HTML is used only when the plain text is blank,
		// and with neither, both views are hidden.
		if (!Utils.Strings.isBlankString(descriptionString)) {

			descriptionHtml.setVisibility(View.GONE);
			description.setVisibility(View.VISIBLE);
			TwitterUtils.setTextLinks(description, descriptionString, new EventsLinkedText(), content);

			// One-shot listener. It waits for a layout pass that has a text Layout, shows "read
			// more" if needed, and then removes itself. Example: with a limit of 5 and 8 laid-out
			// lines, show-more is set up and the handler later clamps the text to 5 lines.
			description.addOnLayoutChangeListener(new OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

					final int maxLinesDisplay = getResources().getInteger(R.integer.description_lines_max);
					// The Layout is null before the first measure, so the listener stays attached
					// until a later pass provides it.
					if (description.getLayout() != null) {
						if (description.getLayout().getLineCount() > maxLinesDisplay) {

							showMore.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextAboutUsReadMore", null));
							showMore.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									showMore.setVisibility(View.GONE);
									description.setMaxLines(Integer.MAX_VALUE);

								}
							});

							mHandler.sendEmptyMessage(maxLinesDisplay);
						}

						description.removeOnLayoutChangeListener(this);
					}

				}
			});
		}

		else if (!Utils.Strings.isBlankString(itemData.getDecoratedDescription())) {
			// In this branch description is always null, since the plain text was blank, so the
			// view is looked up again by id.
			View descriptionText = description == null ? content.findViewById(R.id.description) : description;
			if (descriptionText != null) {
				descriptionText.setVisibility(View.GONE);
			}
			descriptionHtml.setVisibility(View.VISIBLE);
			// Any iframe tags are removed before the HTML is wrapped with style.
			descriptionString = clearTags(itemData.getDecoratedDescription());

			descriptionString = Utils.UI.wrapHTMLWithStyle(getResources(), descriptionString, mIsRtl, null, null);

			// The charset is given in both the MIME type and the encoding argument so non-ASCII
			// text decodes as UTF-8.
			descriptionHtml.loadData(descriptionString, "text/html; charset=UTF-8", "UTF-8");
			descriptionHtml.setBackgroundColor(Color.TRANSPARENT);

			if (Injector.getInstance().inject(IAppData.class).isKindle()) {
				descriptionHtml.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			descriptionHtml.setHorizontalScrollBarEnabled(false);
			descriptionHtml.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// tel: links open the dialer and all other links open the internal browser.
					// Returning true keeps the WebView itself from navigating.
					if (url.toLowerCase().startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					}
					else {
						Utils.Navigation.openInternalBrowser(getActivity(), url, true);
					}

					return true;
				}
			});

			descriptionHtml.addOnLayoutChangeListener(new OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

					final int maxLinesDisplay = getResources().getInteger(R.integer.description_lines_max);
					// The height allowed is 24dp per line. For example, 5 lines at 48px per 24dp
					// gives a cap of 240px. The listener is removed only once it clamps, so a view
					// that is short at first, before its content loads, is checked again on later
					// layouts.
					int webHeight = maxLinesDisplay * Utils.UI.convertDpToPx(24f);
					if ((bottom - top) > webHeight) {
						descriptionHtml.getLayoutParams().height = webHeight;
						showMore.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextAboutUsReadMore", null));
						showMore.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								showMore.setVisibility(View.GONE);
								// Expanding restores WRAP_CONTENT, and requestLayout applies the
								// new height.
								descriptionHtml.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
								descriptionHtml.requestLayout();

							}
						});
						descriptionHtml.removeOnLayoutChangeListener(this);
						// The handler makes show-more visible. Its setMaxLines step is skipped
						// here because the text view is GONE.
						mHandler.sendEmptyMessage(maxLinesDisplay);
					}

				}
			});
		}
		else {
			View descriptionText = description == null ? content.findViewById(R.id.description) : description;
			if (descriptionText != null) {
				descriptionText.setVisibility(View.GONE);
			}
			if (descriptionHtml != null) {
				descriptionHtml.setVisibility(View.GONE);
			}
		}

		AQuery aquery = new AQuery(content);
		// The callback fits the bitmap within the narrower screen side minus padding on both
		// sides, capped at a fixed height. Example: a 720x1280 screen with 16px padding gives a
		// max width of 720 - 32 = 688.
		View imageView = aquery.id(R.id.image).image(itemData.getImageUrl(), false, true, 0, 0, new BitmapAjaxCallback() {

			@Override
			protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

				Resources r = getResources();
				Point screenDimensions = Utils.UI.getScreenDimensions(getActivity(), null, null);
				// The narrower side is used so the image also fits after rotation.
				int maxWidth = screenDimensions.x < screenDimensions.y ? screenDimensions.x : screenDimensions.y;
				maxWidth = maxWidth - r.getDimensionPixelSize(R.dimen.events_details_container_padding) * 2;
				iv.setImageBitmap(Utils.UI.getBitmap(bm, maxWidth, r.getDimensionPixelSize(R.dimen.events_details_image_max_height), false));
			}
		}).getView();

		// The cast assumes the image sits in a LinearLayout. The gravity follows the text
		// direction.
		if (imageView != null) {
			((LinearLayout.LayoutParams) imageView.getLayoutParams()).gravity = mGravity;
		}

		setActionButtons(content.findViewById(R.id.buttons_layout), itemData);

		addDetails(content.findViewById(R.id.container), itemData);
	}

	private String clearTags(String descriptionString) {

		return Utils.Strings.removeTag(descriptionString, "iframe");
	}

	private void addDetails(View rootView, IEventsFeedItemData itemData) {

		if (rootView != null && rootView instanceof ViewGroup) {

			// The row and value layouts are chosen by direction so the icon sits on the
			// reading-start side.
			int containerId = mIsRtl ? R.layout.event_feature_item_rtl : R.layout.event_feature_item_ltr;
			int valueId = mIsRtl ? R.layout.event_item_hours_rtl : R.layout.event_item_hours_ltr;

			ViewGroup content = (ViewGroup) rootView;
			LayoutInflater inflater = LayoutInflater.from(rootView.getContext());

			// Index 0 holds the date rows and index 1 the time rows. Either may be null, and
			// createDetailView then adds nothing.
			List<TitleDesc>[] dateTime = getDateTimeList(itemData);

			View view = null;

			List<TitleDesc> itemList = dateTime[0];
			// Rows are added in a fixed order: calendar, clock, location, then venue address.
			// Empty rows are skipped.
			view = createDetailView(itemList, R.drawable.events_calendar, inflater, containerId, valueId);
			if (view != null) {
				content.addView(view);
			}

			itemList = dateTime[1];
			view = createDetailView(itemList, R.drawable.events_clock, inflater, containerId, valueId);
			if (view != null) {
				content.addView(view);
			}

			itemList = getLocationString(itemData);
			view = createDetailView(itemList, R.drawable.events_venue, inflater, containerId, valueId);
			if (view != null) {
				content.addView(view);
			}

			itemList = getVenueString(itemData);
			view = createDetailView(itemList, R.drawable.events_map, inflater, containerId, valueId);
			if (view != null) {
				content.addView(view);
			}

		}
	}

	private View createDetailView(List<TitleDesc> itemList, int imageResource, LayoutInflater inflater, int containerResource, int valueResource) {

		View res = null;

		// Null or empty lists produce no row, which is why every caller checks for null before
		// addView.
		if (itemList != null && itemList.size() > 0) {
			res = inflater.inflate(containerResource, null);
			((ImageView) res.findViewById(R.id.icon)).setImageResource(imageResource);
			ViewGroup container = (ViewGroup) res.findViewById(R.id.container);
			for (TitleDesc titleDesc : itemList) {
				View item = inflater.inflate(valueResource, null);
				// Padding is cleared so the value rows stack tightly inside the icon row.
				item.setPadding(0, 0, 0, 0);
				// mTitle fills days_text and mDesc fills hours_text. A blank value hides its text
				// view.
				setTextIfNotEmpty(item, R.id.days_text, titleDesc.mTitle);
				setTextIfNotEmpty(item, R.id.hours_text, titleDesc.mDesc);
				container.addView(item);
			}
		}

		return res;
	}

	@SuppressWarnings("unchecked")
	private List<TitleDesc>[] getDateTimeList(IEventsFeedItemData itemData) {

		// A generic array cannot be created directly, so a raw List array is cast. That is the
		// reason for the unchecked suppression.
		List<TitleDesc>[] dateTimeArray = new List[2];

		if (itemData != null && itemData.getTimes() != null && itemData.getTimes().size() > 0) {
			// Only the first entry of the times list is shown. With no start time, both slots stay
			// null.
			IEventTime eventTime = itemData.getTimes().get(0);
			if (eventTime != null && eventTime.getStartLocal() != null) {

				Calendar startCalendar = Calendar.getInstance();
				startCalendar.setTimeInMillis(eventTime.getStartLocal().getLocalTime());
				Calendar endCalendar = null;
				if (eventTime.getEndLocal() != null) {
					endCalendar = Calendar.getInstance();
					endCalendar.setTimeInMillis(eventTime.getEndLocal().getLocalTime());
				}

				SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

				// All day event
				if (itemData.isAllDayEvent()) {
					// For an all-day event, the end date is appended only when it is on a
					// different day. A start and end on the same day give one date, and different
					// days give "start - end".
					StringBuilder dateStr = new StringBuilder(dateFormat.format(startCalendar.getTime()));
					if (endCalendar != null && shouldAppendEnd(startCalendar, endCalendar, DATES_COMPARE_PARAMS)) {
						dateStr.append(" - ").append(dateFormat.format(endCalendar.getTime()));
					}

					TitleDesc cell = new TitleDesc();
					cell.mTitle = dateStr.toString();
					List<TitleDesc> cellList = new LinkedList<TitleDesc>();
					cellList.add(cell);
					dateTimeArray[0] = cellList;
				}
				// No end time: start date with start time
				else if (endCalendar == null) {
					// With no end time, the row shows the start date as its title and the start
					// time plus GMT offset as its description.
					TitleDesc dateCell = new TitleDesc();
					dateCell.mTitle = dateFormat.format(startCalendar.getTime());

					dateFormat.applyPattern(TIME_PATTERN);
					StringBuilder dateStr = new StringBuilder(dateFormat.format(startCalendar.getTime()));
					appendGMT(dateStr, eventTime.getStartLocal().getTimeZoneOffset());
					dateCell.mDesc = dateStr.toString();
					List<TitleDesc> cellList = new LinkedList<TitleDesc>();
					cellList.add(dateCell);
					dateTimeArray[0] = cellList;

				}
				// Starts and ends on the same day: date row and time range row
				else if (!shouldAppendEnd(startCalendar, endCalendar, DATES_COMPARE_PARAMS)) {
					// For a same-day event the date goes in index 0 and the time range in index 1,
					// so both the calendar and clock rows appear.
					TitleDesc dateCell = new TitleDesc();
					dateCell.mTitle = dateFormat.format(startCalendar.getTime());
					List<TitleDesc> cellList = new LinkedList<TitleDesc>();
					cellList.add(dateCell);
					dateTimeArray[0] = cellList;

					dateFormat.applyPattern(TIME_PATTERN);
					StringBuilder dateStr = new StringBuilder(dateFormat.format(startCalendar.getTime()));
					// The end time is added only if it differs to the minute, so equal start and
					// end give "09:00 (GMT+2)" rather than "09:00 - 09:00 (GMT+2)".
					if (shouldAppendEnd(startCalendar, endCalendar, HOURS_COMPARE_PARAMS)) {
						dateStr.append(" - ").append(dateFormat.format(endCalendar.getTime()));
					}
					appendGMT(dateStr, eventTime.getStartLocal().getTimeZoneOffset());
					TitleDesc timeCell = new TitleDesc();
					timeCell.mTitle = dateStr.toString();
					List<TitleDesc> timeList = new LinkedList<TitleDesc>();
					timeList.add(timeCell);
					dateTimeArray[1] = timeList;
				}
				// Event spans over more than 1 day
				else {
					// For a multi-day event there are three cells in index 0: start date and time,
					// a translated label, and end date and time. Index 1 stays null, so no clock
					// row is shown.
					List<TitleDesc> cellList = new LinkedList<TitleDesc>();
					TitleDesc cell = new TitleDesc();

					cell.mTitle = dateFormat.format(startCalendar.getTime());
					dateFormat.applyPattern(TIME_PATTERN);
					StringBuilder dateStr = new StringBuilder(dateFormat.format(startCalendar.getTime()));
					appendGMT(dateStr, eventTime.getStartLocal().getTimeZoneOffset());
					cell.mDesc = dateStr.toString();
					cellList.add(cell);

					cell = new TitleDesc();
					cell.mTitle = LocalizationManager.getInstance().getTranslatedString("HtmlTextCouponsValidUntil", null);
					cellList.add(cell);

					// The same formatter was switched to the time pattern above, so it is reset to
					// the date pattern before formatting the end date.
					dateFormat.applyPattern(DATE_PATTERN);
					cell = new TitleDesc();
					cell.mTitle = dateFormat.format(endCalendar.getTime());
					dateFormat.applyPattern(TIME_PATTERN);
					dateStr = new StringBuilder(dateFormat.format(endCalendar.getTime()));
					appendGMT(dateStr, eventTime.getEndLocal().getTimeZoneOffset());
					cell.mDesc = dateStr.toString();
					cellList.add(cell);

					dateTimeArray[0] = cellList;

				}
			}
		}

		return dateTimeArray;
	}

	/**
	 * Returns true as soon as one listed field differs, and the loop stops at the first mismatch.
	 * A null end or null fields returns false.
	 */
	private static boolean shouldAppendEnd(Calendar startCalendar, Calendar endCalendar, int[] fields) {

		boolean equals = true;
		if (endCalendar != null && fields != null) {
			for (int i = 0; i < fields.length && equals; i++) {
				equals = startCalendar.get(fields[i]) == endCalendar.get(fields[i]);
			}
		}

		return !equals;
	}

	/**
	 * The offset is written as a plain integer. 0 gives "(GMT)", 2 gives "(GMT+2)", and -5 gives
	 * "(GMT-5)" because the negative value carries its own sign.
	 */
	private static void appendGMT(StringBuilder dateStr, int timeZoneOffset) {

		if (dateStr != null) {
			dateStr.append(" (GMT");
			if (timeZoneOffset != 0) {
				if (timeZoneOffset > 0) {
					dateStr.append('+');
				}
				dateStr.append(timeZoneOffset);
			}
			dateStr.append(")");
		}
	}

	/**
	 * Returns null when the location is blank, so no location row is shown.
	 */
	private List<TitleDesc> getLocationString(IEventsFeedItemData itemData) {

		List<TitleDesc> result = null;
		if (itemData != null && !Utils.Strings.isBlankString(itemData.getLocation())) {
			TitleDesc cell = new TitleDesc();
			cell.mTitle = itemData.getLocation();

			result = new LinkedList<EventsDetailsFragment.TitleDesc>();
			result.add(cell);
		}

		return result;
	}

	/**
	 * Street, city, state and country are joined with ", " and blank parts are skipped. If all
	 * parts are blank the result is null and no row is shown.
	 */
	private List<TitleDesc> getVenueString(IEventsFeedItemData itemData) {

		List<TitleDesc> result = null;
		if (itemData != null && itemData.getVenue() != null) {

			StringBuilder venueStr = new StringBuilder();
			appendIfNotEmpty(venueStr, itemData.getVenue().getStreet());
			appendIfNotEmpty(venueStr, itemData.getVenue().getCity());
			appendIfNotEmpty(venueStr, itemData.getVenue().getState());
			appendIfNotEmpty(venueStr, itemData.getVenue().getCountry());

			if (venueStr.length() > 0) {

				TitleDesc cell = new TitleDesc();
				cell.mTitle = venueStr.toString();
				result = new LinkedList<EventsDetailsFragment.TitleDesc>();
				result.add(cell);
			}
		}
		return result;
	}

	/**
	 * The separator goes only before a second or later non-blank item, so there is never a leading
	 * or doubled comma.
	 */
	private static void appendIfNotEmpty(StringBuilder strBuilder, String item) {

		if (strBuilder != null && !Utils.Strings.isBlankString(item)) {
			if (strBuilder.length() > 0) {
				strBuilder.append(", ");
			}
			strBuilder.append(item);
		}
	}

	private void setActionButtons(View layout, final IEventsFeedItemData itemData) {

		if (itemData != null && layout != null && layout instanceof FlowLayout) {

			((FlowLayout) layout).removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(layout.getContext());
			// Share button
			final SocialInfo info = itemData.getSocialInfo();
			if (info != null) {
				View shareButton = createActionButton(inflater, R.drawable.share, "HtmlTextShareButtonText");
				shareButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Utils.UI.openShareIntent(info, null, EventsDetailsFragment.this.getActivity());

					}
				});

				((FlowLayout) layout).addView(shareButton);
			}
			// Show on map
			final IEventsPageData.IVenue venue = itemData.getVenue();
			if (venue != null) {
				View showOnMapButton = createActionButton(inflater, R.drawable.show_on_map, "HtmlTextShowOnMapButtonStr");
				showOnMapButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The map label uses only the street and city. A blank street gives just
						// the city, and a blank city leaves the street (possibly null) as it is.
						String address = venue.getStreet();
						if (!Utils.Strings.isBlankString(venue.getCity())) {
							if (!Utils.Strings.isBlankString(address)) {
								address += ", " + venue.getCity();
							}
							else {
								address = venue.getCity();
							}
						}
						((ConduitFragAct) getActivity()).showMap(venue.getLat(), venue.getLon(), itemData.getLocation(), address);
					}
				});

				((FlowLayout) layout).addView(showOnMapButton);
			}
			// Add to calendar
			List<IEventTime> times = itemData.getTimes();
			// Only null is checked here. An empty list still shows the button, and addToCalendar
			// then sends no begin or end time.
			if (times != null) {
				View addToCalendarButton = createActionButton(inflater, R.drawable.events_add2cal, "HtmlTextEventsAdd2CalStr");
				addToCalendarButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						addToCalendar(itemData);

					}
				});
				((FlowLayout) layout).addView(addToCalendarButton);
			}
			// Tickets
			final String ticketUrl = itemData.getTicketUrl();
			if (!Utils.Strings.isBlankString(ticketUrl)) {
				View ticketButton = createActionButton(inflater, R.drawable.events_ticket_small, "HtmlTextEventsTicketStr");
				ticketButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Utils.Navigation.openInternalBrowser(getActivity(), ticketUrl, true);
					}
				});
				((FlowLayout) layout).addView(ticketButton);
			}
		}
	}

	private View createActionButton(LayoutInflater inflater, int iconResource, String translationKey) {

		// The RTL variant of the button layout is used when the app is right-to-left.
		View button = inflater.inflate(mIsRtl ? R.layout.button_share_rtl : R.layout.button_share, null);
		((ImageView) button.findViewById(R.id.share_button_icon)).setImageResource(iconResource);
		((TextView) button.findViewById(R.id.share_button_text)).setText(LocalizationManager.getInstance().getTranslatedString(translationKey, null));

		return button;

	}

	/**
	 * Returns the TextView only when it was filled. For blank text, or a view that is not a
	 * TextView, the view is hidden and null is returned.
	 */
	private TextView setTextIfNotEmpty(View parentView, int id, String text) {

		TextView textView = null;
		View view = parentView.findViewById(id);
		if (view != null) {
			if (Utils.Strings.isBlankString(text) || !(view instanceof TextView)) {
				view.setVisibility(View.GONE);
			}
			else {
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText(text);
				((TextView) view).setGravity(mGravity);
				textView = (TextView) view;
			}
		}

		return textView;
	}

	private void addToCalendar(final IEventsFeedItemData itemData) {

		// An ACTION_EDIT intent with the calendar event item type opens the calendar's event
		// editor. Title, description and location are passed even when null.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", itemData.getTitle());
		intent.putExtra("description", itemData.getDescription());
		intent.putExtra("eventLocation", itemData.getLocation());

		List<IEventTime> times = itemData.getTimes();
		if (times != null && times.size() > 0) {
			IEventTime eventTime = times.get(0);
			// The begin and end times come from the first time entry, as getLocalTime millis.
			addHour(eventTime.getStartLocal(), intent, "beginTime");
			addHour(eventTime.getEndLocal(), intent, "endTime");
		}

		intent.putExtra("allDay", itemData.isAllDayEvent());

		getActivity().startActivity(intent);
	}

	private static void addHour(IEventTime.EventHour hour, Intent intent, String param) {

		// A missing start or end hour leaves that extra out of the intent.
		if (hour != null) {
			intent.putExtra(param, hour.getLocalTime());
		}
	}

	/**
	 * A link span in the plain-text description that opens its mLink in the internal browser.
	 */
	private class EventsLinkedText extends LinkedText {

		@Override
		public void onClick(View widget) {

			Utils.Navigation.openInternalBrowser(getActivity(), mLink, true);
		}

		@Override
		public LinkedText newInstance() {

			return new EventsLinkedText();
		}
	}

	/**
	 * One detail line: mTitle is the main text and mDesc the optional secondary text, such as a
	 * date and its time.
	 */
	private static class TitleDesc {

		String mTitle;
		String mDesc;

	}
}
