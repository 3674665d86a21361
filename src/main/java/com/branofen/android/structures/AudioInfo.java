/*
 * Data holder for one audio track: its title, artist, category, urls, duration, coin price, owner
 * and its buyer, favorite and keyword lists, plus fields for a file on the device (uri, path,
 * bytes) and two flags.
 */
package com.branofen.android.structures;

import android.net.Uri;

import com.branofen.android.global.Constants;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.List;

public class AudioInfo {

    public String audio_id = "";
    public String user_id = "";
    public String title = "";
    public String artist = "";
    /**
     * Defaults to the first name in Constants.AUDIO_CATEGORY_NAME_ARRAY, so that array must hold
     * at least one entry whenever an instance is created.
     */
    public String category = Constants.AUDIO_CATEGORY_NAME_ARRAY[0];
    public String thumbnail_url = "";
    public String thumbnail_url_orig = "";
    public String audio_url = "";
    public long duration = 0;
    public int coins = 0;
    public int video_count = 0;
    public boolean is_from_user = false;
    public boolean is_deleted = false;
    public List<String> buyer_list = new ArrayList<>();
    public List<String> favorite_list = new ArrayList<>();
    public List<String> keyword_list = new ArrayList<>();
    public Timestamp created_at = null;
    public Timestamp updated_at = null;

    /**
     * Marked transient, like the two flags below, so Java serialization skips it; strPath and data
     * are not marked and are kept.
     */
    public transient Uri uri;
    public String strPath = "";
    public byte[] data = null;
    public transient boolean bNeedSplit = false;
    public transient boolean bIsFavorite = false;
}
