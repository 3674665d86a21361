package com.branofen.android.structures;

import com.google.firebase.Timestamp;

/**
 * One review of a shop item.
 */
public class ShopReviewInfo {

    public String review_id = "";                           // primary key
    public String user_id = "";                             // reviewer's id
    /**
     * Names the price option that was reviewed. price_name repeats its title so the review can be
     * shown without a lookup.
     */
    public String price_id = "";                            // price's id
    public String price_name = "";                          // price's name
    public String review_message = "";                      // review message
    public int review_point = 0;                            // review point
    public Timestamp created_at = null;                     // created at
    public Timestamp updated_at = null;                     // updated at

    public ShopReviewInfo() {
    }
}
