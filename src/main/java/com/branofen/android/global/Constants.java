package com.branofen.android.global;

import com.branofen.android.R;

/**
 * Fixed lists shared by the event and audio screens.
 */
public class Constants {
    /**
     * Event genres. Row 0 is the "All" entry. Every other row is a genre name followed by its
     * sub-genres; a row with only a name has no sub-genres.
     */
    public static final String[][] GENRE_LIST = {
            {"All"},
            {"Party", "Club", "House", "Techno", "Hip Hop"},
            {"Concert", "Rock", "Pop", "Jazz", "Classical"},
            {"Festival"},
            {"Sports", "Football", "Running", "Fitness"},
            {"Culture", "Theatre", "Cinema", "Exhibition"},
            {"Food & Drink"},
            {"Other"},
    };

    /**
     * Audio categories, four per row in the category grid. Entry 0 is the default category of a
     * new audio.
     */
    public static final String[] AUDIO_CATEGORY_NAME_ARRAY = {
            "Mixed", "Trending", "AudioFromVideo", "Pop",
            "Rock", "Hip Hop", "Electronic", "Jazz",
            "Classical", "R&B", "Latin", "Country",
            "Reggae", "Metal", "Soundtrack", "Comedy",
    };

    // Icons parallel to AUDIO_CATEGORY_NAME_ARRAY.
    public static final int[] AUDIO_CATEGORY_ICON_ARRAY = {
            R.drawable.ic_audio_normal, R.drawable.ic_audio_selected, R.drawable.ic_video, R.drawable.ic_audio_normal,
            R.drawable.ic_audio_normal, R.drawable.ic_audio_normal, R.drawable.ic_audio_normal, R.drawable.ic_audio_normal,
            R.drawable.ic_audio_normal, R.drawable.ic_audio_normal, R.drawable.ic_audio_normal, R.drawable.ic_audio_normal,
            R.drawable.ic_audio_normal, R.drawable.ic_audio_normal, R.drawable.ic_audio_normal, R.drawable.ic_record_voice,
    };
}
