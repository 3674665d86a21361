/*
 * Plain data holder for a photo album: its owner, name, url, photo limit, photo and viewer id
 * lists, free and deleted flags and timestamps, plus a selected id and a list of id/string photo
 * pairs.
 */
package com.branofen.android.structures;

import android.util.Pair;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.List;

public class AlbumInfo {

    public String album_id = "";
    public String user_id = "";
    public String album_name = "";
    public String album_url = "";
    public int max_photos = 25;
    public List<String> photo_list = new ArrayList<>();
    public List<String> viewer_list = new ArrayList<>();
    public boolean is_free = false;
    public boolean is_deleted = false;
    public Timestamp created_at = null;
    public Timestamp updated_at = null;

    /**
     * Starts at -1, so a fresh album has no selected id.
     */
    public long nSelectedId = -1;
    public List<Pair<Long, String >> photoList = new ArrayList<>();
}
