/*
 * Records a blocked account's user id and Firebase creation time, defaulting to empty and null.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

public class BlockedAccountInfo {
    public String user_id;
    public Timestamp created_at;

    // constructor
    public BlockedAccountInfo() {
        super();
        this.user_id = "";
        this.created_at = null;
    }
}
