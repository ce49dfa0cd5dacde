package com.greedygame.android.core.campaign.units;

import java.io.Serializable;

/**
 * One frame of a unit: the URL of its video and the Style it is shown with.
 */
public class FrameConfiguration implements Serializable {

    private final String mUrl;
    private final Style mStyle;

    public FrameConfiguration(String url, Style style) {
        mUrl = url;
        mStyle = style;
    }

    public String getUrl() {
        return mUrl;
    }

    public Style getStyle() {
        return mStyle;
    }
}
