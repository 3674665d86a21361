package com.branofen.android.structures;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * User profile. Organizer fields apply only when is_organizer is true.
 */
public class UserInfo {

    public String user_id = "";                                 // primary key
    public String name = "";                                    // first name
    public String surname = "";                                 // last name
    /**
     * User name used for login, apart from the name and surname fields.
     */
    public String user_name = "";                               // user name for login
    public String profile_photo_url = "";                       // url string of user photo on the Storage
    public String thumbnail_url = "";                           // url string of thumb user photo on the Storage
    public String email = "";                                   // email address
    public String phone = "";                                   // user phone
    /**
     * Stored as a plain field of the record.
     */
    public String password = "";                                // password for login
    public int gender = 0;                                      // gender
    public String birthday = "";                                // birthday
    /**
     * Coin balance, held as a whole number.
     */
    public int coin_count = 0;                                  // coin count
    public int user_story_count = 0;                            // how many user stories are uploaded from this user
    public String fcm_token = "";                               // FCM Notification service device ID
    public String phone_type = "";                              // phone type
    public String cur_version = "";                             // current version for phone type
    public boolean use_chatmap = false;                         // whether this user use chatmap or not
    public boolean is_online = false;                           // whether this user is online or not
    public GeoPoint user_location = null;                       // user located location
    public Timestamp last_online_at = null;                     // user last online time
    public List<String> keyword_list = new ArrayList<>();       // keyword list for user search
    public String instagram_account = "";                       // Instagram account name
    public String youtube_account = "";                         // YouTube account name
    public boolean is_robot_user = false;                       // whether this is a robot user
    public boolean is_private = false;                          // whether this user is private
    public boolean is_blocked = false;                          // whether this user is blocked
    public boolean is_deleted = false;                          // whether this user is deleted
    /**
     * Held as a string, not a Timestamp.
     */
    public String block_until = "";                             // date until which the block lasts
    public String block_reason = "";                            // reason for blocking
    public String delete_reason = "";                           // reason for being deleted
    public boolean is_organizer = false;                        // whether registered as organizer
    public int customer_number = 0;                             // organizer's customer number
    public String organizer_name = "";                          // organizer name
    public String organizer_address = "";                       // organizer address
    public String organizer_phone = "";                         // organizer phone number
    public String tax_code = "";                                // organizer's tax code
    public String card_name = "";                               // organizer card name for payment
    /**
     * Organizer payment card number, kept in the profile record.
     */
    public String card_number = "";                             // organizer card number for payment
    public String card_bic = "";                                // organizer card BIC code for payment
    public String organizer_description = "";                   // organizer description
    public int event_count = 0;                                 // event count - stat
    /**
     * Starts at -1, unlike the other counts, so a count not yet set can be told apart from zero.
     */
    public int album_count = -1;                                // album count for organizer page
    public int follower_count = 0;                              // follower count - stat
    public int following_count = 0;                             // following count - stat
    /**
     * These unread and requested counts are kept on the user record.
     */
    public int unread_notification_count = 0;                   // unread notification count
    public int unread_chat_message_count = 0;                   // unread chat message count
    public int requested_chat_count = 0;                        // requested chat count
    public Timestamp notification_checked_at = null;            // last check time of notification
    public Timestamp created_at = null;                         // created timestamp
    public Timestamp updated_at = null;                         // updated timestamp
    public boolean is_approved = false;                         // whether approved or not
    public String keyword_location = "";                        // location for searching user by keyword

    public UserInfo() {
    }
}
