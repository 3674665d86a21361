package com.branofen.android.structures;

import java.util.ArrayList;
import java.util.List;

/**
 * User story, adding filter and engagement fields to BaseStoryInfo.
 */
public class UserStoryInfo extends BaseStoryInfo {

    public String organizer_id = "";                                // organizer id
    /**
     * Two-letter codes used to filter stories by region and language.
     */
    public String continent_code = "";                              // filter- continent code, i.e. EU
    public String country_code = "";                                // filter- country code, i.e. BE, US
    public String language_code = "";                               // filter- language code, i.e. en
    public String description = "";                                  // story description
    public int like_count = 0;                                      // like count
    public int comment_count = 0;                                   // comment count
    public int share_count = 0;                                     // share count
    public long order_number = 0;                                   // order number
    public boolean is_guest_book = false;                           // whether this is a guest book story
    /**
     * Ids of the users who liked the story. It sits next to like_count, which is stored on its
     * own.
     */
    public List<String> like_list = new ArrayList<>();              // users who liked this story
    public boolean is_sponsored = false;                            // whether story is sponsored story or not
}
