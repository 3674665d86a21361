/*
 * Keeps the app's state in Paper's default key-value book and copies it into and out of static
 * fields on Global. Every read, write and delete goes through paperRead, paperWrite and
 * paperDelete, which print and swallow exceptions, so a failed read yields the caller's default
 * and a failed write is silent. Keys are either fixed strings shared by every account on the
 * device, or format templates filled with the logged-in id (Global.myId), a user id, a post id or
 * an item id. Per-account entries that use Global.myId are read only when Utils.isLoggedIn() is
 * true; otherwise getters return empty lists or null and setters do nothing. loadMyInfo fills
 * Global.myId, which loadSavedData and the other per-account methods then use to build their keys.
 */
package com.branofen.android.global;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.branofen.android.structures.AlbumInfo;
import com.branofen.android.structures.AudioAnalInfo;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.CoinTransactionInfo;
import com.branofen.android.structures.FollowInfo;
import com.branofen.android.structures.ForexRateInfo;
import com.branofen.android.structures.HighlightInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.MyLocationInfo;
import com.branofen.android.structures.MyMediaInfo;
import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.PurchasedTicketInfo;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.ShopCartInfo;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.ShopPriceInfo;
import com.branofen.android.structures.ShopSaleInfo;
import com.branofen.android.structures.SponsoringInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.TransactionInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.WithdrawInfo;
import com.google.firebase.Timestamp;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All members are static; in-memory state lives in Global, and these methods move it to and from
 * Paper.
 */
public class PaperUtils {
    /**
     * Keys without a %s placeholder name one entry shared by every account that logs in on this
     * device, so the user, event and shop item maps and the story list are not per account.
     */
    private static final String PAPER_MY_ID = "NEW_PAPER_MY_ID";
    private static final String PAPER_COUNTRY_CODE = "NEW_PAPER_COUNTRY_CODE";
    private static final String PAPER_MY_LOCATION_INFO = "NEW_PAPER_MY_LOCATION_INFO";

    private static final String PAPER_FCM_TOKEN = "NEW_PAPER_FCM_TOKEN";
    private static final String PAPER_MY_USER_INFO = "NEW_PAPER_MY_USER_INFO";
    private static final String PAPER_CUR_EVENT_INFO = "NEW_PAPER_CUR_EVENT_INFO";
    private static final String PAPER_CUR_SHOP_ITEM_INFO = "NEW_PAPER_CUR_SHOP_ITEM_INFO";
    private static final String PAPER_MY_STICKERS = "NEW_PAPER_MY_STICKERS";
    private static final String PAPER_USER_MAP = "NEW_PAPER_USER_MAP";
    private static final String PAPER_EVENT_MAP = "NEW_PAPER_EVENT_MAP";
    private static final String PAPER_SHOP_ITEM_MAP = "NEW_PAPER_SHOP_ITEM_MAP";
    private static final String PAPER_VIDEO_THUMBNAIL_MAP = "NEW_PAPER_VIDEO_THUMBNAIL_MAP";
    private static final String PAPER_WATCHED_ORDER_NUMBER_SET = "NEW_PAPER_WATCHED_ORDER_NUMBER_SET";
    private static final String PAPER_LAST_SEEN_USER_STORY_AT = "NEW_PAPER_LAST_SEEN_USER_STORY_AT";
    private static final String PAPER_STORY_LIST = "NEW_PAPER_STORY_LIST";
    private static final String PAPER_HOME_POST_LIST = "NEW_PAPER_HOME_POST_LIST";
    private static final String PAPER_ASYMMETRIC_LIST = "NEW_PAPER_ASYMMETRIC_LIST";
    /**
     * Two placeholders, filled with a user id and then a post id, so user "u1" and post "p9" give
     * "NEW_PAPER_PURCHASED_TICKET_LIST_u1_p9"; the event templates below take only a post id.
     */
    private static final String PAPER_PURCHASED_TICKET_LIST = "NEW_PAPER_PURCHASED_TICKET_LIST_%s_%s";
    private static final String PAPER_EVENT_TICKET_LIST = "NEW_PAPER_EVENT_TICKET_LIST_%s";
    private static final String PAPER_EVENT_SALE_LIST = "NEW_PAPER_EVENT_SALE_LIST_%s";
    private static final String PAPER_EVENT_TRANSACTION_LIST = "NEW_PAPER_EVENT_TRANSACTION_LIST_%s";
    private static final String PAPER_EVENT_COIN_TRANSACTION_LIST = "NEW_PAPER_EVENT_COIN_TRANSACTION_LIST_%s";
    private static final String PAPER_EVENT_WITHDRAW_LIST = "NEW_PAPER_EVENT_WITHDRAW_LIST_%s";

