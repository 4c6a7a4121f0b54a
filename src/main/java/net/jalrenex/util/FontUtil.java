/*
 * Loads one typeface from the app assets on first use and hands out the same instance for Greek,
 * Hebrew and sans text; the other helpers set the face of a TextView.
 */
package net.jalrenex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Typeface helpers. One asset font (DejaVu Sans: Latin, polytonic Greek and pointed Hebrew) serves the Greek
 * and Hebrew texts; it is loaded once and cached.
 */
public class FontUtil {

    private static final String FONT_ASSET = "fonts/DejaVuSans.ttf";

    private static Typeface font;

    /**
     * Synchronized so two threads cannot both create the typeface; the cached instance lives as
     * long as the class.
     */
    private static synchronized Typeface getFont(Context ctx) {
        if (font == null) {
            font = Typeface.createFromAsset(ctx.getAssets(), FONT_ASSET);
        }
        return font;
    }

    public static Typeface getGreekFont(Context ctx) {
        return getFont(ctx);
    }

    public static Typeface getHebrewFont(Context ctx) {
        return getFont(ctx);
    }

    public static void setLayoutFont(Typeface tf, TextView tv) {
        tv.setTypeface(tf);
    }

    public static void setDefaultLayoutFont(TextView tv) {
        tv.setTypeface(Typeface.DEFAULT);
    }

    /** The sans asset font, bold when bold is true. */
    public static void setSansFont(Context ctx, boolean bold, TextView tv) {
        tv.setTypeface(getFont(ctx), bold ? Typeface.BOLD : Typeface.NORMAL);
    }
}
