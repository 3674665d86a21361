package com.branofen.android.structures;

import com.google.firebase.Timestamp;

/**
 * Comment on a user story.
 */
public class UserStoryCommentInfo {

    public String comment_id = "";                      // primary key
    public String user_id = "";                         // comment owner's id
    public String comment = "";                         // comment content
    /**
     * Removal is marked by this flag, while the record stays stored.
     */
    public boolean is_deleted = false;                  // whether deleted or not
    public Timestamp created_at = null;                 // created at
    public Timestamp updated_at = null;                 // updated at

    public UserStoryCommentInfo() {
    }
}
