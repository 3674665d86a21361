/*
 * Converts money amounts between euros and the user's local currency and formats them for display.
 * The shared Global.forexRateInfo holds the active rate, currency code and symbol.
 * setMyForexRateInfo fills it from a country code and the rates map. The read methods treat an
 * nRate of exactly 1 as "no conversion" and fall back to euros. Euro amounts are multiplied by the
 * rate to show them locally, and getEuroValue divides to go back; pLoop adds a 5% step per unit.
 * The record formatters show the stored euro amount unless the record carries its own non-euro
 * currency.
 */
package com.branofen.android.global;

import android.text.TextUtils;

import com.branofen.android.structures.CoinTransactionInfo;
import com.branofen.android.structures.CoinWithdrawInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.WithdrawInfo;

import java.text.DecimalFormat;
import java.util.Locale;

public class CurrencyUtils {

    /**
     * USD and AUD share the plain dollar sign, so a formatted string alone does not tell the two
     * apart.
     */
    private static final String USD = "$";
    private static final String AUD = "$";
    private static final String EUR = "€";
    private static final String GBP = "£";
    private static final String RUB = "₽";

    /**
     * These three hold 0, 1 and -1. In getForexRate those pLoop steps mean no markup, +5% and -5%.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int  TYPE_BUY = 1;
    public static final int  TYPE_SELL = -1;

    /**
     * 根据汇率类型计算汇率函数
     *
     * @param pLoop 汇率浮动倍数(每单位5%)
     * @return 汇率
     */
    public static float getForexRate(int pLoop) {
        float result = 1;
        try {
            // An nRate of 1 is the "not set" value that setMyForexRateInfo writes; pLoop is then
            // ignored and the result stays 1. With nRate 1.1 and pLoop 1 the rate is 1.1 * 1.05 =
            // 1.155. With pLoop -1 it is 1.1 * 0.95 = 1.045. A null Global.forexRateInfo throws
            // here and is caught, leaving 1.
            if(Global.forexRateInfo.nRate != 1) {
                result = Global.forexRateInfo.nRate * (pLoop * 0.05f + 1);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        // Written as !(result > 0) so that NaN, zero and negative values are all replaced by 1. A
        // pLoop of -20 or lower makes the factor zero or negative and ends up here. The returned
        // rate is therefore always positive.
        if(!(result > 0))
            result = 1;

        return result;
    }

    /**
     * 获取本地货币代码函数
     *
     * @return : 本地货币代码
     */
    public static String getCurrencyCode() {
        // EUR is returned when no rate is set or when Global.forexRateInfo is null. It uses the
        // same nRate != 1 test as getForexRate, so code and rate agree.
        String ret = "EUR";
        try {
            if(Global.forexRateInfo.nRate != 1) {
                ret = Global.forexRateInfo.strCurrencyCode;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取本地货币符号函数
     *
     * @return : 本地货币符号
     */
    public static String getCurrencySymbol() {
        // Mirrors getCurrencyCode but returns the symbol, defaulting to the euro sign.
        String ret = EUR;
        try {
            if(Global.forexRateInfo.nRate != 1) {
                ret = Global.forexRateInfo.strCurrencySymbol;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取本地货币价格字符串函数
     *
     * @param fPrice : 欧元值
     * @param pLoop : 汇率浮动倍数
     * @return : 带本地货币符号的价格字符串
     */
    public static String getCurrencyFormat(float fPrice, int pLoop) {
        String currencySymbol = EUR;
        float gForexRate = 1;
        try {
            // Computes the same marked-up rate as getForexRate and takes the symbol under the same
            // check, so rate and symbol belong to one currency.
            if (Global.forexRateInfo.nRate != 1) {
                gForexRate = Global.forexRateInfo.nRate * (pLoop * 0.05f + 1);
                currencySymbol = Global.forexRateInfo.strCurrencySymbol;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A DecimalFormat built from a pattern uses the default locale's symbols, so its
        // separators follow the device language. The Locale.ENGLISH format only joins symbol and
        // number. With a price of 10, nRate 0.86, symbol £ and pLoop 0, the amount is 8.6 and an
        // English device shows "£8.60". Values of 1000 and above get a grouping separator.
        String szPrice = new DecimalFormat("#,##0.00").format(ParseUtils.getRoundValue(fPrice * gForexRate));
        return String.format(Locale.ENGLISH, "%s%s", currencySymbol, szPrice);
    }

    /**
     * 获取欧元货币格式函数
     *
     * @param fPrice : 欧元值
     * @return : 欧元字符串
     */
    public static String getDefaultCurrencyFormat(float fPrice) {
        String currencySymbol = EUR;

        // Adds half a cent, scales to cents and truncates through the int cast, which rounds a
        // positive amount half-up to two decimals. For example, 1.996 becomes 2.001, then 200
        // cents, then 2.00, giving "€2.00". No exchange rate is applied.
        String szPrice = new DecimalFormat("#,##0.00").format((int) ((fPrice + 0.005) * 100) / 100.0f);
        return currencySymbol + szPrice;
    }

    /**
     * 获取门票价格
     *
     * @param ticketInfo : 门票
     * @return : 门票价格
     */
    public static String getTicketPriceString(TicketInfo ticketInfo) {
        String ret = getDefaultCurrencyFormat(ticketInfo.ticket_price);
        // The entered price replaces the euro price only when it is non-zero and tagged with a
        // currency other than EUR. It is shown as entered, without conversion. A currency code
        // outside the five known to getCurrencySymbolFromCode is shown with the euro sign.
        if(ticketInfo.ticket_price_entered != 0 && !TextUtils.isEmpty(ticketInfo.currency_code) && !ticketInfo.currency_code.equalsIgnoreCase("EUR")) {
            ret = getCurrencySymbolFromCode(ticketInfo.currency_code) + ParseUtils.getDecimalFormat(ticketInfo.ticket_price_entered);
        }
        return ret;
    }

    /**
     * 获取金币提现金额
     *
     * @param withdrawInfo : 金币提现信息
     * @return : 提现金额
     */
    public static String getCoinWithdrawAmountString(CoinWithdrawInfo withdrawInfo) {
        String ret = getDefaultCurrencyFormat(withdrawInfo.withdraw_amount);
        // The stored euro amount is converted with the rate saved on the record, not the current
        // global rate. A zero rate, or an empty or EUR currency, keeps the euro display.
        if(withdrawInfo.forex_rate != 0 && !TextUtils.isEmpty(withdrawInfo.currency_code) && !withdrawInfo.currency_code.equalsIgnoreCase("EUR")) {
            ret = getCurrencySymbolFromCode(withdrawInfo.currency_code) + ParseUtils.getDecimalFormat(withdrawInfo.withdraw_amount * withdrawInfo.forex_rate);
        }
        return ret;
    }

    /**
     * 获取金币交易金额
     *
     * @param transactionInfo : 金币交易信息
     * @return : 交易金额
     */
    public static String getCoinTransactionAmountString(CoinTransactionInfo transactionInfo) {
        String ret = getDefaultCurrencyFormat(transactionInfo.price);
        // Same rule as the coin withdrawal: the price is multiplied by the record's own
        // forex_rate. For example, 10 at a rate of 1.2 is shown as 12 with that currency's symbol.
        if(transactionInfo.forex_rate != 0 && !TextUtils.isEmpty(transactionInfo.currency_code) && !transactionInfo.currency_code.equalsIgnoreCase("EUR")) {
            ret = getCurrencySymbolFromCode(transactionInfo.currency_code) + ParseUtils.getDecimalFormat(transactionInfo.price * transactionInfo.forex_rate);
        }
        return ret;
    }

    /**
     * 获取提现金额
     *
     * @param withdrawInfo : 提现
     * @param isRemain : 提现剩余金额
     * @return : 提现金额
     */
    public static String getWithdrawAmountString(WithdrawInfo withdrawInfo, boolean isRemain) {
        // isRemain chooses whether the euro default shows the remaining balance or the withdrawal
        // amount.
        String ret = isRemain ? getDefaultCurrencyFormat(withdrawInfo.remain_balance) : getDefaultCurrencyFormat(withdrawInfo.withdraw_amount);
        if(withdrawInfo.forex_rate != 0 && !TextUtils.isEmpty(withdrawInfo.currency_code) && !withdrawInfo.currency_code.equalsIgnoreCase("EUR")) {
            // In the non-euro case, the remaining balance is converted with the record's rate. The
            // withdrawal amount instead uses withdraw_amount_entered as stored, with no
            // multiplication.
            ret = getCurrencySymbolFromCode(withdrawInfo.currency_code) + ParseUtils.getDecimalFormat(isRemain ? (withdrawInfo.remain_balance * withdrawInfo.forex_rate) : (withdrawInfo.withdraw_amount_entered));
        }
        return ret;
    }

    /**
     * 转换本地货币值
     *
     * @param fEuroValue :  欧元价格
     * @param pLoop : 汇率浮动倍数
     * @return :  本地货币价格
     */
    public static float getLocalCurrencyValue(float fEuroValue, int pLoop) {
        // Multiplies by the marked-up rate and rounds the result through ParseUtils.getRoundValue.
        return ParseUtils.getRoundValue(fEuroValue * getForexRate(pLoop));
    }

    /**
     * 转换欧元
     *
     * @param fLocalValue :  本地货币价格
     * @param pLoop : 汇率浮动倍数
     * @return :  欧元价格
     */
    public static float getEuroValue(float fLocalValue, int pLoop) {
        // Inverse of getLocalCurrencyValue, and the divisor from getForexRate is always positive.
        // Both directions round, so a value converted there and back can differ slightly from the
        // input.
        return ParseUtils.getRoundValue(fLocalValue / getForexRate(pLoop));
    }

    /**
     * 货币代码转为货币符号函数
     *
     * @param pCurrencyCode 货币代码
     * @return 货币符号
     */
    public static String getCurrencySymbolFromCode(String pCurrencyCode) {
        String result = EUR;
        // Only non-empty three-letter codes are examined, upper-cased with a fixed locale so that
        // case does not matter. Any other input, or a code outside the five cases, yields the euro
        // sign.
        if (!TextUtils.isEmpty(pCurrencyCode) && pCurrencyCode.length() == 3) {
            String szCurrencyCode = pCurrencyCode.toUpperCase(Locale.ENGLISH);
            switch (szCurrencyCode) {
                case "EUR":
                    result = EUR;
                    break;
                case "USD":
                    result = USD;
                    break;
                case "AUD":
                    result = AUD;
                    break;
                case "GBP":
                    result = GBP;
                    break;
                case "RUB":
                    result = RUB;
                    break;
            }
        }
        return result;
    }

    /**
     * 设置国家汇率
     * @param pCountryCode : 国家代码
     */
    public static void setMyForexRateInfo(String pCountryCode) {
        String szCountryCode;
        // A null or empty argument falls back to the shared Global.myCountryCode.
        if (TextUtils.isEmpty(pCountryCode)) {
            szCountryCode = Global.myCountryCode;
        } else {
            szCountryCode = pCountryCode;
        }
        // When no country code is available or Global.forexRateInfo is null, the record is left
        // unchanged and only the PaperUtils call in the else branch runs.
        if(!TextUtils.isEmpty(szCountryCode) && Global.forexRateInfo != null) {
            szCountryCode = szCountryCode.toUpperCase(Locale.ENGLISH);
            String szCurrencyCode;
            String szCurrencySymbol;
            // The listed European country codes map to EUR, AU, GB and RU map to their own
            // currencies, and every other code defaults to USD. For example, "gb" is upper-cased
            // to "GB" and selects GBP.
            switch (szCountryCode) {
                case "AT":
                case "BE":
                case "BG":
                case "CH":
                case "CY":
                case "CZ":
                case "DE":
                case "DK":
                case "EE":
                case "ES":
                case "FI":
                case "FR":
                case "GR":
                case "HR":
                case "HU":
                case "IT":
                case "LT":
                case "LU":
                case "LV":
                case "MT":
                case "NL":
                case "NO":
                case "PL":
                case "PT":
                case "RO":
                case "SE":
                case "SI":
                    szCurrencyCode = "EUR";
                    szCurrencySymbol = EUR;
                    break;
                case "AU":
                    szCurrencyCode = "AUD";
                    szCurrencySymbol = AUD;
                    break;
                case "GB":
                    szCurrencyCode = "GBP";
                    szCurrencySymbol = GBP;
                    break;
                case "RU":
                    szCurrencyCode = "RUB";
                    szCurrencySymbol = RUB;
                    break;
                default:
                    szCurrencyCode = "USD";
                    szCurrencySymbol = USD;
                    break;
            }
            // A boxed Float keeps a missing map entry apart from a real rate. With rates {"GBP":
            // 0.86} and country GB, nRate becomes 0.86 and the symbol becomes £.
            Float forexRate = null;
            if(Global.forexRateInfo.rates != null)
                forexRate = Global.forexRateInfo.rates.get(szCurrencyCode);
            if(forexRate != null) {
                Global.forexRateInfo.nRate = forexRate;
                Global.forexRateInfo.strCurrencyCode = szCurrencyCode;
                Global.forexRateInfo.strCurrencySymbol = szCurrencySymbol;
            } else {
                // A missing rates map or currency entry resets the record to the euro defaults.
                // nRate 1 then makes every read method skip conversion.
                Global.forexRateInfo.nRate = 1;
                Global.forexRateInfo.strCurrencyCode = "EUR";
                Global.forexRateInfo.strCurrencySymbol = EUR;
            }
            // PaperUtils.setForexRateInfo is called with null on both paths, after any update to
            // the global record.
            PaperUtils.setForexRateInfo(null);
        } else {
            PaperUtils.setForexRateInfo(null);
        }
    }
}
