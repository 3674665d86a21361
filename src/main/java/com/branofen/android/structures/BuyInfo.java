/*
 * Holds one chosen ticket with its price and quantity, and a currency whose exchange rate defaults
 * to 1.0 and code to EUR.
 */
package com.branofen.android.structures;

public class BuyInfo {

    public String ticket_id = "";
    public String ticket_name = "";
    public float ticket_price = 0;
    public float forex_rate = 1.0f;
    public String currency_code = "EUR";
    public int buy_quantity = 0;

}
