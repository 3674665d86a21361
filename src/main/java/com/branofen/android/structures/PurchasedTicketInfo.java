/*
 * Records how many of one ticket a buyer bought for an event, and how many of those were deleted.
 */
package com.branofen.android.structures;

public class PurchasedTicketInfo {

    public String event_id = "";
    public String buyer_id = "";
    public String ticket_id = "";
    public String ticket_name = "";
    public int buy_quantity = 0;
    public int deleted_quantity = 0;

}
