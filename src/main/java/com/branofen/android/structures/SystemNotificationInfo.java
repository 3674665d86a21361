package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.List;

/**
 * System message with the list of users who have seen it.
 */
public class SystemNotificationInfo {

    public String message = "";                 // system notification message
    /**
     * Holds the ids of users who have viewed the notification.
     */
    public List<String> viewer_list = new ArrayList<>();                // viewer list who view notification
    public Timestamp created_at = null;                   // created at

    public SystemNotificationInfo() {
    }
}
