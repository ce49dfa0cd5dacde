/*
 * Builds one event as an ordered set of form fields and posts it over HTTP to the event endpoint.
 * The constructor puts the event name first, addParams and setUnitID add or overwrite keys, and
 * submit reads the endpoint then encodes and sends on a new thread, so fields must be set before
 * submit. Because keys keep their first insertion order, the body always starts with event.
 */
package com.greedygame.android.core.network.requests;

import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.RequestConstants;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event for the event endpoint, posted as a form: event, unit_id and the added params.
 */
public class EventRequest {

    private static final String TAG = "GGEvent";
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Insertion order decides field order in the body; putting an existing key replaces its value
     * but keeps its first position.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public EventRequest(RequestConstants.EventType eventType) {
        mParams.put("event", eventType.name());
    }

    public void addParams(String key, String value) {
        mParams.put(key, value);
    }

    public void setUnitID(String unitID) {
        mParams.put("unit_id", unitID);
    }

    /**
     * Sends the event on a thread of its own, so the screen never waits for the endpoint.
     */
    public void submit() {
        // Read on the calling thread before the sender starts, so the property as set at submit
        // time picks the endpoint.
        final String url = RequestConstants.getEventUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] body = encode().getBytes("UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    Logger.d(TAG, "Event sent to " + url + ": " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.d(TAG, "[ERROR] Event not sent to " + url + ": " + e);
                }
            }
        }, TAG).start();
    }

    private String encode() throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Only values are URL-encoded, keys go out as given; a null value becomes the text
            // null through String.valueOf, and a value a b is sent as a+b.
            form.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return form.toString();
    }
}
