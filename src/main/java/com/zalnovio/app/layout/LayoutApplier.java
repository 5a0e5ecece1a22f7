package com.zalnovio.app.layout;

import android.content.res.ColorStateList;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Colours views by their String tags. A tag holds space separated tokens: colour keys made by
 * LayoutParser ("clr_" + path, e.g. "clr_contTypeA_bg clr_contTypeA_brdr") and an optional
 * "round_edges_a_b_c_d" token giving the corner radii in dp (top-left, top-right, bottom-right,
 * bottom-left). Background and border keys make the view's background, one layer each, as a state
 * list; text keys colour a TextView and icon keys tint an ImageView, per state as well. Keys that
 * are not in the map are skipped.
 */
public class LayoutApplier {

    private static final String ROUND_EDGES_PREFIX = "round_edges_";
    private static final String ROUND_EDGES_DELIMETER = "_";

    /**
     * The order in which states go into a state list: the first matching entry wins, and the
     * default state comes last so it covers every other state of the view.
     */
    private static final String[] STATES_ORDER = { LayoutParser.STATE_CLICKED, LayoutParser.STATE_SELECTED,
            LayoutParser.STATE_CHECKED, LayoutParser.STATE_DISABLED, LayoutParser.STATE_DEFAULT };

    private static LayoutApplier mInstance;

    /**
     * Colour key, then state name, to applier; set as a whole by setColorAppliersMap.
     */
    private HashMap<String, HashMap<String, ColorApplier>> mColorAppliersMap = new HashMap<String, HashMap<String, ColorApplier>>();

    private LayoutApplier() {
    }

    public static LayoutApplier getInstance() {
        if (null == mInstance) {
            mInstance = new LayoutApplier();
        }

        return mInstance;
    }

    /**
     * @param colorAppliersMap colour key to (state name to applier); appliers may be null
     */
    public void setColorAppliersMap(HashMap<String, HashMap<String, ColorApplier>> colorAppliersMap) {
        // Null becomes an empty map, so lookups never need a null check on the map.
        mColorAppliersMap = colorAppliersMap != null ? colorAppliersMap : new HashMap<String, HashMap<String, ColorApplier>>();
    }

