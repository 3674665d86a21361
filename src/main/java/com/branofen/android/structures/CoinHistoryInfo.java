/*
 * Records one change to a coin balance: the difference, the balance before and after, a reason
 * text and its time.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

public class CoinHistoryInfo {

    public String id = "";
    public int coin_diff = 0;
    public int new_coin_count = 0;
    public int old_coin_count = 0;
    public String reason = "";
    public Timestamp created_at = null;

}
