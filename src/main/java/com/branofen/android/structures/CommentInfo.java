/*
 * Data holder for one comment on a media item: its id, the media and author ids, the text, a
 * deleted flag and creation and update times.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

public class CommentInfo {

    public String comment_id = "";
    public String media_id = "";
    public String user_id = "";
    public String comment = "";
    public boolean is_deleted = false;
    public Timestamp created_at = null;
    public Timestamp updated_at = null;

}
