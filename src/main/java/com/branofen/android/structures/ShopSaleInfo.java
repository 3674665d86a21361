package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.Comparator;

/**
 * One purchase of a shop item.
 */
public class ShopSaleInfo {

    public String sale_id = "";                                  // primary key
    public String organizer_id = "";                            // link organizer
    public String buyer_id = "";                                // link buyer
    public String item_id = "";                                 // link item
    public String price_id = "";                                // link price
    public String price_name = "";                              // name of price
    public int valid_days = 0;                                  // available days for entering
    public float item_price = 0;                                // price of item
    public float item_discount = 0;                             // discount percent
    public float paid_amount = 0;                               // purchase amount as checking out
    public float service_charge = 0;                            // service charge to pay to admin
    /**
     * Defaults to 1, so a sale in EUR needs no conversion.
     */
    public float forex_rate = 1;                                // forex rate from EUR to currency
    public String currency_code = "EUR";                        // currency code
    public String qrcode = "";                                  // qr code
    public int ticket_number = 0;                               // venue ticket number
    public boolean is_paid = false;                             // paid or not?
    public boolean use_coins = false;                           // whether purchased as using coins
    public boolean is_deleted = false;                          // whether deleted
    public Timestamp used_at = null;                            // buyer uses the item
    public Timestamp refund_request_at = null;                  // refund request time
    public Timestamp refund_paid_at = null;                     // refund paid time
    public Timestamp created_at = null;
    public Timestamp updated_at = null;
    /**
     * The used_at moment in milliseconds. Stays 0 while the sale is unused.
     */
    public long used_time = 0;                                  // Number of millisecond as converting from used timestamp

    public transient String user_name = "";                     // user name who purchased

    // comparator
    public static class myComparator implements Comparator<ShopSaleInfo> {
        @Override
        public int compare(ShopSaleInfo o1, ShopSaleInfo o2) {

            // price_name must not be null here. The "" default meets this.
            int nResult = o2.price_name.compareTo(o1.price_name); // descending sort with price name
            // When either created_at is null, sales with the same price name compare equal.
            if (nResult == 0 && o2.created_at != null && o1.created_at != null) {
                nResult = o2.created_at.compareTo(o1.created_at); // descending sort
            }
            return nResult;
        }
    }
}
