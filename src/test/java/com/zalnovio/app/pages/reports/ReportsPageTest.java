/*
 * Tests the report form on page 0 of the forms-maps app data. Opening the form builds one control
 * per active entry, in form order, and the index constants address these controls. Sending gathers
 * each control's value and posts it to the BackendRule server, which answers from
 * CONTACT_CONTENT_POST.json. The photo control hands its upload to the web layer as a request with
 * actionType 20, and the tests answer that request through app.answerItems or app.exec. Helpers
 * open the form, fill the mandatory controls, pick a time and a photo, press send and wait for the
 * posted form.
 */
package com.zalnovio.app.pages.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnovio.app.BackendRule;
import com.zalnovio.app.R;
import com.zalnovio.app.start.AppLaunch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The report form (src/test/resources/forms-maps/app.json, page "report") as the app opens it: its controls,
 * their values and checks, and the post to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsPageTest {

	// the active controls, in the order of the form
	private static final int CHECK = 0, EMAIL = 1, TEXT = 2, RADIO = 3, COMBO = 4, COUNTRY = 5, DATE = 6, TIME = 7, LOC = 8, PHOTO = 9;

	/**
	 * Gives each test a fresh content folder and a server that records the forms posted to it.
	 */
	@Rule
	public BackendRule backend = new BackendRule();
	private AppLaunch app;
	private ViewGroup form;

	@Before
	public void start() throws Exception {
		// the FileProvider keeps its roots (under the app's data folder, new for each test) in a static cache
		java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		// sCache is private, so it is reached by reflection; clearing it makes FileProvider
		// rebuild its roots for this test's data folder.
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		// The server's answer to a form post, naming form1 as saved.
		java.nio.file.Files.write(new File(backend.content(), "CONTACT_CONTENT_POST.json").toPath(), "{\"form1\":{\"saved\":true}}".getBytes("UTF-8"));
		// Camera and fine location are granted up front, so the photo and location controls don't
		// stop at a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * The \A delimiter matches only at the start of the input, so next() returns the whole file.
	 * Each call builds a new object, so tests, including the map tests, can change it freely.
	 */
	public static JSONObject appData() throws Exception {
		try (InputStream in = ReportsPageTest.class.getResourceAsStream("/forms-maps/app.json"); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/**
	 * Page 0 is the report page, and form is set to the controls container whose children the
	 * index constants address.
	 */
	private void openForm(JSONObject appData) {
		app = AppLaunch.launch();
		app.createApp(appData);
		app.activity().onPageClicked(0);
		app.idle();
		form = (ViewGroup) app.activity().findViewById(R.id.report_page_controls_container);
	}

	private View control(int index) {
		return form.getChildAt(index);
	}

	private EditText edit(int index) {
		return (EditText) control(index);
	}

	private CheckBox box(int index) {
		// A checkbox control wraps its box in a layout, so the box is looked up by id inside the
		// control.
		return (CheckBox) control(index).findViewById(R.id.report_page_checkbox);
	}

	private String toast() {
		// Null until a toast has been shown; the toast's view is read as a TextView to get its
		// text.
		return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	private void send() {
		app.activity().findViewById(R.id.report_page_send_btn).performClick();
		app.idle();
	}

	private JSONObject sentForm() {
		// Waits up to 10 s for exactly one posted form plus a toast, then returns that form.
		assertTrue(app.waitUntil(() -> backend.server().getPostedForms().size() == 1 && toast() != null, 10000));
		return backend.server().getPostedForms().get(0);
	}

	private void pickTime(int hour, int minute) {
		control(TIME).performClick();
		app.idle();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the time and confirms with the positive button, which writes the time into the
		// control as 14:30 for (14, 30).
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
	}

	private void fillMandatory() {
		// Gives valid values to the mandatory controls (check box, email, radio and time), so a
		// test can break one of them and see it flagged.
		box(CHECK).setChecked(true);
		edit(EMAIL).setText("me@example.com");
		((RadioGroup) control(RADIO).findViewById(R.id.report_control_radio_group)).check(2);
		pickTime(14, 30);
	}

	/** Takes a picture of the gallery for the photo control; returns the upload request to the web layer. */
	private JSONObject pickPhoto() throws Exception {
		// Clicking the caption starts a chooser for a result. The test answers it with the URI of
		// a 40 by 30 PNG file, as if the user had picked that file.
		control(PHOTO).findViewById(R.id.report_control_caption).performClick();
		app.idle();
		ShadowActivity.IntentForResult chooser = shadowOf(app.activity()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		File png = new File(backend.content(), "picked.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(app.activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		app.idle();
		List<JSONObject> requests = app.requests();
		// The newest request sent to the web layer must be the upload.
		JSONObject upload = requests.get(requests.size() - 1);
		assertEquals(20, upload.getInt("actionType"));
		return upload;
	}

	@Test
	public void showsTheHeaderOneControlPerActiveEntryAndTheSendButton() throws Exception {
		openForm(appData());
		List<String> texts = app.texts();
		assertTrue(texts.contains("Tell us"));
		// the logo with the name beside it
		assertEquals(View.VISIBLE, app.activity().findViewById(R.id.report_page_header_image).getVisibility());
		assertEquals("Tell us", ((TextView) app.activity().findViewById(R.id.report_page_name_text)).getText().toString());
		assertTrue(texts.contains("We answer within a day"));
		assertTrue(texts.contains("Send"));
		assertTrue(texts.contains("I agree"));
		assertTrue(texts.contains("Rating"));
		assertTrue(texts.contains("Size"));
		assertEquals("Your email", edit(EMAIL).getHint().toString());
		// the inactive entry has no control
		assertEquals(10, form.getChildCount());
		assertFalse(texts.contains("Hidden field"));
	}

	@Test
	public void sendsEveryControlsValueShowsSuccessAndClearsTheForm() throws Exception {
		openForm(appData());
		fillMandatory();
		edit(TEXT).setText("Hello");
		((Spinner) control(COMBO)).setSelection(2);
		Spinner country = (Spinner) control(COUNTRY);
		// Selects Israel by its shown label, without relying on its position in the list.
		for (int i = 0; i < country.getCount(); i++) {
			if ("Israel".equals(country.getItemAtPosition(i))) {
				country.setSelection(i);
			}
		}
		control(DATE).performClick();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, as in Calendar.
		datePicker.updateDate(2024, 2, 5);
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.1);
		here.setLongitude(34.8);
		here.setTime(System.currentTimeMillis());
		// A fresh GPS fix is fed in before the location box is ticked, so the control has a
		// position to record.
		shadowOf((LocationManager) app.activity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		box(LOC).performClick();
		JSONObject upload = pickPhoto();
		assertEquals("c_photo", upload.getJSONObject("data").getString("controlId"));
		assertTrue(upload.getJSONObject("data").getString("imageUri").startsWith("file:"));
		// Answering the upload request with a URL makes that URL the photo control's value.
		app.answerItems(upload.getInt("requestId"), new JSONObject().put("url", "http://127.0.0.1:18731/files/up.jpg"));

		assertEquals("14:30", ((TextView) control(TIME)).getText().toString());
		send();
		JSONObject posted = sentForm();
		assertEquals("form1", posted.getString("formId"));
		assertEquals("2", posted.getString("version"));
		JSONObject data = posted.getJSONObject("body").getJSONObject("formData");
		assertEquals(true, data.getBoolean("c_check"));
		assertEquals("me@example.com", data.getString("c_email"));
		assertEquals("Hello", data.getString("c_text"));
		// Radio and combo controls send the chosen option's value, not its label.
		assertEquals("b", data.getString("c_radio"));
		assertEquals("l", data.getString("c_combo"));
		assertEquals("IL", data.getString("c_country"));
		assertEquals(1709596800L, data.getLong("c_date"));
		// Time is sent as seconds since midnight: 14 × 3600 + 30 × 60 = 52200.
		assertEquals(14 * 3600 + 30 * 60, data.getInt("c_time"));
		assertEquals(32.1, data.getJSONObject("c_loc").getDouble("latitude"), 1e-9);
		assertEquals(34.8, data.getJSONObject("c_loc").getDouble("longitude"), 1e-9);
		assertEquals("http://127.0.0.1:18731/files/up.jpg", data.getString("c_photo"));
		// c_off is the inactive entry, so it is absent from the sent data.
		assertFalse(data.has("c_off"));

		assertEquals("Thanks!", toast());
		// A successful send resets every control: boxes unchecked, texts empty, the time back to
		// its label, spinners at position 0 and no photos.
		assertFalse(box(CHECK).isChecked());
		assertEquals("", edit(EMAIL).getText().toString());
		assertEquals("Time", ((TextView) control(TIME)).getText().toString());
		assertEquals(0, ((Spinner) control(COUNTRY)).getSelectedItemPosition());
		assertEquals(0, ((ViewGroup) control(PHOTO).findViewById(R.id.report_control_photo_img_container)).getChildCount());
	}

	@Test
	public void aMandatoryControlLeftEmptyIsFlaggedAndNothingIsSent() throws Exception {
		openForm(appData());
		fillMandatory();
		// Only the email is emptied, so any error must come from that control.
		edit(EMAIL).setText("");
		send();
		assertNotNull(edit(EMAIL).getError());
		assertEquals("Check Your email", edit(EMAIL).getError().toString());
		assertEquals("Please check the form", toast());
		// A condition that is always false just waits 300 ms, giving a stray post time to arrive
		// before the test checks that none did.
		app.waitUntil(() -> false, 300);
		assertTrue(backend.server().getPostedForms().isEmpty());
	}

	@Test
	public void aFailedSendShowsTheFailureAndKeepsTheForm() throws Exception {
		JSONObject appData = appData();
		// An unknown reportId on the first item makes the post fail.
		appData.getJSONArray("pages").getJSONObject(0).getJSONObject("meta").getJSONArray("items").getJSONObject(0).put("reportId", "unknown");
		openForm(appData);
		fillMandatory();
		send();
		assertTrue(app.waitUntil(() -> "Could not send".equals(toast()), 10000));
		// After a failed send the form keeps its values.
		assertTrue(box(CHECK).isChecked());
	}

	@Test
	public void aPageWhoseMetaHoldsNoItemsShowsNoForm() throws Exception {
		JSONObject appData = appData();
		// Empty meta means no items, so both the header and the send button's container are
		// hidden.
		appData.getJSONArray("pages").getJSONObject(0).put("meta", new JSONObject());
		openForm(appData);
		assertEquals(View.GONE, ((View) app.activity().findViewById(R.id.report_page_send_btn).getParent()).getVisibility());
		assertEquals(View.GONE, app.activity().findViewById(R.id.report_page_header_container).getVisibility());
	}

	/** Each mandatory control flags its own emptiness; an email must be one; optional empty controls send "". */
	@Test
	public void eachControlChecksItselfAndEmptyOptionalOnesSendNothing() throws Exception {
		openForm(appData());
		fillMandatory();

		box(CHECK).setChecked(false);
		send();
		assertNotNull(((TextView) control(CHECK).findViewById(R.id.report_page_checkbox_text)).getError());
		// Checking the box again clears the error on its label without another send.
		box(CHECK).setChecked(true);
		assertNull(((TextView) control(CHECK).findViewById(R.id.report_page_checkbox_text)).getError());

		edit(EMAIL).setText("not an email");
		send();
		assertNotNull(edit(EMAIL).getError());
		edit(EMAIL).setText("me@example.com");

		RadioGroup radio = (RadioGroup) control(RADIO).findViewById(R.id.report_control_radio_group);
		radio.clearCheck();
		send();
		assertEquals(View.VISIBLE, control(RADIO).findViewById(R.id.report_control_radio_error_img).getVisibility());
		// The radio group's error image hides as soon as an option is picked.
		radio.check(1);
		assertEquals(View.GONE, control(RADIO).findViewById(R.id.report_control_radio_error_img).getVisibility());

		// a picture whose upload failed can't be sent until a retry uploads it
		JSONObject upload = pickPhoto();
		// resultType 0 marks the upload as failed, which shows the retry button.
		app.exec("AppManager", "getItemsResult", new JSONObject().put("requestId", upload.getInt("requestId")).put("resultType", 0));
		View retry = control(PHOTO).findViewById(R.id.report_control_photo_retry);
		assertEquals(View.VISIBLE, retry.getVisibility());
		send();
		// While the photo is not uploaded, send is blocked and the caption is flagged.
		assertNotNull(((TextView) control(PHOTO).findViewById(R.id.report_control_caption)).getError());
		assertTrue(backend.server().getPostedForms().isEmpty());
		retry.performClick();
		app.idle();
		List<JSONObject> requests = app.requests();
		// Retry sends a new upload request, so the newest request is the one answered with the new
		// URL.
		app.answerItems(requests.get(requests.size() - 1).getInt("requestId"), new JSONObject().put("url", "http://127.0.0.1:18731/files/again.jpg"));
		assertEquals(View.GONE, retry.getVisibility());

		send();
		JSONObject data = sentForm().getJSONObject("body").getJSONObject("formData");
		assertEquals("g", data.getString("c_radio"));
		assertEquals("http://127.0.0.1:18731/files/again.jpg", data.getString("c_photo"));
		// Optional controls left empty are sent as an empty string, not left out.
		for (String optional : new String[] { "c_text", "c_combo", "c_country", "c_date", "c_loc" }) {
			assertEquals(optional, "", data.getString(optional));
		}
	}
}
