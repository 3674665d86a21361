package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.List;

/**
 * One ticket purchase. It may cover several tickets.
 */
public class TransactionInfo {

    public String transaction_id = "";                                  // primary key
    public String organizer_id = "";                                    // organizer's ID
    public String buyer_id = "";                                        // link buyer's ID
    public String event_id = "";                                        // link event ID
    public float ticket_price = 0;                                      // price only of ticket
    public float service_charge = 0;                                    // service charge
    public float tax = 0;                                               // tax
    /**
     * Holds the overall amount, next to the ticket price, service charge and tax parts.
     */
    public float total_price = 0;                                       // total purchased price
    /**
     * Defaults to 1, so EUR needs no conversion.
     */
    public float forex_rate = 1;                                        // forex rate from EUR to currency
    public String currency_code = "EUR";                                // currency code, Euro by default
    /**
     * Tickets stored as one JSON string, not as a list.
     */
    public String ticket_list_json = "";                                // ticket information JSON as listing
    /**
     * Ids of the sales that this transaction covers.
     */
    public List<String> sale_list = new ArrayList<>();                  // sale information list
    public int refunded_coins = 0;                                      // refunded coins amount
    public boolean is_paid = false;                                     // paid or not?
    public boolean use_coins = false;                                   // whether purchased as using coins
    public boolean is_recalled = false;                                 // whether recalled
    public Timestamp refund_request_at = null;                          // refund request time
    public Timestamp refund_paid_at = null;                             // refund paid time
    public Timestamp created_at = null;
    public Timestamp updated_at = null;

    // for app management
    public transient String user_name = "";                             // user name who purchased
    /**
     * Transient display text, not stored.
     */
    public transient String tickets = "";                               // ticket names

}
