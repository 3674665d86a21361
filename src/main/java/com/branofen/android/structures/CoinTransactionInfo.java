/*
 * Data holder for one coin transaction: the user, target and owner ids, coin and tip amounts, a
 * money price with exchange rate and currency, a type code and creation time.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

public class CoinTransactionInfo {

    public String transaction_id = "";
    public String user_id = "";
    public String target_id = "";
    public String owner_id = "";
    public int coins = 0;
    public int tips = 0;
    public float price = 0;
    public float forex_rate = 1.0f;
    public String currency_code = "EUR";
    /**
     * Holds one of the TYPE_ codes below; the default 0 matches none of them.
     */
    public int type = 0;
    public Timestamp created_at = null;

    /**
     * Codes share a hundreds digit per kind of item, e.g. 100 and 101 for COIN, 201, 202 and 204
     * for TICKET, 501 and 502 for AUDIO.
     */
    public static int TYPE_BUY_COIN = 100;
    public static int TYPE_SELL_COIN = 101;

    public static int TYPE_BUY_TICKET = 201;
    public static int TYPE_REFUND_TICKET = 204;
    public static int TYPE_SELL_TICKET = 202;

    public static int TYPE_SET_SPONSORING = 601;

    public static int TYPE_LIKE_USER_STORY = 700;
    public static int TYPE_SEEN_USER_STORY = 702;

    public static int TYPE_ADD_ALBUM = 401;
    public static int TYPE_SEEN_ALBUM = 402;
    public static int TYPE_BROWSE_ALBUM = 403;

    public static int TYPE_BUY_AUDIO = 501;
    public static int TYPE_SELL_AUDIO = 502;

    public static int TYPE_BUY_CUPON = 801;
    public static int TYPE_SELL_CUPON = 802;
    public static int TYPE_REFUND_CUPON = 804;

}
