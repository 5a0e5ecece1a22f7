/*
 * Holds the app's current localization: a strings dictionary, decimal and grouping symbols, and a
 * right-to-left flag, all loaded from one JSON object by setLocalizationData. That method must run
 * before the lookup and formatting methods, since they read the fields it sets. Callers share one
 * lazily created instance.
 */
package com.zalnovio.app;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationManager {
	private static final String STRINGS_DICTIONARY = "stringsDictionary";
	private static final String DECIMAL_SYMBOL = "_decimalSymbol";
	private static final String DIGIT_GROUP_SYMBOL = "_digitGroupingSymbol";
	private static final String IS_RTL = "isRtl";

	private static LocalizationManager sInstance = null;

	private DecimalFormatSymbols mDecimalFormatSymbols;
	private JSONObject mStringsDictionary;
	private boolean mIsRtl;

	private LocalizationManager() {
	}

	public static LocalizationManager getInstance() {
		if (sInstance == null) {
			sInstance = new LocalizationManager();
		}

		return sInstance;
	}

	public void setLocalizationData(JSONObject localizationData)
			throws JSONException {
		mStringsDictionary = localizationData
				.getJSONObject(LocalizationManager.STRINGS_DICTIONARY);

		mDecimalFormatSymbols = new DecimalFormatSymbols();
		// Only the first character of each symbol string is used; an empty string makes charAt
		// throw.
		mDecimalFormatSymbols.setDecimalSeparator(mStringsDictionary.getString(
				LocalizationManager.DECIMAL_SYMBOL).charAt(0));
		mDecimalFormatSymbols
				.setGroupingSeparator(mStringsDictionary.getString(
						LocalizationManager.DIGIT_GROUP_SYMBOL).charAt(0));

		// isRtl is read from the top level of the JSON, not from the strings dictionary.
		mIsRtl = localizationData.getBoolean(LocalizationManager.IS_RTL);
	}

	public String getTranslatedString(String key,
			HashMap<String, String> params) {
		String result;

		// Remove prefix and suffix
		if (key != null && key.startsWith("{$") && key.endsWith("}")) {
			// For example "{$title}" becomes "title"; a key without both markers is looked up as
			// given.
			key = key.substring(2, key.length() - 1);
		}

		// Extract string
		result = mStringsDictionary.optString(key);

		// Build string
		if (result != null && params != null) {
			// Each placeholder written as {name} is replaced by its value; for example, params
			// count→3 turns "{count} items" into "3 items".
			for (String curKey : params.keySet()) {
				result = result.replace("{" + curKey + "}",
						params.get(curKey));
			}
		}

		return result;
	}

	public String formatNumber(float number) {
		// The pattern groups digits by three and keeps up to three fraction digits, so 1234.5 with
		// "," grouping and "." decimal prints "1,234.5", and with the symbols swapped prints
		// "1.234,5".
		NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###",
				mDecimalFormatSymbols);
		return formatter.format(number);
	}

	public String formatNumber(int number) {
		NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###",
				mDecimalFormatSymbols);
		return formatter.format(number);
	}

	public boolean isRtl() {
		return mIsRtl;
	}
}
