/*
 * Holds exchange rates against a base currency for one date, plus a selected rate, currency code
 * and symbol that default to 1.0, EUR and the euro sign.
 */
package com.branofen.android.structures;

import com.google.firebase.Timestamp;

import java.util.Map;

public class ForexRateInfo {

    public String id = "";
    public String base = "";
    public String date = "";
    public Map<String, Float> rates = null;
    public Timestamp created_at = null;

    public float nRate = 1.0f;
    public String strCurrencyCode = "EUR";
    public String strCurrencySymbol = "\u20ac";

}
