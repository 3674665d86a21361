/*
 * Holds a list of recommended tracks, each with an id, name, preview link, duration in
 * milliseconds, an album with sized images, and artists; every field starts as an empty string,
 * zero or empty list, not null.
 */
package com.branofen.android.structures;

import java.util.ArrayList;
import java.util.List;

public class SpotifyRecommendation {
    public List<Item> tracks = new ArrayList<>();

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
        /**
         * Album is an inner class, so this initializer ties it to the same outer instance as its
         * Item.
         */
        public Album album = new Album();
        public List<Artist> artists = new ArrayList<>();
    }
}
