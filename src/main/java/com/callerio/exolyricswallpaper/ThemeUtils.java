package com.callerio.exolyricswallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources of the current theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttributeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** The resource the theme attribute names, 0 for none. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour: the foreground of a toolbar themed so. */
    static int getTextColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour, faded by the theme's alpha for disabled things: the shade of what is off. */
    static int getSecondaryColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