    /**
     * Filled with a user id: the follow key with Global.myId, the highlight and album keys with
     * whichever user id the caller passes.
     */
    private static final String PAPER_FOLLOW_INFO = "NEW_PAPER_FOLLOW_INFO_%s";
    private static final String PAPER_HIGHLIGHT_LIST = "NEW_PAPER_HIGHLIGHT_LIST_%s";
    private static final String PAPER_ALBUM_LIST = "NEW_PAPER_ALBUM_LIST_%s";

    /**
     * The sponsoring, notification and blocking-me keys are filled with Global.myId; the profile
     * audio key takes any user id the caller passes.
     */
    private static final String PAPER_MY_SPONSORING_LIST = "NEW_PAPER_MY_SPONSORING_LIST_%s";
    private static final String PAPER_PROFILE_AUDIO_LIST = "NEW_PAPER_PROFILE_AUDIO_LIST_%s";
    private static final String PAPER_NOTIFICATION_LIST = "NEW_PAPER_NOTIFICATION_LIST_%s";
    private static final String PAPER_BLOCKING_ME_MAP = "NEW_PAPER_BLOCKING_ME_MAP_%s";

    /**
     * Pending story, album and transaction keys are always filled with Global.myId and are touched
     * only when logged in.
     */
    private static final String PAPER_PENDING_STORY_LIST = "NEW_PENDING_STORY_LIST_%s";
    private static final String PAPER_PENDING_ALBUM_LIST = "NEW_PAPER_PENDING_ALBUM_LIST_%s";
    private static final String PAPER_PENDING_TRANSACTION_INFO = "NEW_PAPER_PENDING_TRANSACTION_INFO_%s";

    private static final String PAPER_MY_GALLERY_DIRECTORY_LIST  = "NEW_PAPER_MY_GALLERY_DIRECTORY_LIST";
    /**
     * Joined to Utils.getMd5Encrypt of a directory path, so each gallery directory gets its own
     * entry.
     */
    private static final String PAPER_MY_GALLERY_PREFIX  = "NEW_PAPER_MY_GALLERY_";
    private static final String PAPER_MY_AUDIO_LIST  = "NEW_PAPER_MY_AUDIO_LIST";

    /**
     * One shared map from audio id to AudioAnalInfo, rewritten as a whole on every change.
     */
    private static final String PAPER_AUDIO_ANAL_MAP  = "NEW_PAPER_AUDIO_ANAL_MAP";

    /**
     * Shop templates are filled with an item id; the purchased cupon template takes a user id and
     * then an item id.
     */
    private static final String PAPER_SHOP_PRICE_LIST = "NEW_PAPER_SHOP_PRICE_LIST_%s";
    private static final String PAPER_SHOP_SALE_LIST = "NEW_PAPER_SHOP_SALE_LIST_%s";
    private static final String PAPER_SHOP_WITHDRAW_LIST = "NEW_PAPER_SHOP_WITHDRAW_LIST_%s";
    private static final String PAPER_SHOP_COIN_TRANSACTION_LIST = "NEW_PAPER_SHOP_COIN_TRANSACTION_LIST_%s";

    private static final String PAPER_PURCHASED_CUPON_LIST = "NEW_PAPER_PURCHASED_CUPON_LIST_%s_%s";
    private static final String PAPER_SHOP_CART_LIST = "NEW_PAPER_SHOP_CART_LIST_%s";
    private static final String PAPER_FOREX_RATE_INFO = "NEW_PAPER_FOREX_RATE_INFO";


    /**
     * getMyGalleryDirectoryList inserts this at index 0 of every list it returns.
     */
    public static final String GALLERY = "GALLERY";

