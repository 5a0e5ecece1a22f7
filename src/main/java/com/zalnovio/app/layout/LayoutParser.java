/*
 * Turns a nested JSON description of colors into a flat map from generated keys to per-state color
 * appliers. parse walks the JSON tree through parseRecursice, building each key by joining object
 * names with underscores after a "clr" root. Any object with a "type" field is a leaf, handed to
 * the ColorParser registered for that type in mParsersMap. The parser reads the leaf's "data"
 * object once per state (default, clicked, selected, disabled, plus checked, which reuses the
 * selected data) and builds a LayoutApplier subclass tagged with the matching Android state
 * attribute. The shared helpers parseColor and parsePixelSize turn color strings and sizes into
 * ints and pixels, falling back to 0 and -1.
 */
package com.zalnovio.app.layout;

import android.graphics.Color;
import android.util.Log;

import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier.BorderColorApplier;
import com.zalnovio.app.layout.LayoutApplier.ColorApplier;
import com.zalnovio.app.layout.LayoutApplier.GradientBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.IconColorApplier;
import com.zalnovio.app.layout.LayoutApplier.SolidBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.TextColorApplier;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutParser {

    private static final String TAG              = LayoutParser.class.getName();
    private static final String TYPE             = "type";
    private static final String DATA             = "data";
    private static final String TYPE_TEXT        = "text";
    private static final String TYPE_ICON        = "icon";
    private static final String TYPE_BACKGROUND  = "background";
    private static final String TYPE_BORDER      = "border";
    private static final String TYPE_SERVER_ICON = "server_icon";
    private static final String KEY_SHADOW       = "shadow";
    private static final String KEY_COLOR        = "color";
    private static final String KEY_X            = "x";
    private static final String KEY_Y            = "y";
    private static final String KEY_BLUR         = "blur";
    private static final String KEY_DELIMETER     = "_"; 
    
    /**
     * State names used both as keys inside each leaf's data object and as keys of the per-state
     * maps that parse returns.
     */
    public static final String STATE_DEFAULT = "default";
    public static final String STATE_CLICKED = "clicked";
    public static final String STATE_SELECTED = "selected";
    public static final String STATE_CHECKED = "checked";
    public static final String STATE_DISABLED = "disabled";

    /**
     * Maps a leaf's type value to its parser; a leaf whose type has no entry here is skipped.
     */
    private HashMap<String, ColorParser> mParsersMap;
    /**
     * Result of the most recent parse call: the outer key is a generated path key such as
     * clr_header_title and the inner key is a state name. parse replaces it with a new map on each
     * call.
     */
    HashMap<String, HashMap<String, ColorApplier>> mColorAppliersMap;

    private static LayoutParser mInstance;

    private LayoutParser() {
        createParsersMap();
    }

    private void createParsersMap() {
        mParsersMap = new HashMap<String, ColorParser>();
        mParsersMap.put(TYPE_BACKGROUND, new BackgroundColorParser());
        mParsersMap.put(TYPE_BORDER, new BorderColorParser());
        mParsersMap.put(TYPE_TEXT, new TextColorParser());
        mParsersMap.put(TYPE_ICON, new IconColorParser());
        mParsersMap.put(TYPE_SERVER_ICON, new IconColorParser());
    }

    /**
     * The first call builds the single instance and its parser map; later calls return that same
     * object.
     */
    public static LayoutParser getInstance() {
        if (null == mInstance) {
            mInstance = new LayoutParser();
        }

        return mInstance;
    }

    /**
     * Starts the walk at the root prefix "clr", so a leaf at colors.header.title ends up under
     * "clr_header_title".
     */
    public HashMap<String, HashMap<String, ColorApplier>> parse(JSONObject colors) throws JSONException{
        mColorAppliersMap = new HashMap<String, HashMap<String,ColorApplier>>();
        parseRecursice(colors, "clr");
        return mColorAppliersMap;
    }

    /**
     * Depth-first walk in which every value at every level must be a JSON object; otherwise
     * getJSONObject throws and the whole parse aborts. Objects without a type field are treated as
     * groups and recursed into with the extended key.
     */
    private void parseRecursice(JSONObject colors, String colorKey) throws JSONException {
        Iterator iter = colors.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            JSONObject colorObj = colors.getJSONObject(key);
            String newColorKey = colorKey+KEY_DELIMETER+key;
            
            //If this JSONObject is a representation of color we should parse it
            if (colorObj.has(TYPE)) {
                String type = colorObj.optString(TYPE);
                // A type with no registered parser, or a leaf without a data object, leaves
                // colorAppliers null, so nothing is stored for this key.
                ColorParser colorParser = mParsersMap.get(type);
                HashMap<String, ColorApplier> colorAppliers = null;
                if (null != colorParser) {
                    JSONObject colorData = colorObj.optJSONObject(DATA);
                    if (null != colorData) {
                        colorAppliers = new HashMap<String, ColorApplier>();
                        
                        // A state is parsed only when data has an object under that state name;
                        // missing states simply get no entry.
                        parseState(STATE_DEFAULT, colorParser, colorData, colorAppliers);
                        parseState(STATE_CLICKED, colorParser, colorData, colorAppliers);
                        parseState(STATE_SELECTED, colorParser, colorData, colorAppliers);
                        parseState(STATE_DISABLED, colorParser, colorData, colorAppliers);
                       
                        //checked is treated as selected
                        JSONObject stateColor  = colorData.optJSONObject(STATE_SELECTED);
                        if (null != stateColor) {
                            // Parses the selected object a second time so that the checked applier
                            // carries state_checked instead of state_selected.
                            colorAppliers.put(STATE_CHECKED, colorParser.parse(stateColor, convertToStateInt(STATE_CHECKED)));
                        }
                    }
                }

                if (null != colorAppliers) {
                    // A leaf with a data object always stores a map, which is empty when no state
                    // object was present. A later leaf with the same joined key, such as "a_b" at
                    // the root and "b" inside "a", overwrites the earlier one.
                    mColorAppliersMap.put(newColorKey, colorAppliers);
                }

            } else {
                parseRecursice(colorObj, newColorKey);
            }
        }
    }
    
    /**
     * Adds the applier for one state when data holds an object under that state name. The parser
     * may return null for an object it rejects, and that null is still stored under the state.
     */
    private void parseState(String state,ColorParser colorParser,JSONObject colorObj, HashMap<String, ColorApplier> colorAppliers) throws JSONException {
        JSONObject stateColor  = colorObj.optJSONObject(state);
        if (null != stateColor) {
            colorAppliers.put(state, colorParser.parse(stateColor, convertToStateInt(state)));
        }
    }
    
    /**
     * Maps default to state_enabled, clicked to state_pressed, selected to state_selected and
     * checked to state_checked; any other name, including disabled, falls through to state_empty.
     */
    private int convertToStateInt(String  state) {
        return (state.equals(STATE_DEFAULT) ? android.R.attr.state_enabled:
        (state.equals(STATE_CLICKED) ? android.R.attr.state_pressed:
            (state.equals(STATE_SELECTED) ? android.R.attr.state_selected:
                (state.equals(STATE_CHECKED) ? android.R.attr.state_checked:android.R.attr.state_empty))));    
    }

    /**
     * Accepts colors with or without a leading #, so "ff0000" becomes "#ff0000" before
     * Color.parseColor. Blank input, or a string Color.parseColor rejects, yields 0; the rejected
     * case is logged first.
     */
    private int parseColor(String color) {
        if (!Utils.Strings.isBlankString(color)) {
            if (!color.startsWith("#")) {
                color = "#" + color;
            }
            try {
                return Color.parseColor(color);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Sizes ending in px are taken literally and must be whole numbers, so "3px" gives 3.0. Any
     * other string is read as a float in dp and passed to Utils.UI.convertDpToPx. Input that fails
     * to parse, such as "2.5px" or an empty string, is logged and gives -1.
     */
    public float parsePixelSize(String width) {
        float fWidth = -1;
        try {
            if (width.endsWith("px")){
                // px values are used as they are, without conversion
                fWidth = Integer.valueOf(width.substring(0, width.length() - 2)).intValue(); 
            }
            else {
                fWidth = Utils.UI.convertDpToPx(Float.valueOf(width));
            }
        } catch (java.lang.Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return fWidth;
    }

    /**
     * Builds one applier from a single state's JSON object and the Android state attribute it
     * applies to; returns null when the object lacks what the parser needs.
     */
    private interface ColorParser {
        ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException;
    }

    private class BackgroundColorParser implements ColorParser {

        private static final String KEY_LOCATION    = "location";
        private static final String KEY_ORIENTATION = "orientation";
        private static final String KEY_HORIZONTAL  = "horizontal";
        private static final String KEY_DIAGONAL    = "diagonal";
        private static final String KEY_DIAGONAL2   = "diagonal2";
        private static final String KEY_RADIAL      = "radial";

        private static final String BG_TYPE_SOLID    = "solid";
        private static final String BG_TYPE_GRADIENT = "gradient";

        @Override
        public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException {
            ColorApplier colorApplyer = null;
            // The state object's own type field picks solid or gradient; any other value returns
            // null.
            String backGroundType = colorJsonObj.optString(TYPE);
            if (BG_TYPE_SOLID.equals(backGroundType)) {
                colorApplyer = parseSolidMetaData(colorJsonObj, state);
            } else if (BG_TYPE_GRADIENT.equals(backGroundType)) {
                colorApplyer = parseGradientMetaData(colorJsonObj, state);
            }

            return colorApplyer;
        }

        private ColorApplier parseSolidMetaData(JSONObject colorData, int state) throws JSONException {
            SolidBgColorApplier colorApplyer = null;
            String color = colorData.optString(KEY_COLOR);
            // A solid background needs a non-empty color, or null is returned. An optional shadow
            // object adds shadow color, offsets and blur through the shared helpers, so a missing
            // shadow size becomes -1.
            if (!"".equals(color)) {
                JSONObject shadow = colorData.optJSONObject(KEY_SHADOW);
                if (null != shadow) {
                    int shadowColor = parseColor(shadow.optString(KEY_COLOR));
                    float x = parsePixelSize(shadow.optString(KEY_X));
                    float y = parsePixelSize(shadow.optString(KEY_Y));
                    float blur = parsePixelSize(shadow.optString(KEY_BLUR));
                    colorApplyer = new SolidBgColorApplier(parseColor(color), state, shadowColor, blur, x, y);
                }

                // Taken when no shadow object was given.
                if (null == colorApplyer) {
                    colorApplyer = new SolidBgColorApplier(parseColor(color), state);
                }
            }
            return colorApplyer;
        }

        private ColorApplier parseGradientMetaData(JSONObject colorData, int state) throws JSONException {
            // Gradients use throwing getters: a missing orientation or color array, or an item
            // without color or location, aborts the whole parse with JSONException.
            String orientationStr = colorData.getString(KEY_ORIENTATION);
            JSONArray colorsAndPositions = colorData.getJSONArray(KEY_COLOR);
            int length = colorsAndPositions.length();
            int[] gradientColors = new int[length];
            float[] gradientpositions = new float[length];
            // Item i supplies both a color and its stop location, so two items, "#ff0000" at 0 and
            // "#0000ff" at 1, yield colors [red, blue] and positions [0.0, 1.0].
            for (int i = 0; i < length; i++) {
                JSONObject singleItem = colorsAndPositions.getJSONObject(i);
                gradientColors[i] = parseColor(singleItem.getString(KEY_COLOR));
                gradientpositions[i] = (float) singleItem.getDouble(KEY_LOCATION);
            }

            // Any other orientation value is vertical.
            int orientation = GradientBgColorApplier.ORIENTATION_VERTICAL;
            if (KEY_HORIZONTAL.equals(orientationStr)) {
                orientation = GradientBgColorApplier.ORIENTATION_HORIZONTAL;
            } else if (KEY_DIAGONAL.equals(orientationStr)) {
                orientation = GradientBgColorApplier.ORIENTATION_DIAGONAL;
            } else if (KEY_DIAGONAL2.equals(orientationStr)) {
                orientation = GradientBgColorApplier.ORIENTATION_DIAGONAL2;
            } else if (KEY_RADIAL.equals(orientationStr)) {
                orientation = GradientBgColorApplier.ORIENTATION_RADIAL;
            }
            return new GradientBgColorApplier(gradientColors, gradientpositions, orientation, state);
        }
    }

    private class TextColorParser implements ColorParser {

        @Override
        public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException {
            if (null == colorJsonObj) {
                return null;
            }
            // Without a shadow object, blur, offsets and shadow color all stay -1 when passed to
            // TextColorApplier.
            float x = -1;
            float y = -1;
            float blur = -1;
            int shadowCol = -1;
            int col = parseColor(colorJsonObj.optString(KEY_COLOR));
            JSONObject shadow = colorJsonObj.optJSONObject(KEY_SHADOW);
            if (null != shadow) {
                shadowCol = parseColor(shadow.optString(KEY_COLOR));
                x = parsePixelSize(shadow.optString(KEY_X));
                y = parsePixelSize(shadow.optString(KEY_Y));
                blur = parsePixelSize(shadow.optString(KEY_BLUR));
            }
            return new TextColorApplier(col, blur, shadowCol, x, y, state);
        }
    }

    /**
     * Registered for both icon and server_icon; it needs a non-empty color string, else it returns
     * null.
     */
    private class IconColorParser implements ColorParser {
        @Override
        public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException {
            ColorApplier colorApplier = null;
            String color = colorJsonObj.optString(KEY_COLOR);
            if (!"".equals(color)) {
                colorApplier = new IconColorApplier(parseColor(color), state);
            }
            return colorApplier;
        }
    }

    class BorderColorParser implements ColorParser {

        /**
         * Sides in index order top, bottom, right, left; the colors and widths arrays handed to
         * BorderColorApplier follow the same order.
         */
        private final String[] KEY_BORDRES = { "top", "bottom", "right", "left" };
        private static final String KEY_WIDTH = "width";

        /**
         * Color marker for a side that has no border object.
         */
        static final int NO_BORDER = -1;

        @Override
        public ColorApplier parse(JSONObject colorJsonObj, int state) throws JSONException {
            if (null == colorJsonObj) {
                return null;
            }

            int[] colors = { NO_BORDER, NO_BORDER, NO_BORDER, NO_BORDER };
            float[] widths = { -1, -1, -1, -1 };
            for (int i = 0; i < 4; i++) {
                // isNull is true both when the side is absent and when it is JSON null, so either
                // case keeps NO_BORDER and width -1. A side that is present must have color and
                // width strings, or getString throws.
                if (!colorJsonObj.isNull(KEY_BORDRES[i])) {
                    JSONObject border = colorJsonObj.getJSONObject(KEY_BORDRES[i]);
                    colors[i] = parseColor(border.getString(KEY_COLOR));
                    widths[i] = parsePixelSize(border.getString(KEY_WIDTH));
                    // A computed width of exactly 1.0, as from "1px", is raised to 2.0; other
                    // widths, including -1 from a failed parse, pass through unchanged.
                    if (widths[i] == 1) {
                        widths[i] = widths[i] + 1;
                    }
                }
            }
            return new BorderColorApplier(colors, widths, state);
        }
    }

}
