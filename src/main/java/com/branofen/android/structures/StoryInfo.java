package com.branofen.android.structures;

/**
 * Event story, adding an event link to the BaseStoryInfo fields.
 */
public class StoryInfo extends BaseStoryInfo {

    public String event_id = "";                                    // link Event ID
    public long video_length = 0;                                   // video length

    /**
     * Stays null unless the story is still pending.
     */
    public PendingStoryInfo pendingStoryInfo = null;                // pending story information
}
