package com.zalnovio.app.pages;

import com.zalnovio.app.start.AppLaunch;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app data of the content-page tests (src/test/resources/content-pages/app.json: about us, blog, events,
 * call us, mail us, link and web module pages) and a way to open one of its pages as the navigation does.
 */
public class ContentPagesData {

	/**
	 * Reads the whole resource as one token ("\A" matches only at input start); an empty file
	 * makes next() throw, and a missing resource gives the Scanner a null stream.
	 */
	public static JSONObject appData() throws Exception {
		try (InputStream in = ContentPagesData.class.getResourceAsStream("/content-pages/app.json");
				Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	public static JSONObject page(JSONObject appData, String id) throws Exception {
		JSONArray pages = appData.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			// The first page with that id wins; ids are matched exactly.
			if (id.equals(pages.getJSONObject(i).getString("id"))) {
				return pages.getJSONObject(i);
			}
		}
		// An unknown id fails with the id as the message.
		throw new IllegalArgumentException(id);
	}

	/**
	 * Launches the app with the app data, then taps the page in the navigation (once the navigation has opened
	 * the first page) and lets the main looper run.
	 */
	public static AppLaunch launch(JSONObject appData, String id) throws Exception {
		AppLaunch app = AppLaunch.launch();
		app.createApp(appData);
		app.idle();
		JSONArray pages = appData.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			if (id.equals(pages.getJSONObject(i).getString("id"))) {
				// The tap goes by the page's position in the "pages" array, not by its id.
				app.activity().onPageClicked(i);
				app.idle();
				return app;
			}
		}
		throw new IllegalArgumentException(id);
	}
}
