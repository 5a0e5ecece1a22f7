/*
 * Robolectric tests of the about-us page and its info screen. Each test loads the bundled
 * content-page app data, launches the app and taps the "about" page through ContentPagesData, then
 * checks the texts on screen, which action buttons are shown, the intents that taps start and the
 * usage request the page sends. One test edits the page's meta before launching. The large-land
 * test checks the two-pane layout, where info opens as a dialog.
 */
package com.zalnovio.app.pages.aboutus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.pages.ContentPagesData;
import com.zalnovio.app.start.AppLaunch;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The about-us page (the app's first page) and its info screen, as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUsPageTest {

	/**
	 * appData() parses the resource again on each call, so a test that edits its copy changes no
	 * other test's data.
	 */
	private AppLaunch openAboutUs() throws Exception {
		AppLaunch app = ContentPagesData.launch(ContentPagesData.appData(), "about");
		return app;
	}

	@Test
	public void showsTheDetailsWithHoursGroupedByDayRuns() throws Exception {
		AppLaunch app = openAboutUs();
		List<String> texts = app.texts();
		for (String text : new String[] { "Zalnovio Ltd", "Since 1999", "We build apps", "Description", "A long story.",
				"Contact", "12 Main St", "Opening hours", "09:00 - 17:00" }) {
			// The message carries the whole text list, so a failure shows what the screen held.
			assertTrue(text + " in " + texts, texts.contains(text));
		}
		// days 5,1,2,3,7: a run of three or more joins with a dash; day 7 is day 0 (_day1s)
		TextView days = (TextView) app.activity().findViewById(R.id.days_text);
		// Days 1, 2 and 3 form a run and become Mon-Wed, day 5 stands alone as Fri, and day 7
		// shows as Sun at the end.
		assertEquals("Mon-Wed, Fri, Sun", days.getText().toString());
		// the page's use is reported to the web layer
		JSONObject usage = app.requests().get(app.requests().size() - 1);
		assertEquals("about", usage.getString("pageId"));
	}

	@Test
	public void actionButtonsWithALinkOpenItAndBlankOnesAreHidden() throws Exception {
		AppLaunch app = openAboutUs();
		Activity act = app.activity();
		// GONE rather than INVISIBLE, so a button without a link takes no room in the row.
		assertEquals(View.GONE, act.findViewById(R.id.linkedin_button).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.link_button).getVisibility());

		act.findViewById(R.id.twitter_button).performClick();
		// getNextStartedActivity takes the next intent from Robolectric's queue, so each click is
		// matched with its own intent, in order.
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
		// Web links open in the in-app browser, with the address in the "url" extra instead of as
		// intent data.
		assertEquals("http://127.0.0.1:18731/tw", browser.getStringExtra("url"));

		act.findViewById(R.id.email_button).performClick();
		Intent mail = shadowOf(act).getNextStartedActivity();
		// Mail goes out as ACTION_VIEW on a mailto URI, not through the in-app browser.
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@zalnovio.example", mail.getDataString());
	}

	@Test
	public void infoOpensOverThePageAndLeavesHiddenAdsHidden() throws Exception {
		AppLaunch app = openAboutUs();
		Activity act = app.activity();
		act.findViewById(R.id.info_button).performClick();
		app.idle();
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Zalnovio"));
		// The expected version comes from the app_version resource with a "v" in front, so this
		// check follows the resource.
		assertTrue(texts.toString(), texts.contains("v" + act.getString(R.string.app_version)));
		assertTrue(texts.toString(), texts.contains("Share app"));
		assertTrue(texts.toString(), texts.contains("The EULA text"));
		act.findViewById(R.id.about_us_banner).performClick();
		assertEquals("http://127.0.0.1:18731/brand", shadowOf(act).getNextStartedActivity().getStringExtra("url"));

		// Back closes the info screen, and the page's own text shows again.
		act.onBackPressed();
		app.idle();
		assertTrue(app.texts().contains("Zalnovio Ltd"));
		assertEquals(View.GONE, act.findViewById(R.id.ads_container).getVisibility());
	}

	@Test
	public void aPageWhoseMetaHoldsNoItemsOpensEmpty() throws Exception {
		JSONObject appData = ContentPagesData.appData();
		// page() returns the object inside appData itself, so this edit must happen before launch
		// to reach the app.
		ContentPagesData.page(appData, "about").put("meta", new JSONObject());
		AppLaunch app = ContentPagesData.launch(appData, "about");
		assertTrue(app.activity().findViewById(R.id.about_us_description_container).isShown());
		// With an empty meta the description still shows, and the actions row gets no children.
		assertEquals(0, ((LinearLayout) app.activity().findViewById(R.id.about_us_actions)).getChildCount());
	}

	/**
	 * The large-land qualifier picks the large landscape resources, which hold the two-pane
	 * layout.
	 */
	@Test
	@Config(qualifiers = "large-land")
	public void multiPaneShowsDescriptionBesideTheDetailsAndInfoAsADialog() throws Exception {
		AppLaunch app = openAboutUs();
		Activity act = app.activity();
		View description = act.findViewById(R.id.about_us_description_container);
		View features = act.findViewById(R.id.about_us_features_container);
		assertTrue(description.getParent() instanceof LinearLayout);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) description.getParent()).getOrientation());
		assertEquals(description.getParent(), features.getParent());
		// landscape: a third for the description
		assertEquals(1f, ((LinearLayout.LayoutParams) description.getLayoutParams()).weight, 0f);
		assertEquals(2f, ((LinearLayout.LayoutParams) features.getLayoutParams()).weight, 0f);

		act.findViewById(R.id.info_button).performClick();
		app.idle();
		// On a large screen info is a DialogFragment found by its tag, and its dialog must be
		// showing.
		DialogFragment info = (DialogFragment) app.activity().getSupportFragmentManager().findFragmentByTag("AboutUsInfo");
		assertTrue(info.getDialog().isShowing());
		assertTrue(app.texts().contains("The EULA text"));
	}
}
