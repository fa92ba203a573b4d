package com.norlerex.ahmed;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** What the screens' parts need to know of the screen. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen's width in pixels when held in portrait: its shorter side. */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
