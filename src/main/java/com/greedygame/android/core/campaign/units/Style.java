package com.greedygame.android.core.campaign.units;

import java.io.Serializable;

/**
 * How a unit's frame is shown: the shade's opacity (0 to 1), whether a tap outside the video
 * closes it, and the orientation to lock.
 */
public class Style implements Serializable {

    public enum Orientation {
        PORT, LAND, ANY
    }

    private final float mOpacity;
    private final boolean mOutsideClose;
    private final Orientation mOrientation;

    public Style(float opacity, boolean outsideClose, Orientation orientation) {
        mOpacity = opacity;
        mOutsideClose = outsideClose;
        mOrientation = orientation;
    }

    public float getOpacity() {
        return mOpacity;
    }

    public boolean isOutsideClose() {
        return mOutsideClose;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }
}
