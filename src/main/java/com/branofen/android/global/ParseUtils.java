/*
 * Static converters from text and JSON into values and objects, and from Spotify results and local
 * media records into the app's AudioInfo items. The numeric and JSON parsers catch their own
 * exceptions and return 0 or null, so callers get a value instead of an error. The Intent
 * overloads read the JSON string from the "EXTRA_JSON" extra and defer to the string versions. The
 * two Spotify mappers apply the same filtering and field rules.
 */
package com.branofen.android.global;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.MyMediaInfo;
import com.branofen.android.structures.SpotifyRecommendation;
import com.branofen.android.structures.SpotifyTrack;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ParseUtils {
    /**
     * Converts string to int value
     *
     * @param str
     * @return
     */
    public static int parseIntFromString(String str) {
        // Null or empty input, and any text Integer.parseInt rejects after Utils.myTrim, such as
        // "12a" or "3000000000", all give 0, so 0 can't be told apart from a failed parse.
        int value = 0;

        if (!TextUtils.isEmpty(str)) {
            try {
                value = Integer.parseInt(Utils.myTrim(str));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Converts string to long value
     *
     * @param str
     * @return
     */
    public static Long parseLongFromString(String str) {
        // The boxed result is never null: failures and empty input give 0L.
        long value = 0;

        if (!TextUtils.isEmpty(str)) {
            try {
                if (!TextUtils.isEmpty(str)) {
                    value = Long.parseLong(Utils.myTrim(str));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Converts string to float value
     *
     * @param str
     * @return
     */
    public static float parseFloatFromString(String str) {
        float value = 0.0f;

        if (!TextUtils.isEmpty(str)) {
            try {
                value = Float.parseFloat(Utils.myTrim(str));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Converts integer value to string with decimal separator according to format
     *
     * @param count
     * @return
     */
    public static String getDecimalFormat(int count) {
        // Groups thousands with the default locale's separator and shows no fraction, e.g. 1234567
        // becomes "1,234,567" in an English locale.
        return new DecimalFormat("#,###").format(count);
    }

    /**
     * Converts double value to string with decimal format
     *
     * @param value
     * @return
     */
    public static String getDecimalFormat(double value) {
        // Keeps at most two fraction digits with half-even rounding and omits trailing zeros, e.g.
        // 1234.5 gives "1,234.5" and 3.0 gives "3" in an English locale.
        return new DecimalFormat("#,###.##").format(value);
    }

    /**
     * Get Rounded value as string
     *
     * @param value
     * @return
     */
    public static String getRoundString(float value) {
        return String.valueOf(getRoundValue(value));
    }

    /**
     * Parses JsonObject to java object
     *
     * @param strJson
     * @param c
     * @param <T>
     * @return
     */
    public static <T extends Object> T parseJsonObject(String strJson, Class<T> c) {
        if (!TextUtils.isEmpty(strJson)) {
            try {
                // Gson errors on malformed JSON or mismatched fields are printed and turned into
                // null.
                return new Gson().fromJson(strJson, c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static <T extends Object> T parseJsonObject(Intent intent, Class<T> c) {
        if (intent != null) {
            return parseJsonObject(intent.getStringExtra("EXTRA_JSON"), c);
        }
        return null;
    }

    /**
     * Parses JsonArray to java arraylist object
     *
     * @param strJson
     * @param c
     * @param <T>
     * @return
     */
    public static <T extends Object> T parseJsonArray(String strJson, Type c) {
        if (!TextUtils.isEmpty(strJson)) {
            try {
                // Takes a Type rather than a Class so generic targets such as a TypeToken for a
                // List keep their element type; the result is cast unchecked to whatever T the
                // caller expects.
                return new Gson().fromJson(strJson, c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static <T extends Object> T parseJsonArray(Intent intent, Type c) {
        if (intent != null) {
            return parseJsonArray(intent.getStringExtra("EXTRA_JSON"), c);
        }
        return null;
    }

    public static AudioInfo parseMyMediaInfo(MyMediaInfo myMediaInfo) {
        AudioInfo info = new AudioInfo();
        info.title = myMediaInfo.title;
        info.artist = myMediaInfo.artist;
        info.duration = myMediaInfo.duration;
        info.strPath = myMediaInfo.strPath;
        info.data = myMediaInfo.data;
        // strPath must be non-null, since the uri field is a file URI built from it.
        info.uri = Uri.fromFile(new File(myMediaInfo.strPath));

        return info;
    }

    public static List<AudioInfo> parseSpotifyTrack(HashSet<String> defaultAudioIDs, SpotifyTrack spotifyTrack) {
        List<AudioInfo> listAudioInfo = new ArrayList<>();

        if (spotifyTrack.tracks != null && spotifyTrack.tracks.items.size() > 0) {
            for (SpotifyTrack.Item item : spotifyTrack.tracks.items) {
                // Items with no preview URL are skipped, and so are items whose
                // "Spotify_"-prefixed ID is already in defaultAudioIDs, which keeps known tracks
                // out of the result.
                if (TextUtils.isEmpty(item.preview_url)) continue;

                String audio_id = "Spotify_" + item.id;
                if (defaultAudioIDs.contains(audio_id)) continue;

                AudioInfo audioInfo = new AudioInfo();
                audioInfo.audio_id = audio_id;
                audioInfo.title = item.name;
                audioInfo.audio_url = item.preview_url;
                // Duration is fixed at 30,000 ms for every preview rather than read from the item.
                audioInfo.duration = 30000L;

                for (SpotifyTrack.Artist artist : item.artists) {
                    // Each artist overwrites the one before, so only the last artist's name
                    // remains.
                    audioInfo.artist = artist.name;
                }

                for (SpotifyTrack.Image image : item.album.images) {
                    // The last image in list order with a width of at most 500 wins: for widths
                    // 640, 300 and 64 the 64-pixel URL is kept. If no image qualifies,
                    // thumbnail_url stays unset.
                    if (image.width <= 500) {
                        audioInfo.thumbnail_url = image.url;
                    }
                }

                listAudioInfo.add(audioInfo);
            }
        }

        return listAudioInfo;
    }

    public static List<AudioInfo> parseSpotifyRecommendation(HashSet<String> defaultAudioIDs, SpotifyRecommendation spotifyRecommendation) {
        List<AudioInfo> listAudioInfo = new ArrayList<>();

        if (spotifyRecommendation.tracks != null && spotifyRecommendation.tracks.size() > 0) {
            for (SpotifyRecommendation.Item item : spotifyRecommendation.tracks) {
                // Same skip, ID, duration, artist and thumbnail rules as parseSpotifyTrack, but
                // the items come straight from the tracks list.
                if (TextUtils.isEmpty(item.preview_url)) continue;

                String audio_id = "Spotify_" + item.id;
                if (defaultAudioIDs.contains(audio_id)) continue;

                AudioInfo audioInfo = new AudioInfo();
                audioInfo.audio_id = audio_id;
                audioInfo.title = item.name;
                audioInfo.audio_url = item.preview_url;
                audioInfo.duration = 30000L;

                for (SpotifyRecommendation.Artist artist : item.artists) {
                    audioInfo.artist = artist.name;
                }

                for (SpotifyRecommendation.Image image : item.album.images) {
                    if (image.width <= 500) {
                        audioInfo.thumbnail_url = image.url;
                    }
                }

                listAudioInfo.add(audioInfo);
            }
        }

        return listAudioInfo;
    }

    /**
     * Get Round value
     *
     * @param value
     * @return
     */
    public static float getRoundValue(float value) {
        // Adds 0.005, scales by 100 and truncates toward zero, e.g. 2.346 → 2.351 → 235.1 → 235 →
        // 2.35, which gives two decimals rounded half up for positive values.
        return ((int) ((float) (value + 0.005) * 100)) / 100f;
    }
}
