package com.greedygame.android.core.network;

public class RequestConstants {

    /**
     * System property that points the SDK at its event endpoint.
     */
    public static final String EVENT_URL_PROPERTY = "gg.event.url";
    public static final String DEFAULT_EVENT_URL = "http://127.0.0.1:8090/event";

    public enum EventType {
        GG_ADOPEN, GG_ADCLOSE
    }

    public static String getEventUrl() {
        return System.getProperty(EVENT_URL_PROPERTY, DEFAULT_EVENT_URL);
    }
}
