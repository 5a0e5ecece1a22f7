/*
 * Robolectric test of LinkedIn sign-in as the web layer calls it through SocialPlugin. call runs
 * an action and returns its first message, which must be a success. The test drives the sign-in
 * activity's web view to its allow link, returns that activity's result to the main activity, and
 * then checks the status and profile reports. It then checks that the sign-in outlasts a new
 * launch and that logout ends it for later launches.
 */
package com.zalnovio.app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.zalnovio.app.R;
import com.zalnovio.app.start.AppLaunch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * LinkedIn sign-in as the web layer asks for it through the SocialPlugin.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedInSignInTest {

	/**
	 * Waits up to 5 seconds for an answer and requires the first message to be a success.
	 */
	private static JSONObject call(AppLaunch app, String action) {
		String callbackId = app.exec("SocialPlugin", action, "linkedin");
		assertTrue(app.waitUntil(() -> !app.messages(callbackId).isEmpty(), 5000));
		assertTrue(app.messages(callbackId).get(0).isSuccess());
		return app.messages(callbackId).get(0).getJSONObject();
	}

	private static boolean loggedIn(AppLaunch app) throws Exception {
		return call(app, "getLoginStatus").getBoolean("result");
	}

	@Test
	public void loginLogoutStatusAndUserInfoAreReportedToTheWebLayer() throws Exception {
		AppLaunch app = AppLaunch.launch();
		assertEquals(false, loggedIn(app));
		String info = app.exec("SocialPlugin", "getUserInfo", "linkedin");
		// Before sign-in, getUserInfo answers with a failure.
		assertFalse(app.messages(info).get(0).isSuccess());

		String login = app.exec("SocialPlugin", "login", "linkedin");
		Intent request = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
		assertEquals(LinkedinLoginAct.class.getName(), request.getComponent().getClassName());

		// the member allows the app on the sign-in page, which redirects to the callback URL
		LinkedinLoginAct loginAct = Robolectric.buildActivity(LinkedinLoginAct.class, request).setup().get();
		WebView web = (WebView) loginAct.findViewById(R.id.linkedin_login_web_view);
		// The decoded page holds a link. Because the pattern spans the whole text ((?s) lets .
		// cross lines), the result is only the first href value.
		String allow = Uri.decode(shadowOf(web).getLastLoadedUrl()).replaceFirst("(?s).*href=\"([^\"]*)\".*", "$1");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allow));
		assertTrue(loginAct.isFinishing());
		ShadowActivity result = shadowOf(loginAct);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		// Hands the result back as the framework does for startActivityForResult, which completes
		// the pending login call.
		shadowOf(app.activity()).receiveResult(request, result.getResultCode(), result.getResultIntent());

		assertTrue(app.waitUntil(() -> !app.messages(login).isEmpty(), 5000));
		assertTrue(app.messages(login).get(0).getJSONObject().getBoolean("result"));
		assertEquals(true, loggedIn(app));
		JSONObject profile = call(app, "getUserInfo").getJSONObject("profile");
		assertEquals("LinkedIn", profile.getString("firstName"));
		assertEquals("Member", profile.getString("lastName"));

		// the token is kept for the next start, and dropped by logout
		AppLaunch next = AppLaunch.launch();
		assertEquals(true, loggedIn(next));
		call(next, "logout");
		assertEquals(false, loggedIn(next));
		assertEquals(false, loggedIn(AppLaunch.launch()));
	}
}
