/*
 * Data holder for a request to turn coins into money: the coins and amount with exchange rate and
 * currency, a PayPal address, a reject reason and the times of request, payment and rejection.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

public class CoinWithdrawInfo {

    public String withdraw_id = "";
    public String user_id = "";
    public int coins = 0;
    public float withdraw_amount = 0;
    public float forex_rate = 1.0f;
    public String currency_code = "EUR";
    public String paypal_address = "";
    public String password = "";
    public String reject_reason = "";
    public Timestamp request_at = null;
    public Timestamp paid_at = null;
    public Timestamp rejected_at = null;

}
