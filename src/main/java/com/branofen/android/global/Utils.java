/*
 * Collects stateless static helpers used across the app: connectivity and service start checks,
 * text validation and highlighting, hashing, formatting, and construction of ffmpeg argument
 * lists. Most methods are independent, but several read or write shared app state in Global: the
 * login checks, the location keyword builders (after LocationUtils.getMyLocation() succeeds), and
 * the daily follow counter, which resets itself when the day changes. The only internal call
 * chains are startService relying on isServiceRunning and getPhoneType relying on capitalize.
 * Failures in hashing, URL coding, service start and emoji parsing are printed and swallowed, so
 * callers get a fallback value instead of an exception.
 */
package com.branofen.android.global;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;

import com.branofen.android.services.PostAlbumService;
import com.branofen.android.services.PostStoryService;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.ShopItemInfo;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {
    //
    // network
    //
    public static boolean isConnectingToInternet(Context _context){
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // With no active network the manager returns null, which is reported as offline; a network
        // that is still connecting counts as online.
        if (networkInfo == null) return false;
        return networkInfo.isConnectedOrConnecting();
    }

    //
    // service
    //
    public static void startService(Context _context, Class<?> myService) {
        // Matching is by fully qualified class name, so an already-running instance is not started
        // twice.
        if (isServiceRunning(_context, myService)) return;
        try {
            Intent intent = new Intent(_context, myService);
            // From API 26 the two posting services are started as foreground services; every other
            // service, and every service on older releases, uses a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (myService == PostStoryService.class || myService == PostAlbumService.class))
                _context.startForegroundService(intent);
            else
                _context.startService (intent);
        } catch (Exception e) {
            // Any failure to start is only printed, so the caller cannot tell whether the service
            // launched.
            e.printStackTrace();
        }
    }
    private static boolean isServiceRunning(Context _context, Class<?> myService) {
        ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(myService.getName())) {
                return true;
            }
        }
        return false;
    }

    //
    // string
    //
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    public static boolean isAlphaNumeric(String s) {
        // The `*` quantifier lets the empty string pass, while null always fails.
        return (s != null && s.matches("^[a-zA-Z0-9]*$"));
    }
    public static boolean isValidTagName(String s) {
        // Same rule as isAlphaNumeric, but the listed accented letters are also allowed; an empty
        // string is still valid.
        return (s != null && s.matches("^[a-zA-Z0-9äßğüşöçıÄẞİĞÜŞÖÇ]*$"));
    }
    public static String getMd5Encrypt(String plainString) {
        // Starts as the input, so if hashing throws, the unhashed input is returned; for null
        // input, getBytes throws inside the try and null comes back.
        String encryptedString = plainString;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(plainString.getBytes());

            byte[] bytes = m.digest();
            StringBuilder s = new StringBuilder();
            for (byte aByte : bytes) {
                // Adding 0x100 forces three hex digits and dropping the first keeps a leading
                // zero; byte 0x0a gives 266 -> "10a" -> "0a", so the result is always 32
                // characters.
                s.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
            }
            encryptedString = s.toString();
        }catch (Exception e){
            e.printStackTrace();
        }

        return encryptedString;
    }
    public static SpannableString setKeyword(String _fullText, String _keyword, Integer... _colorCode) {
        SpannableString spannableString = new SpannableString(_fullText);
        if (!TextUtils.isEmpty(_keyword)) {
            // The search ignores case, and the trimmed keyword is matched; "Hello World" with
            // "world" finds index 6.
            int index = _fullText.toLowerCase().indexOf(_keyword.trim().toLowerCase());
            if (index != -1) {
                ForegroundColorSpan color = new ForegroundColorSpan((_colorCode.length > 0) ? _colorCode[0] : Color.RED);
                // The end uses the untrimmed keyword length, clamped to the text length; in the
                // example the span covers 6..11. The default colour is red when no colour is
                // passed.
                spannableString.setSpan(color, index, Math.min(_fullText.length(), index + _keyword.length()), 0);
            }
        }
        return spannableString;
    }
    public static List<String> getKeywordLocation(boolean _isSearch) {
        List<String> locationList = new ArrayList<>();
        // Search mode always starts with the placeholder, giving either ["undefined", "lat,lng"]
        // or ["undefined"]; non-search mode gives exactly one entry.
        if (_isSearch) {
            locationList.add("undefined");
        }
        if (LocationUtils.getMyLocation()) {
            // The int casts truncate toward zero, so 48.7, 11.6 becomes "48,11" and -0.5 becomes
            // 0.
            String strLocation = String.format(Locale.ENGLISH, "%d,%d",
                    (int)Global.locationInfo.location.getLatitude(), (int)Global.locationInfo.location.getLongitude());
            locationList.add(strLocation);
        } else {
            if (!_isSearch)
                locationList.add("undefined");
        }
        return locationList;
    }
    public static List<String> getUserKeywordLocation() {
        List<String> locationList = new ArrayList<>();
        if (LocationUtils.getMyLocation()) {
            // Builds the 3x3 block of whole-degree cells around the user, latitude in the outer
            // loop; at 48.1, 11.6 the first entries are "47,10", "47,11", "47,12", and there are 9
            // in total.
            for (int i = -1; i < 2; i++) {
                for (int j = -1; j < 2; j++) {
                    String strLocation = String.format(Locale.ENGLISH, "%d,%d",
                            (int) Global.locationInfo.location.getLatitude() + i,
                            (int) Global.locationInfo.location.getLongitude() + j);
                    locationList.add(strLocation);
                }
            }
        } else {
            // Without a location, a single fixed cell is returned instead of nine.
            locationList.add("48,11");
        }
        return locationList;
    }
    public static String mySubString(String orig, int... _maxLen) {
        int maxLen = (_maxLen.length > 0) ? _maxLen[0] : 20;
        // Strings longer than the limit (default 20) are cut and " ..." is added, so the result
        // can be up to limit + 4 characters.
        return (orig.length() > maxLen) ? (orig.substring(0, maxLen) + " ...") : orig;
    }

    //
    // font of photo editor
    //
    public static Typeface getPhotoEditorFont(Context context, String fontName) {
        if (context == null) return Typeface.defaultFromStyle(Typeface.NORMAL);
        // Loads assets/fonts/<fontName>.ttf; a null context falls back to the default normal
        // typeface instead of failing.
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
    }

    //
    // another
    //
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public static String getPhoneType() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is prefixed only when the model does not already start with it
        // (ignoring case): "acme" with "x1" gives "Android : Acme x1", while "acme x1" gives
        // "Android : Acme x1" without doubling.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            model = capitalize(model);
        } else {
            model = capitalize(manufacturer) + " " + model;
        }
        return "Android : " + model;
    }
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character is upper-cased; the rest is kept as is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    public static boolean isLoggedIn() {
        // Both an id and the loaded profile are required, so a half-initialised session counts as
        // logged out.
        return (!TextUtils.isEmpty(Global.myId) && Global.myInfo != null);
    }
    public static boolean isMe(String _userId) {
        // A matching id still returns false when not logged in.
        return (isLoggedIn() && Global.myId.equals(_userId));
    }
    public static List<MediaInfo> sortEventList(List<MediaInfo> _srcList) {
        List<MediaInfo> futureEvents = new ArrayList<>();
        List<MediaInfo> pastEvents = new ArrayList<>();

        // Only the first item in source order whose end time has passed gets flagged; the flag is
        // set on the caller's objects, not on copies.
        boolean bFirstPastEventFound = false;
        for (MediaInfo eachInfo : _srcList) {
            if (!bFirstPastEventFound) {
                if (DateUtils.isPastDate(eachInfo.event_end_at)) {
                    eachInfo.bIsFirstPastEvent = true;
                    bFirstPastEventFound = true;
                }
            }

            // Events that have started but not ended go to the past group, because only the start
            // time decides the split.
            if (DateUtils.isFutureDate(eachInfo.event_start_at)) futureEvents.add(eachInfo);
            else pastEvents.add(eachInfo);
        }

        Collections.sort(futureEvents, new MediaInfo.eventStartAtComparator());
        Collections.sort(pastEvents, new MediaInfo.eventEndAtComparator());

        // Upcoming events come first in the output, each group sorted by its own comparator, and
        // the input list itself is left unreordered.
        List<MediaInfo> destList = new ArrayList<>();
        destList.addAll(futureEvents);
        destList.addAll(pastEvents);

        return destList;
    }
    public static String convertEmoji(String symbol) {
        StringBuilder ret = new StringBuilder();
        try {
            // Input is space-separated code points whose first two characters are a prefix, for
            // example "U+1F600 U+2764" -> 0x1F600 and 0x2764; empty tokens from repeated spaces
            // are skipped.
            String[] listCodePoint = symbol.split(" ");
            for (String codePoint : listCodePoint) {
                if (!TextUtils.isEmpty(codePoint)) {
                    String str_code = codePoint.substring(2);
                    int hex_code = Integer.parseInt(str_code, 16);
                    ret.append(new String(Character.toChars(hex_code)));
                }
            }
        } catch (NumberFormatException e) {
            // A bad hex token stops the loop, but the characters already appended are still
            // returned.
            e.printStackTrace();
        }
        return ret.toString();
    }
    public static String getUrlEncoded(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the input is returned unchanged, so the caller cannot tell encoded from
            // raw.
            return url;
        }
    }
    public static String getUrlDecoded(String strEncodedUrl) {
        try {
            return URLDecoder.decode(strEncodedUrl, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return strEncodedUrl;
        }
    }
    public static int getEvenValue(int _src) {
        // Integer division truncates toward zero, so odd values round up: 7 -> 6 -> 8, and -3 ->
        // -2 -> -2.
        int truncatedEven = _src / 2 * 2;
        return (_src == truncatedEven) ? _src : (_src + 1);
    }
    public static String myTrim(String _src) {
        // Removes all whitespace, including inside the text: "a b\tc" -> "abc".
        return _src.replaceAll("\\s+","");
    }
    public static int getAudioCategoryIconResId(String audio_category_name) {
        // Names and icons are parallel arrays matched by index; an empty or unknown name falls
        // back to the first icon.
        if (TextUtils.isEmpty(audio_category_name)) return Constants.AUDIO_CATEGORY_ICON_ARRAY[0];
        for (int i = 0; i < Constants.AUDIO_CATEGORY_NAME_ARRAY.length; i++) {
            if (Constants.AUDIO_CATEGORY_NAME_ARRAY[i].equals(audio_category_name)) {
                return Constants.AUDIO_CATEGORY_ICON_ARRAY[i];
            }
        }
        return Constants.AUDIO_CATEGORY_ICON_ARRAY[0];
    }
    public static String getCorrectProfilePhotoUrl(String bgImage) {
        // Only URLs with this prefix get the size query, joined with & if a query string already
        // exists and with ? if not.
        if (bgImage.startsWith("https://graph.facebook.com")) {
            if (bgImage.contains("?")) {
                bgImage += "&width=500&height=500";
            } else {
                bgImage += "?width=500&height=500";
            }
        }
        return bgImage;
    }
    public static String getFormattedTime(long _timeMs) {
        // Example: 3725000 ms -> 3725 s -> "1:02:05"; 65000 ms -> "01:05", since hours are dropped
        // when zero.
        int totalSecs = (int) (_timeMs / 1000);
        int seconds = totalSecs % 60;
        int minutes = (totalSecs / 60) % 60;
        int hours = totalSecs / 3600;

        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }
    }
    public static int getTodayFollowingCount() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String today = sdf.format(new Date());

        // When the stored day differs from today, the shared counter is reset to 0 and the date is
        // updated, so the count covers only the current calendar day.
        if (!Global.myFollowInfo.today.equals(today)) {
            Global.myFollowInfo.today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
            Global.myFollowInfo.today_following_count = 0;
        }

        return Global.myFollowInfo.today_following_count;
    }
    public static void myLog(String tag, Object... args) {
    }
    public static float getShopReviewPoint(ShopItemInfo _shopInfo) {
        if (_shopInfo == null) return 0;

        if (_shopInfo.review_count > 0) {
            // Average rating, for example sum 9 over 2 reviews gives 4.5; zero reviews give 0
            // rather than dividing by zero.
            return (float) _shopInfo.review_point_sum / _shopInfo.review_count;
        }
        return 0;
    }
    public static String calculateVideoBitrate(long duration, long size) {
        String sizeBitrate, durationBitrate;
        String finalBitrate;
        // First picks a tier from file size in MiB steps, capped at "5M".
        if (size <= (long)1024 * 1024) {
            finalBitrate = "1M";
            sizeBitrate = "1M";
        } else if (size <= (long)1024 * 1024 * 2) {
            finalBitrate = "2M";
            sizeBitrate = "2M";
        } else if (size <= (long)1024 * 1024 * 3) {
            finalBitrate = "3M";
            sizeBitrate = "3M";
        } else if (size <= (long)1024 * 1024 * 4) {
            finalBitrate = "4M";
            sizeBitrate = "4M";
        } else {
            finalBitrate = "5M";
            sizeBitrate = "5M";
        }

        // Values above 1000 are treated as milliseconds and divided; smaller values are used as
        // seconds.
        int durationSecs = (int)((duration > 1000) ? (duration / 1000) : duration);
        // The size tier is kept only while the size is within the cap for the duration band;
        // otherwise the cap applies. For example, 20000 ms and 4.5 MiB gives "5M" by size, then 20
        // s falls in the 30 s band, and size over 4 MiB gives "4M".
        if (durationSecs <= 15) {
            if (size <= (long)1024 * 1024 * 5) {
                durationBitrate = sizeBitrate;
            } else {
                durationBitrate = "5M";
            }
        } else if (durationSecs <= 30) {
            if (size <= (long)1024 * 1024 * 4) {
                durationBitrate = sizeBitrate;
            } else {
                durationBitrate = "4M";
            }
        } else if (durationSecs <= 45) {
            if (size <= (long)1024 * 1024 * 3) {
                durationBitrate = sizeBitrate;
            } else {
                durationBitrate = "3M";
            }
        } else {
            if (size <= (long)1024 * 1024 * 3) {
                durationBitrate = sizeBitrate;
            } else {
                durationBitrate = "3M";
            }
        }

        finalBitrate = durationBitrate;
        return finalBitrate;
    }
    public static List<String> generateFfmpegInputCommand(String videoSrc, String... param) {
        List<String> listCommand = new ArrayList<>();
        // -ss and -t are added before -i so they apply to this input; ("5", "10") gives [-ss, 5,
        // -t, 10, -i, src].
        if (param.length > 0) {
            listCommand.add("-ss");
            listCommand.add(param[0]);
        }
        if (param.length > 1) {
            listCommand.add("-t");
            listCommand.add(param[1]);
        }
        // With no source, ffmpeg's lavfi anullsrc generates silent audio as the input.
        if (TextUtils.isEmpty(videoSrc)) {
            listCommand.add("-f");
            listCommand.add("lavfi");
            listCommand.add("-i");
            listCommand.add("anullsrc");
        } else {
            listCommand.add("-i");
            listCommand.add(videoSrc);
        }
        return listCommand;
    }
    public static List<String> generateFfmpegCommandSuffix(String outputPath) {
        List<String> listCommand = new ArrayList<>();
        // Only .mp4 outputs are forced to 30 fps and two audio channels.
        if (outputPath.endsWith(".mp4")) {
            listCommand.add("-r");
            listCommand.add("30");
            listCommand.add("-ac");
            listCommand.add("2");
        }
        // -y overwrites an existing output file, and the output path is added last because ffmpeg
        // takes the final argument as the output.
        listCommand.add("-y");
        listCommand.add("-preset");
        listCommand.add("ultrafast");
        listCommand.add("-movflags");
        listCommand.add("+faststart");
        listCommand.add("-threads");
        listCommand.add("0");
        listCommand.add("-strict");
        listCommand.add("experimental");
        listCommand.add(outputPath);
        return listCommand;
    }
    public static String getFormattedCount(int count) {
        String countStr = String.valueOf(count);
        // 1500 -> "1.5K", 2500000 -> "2.5M"; 999999 rounds to "1000.0K", and the default locale
        // may use a comma as the decimal mark.
        if (count >= 1000 && count < 1000000) {
            float floatVal = (float) count / 1000;
            countStr = String.format(Locale.getDefault(), "%.1fK", floatVal);
        } else if (count >= 1000000) {
            float floatVal = (float) count / 1000000;
            countStr = String.format(Locale.getDefault(), "%.1fM", floatVal);
        }
        return countStr;
    }
    public static int getCoinsWithServiceCharge(int coins) {
        if (coins > 0) {
            // Adds 12% and truncates: 100 -> 112, 10 -> 11; zero or negative input gives 0.
            return (int) (coins * 1.12F);
        }
        return 0;
    }
    public static String getReportType(int type) {
        // Codes 0 to 5 map to labels; any other code gives an empty string.
        switch (type) {
            case 0:
                return "Spam";
            case 1:
                return "Violence";
            case 2:
                return "Nudity";
            case 3:
                return "Hate Speech";
            case 4:
                return "Terrorism";
            case 5:
                return "Unauthorized Sales";
        }
        return "";
    }
}
