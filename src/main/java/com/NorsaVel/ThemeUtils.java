/*
 * Resolves theme attributes by calling obtainStyledAttributes with a one-entry array, reading
 * index 0 and recycling the TypedArray before returning.
 */
package com.NorsaVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    // Colour held by a theme attribute, 0 when the theme has none
    public static int getAttrColor(Context context, int attr)
    {
        return getAttrColor(context, attr, 0);
    }

    // Resource id held by a theme attribute, 0 when the theme has none
    public static int getAttrResourceId(Context context, int attr)
    {
        // The array holds one attribute, so its value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        // The TypedArray is recycled right after the read and must not be used afterwards.
        a.recycle();
        return id;
    }

    // The context with the given theme laid over its own
    public static Context getThemedContext(Context context, int themeId)
    {
        // The wrapper's theme is applied over the base context's theme, so attributes it sets win
        // and the others fall through.
        return new ContextThemeWrapper(context, themeId);
    }

    // The theme's primary text colour, black when it has none
    public static int getForegroundColor(Context context)
    {
        // 0xff000000 is opaque black in ARGB.
        return getAttrColor(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    // The theme's secondary text colour, the given colour when it has none
    public static int getSecondaryColor(Context context, int color)
    {
        return getAttrColor(context, android.R.attr.textColorSecondary, color);
    }

    // Colour held by a theme attribute, defaultColor when the theme has none
    private static int getAttrColor(Context context, int attr, int defaultColor)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
