/*
 * Data holder for one post, which can be a photo, a video or an event: media fields, author, tags,
 * event details (time span, address, location, genres, tickets) and id lists for likes,
 * attendance, maybes and buyers. Three comparators sort posts by creation time, by event start and
 * by event end, and each breaks ties by newest creation, then newest update time. Transient fields
 * hold per-device display state.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MediaInfo {

    public String media_id = "";
    public String media_url = "";
    public float media_ratio = 0;
    public String description = "";
    public int comment_count = 0;
    public boolean is_event = false;
    public boolean is_deleted = false;

    public String user_id = "";
    public String user_name = "";
    public String profile_photo_url = "";

    public Timestamp created_at = null;
    public Timestamp updated_at = null;

    public boolean is_video = false;
    public boolean is_in_review = false;
    public String thumbnail_url = "";
    public String download_url = "";
    public List<String> tag_list = new ArrayList<>();
    public List<String> user_list = new ArrayList<>();

    public String event_id = "";
    public String event_name = "";
    public List<String> genre_list = new ArrayList<>();

    public Timestamp event_start_at = null;
    public String event_address = "";
    public Timestamp event_end_at = null;
    public GeoPoint event_location = null;

    public int pdf_index = 0;
    /**
     * Holds TicketInfo objects rather than ids; has_ticket, total_tickets and sold_tickets are
     * separate fields that this code does not derive from the list.
     */
    public List<TicketInfo> ticketList = new ArrayList<>();
    public boolean has_ticket = false;
    public boolean is_invited_friend = false;

    public transient boolean is_liked = false;

    public List<String> like_list = new ArrayList<>();
    public List<String> attend_list = new ArrayList<>();
    public List<String> maybe_list = new ArrayList<>();
    public List<String> buyer_list = new ArrayList<>();
    public List<String> keyword_list = new ArrayList<>();
    public List<String> keyword_location = new ArrayList<>();
    public int total_tickets = 0;
    public int sold_tickets = 0;

    public transient int colSpan = 1;
    public transient String strDownloadFileName = "";
    public transient boolean bIsFirstPastEvent = false;

    /**
     * Newest created_at first, then newest updated_at on a tie; a null on either side makes that
     * key a tie, and 0 is returned if both keys tie.
     */
    public static class createdAtComparator implements Comparator<MediaInfo> {
        @Override
        public int compare(MediaInfo Info1, MediaInfo Info2) {
            int result = 0;
            if (Info2.created_at != null && Info1.created_at != null)
                result = Info2.created_at.compareTo(Info1.created_at);
            if (result == 0) {
                if (Info2.updated_at != null && Info1.updated_at != null)
                    result = Info2.updated_at.compareTo(Info1.updated_at);
            }
            return result;
        }
    }

    /**
     * Unlike the other two, this one compares event start ascending (Info1 before Info2), so the
     * soonest event comes first; ties fall back to newest created_at, then newest updated_at.
     * Example: events starting Monday and Friday sort Monday first, and of two Monday events the
     * one created later sorts first.
     */
    public static class eventStartAtComparator implements Comparator<MediaInfo> {
        @Override
        public int compare(MediaInfo Info1, MediaInfo Info2) {
            int result = 0;
            if (Info1.event_start_at != null && Info2.event_start_at != null)
                result = Info1.event_start_at.compareTo(Info2.event_start_at);
            if (result == 0) {
                if (Info2.created_at != null && Info1.created_at != null)
                    result = Info2.created_at.compareTo(Info1.created_at);
            }
            if (result == 0) {
                if (Info2.updated_at != null && Info1.updated_at != null)
                    result = Info2.updated_at.compareTo(Info1.updated_at);
            }
            return result;
        }
    }

    /**
     * Event end is compared descending, so the event that ends latest comes first; newest
     * created_at and then updated_at break ties, and a null end time on either side counts as a
     * tie.
     */
    public static class eventEndAtComparator implements Comparator<MediaInfo> {
        @Override
        public int compare(MediaInfo Info1, MediaInfo Info2) {
            int result = 0;
            if (Info2.event_end_at != null && Info1.event_end_at != null)
                result = Info2.event_end_at.compareTo(Info1.event_end_at);
            if (result == 0) {
                if (Info2.created_at != null && Info1.created_at != null)
                    result = Info2.created_at.compareTo(Info1.created_at);
            }
            if (result == 0) {
                if (Info2.updated_at != null && Info1.updated_at != null)
                    result = Info2.updated_at.compareTo(Info1.updated_at);
            }
            return result;
        }
    }

}
