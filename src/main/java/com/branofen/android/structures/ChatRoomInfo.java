/*
 * Data holder for one chat room seen from one user: the partner and their online state, the last
 * message's type, content and time, the unread count, a read flag and who blocked the room.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.Comparator;

public class ChatRoomInfo {

    public String room_id = "";
    public String user_id = "";
    public String partner_id = "";
    public boolean partner_is_online = false;
    public Timestamp partner_last_online_at = null;
    /**
     * Uses the ChatMessageInfo TYPE_ codes; it starts as text.
     */
    public int last_type = ChatMessageInfo.TYPE_TEXT;
    public String last_content = "";
    public Timestamp last_at = null;
    public int unread_count = 0;
    public boolean is_read = false;
    public String blocked_by = "";

    /**
     * Sorts rooms by last_at with the most recent activity first; a room missing last_at compares
     * as equal to any other room.
     */
    public static class lastAtComparator implements Comparator<ChatRoomInfo> {
        @Override
        public int compare(ChatRoomInfo Info1, ChatRoomInfo Info2) {
            int result = 0;
            if (Info2.last_at != null && Info1.last_at != null)
                result = Info2.last_at.compareTo(Info1.last_at);
            return result;
        }
    }

}
