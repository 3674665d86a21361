/*
 * Data holder for a posted story: ids of its user, audio and highlight, media urls, location,
 * vertical video offset, viewer, tag and user lists, review flags and timestamps, plus two
 * transient fields; createdAtComparator sorts stories newest first.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class BaseStoryInfo {

    public String story_id = "";
    public String user_id = "";
    public String audio_id = "";
    public String highlight_id = "";
    public String story_url = "";
    public String thumbnail_url = "";
    public String download_url = "";
    public String location = "";
    public float video_y = 0;
    public int viewer_count = 0;
    public boolean is_deleted = false;
    public Timestamp created_at = null;
    public Timestamp updated_at = null;
    public List<String> viewer_list = new ArrayList<>();
    public List<String> tag_list = new ArrayList<>();
    public List<String> user_list = new ArrayList<>();
    public Map<String, String> audio_info = null;
    public boolean is_organizer_story = false;
    public boolean is_in_review = false;

    /**
     * Marked transient, like postInfo, so Java serialization skips both.
     */
    public transient boolean is_video = false;
    public transient MediaInfo postInfo = null;

    /**
     * Sorts by created_at, newest first; on a tie, or when either created_at is null, it falls
     * back to updated_at, newest first, and returns 0 if that also ties or is missing. Example:
     * stories created at 10:00 and 9:00 sort the 10:00 one first.
     */
    public static class createdAtComparator implements Comparator<BaseStoryInfo> {
        @Override
        public int compare(BaseStoryInfo Info1, BaseStoryInfo Info2) {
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

}
