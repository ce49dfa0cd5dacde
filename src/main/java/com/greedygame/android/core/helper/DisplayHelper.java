package com.greedygame.android.core.helper;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

public class DisplayHelper {

    private static DisplayMetrics sMetrics;

    /**
     * Black with the given opacity, 0 (clear) to 1 (solid).
     */
    public static int getOpacityHexColor(float opacity) {
        return Color.argb(Math.round(opacity * 255), 0, 0, 0);
    }

    /**
     * The border's opacity lies halfway between the frame's and solid, so it shows even on a
     * clear frame.
     */
    public static float getFrameBorderOpacity(float opacity) {
        return (opacity + 1) / 2;
    }

    public static void saveMetrics(Context context) {
        sMetrics = new DisplayMetrics();
        sMetrics.setTo(context.getResources().getDisplayMetrics());
    }

    public static DisplayMetrics getMetrics() {
        return sMetrics;
    }
}
