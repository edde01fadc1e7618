/*
 * Static ad hooks with empty bodies: loadAd leaves the given layout untouched, reset changes no
 * state, and the private constructor prevents instances.
 */
package com.NorsaVel;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service: this app has none, so loadAd leaves the ad layout empty and reset
 * has nothing to drop.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void reset()
    {
    }
}
