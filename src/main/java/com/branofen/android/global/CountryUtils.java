/*
 * Works out country and continent codes for the current user and answers country-based checks.
 * getContinentCodeList, isGermany and isSofortAvailable all read the shared Global.myCountryCode.
 * getContinentCodeList maps that code to a continent through COUNTRY_CONTINENT_ARRAY. The two
 * getCountryCode methods take a code from somewhere else. One reads the device locale. The other
 * reads a stored UserInfo, either parsing its phone number or reverse-geocoding its saved
 * location. The methods keep no state of their own and only read Global and PaperUtils.
 */
package com.branofen.android.global;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;

import com.branofen.android.structures.UserInfo;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryUtils {
    /**
     * Maps each two-letter country code to a two-letter continent code (AF, AN, AS, EU, NA, OC,
     * SA). Only getContinentCodeList reads it, with a linear scan that stops at the first match.
     */
    private static final String[][] COUNTRY_CONTINENT_ARRAY = {
            {"AD","EU"},
            {"AE","AS"},
            {"AF","AS"},
            {"AG","NA"},
            {"AI","NA"},
            {"AL","EU"},
            {"AM","AS"},
            {"AN","NA"},
            {"AO","AF"},
            {"AP","AS"},
            {"AQ","AN"},
            {"AR","SA"},
            {"AS","OC"},
            {"AT","EU"},
            {"AU","OC"},
            {"AW","NA"},
            {"AX","EU"},
            {"AZ","AS"},
            {"BA","EU"},
            {"BB","NA"},
            {"BD","AS"},
            {"BE","EU"},
            {"BF","AF"},
            {"BG","EU"},
            {"BH","AS"},
            {"BI","AF"},
            {"BJ","AF"},
            {"BL","NA"},
            {"BM","NA"},
            {"BN","AS"},
            {"BO","SA"},
            {"BR","SA"},
            {"BS","NA"},
            {"BT","AS"},
            {"BV","AN"},
            {"BW","AF"},
            {"BY","EU"},
            {"BZ","NA"},
            {"CA","NA"},
            {"CC","AS"},
            {"CD","AF"},
            {"CF","AF"},
            {"CG","AF"},
            {"CH","EU"},
            {"CI","AF"},
            {"CK","OC"},
            {"CL","SA"},
            {"CM","AF"},
            {"CN","AS"},
            {"CO","SA"},
            {"CR","NA"},
            {"CU","NA"},
            {"CV","AF"},
            {"CX","AS"},
            {"CY","AS"},
            {"CZ","EU"},
            {"DE","EU"},
            {"DJ","AF"},
            {"DK","EU"},
            {"DM","NA"},
            {"DO","NA"},
            {"DZ","AF"},
            {"EC","SA"},
            {"EE","EU"},
            {"EG","AF"},
            {"EH","AF"},
            {"ER","AF"},
            {"ES","EU"},
            {"ET","AF"},
            {"EU","EU"},
            {"FI","EU"},
            {"FJ","OC"},
            {"FK","SA"},
            {"FM","OC"},
            {"FO","EU"},
            {"FR","EU"},
            {"FX","EU"},
            {"GA","AF"},
            {"GB","EU"},
            {"GD","NA"},
            {"GE","AS"},
            {"GF","SA"},
            {"GG","EU"},
            {"GH","AF"},
            {"GI","EU"},
            {"GL","NA"},
            {"GM","AF"},
            {"GN","AF"},
            {"GP","NA"},
            {"GQ","AF"},
            {"GR","EU"},
            {"GS","AN"},
            {"GT","NA"},
            {"GU","OC"},
            {"GW","AF"},
            {"GY","SA"},
            {"HK","AS"},
            {"HM","AN"},
            {"HN","NA"},
            {"HR","EU"},
            {"HT","NA"},
            {"HU","EU"},
            {"ID","AS"},
            {"IE","EU"},
            {"IL","AS"},
            {"IM","EU"},
            {"IN","AS"},
            {"IO","AS"},
            {"IQ","AS"},
            {"IR","AS"},
            {"IS","EU"},
            {"IT","EU"},
            {"JE","EU"},
            {"JM","NA"},
            {"JO","AS"},
            {"JP","AS"},
            {"KE","AF"},
            {"KG","AS"},
            {"KH","AS"},
            {"KI","OC"},
            {"KM","AF"},
            {"KN","NA"},
            {"KP","AS"},
            {"KR","AS"},
            {"KW","AS"},
            {"KY","NA"},
            {"KZ","AS"},
            {"LA","AS"},
            {"LB","AS"},
            {"LC","NA"},
            {"LI","EU"},
            {"LK","AS"},
            {"LR","AF"},
            {"LS","AF"},
            {"LT","EU"},
            {"LU","EU"},
            {"LV","EU"},
            {"LY","AF"},
            {"MA","AF"},
            {"MC","EU"},
            {"MD","EU"},
            {"ME","EU"},
            {"MF","NA"},
            {"MG","AF"},
            {"MH","OC"},
            {"MK","EU"},
            {"ML","AF"},
            {"MM","AS"},
            {"MN","AS"},
            {"MO","AS"},
            {"MP","OC"},
            {"MQ","NA"},
            {"MR","AF"},
            {"MS","NA"},
            {"MT","EU"},
            {"MU","AF"},
            {"MV","AS"},
            {"MW","AF"},
            {"MX","NA"},
            {"MY","AS"},
            {"MZ","AF"},
            {"NA","AF"},
            {"NC","OC"},
            {"NE","AF"},
            {"NF","OC"},
            {"NG","AF"},
            {"NI","NA"},
            {"NL","EU"},
            {"NO","EU"},
            {"NP","AS"},
            {"NR","OC"},
            {"NU","OC"},
            {"NZ","OC"},
            {"OM","AS"},
            {"PA","NA"},
            {"PE","SA"},
            {"PF","OC"},
            {"PG","OC"},
            {"PH","AS"},
            {"PK","AS"},
            {"PL","EU"},
            {"PM","NA"},
            {"PN","OC"},
            {"PR","NA"},
            {"PS","AS"},
            {"PT","EU"},
            {"PW","OC"},
            {"PY","SA"},
            {"QA","AS"},
            {"RE","AF"},
            {"RO","EU"},
            {"RS","EU"},
            {"RU","EU"},
            {"RW","AF"},
            {"SA","AS"},
            {"SB","OC"},
            {"SC","AF"},
            {"SD","AF"},
            {"SE","EU"},
            {"SG","AS"},
            {"SH","AF"},
            {"SI","EU"},
            {"SJ","EU"},
            {"SK","EU"},
            {"SL","AF"},
            {"SM","EU"},
            {"SN","AF"},
            {"SO","AF"},
            {"SR","SA"},
            {"ST","AF"},
            {"SV","NA"},
            {"SY","AS"},
            {"SZ","AF"},
            {"TC","NA"},
            {"TD","AF"},
            {"TF","AN"},
            {"TG","AF"},
            {"TH","AS"},
            {"TJ","AS"},
            {"TK","OC"},
            {"TL","AS"},
            {"TM","AS"},
            {"TN","AF"},
            {"TO","OC"},
            {"TR","EU"},
            {"TT","NA"},
            {"TV","OC"},
            {"TW","AS"},
            {"TZ","AF"},
            {"UA","EU"},
            {"UG","AF"},
            {"UM","OC"},
            {"US","NA"},
            {"UY","SA"},
            {"UZ","AS"},
            {"VA","EU"},
            {"VC","NA"},
            {"VE","SA"},
            {"VG","NA"},
            {"VI","NA"},
            {"VN","AS"},
            {"VU","OC"},
            {"WF","OC"},
            {"WS","OC"},
            {"YE","AS"},
            {"YT","AF"},
            {"ZA","AF"},
            {"ZM","AF"},
            {"ZW","AF"}
    };

    /**
     * 国家代码所对应的洲函数
     *
     * @return : 国家代码所对应的洲函数
     */
    public static List<String> getContinentCodeList() {
        // Stays "undefined" when the user's country is not in the table, which leaves the AS check
        // below false.
        String countryContinentCode = "undefined";
        // The scan ignores case, so a myCountryCode of "jp" matches {"JP","AS"} and sets the
        // continent to AS. A null myCountryCode matches nothing, because equalsIgnoreCase(null)
        // returns false.
        for (String[] data : COUNTRY_CONTINENT_ARRAY) {
            if (data[0].equalsIgnoreCase(Global.myCountryCode)) {
                countryContinentCode = data[1];
                break;
            }
        }

        // The returned list always starts with "undefined", followed by six continent codes in a
        // fixed order. "AS" is appended last, and only when the user's own country lies in Asia. A
        // user in "DE" therefore gets seven entries and a user in "JP" gets eight.
        List<String> continentCodeList = new ArrayList<>();
        continentCodeList.add("undefined");
        continentCodeList.add("AF");
        continentCodeList.add("AN");
        continentCodeList.add("EU");
        continentCodeList.add("NA");
        continentCodeList.add("OC");
        continentCodeList.add("SA");
        if (countryContinentCode.equals("AS")) {
            continentCodeList.add("AS");
        }
        return continentCodeList;
    }

    /**
     * 判断是否是德国
     * @return : 判断是否是德国结果
     */
    public static boolean isGermany() {
        // Unlike the table lookup, this calls equalsIgnoreCase on Global.myCountryCode itself, so
        // that field must be non-null here. Case is ignored, so "de" also counts.
        return Global.myCountryCode.equalsIgnoreCase("DE");
    }

    /**
     * 判断是否可以使用SOFORT支付
     * @return : 判断是否可以使用SOFORT支付结果
     */
    public static boolean isSofortAvailable() {
        // True for exactly eight country codes, compared without regard to case. Any other code,
        // including "undefined", gives false. Global.myCountryCode must be non-null here.
        return Global.myCountryCode.equalsIgnoreCase("BE") ||
                Global.myCountryCode.equalsIgnoreCase("DE") ||
                Global.myCountryCode.equalsIgnoreCase("IT") ||
                Global.myCountryCode.equalsIgnoreCase("NL") ||
                Global.myCountryCode.equalsIgnoreCase("AT") ||
                Global.myCountryCode.equalsIgnoreCase("PL") ||
                Global.myCountryCode.equalsIgnoreCase("CH") ||
                Global.myCountryCode.equalsIgnoreCase("ES");
    }

    /**
     * 根据语言取得国家编码函数
     * @param pContext : 上下文
     * @return : 国家编码
     */
    public static String getCountryCodeFromLanguage(Context pContext) {
        String countryCode;
        // API level 24 introduced the locale list, and from then on the first, highest-priority
        // locale is used. Older releases read the single locale field instead.
        if (Build.VERSION.SDK_INT >= 24) {
            countryCode = pContext.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            countryCode = pContext.getResources().getConfiguration().locale.getCountry();
        }
        // A locale with a language but no region, such as plain "en", has an empty country. In
        // that case DE is returned instead of an empty string.
        if(TextUtils.isEmpty(countryCode))
            countryCode = "DE";
        return countryCode;
    }

    /**
     * 通过用户手机或者地址获取国家编码函数
     * @param pContext : 上下文
     * @param pUserId : 用户ID
     * @return : 国家编码
     */
    public static String getCountryCodeFromUserInfo(Context pContext, String pUserId) {
        // Returned whenever no code can be derived: no stored user, neither a usable phone nor a
        // location, or any exception while parsing or geocoding.
        String countryCode = "undefined";
        UserInfo userInfo = PaperUtils.getUserInfo(pUserId);
        if(userInfo == null)
            return countryCode;
        try {
            // An empty phone, or one starting with the "+1555521" prefix, is not parsed, and the
            // location path is tried instead.
            if(TextUtils.isEmpty(userInfo.phone) || userInfo.phone.startsWith("+1555521"))
            {
                // With neither a parsable phone nor a location, control falls through to the final
                // return of "undefined".
                if(userInfo.user_location != null) {
                    // Reverse geocoding asks for at most one result, and the call blocks until the
                    // lookup finishes. An empty result list makes get(0) throw, which the catch
                    // below turns into "undefined".
                    Geocoder geocoder = new Geocoder(pContext, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(userInfo.user_location.getLatitude(),userInfo.user_location.getLongitude(),1);
                    Address address = addresses.get(0);
                    return address.getCountryCode();
                }
            } else {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(pContext);
                // Passing null as the default region means the number must be in international
                // form with a leading plus. A number in national format makes parse throw, and the
                // method then returns "undefined". For example, "+49 30 1234567" yields calling
                // code 49, which maps to region "DE".
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(userInfo.phone, null);
                int countryCodeInt = phoneNumber.getCountryCode();
                // When several regions share a calling code, getRegionCodeForCountryCode returns
                // the main one. Calling code 1 therefore gives "US".
                countryCode = phoneUtil.getRegionCodeForCountryCode(countryCodeInt);
                return countryCode;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return countryCode;
    }
}
