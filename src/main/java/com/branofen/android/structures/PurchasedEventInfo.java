/*
 * Groups an event with the tickets bought for it; the constructor starts with an empty MediaInfo
 * and an empty list, so neither is null.
 */
package com.branofen.android.structures;

import java.util.ArrayList;
import java.util.List;

public class PurchasedEventInfo {

    public MediaInfo eventInfo;
    public List<PurchasedTicketInfo> purchasedTicketList;

    public PurchasedEventInfo() {
        eventInfo = new MediaInfo();
        purchasedTicketList = new ArrayList<>();
    }

}
