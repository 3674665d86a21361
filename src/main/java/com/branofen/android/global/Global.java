/*
 * Holds app-wide state in public static fields that any code can read or reassign directly: a
 * current-user profile and id, follow, location and exchange-rate objects, String-keyed caches,
 * feed, story and notification lists, and search values. Each field starts as a new empty object,
 * an empty string, 0 or -1, and the class has no methods to load, clear or guard them.
 */
package com.branofen.android.global;

import com.branofen.android.structures.FollowInfo;
import com.branofen.android.structures.ForexRateInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.MyLocationInfo;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserNotificationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Global {
    public static UserInfo myInfo = new UserInfo();
    public static String myId = "";
    public static String spotifyToken = "";
    public static FollowInfo myFollowInfo = new FollowInfo();
    public static MyLocationInfo locationInfo = new MyLocationInfo();
    public static ForexRateInfo forexRateInfo = new ForexRateInfo();
    public static String myCountryCode = "";

    /**
     * The maps are caches looked up by String key; a missing key gives null from get.
     */
    public static Map<String, UserInfo> userMap = new HashMap<>();
    public static Map<String, MediaInfo> eventMap = new HashMap<>();
    public static Map<String, ShopItemInfo> shopItemMap = new HashMap<>();
    public static Map<String, Boolean> blockingMeMap = new HashMap<>();

    public static long totalUserStoryOrderNumber = 0;
    /**
     * Stores the order numbers already seen, so a repeated number is kept once.
     */
    public static HashSet<Long> watchedOrderNumberSet = new HashSet<>();

    public static List<MediaInfo> asymmetricList = new ArrayList<>();
    public static List<UserInfo> storyUserList = new ArrayList<>();
    public static List<StoryInfo> storyList = new ArrayList<>();
    public static List<MediaInfo> homePostList = new ArrayList<>();
    public static List<MediaInfo> homeEventList = new ArrayList<>();

    public static List<UserNotificationInfo> notificationList = new ArrayList<>();


    public static String curChatPartnerId = "";

    public static String asymmetricKeyword = "";
    /**
     * Starts at -1, which no list index can equal.
     */
    public static int curGenreIndex = -1;
    public static String eventKeyword = "";
}
