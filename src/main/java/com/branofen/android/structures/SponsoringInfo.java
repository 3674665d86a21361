package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.Comparator;

/**
 * Sponsored placement. Negative TYPE_ values sit apart from the positive ones.
 */
public class SponsoringInfo {

    public static final int TYPE_HIGHLIGHT_VIDEO = -1;
    public static final int TYPE_ORGANIZER_STORY = -2;
    public static final int TYPE_TOP_BANNER = 1;
    public static final int TYPE_USER_STORY = 2;
    public static final int TYPE_PROFILE = 3;
    public static final int TYPE_AUDIO = 4;
    public static final int TYPE_POST = 5;

    public String sponsoring_id = "";                   // primary key
    public String user_id = "";                         // sponsoring owner's id
    public String target_id = "";                       // target id
    public String thumbnail_url = "";                   // big banner url
    /**
     * Holds one of the TYPE_ constants above. The default 0 matches none of them.
     */
    public int type = 0;                                // sponsoring type: one of the TYPE_ constants
    public int degree = 0;                              // sponsoring degree, higher sorts first
    public boolean use_coins = false;                   // whether use coins or not
    public float price = 0;                             // price for sponsoring
    /**
     * Defaults to 1, so EUR prices need no conversion.
     */
    public float forex_rate = 1;                        // forex rate from EUR to currency
    public int order_count = 0;                         // order count, higher sorts first
    public String currency_code = "EUR";                // currency type: default- Euro
    public boolean is_organizer = false;                // whether sponsored by an organizer
    public boolean is_from_user = false;                // whether sponsored from a user
    public boolean is_deleted = false;                  // whether deleted or not
    public boolean is_blocked = false;                  // whether blocked or not
    public String block_reason = "";                    // reason for blocking
    public Timestamp sponsoring_start_at = null;        // visible start timestamp
    public Timestamp sponsoring_end_at = null;          // visible end timestamp
    public Timestamp created_at = null;                 // created at
    public Timestamp updated_at = null;                 // updated at

    // for app management
    public transient String user_name = "";             // owner's name
    /**
     * Transient flags and names for display only, not stored.
     */
    public transient boolean is_visited = false;        // whether display is finished or not
    public transient MediaInfo postInfo = null;         // post info of the promotion

    // comparator
    public static class sponsoringComparator implements Comparator<SponsoringInfo> {
        @Override
        public int compare(SponsoringInfo o1, SponsoringInfo o2) {

            // Example: degree 5 against degree 3 gives -2, so the degree 5 entry comes first.
            int nResult = o2.degree - o1.degree;    // descending degree sort

            // When either end time is null, this step is skipped and the order falls to
            // order_count.
            if (nResult == 0 && o2.sponsoring_end_at != null && o1.sponsoring_end_at != null) {
                nResult = o2.sponsoring_end_at.compareTo(o1.sponsoring_end_at); // descending sort
            }

            if (nResult == 0) {
                nResult = o2.order_count - o1.order_count;
            }

            if (nResult == 0 && o2.created_at != null && o1.created_at != null) {
                nResult = o2.created_at.compareTo(o1.created_at);
            }

            return nResult;
        }
    }
}
