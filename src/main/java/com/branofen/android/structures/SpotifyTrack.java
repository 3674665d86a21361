/*
 * Wraps a list of tracks in a Track object; each item has an id, name, preview link, duration in
 * milliseconds, album images and artists. Its nested types are separate from the same-named ones
 * in SpotifyRecommendation, so their values can't be passed between the two classes.
 */
package com.branofen.android.structures;

import java.util.ArrayList;
import java.util.List;

public class SpotifyTrack {

    /**
     * Starts non-null, so tracks.items can be read at once and stays empty until filled.
     */
    public Track tracks = new Track();

    public class Track {
        public List<Item> items = new ArrayList<>();
    }

    public class Artist {
        public String name = "";               // artist name
    }

    public class Image {
        public int width = 0;                  // width
        public int height = 0;                 // height
        public String url = "";                // image url
    }
    public class Album {
        public String name = "";                // album name
        public List<Image> images = new ArrayList<>();         // images
    }

    public class Item {
        public String id = "";                                 // spotify track id
        public String name = "";                               // track name
        public String preview_url = "";                        // track preview url
        public long duration_ms = 0;
        public Album album = new Album();
        public List<Artist> artists = new ArrayList<>();
    }
}
