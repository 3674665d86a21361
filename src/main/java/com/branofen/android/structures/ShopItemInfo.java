package com.branofen.android.structures;

import android.net.Uri;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Shop item record. Field names use snake_case, so they must keep matching the stored keys when
 * renamed.
 */
public class ShopItemInfo {

    public String item_id = "";                                 // primary key
    public String user_id = "";                                 // owner's id
    public String item_name = "";                               // item title
    public String item_address = "";                            // place address
    public String item_description = "";                        // description
    public String about_this_deal = "";                         // about this deal
    public String need_to_know = "";                            // need to know this
    public String about_the_organizer = "";                     // about the organizer
    /**
     * Stored as a float, so sums of prices can carry rounding error.
     */
    public float item_price = 0;                                // price of item
    /**
     * Held as a percent, not a fraction: 20 means 20% off.
     */
    public float item_discount = 0;                             // discount percent for item
    public String currency_code = "EUR";                        // currency type for price
    public GeoPoint item_location = null;                       // location of the item
    public String keyword_location = "";                        // location for searching item by keyword
    public List<String> buyer_list = new ArrayList<>();         // user list that purchased this item
    public List<String> keyword_list = new ArrayList<>();       // key word list for searching item
    public List<String> media_list = new ArrayList<>();         // video or image list uploaded on item
    public List<String> category_list = new ArrayList<>();      // category titles list which this item is belong to
    public String thumbnail_url = "";                           // url string of thumbnail image
    public int viewer_count = 0;                                // how many persons see this item
    public int review_point_sum = 0;                            // how many total score of review from users
    public int review_count = 0;                                // how many review are given from users
    public int valid_days = 0;                                  // valid days for item
    public int sold_quantity = 0;                               // sold quantity for item
    public int total_quantity = 0;                              // total quantity for item prepared to sell
    public Timestamp item_start_at = null;                      // sale start time
    public Timestamp item_end_at = null;                        // sale end time
    public String reject_reason = "";                           // reject reason why item is denied by admin
    public boolean is_approved = false;                         // whether this item has been approved
    public boolean is_deleted = false;                          // boolean value whether this item has been deleted
    public Timestamp created_at = null;                         // item created at
    public Timestamp updated_at = null;                         // item updated at

    /**
     * The per-price options of this item. Each entry keeps its own quantities and discount.
     */
    public List<ShopPriceInfo> priceList = new ArrayList<>();                  // price list

    /**
     * The three transient fields are working state for display and upload only. They are not part
     * of the stored record.
     */
    public transient String priceNames = "";                    // price name list of item
    public transient String quantities = "";                    // quantity info of item
    public transient List<Uri> uriList = new ArrayList<>();     // upload URI list

    // comparator
    public static class createdAtComparator implements Comparator<ShopItemInfo> {
        @Override
        public int compare(ShopItemInfo o1, ShopItemInfo o2) {
            int nResult = 0;
            // The created_at step is skipped when either timestamp is null. In that case the order
            // rests on updated_at alone.
            if (o2.created_at != null && o1.created_at != null) {
                nResult = o2.created_at.compareTo(o1.created_at);  // descending sort with created timestamp
            }
            if (nResult == 0 && o2.updated_at != null && o1.updated_at != null) {
                nResult = o2.updated_at.compareTo(o1.updated_at);  // descending sort with updated timestamp
            }
            // Returns 0 when both steps tie or are skipped, so the two items keep no defined order
            // between them.
            return nResult;
        }
    }
}
