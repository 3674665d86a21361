/*
 * One shop cart entry linking a buyer to an item and a price by id, with transient fields for the
 * matching item and price objects and a comparator that lists entries newest first.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.Comparator;

public class ShopCartInfo {

    public String cart_id = "";
    public String buyer_id = "";
    public String item_id = "";
    public String price_id = "";
    public Timestamp created_at = null;
    public Timestamp updated_at = null;

    public transient ShopItemInfo itemInfo = null;
    public transient ShopPriceInfo priceInfo = null;

    /**
     * Newest created_at first, then newest updated_at; a missing timestamp on either side counts
     * as a tie for that key.
     */
    public static class myComparator implements Comparator<ShopCartInfo> {
        @Override
        public int compare(ShopCartInfo Info1, ShopCartInfo Info2) {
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
