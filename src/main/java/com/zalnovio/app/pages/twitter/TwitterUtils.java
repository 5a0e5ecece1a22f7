/*
 * Turns tweet text into tappable, colored links and routes taps on them. processDescription
 * rewrites bracketed twit, url and trend tag pairs into HTML anchors: replace finds each pair and
 * processSubLink formats it into a template. setTextLinks then parses that HTML, gives each URL
 * span a fresh LinkedText carrying its URL, and colors it. onLinkPressed stacks a user or query
 * feed for links starting with @ or #, and opens any other link in the internal browser.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.twitter.data.ITwitterPageData;

public class TwitterUtils {
	
	public static final String KEY_LINK = "link";
	
	private static final String TWITTER_REPLACEMENT_USER = 
			"<a href=\"%2$s\" class=\"clr_contTypeB_lnkTxt\" urlSrc=\"http://twitter.com/%1$s\" class=\"LinkURL slide\"%3$s>%2$s</a>";
	/**
	 * Argument 1 is unused; the text between the tags serves as href, source URL and label.
	 */
	private static final String TWITTER_REPLACEMENT_LINK = 
			"<a href=\"%2$s\" class=\"clr_contTypeB_lnkTxt\" urlSrc=\"%2$s\" class=\"LinkURL slide\"%3$s>%2$s</a>";
	/**
	 * Uses only argument 1, prefixed with #, so [trend=abc]...[/trend] links to #abc, which
	 * onLinkPressed opens as a query feed.
	 */
	private static final String TWITTER_REPLACEMENT_TREND = 
			"<a href=\"#%1$s\" class=\"clr_contTypeB_lnkTxt\" urlSrc=\"http://mobile.twitter.com/searches?q=#%1$s\" class=\"LinkURL slide\"%3$s>#%1$s</a>";
	private static final String TWITTER_REPLACEMENT_KEY_USER = "twit";
	private static final String TWITTER_REPLACEMENT_KEY_LINK = "url";
	private static final String TWITTER_REPLACEMENT_KEY_TREND = "trend";
	
	public static void setTextLinks(TextView bodyTextView, String desc, LinkedText linkedText, View viewToLoadColorFrom) {
		if (Utils.Strings.isBlankString(desc)) {
			bodyTextView.setVisibility(View.GONE);
		} else {
			SpannableString sText = buildLinkedText(desc, linkedText, viewToLoadColorFrom);
			bodyTextView.setText(sText);
			// taps on the text reach its link spans only through a link movement method
			bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
			bodyTextView.setVisibility(View.VISIBLE);
		}
	}

	private static SpannableString buildLinkedText(String text, LinkedText linkedText, View viewToLoadColorFrom) {
		int bgColor = LayoutApplier.getInstance().getDefaultBgColorForView(viewToLoadColorFrom);
		// Link text takes the color LayoutApplier returns for the tag named in the templates'
		// class attribute, and the background the one for the given view.
		int txtColor = LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_lnkTxt");
		SpannableString sText = new SpannableString(Html.fromHtml(text));
		URLSpan[] urls = sText.getSpans(0, sText.length(), URLSpan.class);
		// Text with no HTML anchors is rebuilt from the raw string with only web URLs auto-linked,
		// so plain tweets still get links.
		if (urls == null || urls.length == 0) {
			sText = new SpannableString(text);
			Linkify.addLinks(sText, Linkify.WEB_URLS);
			urls = sText.getSpans(0, sText.length(), URLSpan.class);
		}
        for(URLSpan span:urls) {
            int start = sText.getSpanStart(span);
            int end = sText.getSpanEnd(span);
            // The span's range is kept and a new LinkedText from newInstance takes its URL, so
            // each link has its own span object.
            sText.removeSpan(span);
			LinkedText linkedTextInst = linkedText.newInstance();
			linkedTextInst.setLink(span.getURL());
			sText.setSpan(linkedTextInst, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sText.setSpan(new ForegroundColorSpan(txtColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sText.setSpan(new BackgroundColorSpan(bgColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		return sText;
	}
	
	public static String processDescription(String text) {
		return processDescription(text, null);
	}
	
	public static String processDescription(String text, String slide) {
		if (!Utils.Strings.isBlankString(text)) {
			slide = Utils.Strings.isBlankString(slide) ? "" : slide;
			String str = text;
			// Passes run in the order user, link, trend; if one throws, the error is logged and
			// the text keeps the passes that finished before it.
			try {
				str = replace(str, TWITTER_REPLACEMENT_KEY_USER, TWITTER_REPLACEMENT_USER, slide);
				str = replace(str, TWITTER_REPLACEMENT_KEY_LINK, TWITTER_REPLACEMENT_LINK, slide);
				str = replace(str, TWITTER_REPLACEMENT_KEY_TREND, TWITTER_REPLACEMENT_TREND, slide);
			} catch (Exception e) {
				Utils.Log.e("TwitterUtils", "processDescription", e);
			}
			text = str;
		}
		return text;
	}

	/**
	 * The opening is matched without its ], so =value may follow. Each pair, from its [ to the end
	 * of its closing tag, is formatted and spliced back, and scanning resumes after the inserted
	 * HTML so it is never rescanned. An opening with no later closing is stepped past one
	 * character at a time.
	 */
	private static String replace(CharSequence str, String tag, String replacement, String slide) {
		String opening = "[" + tag;
		String closing = "[/" + tag + "]";
		int i = 0;
		StringBuilder sb = new StringBuilder(str);
		if (!TextUtils.isEmpty(str)) {
			while (true) {
				i = sb.indexOf(opening, i);
				if (i < 0) {
					break;
				}
				int endIndex = sb.indexOf(closing, i);
				if (endIndex > 0) {
					endIndex += closing.length();
					String segment = sb.substring(i, endIndex);
					segment = processSubLink(segment, replacement, slide);
		            sb.replace(i, endIndex, segment);
		            i += segment.length();
				} else {
					i++;
				}
			}
		}
		return sb.toString();
	}
	
	private static String processSubLink(CharSequence segment, String replacement, String slide) {
		String segmentStr = segment.toString();
		int end = segmentStr.indexOf("]");
		int lastIndex = segmentStr.lastIndexOf("[");
		int equalIndex = segmentStr.indexOf("=");
		String value = null;
		if (equalIndex > 0 && equalIndex < end) {
			value = segmentStr.substring(equalIndex + 1, end);
		}
		String text = segmentStr.substring(end + 1, lastIndex);
		return String.format(replacement, value, text, slide);
	}

	/**
	 * Keeps what precedes the first @, e.g. abc@host gives abc. Blank input, or input with no @,
	 * is returned unchanged.
	 */
	public static String parseUserAccountName(String userName) {
		String parsedUserName = userName;
		if (!Utils.Strings.isBlankString(parsedUserName)) {
			int indexOfAt = userName.indexOf('@');
			if (indexOfAt >= 0) {
				parsedUserName = parsedUserName.substring(0, indexOfAt);
			}
		}
		return parsedUserName;
	}
	
	/**
	 * Keeps what lies between the first ( and the first ), e.g. Name (abc) gives abc.
	 */
	public static String parseUserDisplayName(String displayName) {
		String parsedDisplay = displayName;
		if (!Utils.Strings.isBlankString(parsedDisplay)) {
			int indexOfStartBracket = displayName.indexOf('(');
			if (indexOfStartBracket >= 0) {
				int indexOfEndBracket = displayName.indexOf(')');
				if (indexOfEndBracket >= 0) {
					parsedDisplay = parsedDisplay.substring(indexOfStartBracket + 1, indexOfEndBracket);
				}
			}
		}
		return parsedDisplay;
	}

	public static void onLinkPressed(FragmentActivity activity, ITwitterController twitterController, int pageIndex, String link) {
		if (!Utils.Strings.isBlankString(link)) {
			if (link.startsWith("@") || link.startsWith("#")) {
				int type = link.startsWith("@") ? ITwitterPageData.ITwitterFeedData.TYPE_USER : ITwitterPageData.ITwitterFeedData.TYPE_QUERY;
				String accountName = link.substring(1);
				((ITwitterPageData) twitterController.getIPageData()).stackFeed(type, accountName);
				Bundle b = new Bundle();
				b.putString(KEY_LINK, link);
				b.putInt("page_index", pageIndex);
				b.putInt("tab_index", ITwitterController.DRILL_DOWN_TAB);
				twitterController.openNextFeed(activity, b);
			} else {
				Utils.Navigation.openInternalBrowser(activity, link, true);
			}
		}
	}
	
	public static void onFollowPressed(FragmentActivity context, String userName) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + userName));
		context.startActivity(i);
	}
}
