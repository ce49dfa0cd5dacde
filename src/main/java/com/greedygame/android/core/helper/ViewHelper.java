package com.greedygame.android.core.helper;

import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewHelper {

    /**
     * Ids from 1 up, below the range that aapt gives resources, so they never meet a layout's ids.
     */
    private static final AtomicInteger sNextViewId = new AtomicInteger(1);

    public static void generateViewId(View view) {
        view.setId(sNextViewId.getAndIncrement());
    }

    /**
     * Adds the child, first taking it out of any parent it still has.
     */
    public static void addViewSafe(View child, ViewGroup parent) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        parent.addView(child);
    }
}
