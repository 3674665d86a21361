package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.Comparator;

/**
 * Organizer withdrawal request.
 */
public class WithdrawInfo {

    public String withdraw_id = "";                             // primary key
    public String organizer_id = "";                            // link organizer's id
    public String event_id = "";                                // link event id belongs to request
    public String item_id = "";                                 // link item id belongs to request
    public float remain_balance = 0;                            // remaining balance
    public float withdraw_amount = 0;                           // withdraw requested amount
    /**
     * Kept apart from withdraw_amount so the amount typed is kept.
     */
    public float withdraw_amount_entered = 0;                   // entered amount to withdraw
    /**
     * Defaults to 1, so EUR needs no conversion.
     */
    public float forex_rate = 1;                                // forex rate from EUR to currency
    public String currency_code = "EUR";                        // currency code
    public Timestamp request_at = null;                         // timestamp of request
    public Timestamp paid_at = null;                            // timestamp for paid

    // comparator
    public static class requestedAtComparator implements Comparator<WithdrawInfo> {
        @Override
        public int compare(WithdrawInfo o1, WithdrawInfo o2) {
            int nResult = 0;
            // When either timestamp is null its step is skipped. If both steps are skipped the
            // result is 0.
            if (o2.request_at != null && o1.request_at != null) {
                nResult = o2.request_at.compareTo(o1.request_at);  // descending sort with request timestamp
            }
            if (nResult == 0 && o2.paid_at != null && o1.paid_at != null) {
                nResult = o2.paid_at.compareTo(o1.paid_at);  // descending sort with pay timestamp
            }
            return nResult;
        }
    }
}
