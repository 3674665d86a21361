/*
 * Data holder for one sold ticket: event, organizer, ticket and buyer ids, a QR code text, ticket
 * number, coin, refund and delete flags, the ticket name, price and tax, the buyer name and when
 * the ticket was used.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

public class SaleInfo {

    public String sale_id = "";
    public String event_id = "";
    public String organizer_id = "";
    public String ticket_id = "";
    public String buyer_id = "";
    public String qrcode = "";
    public int ticket_number = 0;
    public boolean use_coins = false;
    public boolean is_refunded = false;
    public boolean is_deleted = false;
    public Timestamp created_at = null;
    public Timestamp used_at = null;

    public String ticket_name = "";
    public float ticket_price = 0;
    public float tax = 0;

    public String user_name = "";
    public long used_time = 0;

    public transient String transaction_id = "";
}
