package com.branofen.android.structures;

import com.google.firebase.Timestamp;

/**
 * One price option of a shop item.
 */
public class ShopPriceInfo {

    public String price_id = "";                                 // primary key
    public String price_name = "";                               // price title
    public float price = 0;                                     // price
    /**
     * Kept apart from price so the amount the user typed is not lost after conversion.
     */
    public float price_entered = 0;                             // price which user entered
    public float discount = 0;                                  // discount percent for price
    public String currency_code = "EUR";                        // currency type for price
    public int total_quantity = 0;                              // total quantity for price prepared to sell
    public int sold_quantity = 0;                               // sold quantity for price
    public Timestamp created_at = null;                         // price created at
    public Timestamp updated_at = null;                         // price updated at

    /**
     * Transient: a count for display only, not stored.
     */
    public transient int checkins_quantity = 0;                 // check in quantity of this price

}
