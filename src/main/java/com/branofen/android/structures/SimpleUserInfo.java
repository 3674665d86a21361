package com.branofen.android.structures;

import com.google.firebase.Timestamp;

/**
 * A user id paired with a message and its time.
 */
public class SimpleUserInfo {

    public String user_id = "";                         // user's id who sent message
    public String message = "";                         // message
    public Timestamp created_at = null;                 // timestamp

    public SimpleUserInfo() {
    }
}