    /**
     * Colours the view and all views below it by their tags. A null view is ignored.
     */
    public void applyColors(View view) {
        if (null == view) {
            return;
        }
        Object tag = view.getTag();
        // Other tag types are left alone, but the view's children are still coloured.
        if (tag instanceof String) {
            applyTag(view, (String) tag);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyColors(group.getChildAt(i));
            }
        }
    }

    /**
     * Returns the default state colour of a colour key (background, text, icon or border colour,
     * whatever the key holds), or transparent when the key or its default state is missing.
     */
    public int getDefaultBgColorForTag(String tag) {
        // tag here is one colour key, not a view tag of several tokens.
        ColorApplier applier = getApplier(mColorAppliersMap.get(tag), LayoutParser.STATE_DEFAULT);
        return applier != null ? applier.getColor() : android.graphics.Color.TRANSPARENT;
    }

    /**
     * Returns the default background colour named by the view's tag, or transparent when it names
     * none.
     */
    public int getDefaultBgColorForView(View view) {
        if (view != null && view.getTag() instanceof String) {
            // The first token whose key has a background default wins; keys with no default state
            // are passed over.
            for (String token : splitTag((String) view.getTag())) {
                ColorApplier applier = getApplier(mColorAppliersMap.get(token), LayoutParser.STATE_DEFAULT);
                if (applier instanceof BackgroundColorApplier) {
                    return applier.getColor();
                }
            }
        }
        return android.graphics.Color.TRANSPARENT;
    }

    /**
     * Sets a divider that fades out from the default colour of the key as the view's background.
     */
    @SuppressWarnings("deprecation")
    public void setListDividerForTag(View view, String tag, boolean isRtl) {
        if (view != null) {
            // The key's default colour, transparent when it has none.
            view.setBackgroundDrawable(Utils.UI.createDrawableForScreenDivider(getDefaultBgColorForTag(tag), isRtl));
        }
    }

    @SuppressWarnings("deprecation")
    private void applyTag(View view, String tag) {
        HashMap<String, ColorApplier> background = null;
        HashMap<String, ColorApplier> border = null;
        HashMap<String, ColorApplier> text = null;
        HashMap<String, ColorApplier> icon = null;
        float[] radii = null;

        for (String token : splitTag(tag)) {
            if (token.startsWith(ROUND_EDGES_PREFIX)) {
                // A malformed token gives null, square corners; a later round_edges token
                // overrides an earlier one.
                radii = parseRadii(view, token.substring(ROUND_EDGES_PREFIX.length()));
                continue;
            }
            // Unknown keys give null and match no kind; of two keys of one kind the later wins.
            HashMap<String, ColorApplier> appliers = mColorAppliersMap.get(token);
            ColorApplier any = getAnyApplier(appliers);
            if (any instanceof BackgroundColorApplier) {
                background = appliers;
            } else if (any instanceof BorderColorApplier) {
                border = appliers;
            } else if (any instanceof TextColorApplier) {
                text = appliers;
            } else if (any instanceof IconColorApplier) {
                icon = appliers;
            }
        }

        // Radii alone change nothing, and a view with no background or border key keeps its
        // background.
        if (background != null || border != null) {
            view.setBackgroundDrawable(createBackground(background, border, radii));
        }
        // Text keys on other views and icon keys on non-ImageViews are ignored.
        if (text != null && view instanceof TextView) {
            applyTextColors((TextView) view, text);
        }
        if (icon != null && view instanceof ImageView) {
            applyIconColors((ImageView) view, icon);
        }
    }

    private Drawable createBackground(HashMap<String, ColorApplier> background, HashMap<String, ColorApplier> border, float[] radii) {
        StateListDrawable states = new StateListDrawable();
        for (String state : STATES_ORDER) {
            ColorApplier bg = getApplier(background, state);
            ColorApplier brdr = getApplier(border, state);
            if (bg == null && brdr == null) {
                continue;
            }
            // The state attribute comes from the applier, the background's when both are set.
            int stateAttr = (bg != null ? bg : brdr).getState();
            // A state given for one of the two layers only keeps the default of the other
            if (bg == null) {
                bg = getApplier(background, LayoutParser.STATE_DEFAULT);
            }
            if (brdr == null) {
                brdr = getApplier(border, LayoutParser.STATE_DEFAULT);
            }
            // The casts rest on applyTag having sorted each key's map by its applier kind.
            states.addState(new int[] { stateAttr }, createLayers((BackgroundColorApplier) bg, (BorderColorApplier) brdr, radii));
            if (LayoutParser.STATE_DEFAULT.equals(state)) {
                // the default also stands for any state that no entry names (e.g. a disabled view)
                states.addState(new int[0], createLayers((BackgroundColorApplier) bg, (BorderColorApplier) brdr, radii));
            }
        }
        return states;
    }

    private Drawable createLayers(BackgroundColorApplier bg, BorderColorApplier brdr, float[] radii) {
        // At least one is non-null: createBackground skips states with neither.
        if (bg == null) {
            return brdr.createDrawable(radii);
        }
        if (brdr == null) {
            return bg.createDrawable(radii);
        }
        // The border layer is drawn over the background.
        return new LayerDrawable(new Drawable[] { bg.createDrawable(radii), brdr.createDrawable(radii) });
    }

    private void applyTextColors(TextView textView, HashMap<String, ColorApplier> appliers) {
        textView.setTextColor(createColorStateList(appliers));
        TextColorApplier shadowSource = (TextColorApplier) getApplier(appliers, LayoutParser.STATE_DEFAULT);
        // Shadows come from the default state, else any state; per-state shadows are not used.
        if (shadowSource == null) {
            shadowSource = (TextColorApplier) getAnyApplier(appliers);
        }
        // Not null: the key was sorted as text by a non-null applier.
        if (shadowSource.hasShadow()) {
            // Blur at least 0.1, since a zero radius removes the shadow layer.
            textView.setShadowLayer(Math.max(shadowSource.mBlur, 0.1f), shadowSource.mX, shadowSource.mY, shadowSource.mShadowColor);
        }
    }

    private void applyIconColors(ImageView imageView, HashMap<String, ColorApplier> appliers) {
        // API 21 and up tint per state; older versions get one colour filter from the default
        // state, else any.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageTintList(createColorStateList(appliers));
            // SRC_ATOP keeps the icon's alpha and replaces its colour.
            imageView.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
        } else {
            ColorApplier applier = getApplier(appliers, LayoutParser.STATE_DEFAULT);
            imageView.setColorFilter((applier != null ? applier : getAnyApplier(appliers)).getColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private ColorStateList createColorStateList(HashMap<String, ColorApplier> appliers) {
        ArrayList<int[]> specs = new ArrayList<int[]>();
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Used for the catch-all entry when there is no default state.
        ColorApplier fallback = getAnyApplier(appliers);
        for (String state : STATES_ORDER) {
            ColorApplier applier = getApplier(appliers, state);
            if (applier != null) {
                specs.add(new int[] { applier.getState() });
                colors.add(applier.getColor());
                if (LayoutParser.STATE_DEFAULT.equals(state)) {
                    fallback = applier;
                }
            }
        }
        // Catch-all last: for clicked and default appliers the specs are [clicked attr], [default
        // attr], then [].
        specs.add(new int[0]);
        colors.add(fallback.getColor());

        int[] colorsArr = new int[colors.size()];
        for (int i = 0; i < colorsArr.length; i++) {
            colorsArr[i] = colors.get(i);
        }
        return new ColorStateList(specs.toArray(new int[specs.size()][]), colorsArr);
    }

    private static ColorApplier getApplier(HashMap<String, ColorApplier> appliers, String state) {
        return appliers != null ? appliers.get(state) : null;
    }

    /**
     * The default state's applier, else any non-null one: all appliers of a key are of one kind.
     */
    private static ColorApplier getAnyApplier(HashMap<String, ColorApplier> appliers) {
        ColorApplier applier = getApplier(appliers, LayoutParser.STATE_DEFAULT);
        if (applier == null && appliers != null) {
            for (ColorApplier value : appliers.values()) {
                if (value != null) {
                    return value;
                }
            }
        }
        return applier;
    }

    private static String[] splitTag(String tag) {
        // Leading and trailing spaces are trimmed and runs of whitespace split once.
        return tag.trim().split("\\s+");
    }

    /**
     * "4_4_4_4" gives the radii in dp of the corners top-left, top-right, bottom-right and
     * bottom-left; a malformed value gives no rounding.
     */
    private static float[] parseRadii(View view, String values) {
        // "4_4_0_0" gives four parts; "4_4" or "4_4_4_" (split drops the trailing empty part)
        // gives null.
        String[] parts = values.split(ROUND_EDGES_DELIMETER);
        if (parts.length != 4) {
            return null;
        }
        float[] radii = new float[8];
        try {
            for (int i = 0; i < 4; i++) {
                // At density 2, 4 dp gives 8 px.
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(parts[i]),
                        view.getResources().getDisplayMetrics());
                // Two values per corner, x then y radius, in the order GradientDrawable and
                // RoundRectShape take.
                radii[2 * i] = px;
                radii[2 * i + 1] = px;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return radii;
    }

    /**
     * One colour of one state of a colour key.
     */
    public abstract static class ColorApplier {

        protected final int mState;

        protected ColorApplier(int state) {
            mState = state;
        }

        /**
         * @return the android.R.attr state this colour is used in
         */
        public int getState() {
            return mState;
        }

        /**
         * @return the main colour of this applier
         */
        public abstract int getColor();
    }

    /**
     * A colour that makes a view background.
     */
    public abstract static class BackgroundColorApplier extends ColorApplier {

        protected BackgroundColorApplier(int state) {
            super(state);
        }

        /**
         * @param radii the corner radii (8 values) or null for square corners
         */
        public abstract Drawable createDrawable(float[] radii);
    }

    public static class SolidBgColorApplier extends BackgroundColorApplier {

        private final int mColor;
        private final boolean mHasShadow;
        private final int mShadowColor;
        private final float mBlur;
        private final float mX;
        private final float mY;

        public SolidBgColorApplier(int color, int state) {
            super(state);
            mColor = color;
            mHasShadow = false;
            mShadowColor = 0;
            mBlur = 0;
            mX = 0;
            mY = 0;
        }

        public SolidBgColorApplier(int color, int state, int shadowColor, float blur, float x, float y) {
            super(state);
            mColor = color;
            mHasShadow = true;
            mShadowColor = shadowColor;
            // A negative blur is treated as none.
            mBlur = Math.max(blur, 0);
            mX = x;
            mY = y;
        }

        @Override
        public int getColor() {
            return mColor;
        }

        @Override
        public Drawable createDrawable(float[] radii) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(mColor);
            if (radii != null) {
                shape.setCornerRadii(radii);
            }
            if (!mHasShadow) {
                return shape;
            }
            // The shadow is the same shape moved by (x, y) and blurred, under the coloured shape;
            // both leave room for the blur on every side.
            ShapeDrawable shadow = new ShapeDrawable(radii != null ? new RoundRectShape(radii, null, null) : new RectShape());
            shadow.getPaint().setColor(mShadowColor);
            if (mBlur > 0) {
                // With zero blur the shadow is drawn sharp, without a mask filter.
                shadow.getPaint().setMaskFilter(new BlurMaskFilter(mBlur, BlurMaskFilter.Blur.NORMAL));
            }
            LayerDrawable layers = new LayerDrawable(new Drawable[] { shadow, shape });
            int x = Math.round(mX);
            int y = Math.round(mY);
            // Offsets and blur are rounded to whole pixels, so values under 0.5 shift nothing.
            int blur = Math.round(mBlur);
            // Example x 3, y -2, blur 4: shadow insets 7, 4, 4, 6 and shape 4, 6, 7, 4 (left, top,
            // right, bottom), so the shadow sits 3 right and 2 up.
            layers.setLayerInset(0, Math.max(0, x) + blur, Math.max(0, y) + blur, Math.max(0, -x) + blur, Math.max(0, -y) + blur);
            layers.setLayerInset(1, Math.max(0, -x) + blur, Math.max(0, -y) + blur, Math.max(0, x) + blur, Math.max(0, y) + blur);
            return layers;
        }
    }

    public static class GradientBgColorApplier extends BackgroundColorApplier {

        public static final int ORIENTATION_VERTICAL = 0;
        public static final int ORIENTATION_HORIZONTAL = 1;
        public static final int ORIENTATION_DIAGONAL = 2;
        public static final int ORIENTATION_DIAGONAL2 = 3;
        public static final int ORIENTATION_RADIAL = 4;

        private final int[] mColors;
        private final float[] mPositions;
        private final int mOrientation;

        /**
         * @param orientation 0 top to bottom, 1 left to right, 2 top-left to bottom-right, 3
         *            bottom-left to top-right, 4 radial from the centre
         */
        public GradientBgColorApplier(int[] colors, float[] positions, int orientation, int state) {
            super(state);
            if (colors.length < 2) {
                // a gradient needs two colours: a single one is drawn flat
                int color = colors.length == 1 ? colors[0] : android.graphics.Color.TRANSPARENT;
                colors = new int[] { color, color };
                // Positions are dropped as they would not match the two colours.
                positions = null;
            }
            mColors = colors;
            mPositions = positions;
            mOrientation = orientation;
        }

        @Override
        public int getColor() {
            // A gradient reports its first colour, e.g. for a divider made from its key.
            return mColors[0];
        }

        @Override
        public Drawable createDrawable(float[] radii) {
            ShapeDrawable shape = new ShapeDrawable(radii != null ? new RoundRectShape(radii, null, null) : new RectShape());
            // The shader is made for the shape's drawn size, so the gradient spans it whatever the
            // bounds.
            shape.setShaderFactory(new ShapeDrawable.ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    switch (mOrientation) {
                    case ORIENTATION_HORIZONTAL:
                        return new LinearGradient(0, 0, width, 0, mColors, mPositions, Shader.TileMode.CLAMP);
                    case ORIENTATION_DIAGONAL:
                        return new LinearGradient(0, 0, width, height, mColors, mPositions, Shader.TileMode.CLAMP);
                    case ORIENTATION_DIAGONAL2:
                        return new LinearGradient(0, height, width, 0, mColors, mPositions, Shader.TileMode.CLAMP);
                    case ORIENTATION_RADIAL:
                        // Radius at least 1, since RadialGradient rejects a radius that is not
                        // positive.
                        return new RadialGradient(width / 2f, height / 2f, Math.max(Math.max(width, height) / 2f, 1f), mColors,
                                mPositions, Shader.TileMode.CLAMP);
                    // Any unknown orientation is drawn top to bottom.
                    default:
                        return new LinearGradient(0, 0, 0, height, mColors, mPositions, Shader.TileMode.CLAMP);
                    }
                }
            });
            return shape;
        }
    }

    public static class TextColorApplier extends ColorApplier {

        private final int mColor;
        private final float mBlur;
        private final int mShadowColor;
        private final float mX;
        private final float mY;

        /**
         * Shadow values of -1 all round mean no shadow.
         */
        public TextColorApplier(int color, float blur, int shadowColor, float x, float y, int state) {
            super(state);
            mColor = color;
            mBlur = blur;
            mShadowColor = shadowColor;
            mX = x;
            mY = y;
        }

        @Override
        public int getColor() {
            return mColor;
        }

        boolean hasShadow() {
            // Only all four at -1 means no shadow; e.g. blur -1 with any other value set still
            // draws one, the blur then raised to 0.1.
            return !(mBlur == -1 && mShadowColor == -1 && mX == -1 && mY == -1);
        }
    }

    public static class IconColorApplier extends ColorApplier {

        private final int mColor;

        public IconColorApplier(int color, int state) {
            super(state);
            mColor = color;
        }

        @Override
        public int getColor() {
            return mColor;
        }
    }

    /**
     * Borders of the sides top, bottom, right and left; a side whose width is not positive has no
     * border.
     */
    public static class BorderColorApplier extends ColorApplier {

        private final int[] mColors;
        private final float[] mWidths;

        /**
         * Both arrays are indexed top, bottom, right, left and need four entries to be drawn.
         */
        public BorderColorApplier(int[] colors, float[] widths, int state) {
            super(state);
            mColors = colors;
            mWidths = widths;
        }

        @Override
        public int getColor() {
            // Sides are tried in order top, bottom, right, left; no positive width gives
            // transparent.
            for (int i = 0; i < mWidths.length; i++) {
                if (mWidths[i] > 0) {
                    return mColors[i];
                }
            }
            return android.graphics.Color.TRANSPARENT;
        }

        public Drawable createDrawable(float[] radii) {
            return new BorderDrawable(mColors, mWidths, radii);
        }
    }

    /**
     * Draws the four sides as bands along the edges; with rounded corners the outline is one stroke
     * in the colour and width of the first side that has a border.
     */
    private static class BorderDrawable extends Drawable {

        private static final int TOP = 0;
        private static final int BOTTOM = 1;
        private static final int RIGHT = 2;
        private static final int LEFT = 3;

        private final int[] mColors;
        private final float[] mWidths;
        private final float[] mRadii;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BorderDrawable(int[] colors, float[] widths, float[] radii) {
            mColors = colors;
            mWidths = widths;
            mRadii = radii;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            if (mRadii != null) {
                for (int i = 0; i < mWidths.length; i++) {
                    if (mWidths[i] > 0) {
                        mPaint.setStyle(Paint.Style.STROKE);
                        mPaint.setStrokeWidth(mWidths[i]);
                        mPaint.setColor(mColors[i]);
                        RectF outline = new RectF(b);
                        // Inset by half the width, as the stroke is centred on the path: a 2 px
                        // border moves in 1 px and stays inside the bounds.
                        outline.inset(mWidths[i] / 2, mWidths[i] / 2);
                        Path path = new Path();
                        path.addRoundRect(outline, mRadii, Path.Direction.CW);
                        canvas.drawPath(path, mPaint);
                        break;
                    }
                }
                return;
            }
            mPaint.setStyle(Paint.Style.FILL);
            // Bands overlap at the corners; drawn in this order, the left and right sides cover
            // them.
            drawSide(canvas, TOP, b.left, b.top, b.right, b.top + mWidths[TOP]);
            drawSide(canvas, BOTTOM, b.left, b.bottom - mWidths[BOTTOM], b.right, b.bottom);
            drawSide(canvas, RIGHT, b.right - mWidths[RIGHT], b.top, b.right, b.bottom);
            drawSide(canvas, LEFT, b.left, b.top, b.left + mWidths[LEFT], b.bottom);
        }

        private void drawSide(Canvas canvas, int side, float left, float top, float right, float bottom) {
            if (mWidths[side] > 0) {
                mPaint.setColor(mColors[side]);
                canvas.drawRect(left, top, right, bottom, mPaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent, since the middle is left undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
