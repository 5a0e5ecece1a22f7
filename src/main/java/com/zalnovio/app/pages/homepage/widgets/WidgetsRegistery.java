package com.zalnovio.app.pages.homepage.widgets;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Maps home page widget types to their widget fragments. The types are read from the
 * <widget type class> entries of res/xml/base_conduit_settings, beside the page types; each class
 * builds its fragment with a public static createInstance(JSONObject).
 */
public class WidgetsRegistery {

	private static final String TAG = "WidgetsRegistery";

	private static WidgetsRegistery sInstance;
	private HashMap<String, String> mWidgets = new HashMap<String, String>();

	public static WidgetsRegistery getInstance() {
		if (sInstance == null) {
			sInstance = new WidgetsRegistery();
		}

		return sInstance;
	}

	/**
	 * Reads the widget entries; running it again reads the same entries over the earlier ones.
	 */
	public void registerWidgets(Context context) {
		XmlResourceParser settingsXml = context.getResources().getXml(R.xml.base_conduit_settings);
		try {
			// Every widget tag in the file counts, wherever it is nested.
			for (int eventType = settingsXml.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = settingsXml.next()) {
				if (eventType == XmlResourceParser.START_TAG && settingsXml.getName().equals("widget")) {
					// A type listed twice keeps its last class.
					mWidgets.put(settingsXml.getAttributeValue(null, "type"), settingsXml.getAttributeValue(null, "class"));
				}
			}
		} catch (Exception e) {
			Utils.Log.e(TAG, "Error while reading the widget types: ", e);
		}
		// Reached after a parse error too, since the loop's exceptions are caught above.
		settingsXml.close();
	}

	/**
	 * Returns null for a type that is not registered or a widget that can't be built.
	 */
	public Fragment getWidgetFragment(String type, JSONObject widgetJson) {
		String className = mWidgets.get(type);
		if (className != null) {
			try {
				// The class name must be fully qualified; the static method is called with a null
				// receiver.
				return (Fragment) Class.forName(className).getMethod("createInstance", JSONObject.class)
						.invoke(null, widgetJson);
			} catch (Exception e) {
				// A wrong class, a missing method or a result that is not a Fragment all end here
				// and give null.
				Utils.Log.e(TAG, "Error while creating widget " + type + ": ", e);
			}
		}

		return null;
	}
}
