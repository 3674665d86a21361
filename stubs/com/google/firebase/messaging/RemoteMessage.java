/*
 * Turns an intent's extras into a sender and string data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase Cloud Messaging's message: its sender or topic and its data. */
public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        mFrom = extras.getString("from");
        for (String key : extras.keySet()) {
            if (!key.equals("from") && extras.get(key) != null) {
                mData.put(key, String.valueOf(extras.get(key)));
            }
        }
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
