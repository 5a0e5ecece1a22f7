/*
 * Maps page type strings to the classes that hold and display a page. registerPages must run
 * first: it reads page entries from two XML resources into a map, and the other methods then look
 * up a type there and load the named classes by reflection. A fixed menu type that is not
 * registered gets built-in handling, and a failed lookup yields null for page data and a
 * WebPageController for controllers.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.webmodule.WebModuleController;
import com.zalnovio.app.pages.webmodule.WebModulePageData;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class PagesRegistery {

    private static final String PAGE_TYPE_KEY = "type";
    /**
     * Handled specially only when no XML entry registers this type.
     */
    private static final String MENU_TYPE = "8901e95e-4dc9-411f-835a-0f18a7872122";

    /**
     * Class names as read from one XML page tag; an attribute missing from the tag is stored as
     * null.
     */
    private static class PageEntry {
        private String mControllerClassName;
        private String mDataClassName;
        private String mDataClassNameOld;

        private PageEntry(String controllerClassName, String dataClassName, String dataClassNameOld) {
            mControllerClassName = controllerClassName;
            mDataClassName = dataClassName;
            mDataClassNameOld = dataClassNameOld;
        }
    }

    private static PagesRegistery sInstance;
    /**
     * Keyed by type; a later entry for the same type replaces the earlier one.
     */
    private HashMap<String, PageEntry> mPages = new HashMap<String, PageEntry>();

    public static PagesRegistery getInstance() {
        if (sInstance == null) {
            sInstance = new PagesRegistery();
        }

        return sInstance;
    }

    public void registerPages(Context context) {
        // The base file is read first so the app-specific file can override its types.
        registerPagesByPackage(context, "base_conduit_settings");
        registerPagesByPackage(context, "conduit_settings");
    }

    private void registerPagesByPackage(Context context, String fileName) {
        // getIdentifier returns 0 when no such XML resource exists, and the file is then skipped.
        int settingsFileId = context.getResources().getIdentifier(fileName, "xml", context.getPackageName());
        if (settingsFileId != 0) {
            XmlResourceParser settingsXml = context.getResources().getXml(settingsFileId);

            try {
                // A parse or read error ends the loop for this file; entries already stored stay,
                // and the parser is still closed below.
                for (int eventType = settingsXml.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = settingsXml.next()) {
                    if (eventType == XmlResourceParser.START_TAG && settingsXml.getName().equals("page")) {
                        String type = settingsXml.getAttributeValue(null, PAGE_TYPE_KEY);
                        String controllerClassName = settingsXml.getAttributeValue(null, "controller-class");
                        String dataClassName = settingsXml.getAttributeValue(null, "data-class");
                        String dataClassNameOld = settingsXml.getAttributeValue(null, "data-class-old");
                        mPages.put(type, new PageEntry(controllerClassName, dataClassName, dataClassNameOld));
                    }
                }
            } catch (XmlPullParserException e) {
                
            } catch (IOException e) {
            }

            settingsXml.close();
        }
    }
    
    public Class<?> getPageDataClass(String type) {
        if (mPages.containsKey(type)) {
            try {
                // This returns the class named by data-class-old, while createPageData
                // instantiates the one named by data-class.
                return Class.forName(mPages.get(type).mDataClassNameOld);
            } catch (ClassNotFoundException e) {

            }
        } else if (MENU_TYPE.equals(type)) {
            // Registered types are checked first, so an XML entry for the menu type takes
            // precedence over this default.
            return WebModulePageData.class;
        }

        return null;
    }
    
    public IPageData createPageData(JSONObject pageDataJson) {
        // JSON without a type looks up the empty string, which matches only if a page tag
        // registered it.
        String type = pageDataJson.optString(PAGE_TYPE_KEY, "");
        if (mPages.containsKey(type)) {
            try {
                Class<?> pageDataClass = Class.forName(mPages.get(type).mDataClassName);
                @SuppressWarnings("unchecked")
                Constructor<IPageData> ctor = (Constructor<IPageData>) pageDataClass
                        .getConstructor(JSONObject.class);
                // The data class needs a public constructor taking a JSONObject; a missing class,
                // a missing constructor or a throwing constructor all make this method return
                // null.
                return ctor.newInstance(pageDataJson);
            } catch (Exception e) {
            }
        }

        return null;
    }

    public BasePageController getPageController(BasePageData pageData, Context context) {
        String type = pageData.getType();
        if (mPages.containsKey(type)) {
            try {
                Class<?> clazz = Class.forName(mPages.get(type).mControllerClassName);
                @SuppressWarnings("unchecked")
                Constructor<BasePageController> ctor = (Constructor<BasePageController>) clazz.getConstructor(BasePageData.class, Context.class);
                // The controller class needs a public (BasePageData, Context) constructor; on
                // failure the error is logged and the default controller below is returned.
                return ctor.newInstance(pageData, context);
            } catch (Exception e) {
                Utils.Log.e("PagesRegistry", "Error while creating controller: ", e);
            }
        } else if (MENU_TYPE.equals(type)) {
            // A page of the menu type is expected to be a WebModulePageData here; only a first tab
            // of type menulink gets a WebModuleController.
            WebModulePageData menuPageData = (WebModulePageData) pageData;
            if (menuPageData.getTab(0) != null
                    && "menulink".equals(menuPageData.getTab(0).getType())) {
                return new WebModuleController(pageData, context);
            }
        }

        return new WebPageController(pageData, context);
    }
}
