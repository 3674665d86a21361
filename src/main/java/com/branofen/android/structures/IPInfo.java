/*
 * Holds the result of an IP geolocation lookup: status, country, region, city, zip, coordinates,
 * time zone, isp, org and as, and the queried address.
 */
package com.branofen.android.structures;

public class IPInfo {

    public String status = "";
    public String country = "";
    public String countryCode = "";
    public String region = "";
    public String regionName = "";
    public String city = "";
    public String zip = "";
    public double lat = 0;
    public double lon = 0;
    public String timezone = "";
    public String isp = "";
    public String org = "";
    public String as = "";
    public String query = "";

}
