package com.branofen.android.structures;

import com.google.firebase.Timestamp;

/**
 * Notification sent to one user.
 */
public class UserNotificationInfo {

    public String notification_id = "";                         // primary key
    public String user_id = "";                                 // receiver's id
    /**
     * Notification type code. Its meaning is not defined in this class.
     */
    public int type = 0;                                        // notification type
    public String sender_id = "";                               // sender id who sent notification
    public String sender_name = "";                             // sender name
    public String profile_photo_url = "";                       // url string of sender photo on the Storage
    public String message = "";                                 // notification message
    public String media_id = "";                                // media id
    public String media_url = "";                               // media url
    /**
     * Defaults to 0 when no media is attached.
     */
    public float media_ratio = 0;                               // media ratio
    /**
     * True when the notification concerns an event.
     */
    public boolean is_event = false;                            // whether this is for event
    public boolean is_read = false;                             // whether read or not
    public boolean is_deleted = false;                          // whether deleted or not
    public Timestamp created_at = null;                         // created at
    public Timestamp updated_at = null;

    public UserNotificationInfo() {
    }
}
