/*
 * Data holder for one chat message from a sender to a receiver in a room: its type, content, read,
 * deleted and first-message flags and creation time, plus transient date, time, uri and sending
 * fields.
 */
package com.branofen.android.structures;

import android.net.Uri;

import com.google.firebase.Timestamp;

import java.util.Comparator;

public class ChatMessageInfo {

    public String message_id = "";
    public String sender_id = "";
    public String receiver_id = "";
    public String room_id = "";
    /**
     * Holds one of the TYPE_ constants below; a new message starts as text.
     */
    public int type = TYPE_TEXT;
    public String content = "";
    public boolean is_first_message_to_new_user = false;
    public boolean is_read = false;
    public boolean is_deleted = false;
    public Timestamp created_at = null;

    public transient String strDate = "";
    public transient String strTime = "";
    public transient Uri uri = null;
    public transient boolean isSending = false;

    public static final transient int TYPE_TEXT = 0;
    public static final transient int TYPE_PHOTO = 1;
    public static final transient int TYPE_VIDEO = 2;

    /**
     * Orders messages newest first by created_at, so one at 12:05 sorts before one at 12:01; a
     * pair where either timestamp is null compares as equal.
     */
    public static class createdAtComparator implements Comparator<ChatMessageInfo> {
        @Override
        public int compare(ChatMessageInfo Info1, ChatMessageInfo Info2) {
            int result = 0;
            if (Info2.created_at != null && Info1.created_at != null)
                result = Info2.created_at.compareTo(Info1.created_at);
            return result;
        }
    }

}