    /**
     * Exceptions are printed and swallowed, so callers cannot tell that a write failed, and the
     * Global value they changed stays changed in memory.
     */
    private static void paperWrite(@NonNull String key, Object value) {
        try {
            Paper.book().write(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored value, or the given default when Paper has no entry for the key or the
     * read throws. The default object itself is returned, so callers get a fresh, mutable
     * collection when nothing is stored. T is not checked against what was stored under the key.
     */
    private static <T> T paperRead(@NonNull String key, T value) {
        try {
            return Paper.book().read(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Like paperWrite, a failed delete is only printed.
     */
    private static void paperDelete(@NonNull String key) {
        try {
            Paper.book().delete(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores "" as the id and deletes only the stored user info; other per-account entries stay
     * under the old id and are found again if that id logs in, and the shared maps are kept.
     */
    public static void clearSavedData() {
        setMyId("");
        Global.myInfo = new UserInfo();
        paperDelete(PAPER_MY_USER_INFO);
    }

    /**
     * Missing entries give "" for the id and country code and new, empty objects for the rest.
     * This must run before loadSavedData and the other per-account methods, which build their keys
     * from the Global.myId set here.
     */
    public static void loadMyInfo() {
        Global.myId = paperRead(PAPER_MY_ID, "");
        Global.myCountryCode = paperRead(PAPER_COUNTRY_CODE, "");
        Global.myInfo = getMyUserInfo();
        Global.locationInfo = paperRead(PAPER_MY_LOCATION_INFO, new MyLocationInfo());

        Global.forexRateInfo = paperRead(PAPER_FOREX_RATE_INFO, new ForexRateInfo());
    }

    /**
     * Shared maps and lists are always read. The follow info, notification list and blocking-me
     * map are read under Global.myId only when logged in, and are otherwise replaced with new
     * empty objects, so nothing from an earlier account stays in Global.
     */
    public static void loadSavedData() {
        Global.userMap = paperRead(PAPER_USER_MAP, new HashMap<String, UserInfo>());
        Global.eventMap = paperRead(PAPER_EVENT_MAP, new HashMap<String, MediaInfo>());
        Global.shopItemMap = paperRead(PAPER_SHOP_ITEM_MAP, new HashMap<String, ShopItemInfo>());
        Global.storyList = paperRead(PAPER_STORY_LIST, new ArrayList<StoryInfo>());
        Global.asymmetricList = paperRead(PAPER_ASYMMETRIC_LIST, new ArrayList<MediaInfo>());

        if (Utils.isLoggedIn()) {
            Global.myFollowInfo = paperRead(String.format(PAPER_FOLLOW_INFO, Global.myId), new FollowInfo());
            Global.notificationList = paperRead(String.format(PAPER_NOTIFICATION_LIST, Global.myId), new ArrayList<>());
            Global.blockingMeMap = paperRead(String.format(PAPER_BLOCKING_ME_MAP, Global.myId), new HashMap<String, Boolean>());
        } else {
            Global.myFollowInfo = new FollowInfo();
            Global.notificationList = new ArrayList<>();
            Global.blockingMeMap = new HashMap<>();
        }

        // Keep a random sample of at most 100 watched order numbers
        Global.watchedOrderNumberSet.clear();
        // The stored set is copied into a list because only a list can be shuffled; Global's set
        // was cleared first so nothing from an earlier load is mixed in.
        Set<Long> watchedOrderNumberSet = paperRead(PAPER_WATCHED_ORDER_NUMBER_SET, new HashSet<Long>());
        List<Long> watchedOrderNumberList = new ArrayList<>(watchedOrderNumberSet);
        Collections.shuffle(watchedOrderNumberList);
        for (Long orderNum : watchedOrderNumberList) {
            Global.watchedOrderNumberSet.add(orderNum);
            // The size check comes after the add: with 250 stored numbers the loop stops once 100
            // are in, and with 40 stored all 40 are kept. The next saveWatchedOrderNumberSet
            // writes this trimmed set over the larger stored one.
            if (Global.watchedOrderNumberSet.size() >= 100) {
                break;
            }
        }
    }

    /**
     * Returns "" when no token has been stored.
     */
    public static String getFcmToken() {
        return paperRead(PAPER_FCM_TOKEN, "");
    }

    public static void setFcmToken(@NonNull String fcmToken) {
        paperWrite(PAPER_FCM_TOKEN, fcmToken);
    }

    /**
     * Updates memory and storage together, so both agree; clearSavedData passes "" to sign out.
     */
    public static void setMyId(@NonNull String myId) {
        Global.myId = myId;
        paperWrite(PAPER_MY_ID, myId);
    }

    /**
     * Writes whatever Global.locationInfo holds at the time; loadMyInfo reads it back.
     */
    public static void saveMyLocation() {
        paperWrite(PAPER_MY_LOCATION_INFO, Global.locationInfo);
    }

    /**
     * Rejects null, empty and any length other than 2 with false and changes nothing.
     * Global.myCountryCode is dereferenced, so it must already be set, as loadMyInfo does. The
     * comparison ignores case: with "US" stored, "us" skips CurrencyUtils, while "fr" calls
     * CurrencyUtils.setMyForexRateInfo("fr") and stores "FR". CurrencyUtils runs before
     * Global.myCountryCode changes, so it still sees the old code there.
     */
    public static boolean setCountryCode(String countryCode) {
        if (TextUtils.isEmpty(countryCode) || countryCode.length() != 2) {
            return false;
        }

        if (!Global.myCountryCode.equalsIgnoreCase(countryCode)) {
            CurrencyUtils.setMyForexRateInfo(countryCode);
        }

        Global.myCountryCode = countryCode.toUpperCase(Locale.ENGLISH);
        paperWrite(PAPER_COUNTRY_CODE, Global.myCountryCode);
        return true;
    }

    /**
     * A null object or empty user_id is ignored. This is the only write to the stored user info,
     * so that entry always has an id when present.
     */
    public static void setMyUserInfo(UserInfo userInfo) {
        if (userInfo == null || TextUtils.isEmpty(userInfo.user_id)) {
            return;
        }

        Global.myInfo = userInfo;
        paperWrite(PAPER_MY_USER_INFO, userInfo);
    }

    /**
     * Returns a new, empty UserInfo when nothing is stored or the read fails.
     */
    public static UserInfo getMyUserInfo() {
        return paperRead(PAPER_MY_USER_INFO, new UserInfo());
    }

    /**
     * When logged in, the account's own entry in the user map is first copied into Global.myInfo
     * and its stored copy through setMyUserInfo; then the whole map is written.
     */
    public static void saveUserMap() {
        if (Utils.isLoggedIn()) {
            UserInfo userInfo = Global.userMap.get(Global.myId);
            if (userInfo != null) {
                setMyUserInfo(userInfo);
            }
        }

        paperWrite(PAPER_USER_MAP, Global.userMap);
    }

    public static void saveEventMap() {
        paperWrite(PAPER_EVENT_MAP, Global.eventMap);
    }

    public static void saveShopItemMap() {
        paperWrite(PAPER_SHOP_ITEM_MAP, Global.shopItemMap);
    }

    /**
     * Writes the set as loadSavedData left it, trimmed to at most 100 numbers, plus any added
     * since.
     */
    public static void saveWatchedOrderNumberSet() {
        paperWrite(PAPER_WATCHED_ORDER_NUMBER_SET, Global.watchedOrderNumberSet);
    }

    /**
     * Each call reads the whole map, adds or replaces the entry for videoPath, and writes the
     * whole map back; the map grows with each distinct path.
     */
    public static void setVideoThumbnail(@NonNull String videoPath, @NonNull String thumbnailPath) {
        Map<String, String> map = paperRead(PAPER_VIDEO_THUMBNAIL_MAP, new HashMap<String, String>());
        map.put(videoPath, thumbnailPath);
        paperWrite(PAPER_VIDEO_THUMBNAIL_MAP, map);
    }

    /**
     * Returns null when no thumbnail has been recorded for the path.
     */
    public static String getVideoThumbnail(@NonNull String videoPath) {
        Map<String, String> map = paperRead(PAPER_VIDEO_THUMBNAIL_MAP, new HashMap<String, String>());
        return map.get(videoPath);
    }

    /**
     * Returns null when never set or when the read fails.
     */
    public static Timestamp getLastSeenUserStoryAt() {
        return paperRead(PAPER_LAST_SEEN_USER_STORY_AT, null);
    }

    public static void setLastSeenUserStoryAt(@NonNull Timestamp timestamp) {
        paperWrite(PAPER_LAST_SEEN_USER_STORY_AT, timestamp);
    }

    /**
     * The null check means callers never receive null, even if a null was stored.
     */
    public static MediaInfo getCurEventInfo() {
        MediaInfo eventInfo = paperRead(PAPER_CUR_EVENT_INFO, new MediaInfo());
        if (eventInfo == null) {
            eventInfo = new MediaInfo();
        }
        return eventInfo;
    }

    public static void setCurEventInfo(MediaInfo eventInfo) {
        paperWrite(PAPER_CUR_EVENT_INFO, eventInfo);
    }

    /**
     * Same pattern as getCurEventInfo: callers always get a ShopItemInfo.
     */
    public static ShopItemInfo getCurShopItemInfo() {
        ShopItemInfo shopItemInfo = paperRead(PAPER_CUR_SHOP_ITEM_INFO, new ShopItemInfo());
        if (shopItemInfo == null) {
            shopItemInfo = new ShopItemInfo();
        }
        return shopItemInfo;
    }

    public static void setCurShopItemInfo(ShopItemInfo shopItemInfo) {
        paperWrite(PAPER_CUR_SHOP_ITEM_INFO, shopItemInfo);
    }

    /**
     * Returns an empty list when nothing is stored.
     */
    public static List<String> getMyStickerList() {
        return paperRead(PAPER_MY_STICKERS, new ArrayList<String>());
    }

    public static void setMyStickerList(@NonNull List<String> stickerList) {
        paperWrite(PAPER_MY_STICKERS, stickerList);
    }

    /**
     * Returns nothing; it rebuilds Global.homePostList from storage. Null posts and those whose
     * event_end_at DateUtils.isFutureDate rejects are dropped, so with five stored posts of which
     * two have ended, three remain. When logged in, a post whose like_list holds Global.myId gets
     * is_liked set; it is never cleared here. The order comes from MediaInfo.createdAtComparator.
     */
    public static void getHomePostList() {
        List<MediaInfo> postList = paperRead(PAPER_HOME_POST_LIST, new ArrayList<MediaInfo>());
        Global.homePostList.clear();
        for (MediaInfo mediaInfo : postList) {
            if (mediaInfo == null || !DateUtils.isFutureDate(mediaInfo.event_end_at)) {
                continue;
            }

            if (Utils.isLoggedIn() && mediaInfo.like_list.contains(Global.myId)) {
                mediaInfo.is_liked = true;
            }
            Global.homePostList.add(mediaInfo);
        }

        Collections.sort(Global.homePostList, new MediaInfo.createdAtComparator());
    }

    /**
     * Posts dropped by getHomePostList stay in storage until this writes the current Global list
     * over them.
     */
    public static void setHomePostList() {
        paperWrite(PAPER_HOME_POST_LIST, Global.homePostList);
    }

    public static void setAsymmetricList() {
        paperWrite(PAPER_ASYMMETRIC_LIST, Global.asymmetricList);
    }

    /**
     * A null list is stored as an empty list. The user id comes from the caller, but
     * getPurchasedTicketList reads only under Global.myId.
     */
    public static void setPurchasedTicketList(@NonNull String userId, @NonNull String postId, List<PurchasedTicketInfo> purchasedTicketList) {
        paperWrite(String.format(PAPER_PURCHASED_TICKET_LIST, userId, postId),
                purchasedTicketList == null ? new ArrayList<PurchasedTicketInfo>() : purchasedTicketList);
    }

    /**
     * Returns an empty list when logged out or when nothing is stored for this account and post.
     */
    public static List<PurchasedTicketInfo> getPurchasedTicketList(@NonNull String postId) {
        if (Utils.isLoggedIn()) {
            return paperRead(String.format(PAPER_PURCHASED_TICKET_LIST, Global.myId, postId), new ArrayList<PurchasedTicketInfo>());
        }

        return new ArrayList<>();
    }

    /**
     * The event ticket, sale, transaction, coin transaction and withdraw pairs share one pattern:
     * the setter writes the list as given under the template filled with the post id, and the
     * getter returns an empty list when nothing is stored.
     */
    public static void setEventTicketList(@NonNull String postId, List<TicketInfo> ticketList) {
        paperWrite(String.format(PAPER_EVENT_TICKET_LIST, postId), ticketList);
    }

    public static List<TicketInfo> getEventTicketList(@NonNull String postId) {
        return paperRead(String.format(PAPER_EVENT_TICKET_LIST, postId), new ArrayList<TicketInfo>());
    }

    public static void setEventSaleList(@NonNull String postId, List<SaleInfo> saleList) {
        paperWrite(String.format(PAPER_EVENT_SALE_LIST, postId), saleList);
    }

    public static List<SaleInfo> getEventSaleList(@NonNull String postId) {
        return paperRead(String.format(PAPER_EVENT_SALE_LIST, postId), new ArrayList<SaleInfo>());
    }

    public static void setEventTransactionList(@NonNull String postId, List<TransactionInfo> transactionList) {
        paperWrite(String.format(PAPER_EVENT_TRANSACTION_LIST, postId), transactionList);
    }

    public static List<TransactionInfo> getEventTransactionList(@NonNull String postId) {
        return paperRead(String.format(PAPER_EVENT_TRANSACTION_LIST, postId), new ArrayList<TransactionInfo>());
    }

    public static void setEventCoinTransactionList(@NonNull String postId, List<CoinTransactionInfo> coinTransactionList) {
        paperWrite(String.format(PAPER_EVENT_COIN_TRANSACTION_LIST, postId), coinTransactionList);
    }

    public static List<CoinTransactionInfo> getEventCoinTransactionList(@NonNull String postId) {
        return paperRead(String.format(PAPER_EVENT_COIN_TRANSACTION_LIST, postId), new ArrayList<CoinTransactionInfo>());
    }

    public static void setEventWithdrawList(@NonNull String postId, List<WithdrawInfo> withdrawList) {
        paperWrite(String.format(PAPER_EVENT_WITHDRAW_LIST, postId), withdrawList);
    }

    public static List<WithdrawInfo> getEventWithdrawList(@NonNull String postId) {
        return paperRead(String.format(PAPER_EVENT_WITHDRAW_LIST, postId), new ArrayList<WithdrawInfo>());
    }

    /**
     * Highlight, album and profile audio lists are keyed by any user id, so entries for other
     * users' profiles are stored alongside the account's own.
     */
    public static List<HighlightInfo> getHighlightList(@NonNull String userId) {
        return paperRead(String.format(PAPER_HIGHLIGHT_LIST, userId), new ArrayList<HighlightInfo>());
    }

    public static void setHighlightList(@NonNull String userId, @NonNull List<HighlightInfo> highlightList) {
        paperWrite(String.format(PAPER_HIGHLIGHT_LIST, userId), highlightList);
    }

    public static List<AlbumInfo> getAlbumList(@NonNull String userId) {
        return paperRead(String.format(PAPER_ALBUM_LIST, userId), new ArrayList<AlbumInfo>());
    }

    public static void setAlbumList(@NonNull String userId, @NonNull List<AlbumInfo> albumList) {
        paperWrite(String.format(PAPER_ALBUM_LIST, userId), albumList);
    }

    /**
     * Returns an empty list when logged out; setMySponsoringList then does nothing.
     */
    public static List<SponsoringInfo> getMySponsoringList() {
        if (Utils.isLoggedIn()) {
            return paperRead(String.format(PAPER_MY_SPONSORING_LIST, Global.myId), new ArrayList<SponsoringInfo>());
        }

        return new ArrayList<>();
    }

    public static void setMySponsoringList(List<SponsoringInfo> sponsoringList) {
        if (Utils.isLoggedIn()) {
            paperWrite(String.format(PAPER_MY_SPONSORING_LIST, Global.myId), sponsoringList);
        }
    }

    public static List<AudioInfo> getAudioList(@NonNull String userId) {
        return paperRead(String.format(PAPER_PROFILE_AUDIO_LIST, userId), new ArrayList<AudioInfo>());
    }

    public static void setAudioList(@NonNull String userId, @NonNull List<AudioInfo> audioList) {
        paperWrite(String.format(PAPER_PROFILE_AUDIO_LIST, userId), audioList);
    }

    /**
     * Writes Global.myFollowInfo under Global.myId; loadSavedData reads it back when logged in.
     */
    public static void setFollowInfo() {
        if (Utils.isLoggedIn()) {
            paperWrite(String.format(PAPER_FOLLOW_INFO, Global.myId), Global.myFollowInfo);
        }
    }

    /**
     * Writes Global.notificationList under Global.myId; does nothing when logged out.
     */
    public static void setNotificationList() {
        if (Utils.isLoggedIn()) {
            paperWrite(String.format(PAPER_NOTIFICATION_LIST, Global.myId), Global.notificationList);
        }
    }

    /**
     * The story list is shared and not keyed by account.
     */
    public static void setStoryList() {
        paperWrite(PAPER_STORY_LIST, Global.storyList);
    }

    /**
     * Starts with an empty list so a logged-out caller still gets a list.
     */
    public static List<AlbumInfo> getPendingAlbumList() {
        List<AlbumInfo> albumInfoList = new ArrayList<>();
        if (Utils.isLoggedIn()) {
            albumInfoList = paperRead(String.format(PAPER_PENDING_ALBUM_LIST, Global.myId), new ArrayList<AlbumInfo>());
        }

        return albumInfoList;
    }

    public static void setPendingAlbumList(List<AlbumInfo> pendingAlbumList) {
        if (Utils.isLoggedIn()) {
            paperWrite(String.format(PAPER_PENDING_ALBUM_LIST, Global.myId), pendingAlbumList);
        }
    }

    /**
     * Same pattern as getPendingAlbumList, under the pending story key.
     */
    public static List<PendingStoryInfo> getPendingStoryList() {
        List<PendingStoryInfo> pendingStoryInfoList = new ArrayList<>();
        if (Utils.isLoggedIn()) {
            pendingStoryInfoList = paperRead(String.format(PAPER_PENDING_STORY_LIST, Global.myId), new ArrayList<PendingStoryInfo>());
        }

        return pendingStoryInfoList;
    }

    public static void setPendingStoryList(List<PendingStoryInfo> pendingStoryList) {
        if (Utils.isLoggedIn()) {
            paperWrite(String.format(PAPER_PENDING_STORY_LIST, Global.myId), pendingStoryList);
        }
    }

    public static void setMyGalleryDirectoryList(List<String> directoryList) {
        paperWrite(PAPER_MY_GALLERY_DIRECTORY_LIST, directoryList);
    }

    /**
     * GALLERY is inserted on every read and is not part of what setMyGalleryDirectoryList wrote:
     * stored ["DCIM", "Pictures"] comes back as ["GALLERY", "DCIM", "Pictures"], and nothing
     * stored comes back as ["GALLERY"].
     */
    public static List<String> getMyGalleryDirectoryList() {
        List<String> directoryList = paperRead(PAPER_MY_GALLERY_DIRECTORY_LIST, new ArrayList<String>());
        directoryList.add(0, GALLERY);
        return directoryList;
    }

    /**
     * The directory path itself is not the key; getMyGalleryMediaList must pass the same path to
     * reach the same entry.
     */
    public static void setMyGalleryMediaList(@NonNull String directory, @NonNull List<MyMediaInfo> mediaInfoList) {
        paperWrite(PAPER_MY_GALLERY_PREFIX + Utils.getMd5Encrypt(directory), mediaInfoList);
    }

    /**
     * Sorted with MyMediaInfo.dateComparator on every read; the stored order is not changed.
     */
    public static List<MyMediaInfo> getMyGalleryMediaList(@NonNull String directory) {
        List<MyMediaInfo> infoList = paperRead(PAPER_MY_GALLERY_PREFIX + Utils.getMd5Encrypt(directory), new ArrayList<MyMediaInfo>());
        Collections.sort(infoList, new MyMediaInfo.dateComparator());
        return infoList;
    }

    public static void setMyAudioList(List<MyMediaInfo> audioInfoList) {
        paperWrite(PAPER_MY_AUDIO_LIST, audioInfoList);
    }

    /**
     * Sorted on each read in the same way as gallery media.
     */
    public static List<MyMediaInfo> getMyAudioList() {
        List<MyMediaInfo> audioInfoList = paperRead(PAPER_MY_AUDIO_LIST, new ArrayList<MyMediaInfo>());
        Collections.sort(audioInfoList, new MyMediaInfo.dateComparator());
        return audioInfoList;
    }

    /**
     * Reads the whole shared map, replaces any previous entry for audioId, and writes the whole
     * map back.
     */
    public static void setAudioAnalMap(String audioId, AudioAnalInfo anal) {
        Map<String, AudioAnalInfo> map = paperRead(PAPER_AUDIO_ANAL_MAP, new HashMap<String, AudioAnalInfo>());
        map.remove(audioId);
        map.put(audioId, anal);
        paperWrite(PAPER_AUDIO_ANAL_MAP, map);
    }

    /**
     * Returns null when no analysis is stored for the id.
     */
    public static AudioAnalInfo getAudioAnalInfo(String musicId) {
        Map<String, AudioAnalInfo> map = paperRead(PAPER_AUDIO_ANAL_MAP, new HashMap<String, AudioAnalInfo>());
        return map.get(musicId);
    }

    /**
     * The shop price, sale, withdraw and coin transaction pairs follow the event pattern, keyed by
     * item id instead of post id.
     */
    public static void setShopPriceList(@NonNull String itemId, List<ShopPriceInfo> priceList) {
        paperWrite(String.format(PAPER_SHOP_PRICE_LIST, itemId), priceList);
    }

    public static List<ShopPriceInfo> getShopPriceList(@NonNull String itemId) {
        return paperRead(String.format(PAPER_SHOP_PRICE_LIST, itemId), new ArrayList<ShopPriceInfo>());
    }

    public static void setShopSaleList(@NonNull String itemId, List<ShopSaleInfo> saleList) {
        paperWrite(String.format(PAPER_SHOP_SALE_LIST, itemId), saleList);
    }

    public static List<ShopSaleInfo> getShopSaleList(@NonNull String itemId) {
        return paperRead(String.format(PAPER_SHOP_SALE_LIST, itemId), new ArrayList<ShopSaleInfo>());
    }

    public static void setShopWithdrawList(@NonNull String itemId, List<WithdrawInfo> withdrawList) {
        paperWrite(String.format(PAPER_SHOP_WITHDRAW_LIST, itemId), withdrawList);
    }

    public static List<WithdrawInfo> getShopWithdrawList(@NonNull String itemId) {
        return paperRead(String.format(PAPER_SHOP_WITHDRAW_LIST, itemId), new ArrayList<WithdrawInfo>());
    }

    public static void setShopCoinTransactionList(@NonNull String itemId, List<CoinTransactionInfo> coinTransactionList) {
        paperWrite(String.format(PAPER_SHOP_COIN_TRANSACTION_LIST, itemId), coinTransactionList);
    }

    public static List<CoinTransactionInfo> getShopCoinTransactionList(@NonNull String itemId) {
        return paperRead(String.format(PAPER_SHOP_COIN_TRANSACTION_LIST, itemId), new ArrayList<CoinTransactionInfo>());
    }

    /**
     * A null list is stored as empty; as with tickets, the user id is given by the caller, while
     * getPurchasedCuponList reads under Global.myId.
     */
    public static void setPurchasedCuponList(@NonNull String userId, @NonNull String itemId, List<ShopSaleInfo> saleList) {
        paperWrite(String.format(PAPER_PURCHASED_CUPON_LIST, userId, itemId),
                saleList == null ? new ArrayList<ShopSaleInfo>() : saleList);
    }

    public static List<ShopSaleInfo> getPurchasedCuponList(@NonNull String itemId) {
        if (Utils.isLoggedIn()) {
            return paperRead(String.format(PAPER_PURCHASED_CUPON_LIST, Global.myId, itemId), new ArrayList<ShopSaleInfo>());
        }

        return new ArrayList<>();
    }

    /**
     * Written under the given user id; getShopCartList reads under Global.myId and returns an
     * empty list when logged out.
     */
    public static void setShopCartList(@NonNull String userId, List<ShopCartInfo> cartList) {
        paperWrite(String.format(PAPER_SHOP_CART_LIST, userId), cartList);
    }

    public static List<ShopCartInfo> getShopCartList() {
        if (Utils.isLoggedIn()) {
            return paperRead(String.format(PAPER_SHOP_CART_LIST, Global.myId), new ArrayList<ShopCartInfo>());
        }

        return new ArrayList<>();
    }

    /**
     * A non-null argument replaces Global.forexRateInfo and calls
     * CurrencyUtils.setMyForexRateInfo(null) without writing storage. A null argument instead
     * writes the current Global value, first creating an empty ForexRateInfo if there is none;
     * loadMyInfo reads that entry back.
     */
    public static void setForexRateInfo(ForexRateInfo forexRateInfo) {
        if (forexRateInfo != null) {
            Global.forexRateInfo = forexRateInfo;
            CurrencyUtils.setMyForexRateInfo(null);
        } else {
            if (Global.forexRateInfo == null) {
                Global.forexRateInfo = new ForexRateInfo();
            }
            paperWrite(PAPER_FOREX_RATE_INFO, Global.forexRateInfo);
        }
    }

    /**
     * Writes Global.blockingMeMap under Global.myId; does nothing when logged out.
     */
    public static void setBlockingMeMap() {
        if (Utils.isLoggedIn()) {
            paperWrite(String.format(PAPER_BLOCKING_ME_MAP, Global.myId), Global.blockingMeMap);
        }
    }

    /**
     * Only replaces an event already in Global.eventMap: an eventInfo whose event_id is not
     * present is not added, yet the map is written in both cases.
     */
    public static void setEventInfo(@NonNull MediaInfo eventInfo) {
        if (Global.eventMap.containsKey(eventInfo.event_id)) {
            Global.eventMap.remove(eventInfo.event_id);
            Global.eventMap.put(eventInfo.event_id, eventInfo);
        }

        paperWrite(PAPER_EVENT_MAP, Global.eventMap);
    }

    /**
     * Returns null for an empty id or an id missing from Global.userMap.
     */
    public static UserInfo getUserInfo(@NonNull String userId) {
        return TextUtils.isEmpty(userId) || !Global.userMap.containsKey(userId) ? null : Global.userMap.get(userId);
    }

    /**
     * Returns null when the id is absent, and also when the map holds null for it.
     */
    public static MediaInfo getEventInfo(@NonNull String eventId) {
        return Global.eventMap.containsKey(eventId) ? Global.eventMap.get(eventId) : null;
    }

    public static ShopItemInfo getShopItemInfo(@NonNull String itemId) {
        return Global.shopItemMap.containsKey(itemId) ? Global.shopItemMap.get(itemId) : null;
    }

    /**
     * Does nothing when logged out; otherwise null deletes the stored pending transaction and any
     * other value replaces it.
     */
    public static void setPendingTransactionInfo(TransactionInfo transactionInfo) {
        if (Utils.isLoggedIn()) {
            if (transactionInfo == null) {
                paperDelete(String.format(PAPER_PENDING_TRANSACTION_INFO, Global.myId));
            } else {
                paperWrite(String.format(PAPER_PENDING_TRANSACTION_INFO, Global.myId), transactionInfo);
            }
        }
    }

    /**
     * Returns null when logged out or when no pending transaction is stored.
     */
    public static TransactionInfo getPendingTransactionInfo() {
        if (Utils.isLoggedIn()) {
            return paperRead(String.format(PAPER_PENDING_TRANSACTION_INFO, Global.myId), null);
        }

        return null;
    }
}
