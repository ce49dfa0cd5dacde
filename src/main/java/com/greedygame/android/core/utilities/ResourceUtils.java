/*
 * Fetches colors and drawables by resource id, calling the Context methods from API 23 and 21 up
 * and the older Resources methods below those levels.
 */
package com.greedygame.android.core.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ResourceUtils {

    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        }
        return context.getResources().getDrawable(id);
    }
}
