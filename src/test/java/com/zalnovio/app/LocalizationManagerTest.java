/*
 * Sets the localization data on the LocalizationManager singleton and checks the results. {$Key}
 * references expand, with {name} parameters filled in. Plain keys return their raw text, unknown
 * keys return an empty string, and numbers use the dictionary's separators.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizationManagerTest {

    @Test
    public void looksUpStringsWithParametersAndFormatsNumbers() throws Exception {
        LocalizationManager lm = LocalizationManager.getInstance();
        lm.setLocalizationData(new JSONObject("{'isRtl':true,'stringsDictionary':{'_decimalSymbol':',','_digitGroupingSymbol':'.',"
                + "'SNumberDaysAgo':'{number} days ago','SShareMailPowerByBrand':'Powered by {brand}'}}"));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("number", "3");
        assertEquals("3 days ago", lm.getTranslatedString("{$SNumberDaysAgo}", params));
        // Three days plus 5 seconds before now gives 3 days ago through SNumberDaysAgo.
        assertEquals("3 days ago", Utils.DateTime.toTimeAgo(System.currentTimeMillis() / 1000 - 3 * 86400 - 5));
        assertEquals("Powered by {brand}", lm.getTranslatedString("SShareMailPowerByBrand", null));
        assertEquals("", lm.getTranslatedString("NoSuchKey", params));
        // With ',' as the decimal symbol and '.' for grouping, 1234.5 becomes 1.234,5.
        assertEquals("1.234,5", lm.formatNumber(1234.5f));
        assertTrue(lm.isRtl());
    }
}
