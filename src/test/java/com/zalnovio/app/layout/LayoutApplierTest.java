/*
 * Loads a colour map through LayoutParser into the LayoutApplier singleton, then checks that
 * applyColors walks a view tree and styles each view by the space-separated tokens in its tag. A
 * token such as clr_cont_bg selects entry bg of group cont; background and border entries on one
 * view become the two layers of a LayerDrawable in each state of a StateListDrawable;
 * round_edges_4_4_4_4 sets the corner radii in dp. Text entries set per-state text colours, icon
 * entries tint images, and the default-colour lookups answer by tag or by view.
 */
package com.zalnovio.app.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutApplierTest {

    /**
     * One group, cont, with one entry of each type; the clicked colour is written without '#', yet
     * the test expects it as 0xff445566, so both forms parse.
     */
    private static final String COLORS = "{'cont':{"
            + "'bg':{'type':'background','data':{'default':{'type':'solid','color':'#112233'},'clicked':{'type':'solid','color':'445566'}}},"
            + "'brdr':{'type':'border','data':{'default':{'top':{'color':'#ff0000','width':'3px'}}}},"
            + "'txt':{'type':'text','data':{'default':{'color':'#010203'},'selected':{'color':'#0a0b0c'}}},"
            + "'icn':{'type':'icon','data':{'default':{'color':'#00ff00'}}}}}";

    @Test
    public void coloursViewsByTagAndState() throws Exception {
        LayoutApplier applier = LayoutApplier.getInstance();
        applier.setColorAppliersMap(LayoutParser.getInstance().parse(new JSONObject(COLORS)));

        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        // Three tokens on one view: background, border and rounded corners of 4 dp each.
        root.setTag("clr_cont_bg clr_cont_brdr round_edges_4_4_4_4");
        TextView text = new TextView(context);
        text.setTag("clr_cont_txt");
        ImageView icon = new ImageView(context);
        // Leading and trailing spaces and an unknown token must not stop the icon entry from
        // applying.
        icon.setTag(" clr_cont_icn clr_unknown ");
        root.addView(text);
        root.addView(icon);
        applier.applyColors(root);
        // A null root is passed to check that it is accepted without throwing.
        applier.applyColors(null);

        // background and border are layers of one state list; the clicked state has its own colour
        StateListDrawable bg = (StateListDrawable) root.getBackground();
        LayerDrawable layers = (LayerDrawable) bg.getCurrent();
        assertEquals(2, layers.getNumberOfLayers());
        GradientDrawable fill = (GradientDrawable) layers.getDrawable(0);
        assertEquals(0xff112233, fill.getColor().getDefaultColor());
        // Each corner is 4 dp, scaled by the display density, and GradientDrawable keeps x and y
        // radii for all four corners, so eight values; at density 1 each is 4 px.
        float r = 4 * context.getResources().getDisplayMetrics().density;
        assertArrayEquals(new float[] { r, r, r, r, r, r, r, r }, fill.getCornerRadii(), 0.01f);
        // Pressing the view makes the state list pick the clicked layers, which carry their own
        // fill colour.
        root.setPressed(true);
        fill = (GradientDrawable) ((LayerDrawable) bg.getCurrent()).getDrawable(0);
        assertEquals(0xff445566, fill.getColor().getDefaultColor());

        // text per state, icons tinted
        assertEquals(0xff010203, text.getCurrentTextColor());
        // The selected state has its own text colour, separate from the default.
        assertEquals(0xff0a0b0c, text.getTextColors().getColorForState(new int[] { android.R.attr.state_selected }, 0));
        assertEquals(0xff00ff00, icon.getImageTintList().getDefaultColor());

        // The default-colour lookup also answers for a text entry, returning that entry's default
        // colour; an unknown tag gives 0.
        assertEquals(0xff010203, applier.getDefaultBgColorForTag("clr_cont_txt"));
        assertEquals(0, applier.getDefaultBgColorForTag("clr_missing"));
        assertEquals(0xff112233, applier.getDefaultBgColorForView(root));
        // A text entry sets only text colours, leaving the view without a background.
        assertTrue(text.getBackground() == null);
    }
}
