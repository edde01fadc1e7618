/*
 * Looks up the app's display label: getAppNameId reads the label's string resource id, and
 * getAppName turns that id into text, falling back to the package manager's label when the id is
 * 0.
 */
package com.NorsaVel;

import android.content.Context;

/**
 * The app's name for the share text.
 */
public final class ListeningTextUtils
{
    private ListeningTextUtils()
    {
    }

    // String resource id of the app's label, 0 when the label is not a resource
    public static int getAppNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    // The app's label, from the given id or else from the package manager
    public static String getAppName(Context context, int nameId)
    {
        if (nameId != 0)
            return context.getString(nameId);
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
