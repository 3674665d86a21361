package com.branofen.android.structures;

/**
 * Ticket type of an event.
 */
public class TicketInfo {

    public String ticket_id = "";                               // ticket id
    public String ticket_name = "";                             // ticket name
    public float ticket_price = 0;                              // ticket price
    /**
     * Kept apart from ticket_price so the amount the user typed is kept.
     */
    public float ticket_price_entered = 0;                      // ticket price which user entered
    public String currency_code = "EUR";                        // currency type: default- Euro
    public int total_quantity = 0;                              // total ticket quantity
    /**
     * Tax applies to each ticket, not to the whole order.
     */
    public float tax = 0;                                       // tax per ticket
    public int min_quantity = 0;                                // minimum ticket quantity to buy
    public int max_quantity = 0;                                // maximum ticket quantity to buy
    public String vip_password = "";                            // VIP password for entering access code
    public String event_id = "";                                // ticket belongs to event
    public int sold_quantity = 0;                               // sold ticket quantity

    // for app management
    public transient int checkins_quantity = 0;                 // check in quantity of this ticket
    /**
     * Transient purchase-flow state, not stored.
     */
    public transient int remaining_quantity = 0;                // remaining quantity
    public transient int buy_quantity = 0;                      // how many purchased quantity by user for this ticket
    public transient boolean is_passed_vip_password = false;    // whether user is allowed or not for this ticket purchase
}
