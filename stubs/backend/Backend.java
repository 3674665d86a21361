// Stand-in for the app's backend server (its callable Cloud Functions, not served here): one plain handler per
// function name the app calls through App.callFunctionTask. Each handler reads the JSON string the app sends, does the
// plainest write or read in the Firestore stand-in that the app then reads back, and answers as the app expects:
// an Integer <= 0 failure code (App.RESULT_*), a positive code (1001 = follow requested), a "FromSystem:" message, or
// success data (an id String, a Boolean, a JSON String of a stored document). Payment, PDF, push, e-mail and media
// work are not rebuilt: those handlers store what the app reads and no more. A name with no handler answers -1.
package backend;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Backend {

    /** What the user's inbox would show: the last code sendVerificationCode mailed (a test or the start command reads it). */
    public static volatile String lastVerificationCode = "";
    /** Payment ids the payment provider has confirmed as paid. Nothing here adds to it: only a test's own call does. */
    public static final Set<String> PAID_TRANSACTIONS = ConcurrentHashMap.newKeySet();

    private static final int OK = 1, UNKNOWN = -1, DUP_EMAIL = -1001, DUP_PHONE = -1002, DUP_USERNAME = -1003,
            NO_EMAIL = -1004, NO_USERNAME = -1005, NO_PHONE = -1006, BAD_PASSWORD = -1007, NO_MEDIA = -1008,
            DUP_TRANSACTION = -1009, NO_USER = -1010, BAD_QR = -1011, OVER_BALANCE = -1012, MAX_50_PERCENT = -1013,
            UNAPPROVED = -1014, NO_STORY = -1015, NO_COINS = -1016, NOT_EXPIRED = -1017, TRANSFER_OVER = -1018,
            NO_ALBUM = -1019, NO_AUDIO = -1020, REFUNDED = -1021, DELETED = -1022, BLOCKED = -1023, FOLLOW_LIMIT = -1024,
            BLOCKED_BY_PARTNER = -1025, ALREADY_ACCEPTED = -1026, ALREADY_REJECTED = -1027, ILLEGAL_LIKE = -1028,
            NOT_ORGANIZER = -1030, EXPIRED_CUPON = -1031, REFUND_REQUESTED = -1032, NOT_EXIST = -1100, REQUESTED_FOLLOW = 1001;
    private static final int MAX_FOLLOWS_PER_DAY = 100;                 // the app's own daily cap (Utils.getTodayFollowingCount)
    private static final int[] SPONSORING_DAYS = {7, 14, 21, 30};       // as EditSponsoringActivity shows them
    private static final String UNPAID = "FromSystem:The payment has not been confirmed.";
    private static final Gson IN = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Backend() {
    }

    /** Runs the function {@code name} with the app's payload (the JSON string App.callFunctionTask sends). */
    public static synchronized Object call(String name, Object data) {
        try {
            Map<String, Object> p = parse(data);
            switch (name) {
                // accounts
                case "sendVerificationCode": return sendVerificationCode();
                case "checkSMSVerificationAvailable": return true;
                case "checkPhoneNumber": return first(users().whereEqualTo("phone", s(p, "phone"))) == null;
                case "registerUser": return registerUser(p);
                case "addRobotUser": return addRobotUser(p);
                case "loginUser": return loginUser(p);
                case "forgotPassword": return forgotPassword(p);
                case "changeUserEmail": return changeUserEmail(p);
                case "changeUserPassword": return changeUserPassword(p);
                case "setDeleteAccount": return update("user_detail/" + s(p, "user_id"), "is_deleted", true, "is_online", false);
                case "setUserProfile": return update("user_detail/" + s(p, "user_id"), pick(p, "use_chatmap", "instagram_account", "youtube_account"));
                case "editProfile": return editProfile(p);
                case "editOrganizer": return update("user_detail/" + s(p, "user_id"), pick(p, "organizer_name", "organizer_address",
                        "organizer_phone", "tax_code", "card_name", "card_number", "card_bic", "organizer_description"));
                case "updateUserStatus": return updateUserStatus(p);
                case "updateFcmToken": return updateFcmToken(p);
                case "getSystemNotification": return getSystemNotification(p);
                case "notifyFriendRegister": return informAll(l(p, "user_list"), s(p, "user_id"), 16, "");
                // follows, blocks, requests
                case "followUser": return follow(s(p, "from_id"), s(p, "to_id"), null);
                case "followUserBulk": return followUserBulk(p);
                case "acceptRejectFollow": return acceptRejectFollow(p);
                case "setPrivateOptions": return setPrivateOptions(p);
                case "setBlockAccount": return setBlockAccount(p);
                case "deleteCollection": return deleteCollection(p);
                // chat
                case "checkChatIsAvailable": return checkChatIsAvailable(p);
                case "acceptRejectChatRequest": return acceptRejectChatRequest(p);
                case "addChatMessage": return addChatMessage(p);
                case "setReadChatMessage": return setReadChatMessage(p);
                case "setDeleteChatMessage": return update("chat_message/" + s(p, "message_id"), "is_deleted", true);
                case "setDeleteChatRoom": return delete("chat_room/" + s(p, "user_id") + "_" + s(p, "partner_id"));
                // posts and events
                case "addMedia": return addMedia(p);
                case "editMedia": return editMedia(p);
                case "setDeleteMedia": return setDeleteMedia(p);
                case "likeMedia": return likeMedia(p);
                case "addComment": return addComment(p);
                case "editComment": return update("comment/" + s(p, "comment_id"), "comment", s(p, "comment"), "updated_at", Timestamp.now());
                case "setDeleteComment": return setDeleteComment(p);
                case "addReport": return addReport(p);
                case "attendMaybeEvent": return attendMaybeEvent(p);
                case "sendInviteToFollowers": return sendInviteToFollowers(p);
                case "getPdfIndex": return getPdfIndex(p);
                // tickets, money and coins
                case "buyTicket": return buyTicket(p);
                case "setDeleteSale": return setDeleteSale(p);
                case "checkQRCode": return checkQRCode(p);
                case "refundTickets": return refundTickets(p);
                case "refundTicketsMoney": return refundTicketsMoney(p);
                case "requestWithdraw": return requestWithdraw(p);
                case "requestCoinTransfer": return requestCoinTransfer(p);
                case "buyCoins": return buyCoins(p);
                case "payCoins": return payCoins(p);
                case "requestCoinWithdraw": return requestCoinWithdraw(p);
                case "setUsedAtNull": return update("sale/" + s(p, "sale_id"), "used_at", null, "used_time", 0L);
                // stories and highlights
                case "addStory": return addStory(p);
                case "addUserStory": return addUserStory(p);
                case "setDeleteStory": return setDeleteStory(p, "story");
                case "setDeleteUserStory": return setDeleteStory(p, "user_story");
                case "addViewerToStory": return addViewerToStory(p);
                case "likeUserStory": return likeUserStory(p);
                case "increaseShareCountOfUserStory": return increment("user_story/" + s(p, "story_id"), "share_count", 1) ? OK : NO_STORY;
                case "inviteUsersToUserStory": return inviteUsersToUserStory(p);
                case "addUserStoryComment": return addUserStoryComment(p);
                case "setDeleteUserStoryComment": return setDeleteUserStoryComment(p);
                case "setGuestBookToStory": return setGuestBook(p, true);
                case "unsetGuestBookFromStory": return setGuestBook(p, false);
                case "setHighlightToStory": return setHighlightToStory(p);
                case "addHighlight": return addHighlight(s(p, "user_id"), newId("highlight"), s(p, "highlight_name"), "");
                case "editHighlight": return update("user_detail/" + s(p, "user_id") + "/highlight/" + s(p, "highlight_id"),
                        "highlight_name", s(p, "highlight_name"), "updated_at", Timestamp.now());
                case "deleteHighlight": return deleteHighlight(p);
                case "setContinentCodeForUserStory": return update("user_story/" + s(p, "id"), "country_code", s(p, "country_code")) == OK ? s(p, "id") : NO_STORY;
                // music
                case "addAudio": return addAudio(p);
                case "editAudio": return editAudio(p);
                case "setDeleteAudio": return update("audio/" + s(p, "audio_id"), "is_deleted", true);
                case "addAudioBuyer": return addAudioBuyer(p);
                case "setFavoriteAudio": return setFavoriteAudio(p);
                // albums
                case "addAlbum": return addAlbum(p);
                case "editAlbum": return get("album/" + s(p, "album_id")) == null ? NO_ALBUM : update("album/" + s(p, "album_id"),
                        with(pick(p, "album_name", "album_url", "photo_list", "max_photos", "is_free"), "updated_at", Timestamp.now()));
                case "setDeleteAlbum": return setDeleteAlbum(p);
                case "addAlbumViewer": return addToList("album/" + s(p, "album_id"), "viewer_list", s(p, "user_id")) ? OK : NO_ALBUM;
                // shop
                case "addShopItem": return addShopItem(p);
                case "editShopItem": return editShopItem(p);
                case "addShopReview": return addShopReview(p);
                case "buyShopItem": return buyShopItem(p);
                case "editCuponCartInfo": return editCuponCartInfo(p);
                // notifications and sponsoring
                case "setReadUserNotification": return setReadUserNotification(p);
                case "setDeleteUserNotification": return deleteAll(l(p, "id_list"), "user_notification/");
                case "addSponsoring": return addSponsoring(p);
                case "editSponsoring": return editSponsoring(p);
                // maintenance (MyTestActivity): the storage and media work they did is not rebuilt
                case "checkFileExistOnBucket": return true;
                case "generateThumbnailForAllMedia": case "extractAudioForAllVideos": case "resizeAllVideos":
                case "generateSignedUrlForAllThumbnailURL": case "generateSignedUrlForAllMediaURL": case "generateDownloadUrlForAllMedia":
                    return s(p, "id");
                default: return UNKNOWN;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return UNKNOWN;
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // accounts
    // ----------------------------------------------------------------------------------------------------------------

    private static Object sendVerificationCode() {
        // The e-mail itself is not sent; the code goes back to the app, which compares what the user types with it.
        lastVerificationCode = String.format(Locale.ENGLISH, "%06d", RANDOM.nextInt(1000000));
        return lastVerificationCode;
    }

    private static Object registerUser(Map<String, Object> u) {
        if (!s(u, "email").isEmpty() && first(users().whereEqualTo("email", s(u, "email"))) != null) return DUP_EMAIL;
        if (s(u, "user_name").isEmpty() || first(users().whereEqualTo("user_name", s(u, "user_name"))) != null) return DUP_USERNAME;
        if (!s(u, "phone").isEmpty() && first(users().whereEqualTo("phone", s(u, "phone"))) != null) return DUP_PHONE;
        String id = newId("user_detail");
        Timestamp now = Timestamp.now();
        // What the server decides is not taken from the client.
        with(u, "user_id", id, "coin_count", 0L, "user_story_count", 0L, "event_count", 0L, "follower_count", 0L,
                "following_count", 0L, "album_count", 0L, "unread_notification_count", 0L, "unread_chat_message_count", 0L,
                "requested_chat_count", 0L, "is_robot_user", false, "is_blocked", false, "is_deleted", false,
                "is_approved", !b(u, "is_organizer"), "created_at", now, "updated_at", now, "last_online_at", now,
                "keyword_list", keywords(u.get("user_name"), u.get("name"), u.get("surname"), u.get("organizer_name")));
        set("user_detail/" + id, u);
        followInfo(id);
        // Organizer accounts wait for approval; RegisterActivity shows its own alert for this code.
        return b(u, "is_organizer") ? UNAPPROVED : json(get("user_detail/" + id));
    }

    private static Object addRobotUser(Map<String, Object> u) {
        String id = s(u, "user_id");
        Timestamp now = Timestamp.now();
        set("user_detail/" + id, with(u, "is_robot_user", true, "is_approved", true, "is_deleted", false, "created_at", now,
                "updated_at", now, "keyword_list", keywords(u.get("user_name"), u.get("name"), u.get("surname"))));
        followInfo(id);
        return id;
    }

    private static Object loginUser(Map<String, Object> p) {
        String field = s(p, "fieldPath");
        if (!Arrays.asList("email", "user_name", "phone").contains(field)) return UNKNOWN;
        Map<String, Object> u = findUser(field, s(p, "value"));
        if (u == null) return field.equals("email") ? NO_EMAIL : field.equals("phone") ? NO_PHONE : NO_USERNAME;
        if (b(u, "is_deleted")) return DELETED;
        if (b(u, "is_blocked")) return BLOCKED;
        // An empty password comes only from the Google/Facebook sign-in: the caller must be signed in to Firebase
        // Auth with that e-mail, as the server checks the caller's ID token.
        FirebaseUser caller = FirebaseAuth.getInstance().getCurrentUser();
        if (s(p, "password").isEmpty() ? caller == null || !s(u, "email").equalsIgnoreCase(caller.getEmail())
                : !s(p, "password").equals(s(u, "password"))) return BAD_PASSWORD;
        if (b(u, "is_organizer") && !b(u, "is_approved")) return UNAPPROVED;
        return json(u);
    }

    private static Object forgotPassword(Map<String, Object> p) {
        Map<String, Object> u = findUser(s(p, "fieldPath"), s(p, "value"));
        if (u == null || b(u, "is_deleted")) return s(p, "fieldPath").equals("email") ? NO_EMAIL : NO_USERNAME;
        if (p.containsKey("phone") && !s(p, "phone").equals(s(u, "phone"))) return NO_PHONE;
        return update("user_detail/" + s(u, "user_id"), "password", s(p, "new_password"), "updated_at", Timestamp.now());
    }

    private static Object changeUserEmail(Map<String, Object> p) {
        Map<String, Object> other = first(users().whereEqualTo("email", s(p, "email")));
        if (other != null && !s(other, "user_id").equals(s(p, "user_id"))) return DUP_EMAIL;
        return update("user_detail/" + s(p, "user_id"), "email", s(p, "email"), "updated_at", Timestamp.now());
    }

    private static Object changeUserPassword(Map<String, Object> p) {
        Map<String, Object> u = user(s(p, "user_id"));
        if (u == null) return NO_USER;
        if (!s(p, "old_password").equals(s(u, "password"))) return BAD_PASSWORD;
        return update("user_detail/" + s(p, "user_id"), "password", s(p, "new_password"), "updated_at", Timestamp.now());
    }

    private static Object editProfile(Map<String, Object> p) {
        String id = s(p, "user_id");
        Map<String, Object> other = first(users().whereEqualTo("user_name", s(p, "user_name")));
        if (s(p, "user_name").isEmpty() || other != null && !s(other, "user_id").equals(id)) return DUP_USERNAME;
        return update("user_detail/" + id, with(pick(p, "name", "surname", "user_name", "birthday", "gender", "profile_photo_url",
                "thumbnail_url"), "updated_at", Timestamp.now(), "keyword_list", keywords(p.get("user_name"), p.get("name"),
                p.get("surname"), user(id) == null ? "" : user(id).get("organizer_name"))));
    }

    private static Object updateUserStatus(Map<String, Object> p) {
        Map<String, Object> change = with(pick(p, "is_online", "fcm_token", "phone_type", "cur_version", "user_location"),
                "last_online_at", Timestamp.now());
        if (p.get("user_location") instanceof GeoPoint) change.put("keyword_location", cell(p.get("user_location")));
        if (p.containsKey("fcm_token")) updateFcmToken(p);
        return update("user_detail/" + s(p, "user_id"), change);
    }

    private static Object updateFcmToken(Map<String, Object> p) {
        followInfo(s(p, "user_id"));
        update("follow_new/" + s(p, "user_id"), "fcm_token", s(p, "fcm_token"), "fcm_updated_at", Timestamp.now());
        return update("user_detail/" + s(p, "user_id"), "fcm_token", s(p, "fcm_token"));
    }

    // The newest message of system_notification that this device has not seen yet; false when there is none.
    private static Object getSystemNotification(Map<String, Object> p) {
        for (DocumentSnapshot d : snaps(db().collection("system_notification").orderBy("created_at", Query.Direction.DESCENDING).limit(1))) {
            if (!l(d.getData(), "viewer_list").contains(s(p, "device_id"))) {
                addToList(d.getReference().getPath(), "viewer_list", s(p, "device_id"));
                return d.getString("message");
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // follows, blocks, requests
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Toggles from's follow of to (want null), or only follows (TRUE) or only unfollows (FALSE). Answers true when
     * following now, false when not (a pending request is withdrawn too), 1001 when a request went to a private
     * account, -1024 over the daily cap.
     */
    private static Object follow(String from, String to, Boolean want) {
        if (from.isEmpty() || to.isEmpty() || from.equals(to)) return UNKNOWN;
        Map<String, Object> f = followInfo(from);
        List<Object> following = l(f, "following_list"), requested = l(f, "requested_list");
        if (following.contains(to) || requested.contains(to)) {
            if (Boolean.TRUE.equals(want)) return true;
            if (following.remove(to)) countFollow(from, to, -1);
            if (requested.remove(to)) delete("user_detail/" + to + "/requested_followers/" + from);
            update("follow_new/" + from, "following_list", following, "requested_list", requested);
            return false;
        }
        if (Boolean.FALSE.equals(want)) return false;
        Map<String, Object> target = user(to);
        if (target == null || b(target, "is_deleted")) return NO_USER;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        long count = today.equals(s(f, "today")) ? n(f, "today_following_count") : 0;
        if (count >= MAX_FOLLOWS_PER_DAY) return FOLLOW_LIMIT;
        if (b(target, "is_private")) {
            requested.add(to);
            update("follow_new/" + from, "requested_list", requested);
            set("user_detail/" + to + "/requested_followers/" + from, map("user_id", from, "message", "", "created_at", Timestamp.now()));
            inform(to, from, 19, "");
            return REQUESTED_FOLLOW;
        }
        following.add(to);
        update("follow_new/" + from, "following_list", following, "today", today, "today_following_count", count + 1);
        countFollow(from, to, 1);
        inform(to, from, 6, "");
        return true;
    }

    private static void countFollow(String from, String to, int by) {
        increment("user_detail/" + from, "following_count", by);
        increment("user_detail/" + to, "follower_count", by);
    }

    private static Object followUserBulk(Map<String, Object> p) {
        for (Object id : l(p, "following_list")) follow(s(p, "user_id"), String.valueOf(id), true);
        for (Object id : l(p, "unfollow_list")) follow(s(p, "user_id"), String.valueOf(id), false);
        return OK;
    }

    private static Object acceptRejectFollow(Map<String, Object> p) {
        String from = s(p, "from_id"), to = s(p, "to_id"), request = "user_detail/" + to + "/requested_followers/" + from;
        Map<String, Object> f = followInfo(from);
        List<Object> following = l(f, "following_list"), requested = l(f, "requested_list");
        if (get(request) == null) return following.contains(to) ? ALREADY_ACCEPTED : ALREADY_REJECTED;
        delete(request);
        requested.remove(to);
        if (b(p, "is_accept") && !following.contains(to)) {
            following.add(to);
            countFollow(from, to, 1);
            inform(from, to, 20, "");
        }
        return update("follow_new/" + from, "following_list", following, "requested_list", requested);
    }

    private static Object setPrivateOptions(Map<String, Object> p) {
        String id = s(p, "user_id");
        followInfo(id);
        update("follow_new/" + id, pick(p, "is_private", "is_block_new_follower_push", "is_block_like_push",
                "is_block_comment_push", "is_block_chat_message_push", "is_block_new_video_push", "fcm_token"));
        return p.containsKey("is_private") ? update("user_detail/" + id, "is_private", b(p, "is_private")) : OK;
    }

    private static Object setBlockAccount(Map<String, Object> p) {
        String me = s(p, "user_id"), partner = s(p, "partner_id"), path = "user_detail/" + me + "/blocked_account/" + partner;
        if (b(p, "is_block")) set(path, map("user_id", partner, "created_at", Timestamp.now()));
        else delete(path);
        for (String room : new String[]{me + "_" + partner, partner + "_" + me}) {
            if (get("chat_room/" + room) != null) update("chat_room/" + room, "blocked_by", b(p, "is_block") ? me : "");
        }
        return OK;
    }

    // Empties one of the caller's own lists (requested_followers, requested_chat, blocked_account).
    private static Object deleteCollection(Map<String, Object> p) {
        String me = s(p, "user_id"), path = s(p, "path");
        if (me.isEmpty() || !path.startsWith("user_detail/" + me + "/") || path.split("/").length != 3) return NOT_EXIST;
        for (DocumentSnapshot d : snaps(db().collection(path))) {
            if (path.endsWith("/requested_followers")) {
                List<Object> requested = l(followInfo(d.getId()), "requested_list");
                requested.remove(me);
                update("follow_new/" + d.getId(), "requested_list", requested);
            }
            d.getReference().delete();
        }
        return path.endsWith("/requested_chat") ? update("user_detail/" + me, "requested_chat_count", 0L) : OK;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // chat: one chat_room document per side ("owner_partner"); messages carry room_id "sender_receiver"
    // ----------------------------------------------------------------------------------------------------------------

    private static boolean blocks(String owner, String other) {
        return get("user_detail/" + owner + "/blocked_account/" + other) != null;
    }

    // True: the partner already talks with the sender, so the chat opens; false: a chat request was sent.
    private static Object checkChatIsAvailable(Map<String, Object> p) {
        String from = s(p, "sender_id"), to = s(p, "receiver_id");
        if (blocks(to, from)) return BLOCKED_BY_PARTNER;
        if (get("chat_room/" + to + "_" + from) != null) return true;
        boolean first = get("user_detail/" + to + "/requested_chat/" + from) == null;
        set("user_detail/" + to + "/requested_chat/" + from, map("user_id", from, "message", s(p, "message"), "created_at", Timestamp.now()));
        if (first) increment("user_detail/" + to, "requested_chat_count", 1);
        inform(to, from, 21, s(p, "message"));
        return false;
    }

    private static Object acceptRejectChatRequest(Map<String, Object> p) {
        String from = s(p, "sender_id"), to = s(p, "receiver_id"), path = "user_detail/" + to + "/requested_chat/" + from;
        Map<String, Object> request = get(path);
        if (request == null) return NOT_EXIST;
        delete(path);
        increment("user_detail/" + to, "requested_chat_count", -1);
        if (b(p, "is_accept")) sendMessage(from, to, 0, s(request, "message"), "", false);
        return OK;
    }

    private static Object addChatMessage(Map<String, Object> p) {
        String from = s(p, "sender_id"), to = s(p, "receiver_id");
        if (from.isEmpty() || to.isEmpty()) return UNKNOWN;
        if (b(user(from), "is_blocked")) return BLOCKED;    // an account the administrator blocked writes no more
        if (blocks(to, from)) return BLOCKED_BY_PARTNER;
        return sendMessage(from, to, n(p, "type"), s(p, "content"), s(p, "message_id"), b(p, "is_first_message_to_new_user"));
    }

    private static String sendMessage(String from, String to, long type, String content, String id, boolean firstToNewUser) {
        if (id.isEmpty() || get("chat_message/" + id) != null) id = newId("chat_message");
        Timestamp now = Timestamp.now();
        set("chat_message/" + id, map("message_id", id, "sender_id", from, "receiver_id", to, "room_id", from + "_" + to,
                "type", type, "content", content, "is_first_message_to_new_user", firstToNewUser, "is_read", false,
                "is_deleted", false, "created_at", now));
        room(from, to, type, content, now, false);
        room(to, from, type, content, now, true);
        increment("user_detail/" + to, "unread_chat_message_count", 1);
        // "Send a message and earn 5 coins" (notification type 16): the first message to a newly registered friend.
        if (firstToNewUser) increment("user_detail/" + from, "coin_count", 5);
        return id;
    }

    private static void room(String owner, String partner, long type, String content, Timestamp now, boolean incoming) {
        String id = owner + "_" + partner;
        Map<String, Object> old = get("chat_room/" + id);
        set("chat_room/" + id, map("room_id", id, "user_id", owner, "partner_id", partner, "last_type", type,
                "last_content", content, "last_at", now, "unread_count", n(old, "unread_count") + (incoming ? 1 : 0),
                "is_read", !incoming && n(old, "unread_count") == 0, "blocked_by", s(old, "blocked_by")));
    }

    private static Object setReadChatMessage(Map<String, Object> p) {
        String me = "", partner = "";
        int count = 0;
        for (Object id : l(p, "id_list")) {
            Map<String, Object> m = get("chat_message/" + id);
            if (m == null || b(m, "is_read")) continue;
            update("chat_message/" + id, "is_read", true);
            me = s(m, "receiver_id");
            partner = s(m, "sender_id");
            count++;
        }
        if (count == 0) return OK;
        increment("user_detail/" + me, "unread_chat_message_count", -count);
        return update("chat_room/" + me + "_" + partner, "unread_count", 0L, "is_read", true);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // posts and events (one media document; an event's event_id is its media_id; its tickets live in "ticket")
    // ----------------------------------------------------------------------------------------------------------------

    private static Object addMedia(Map<String, Object> m) {
        Map<String, Object> u = user(s(m, "user_id"));
        if (u == null) return NO_USER;
        boolean event = b(m, "is_event");
        if (event && !b(u, "is_organizer")) return NOT_ORGANIZER;
        String id = newId("media");
        Timestamp now = Timestamp.now();
        List<Object> tickets = l(m, "ticketList");
        m.remove("ticketList");
        with(m, "media_id", id, "user_name", s(u, "user_name"), "profile_photo_url", s(u, "profile_photo_url"),
                "comment_count", 0L, "is_deleted", false, "is_in_review", false, "like_list", new ArrayList<>(),
                "attend_list", new ArrayList<>(), "maybe_list", new ArrayList<>(), "buyer_list", new ArrayList<>(),
                "sold_tickets", 0L, "pdf_index", 0L, "is_invited_friend", false, "created_at", now, "updated_at", now);
        if (event) m.put("event_id", id);
        mediaKeywords(m, u);
        if (event) saveTickets(m, tickets);
        set("media/" + id, m);
        if (event) increment("user_detail/" + s(u, "user_id"), "event_count", 1);
        return id;
    }

    private static void mediaKeywords(Map<String, Object> m, Map<String, Object> owner) {
        m.put("keyword_list", keywords(m.get("event_name"), m.get("genre_list"), m.get("tag_list"), m.get("event_address"),
                owner.get("user_name")));
        Object place = b(m, "is_event") ? m.get("event_location") : owner.get("user_location");
        m.put("keyword_location", Arrays.asList(cell(place)));
    }

    // Stores an event's tickets in "ticket" (sold counts kept) and drops unsold ones the list no longer has.
    private static void saveTickets(Map<String, Object> event, List<Object> tickets) {
        String eventId = s(event, "media_id");
        Set<String> kept = new HashSet<>();
        long total = 0;
        for (Object o : tickets) {
            @SuppressWarnings("unchecked") Map<String, Object> t = (Map<String, Object>) o;
            String id = s(t, "ticket_id").isEmpty() ? newId("ticket") : s(t, "ticket_id");
            set("ticket/" + id, with(t, "ticket_id", id, "event_id", eventId, "sold_quantity", n(get("ticket/" + id), "sold_quantity")));
            kept.add(id);
            total += n(t, "total_quantity");
        }
        for (DocumentSnapshot d : snaps(db().collection("ticket").whereEqualTo("event_id", eventId))) {
            if (!kept.contains(d.getId()) && n(d.getData(), "sold_quantity") == 0) d.getReference().delete();
        }
        with(event, "has_ticket", !kept.isEmpty(), "total_tickets", total);
    }

    private static Object editMedia(Map<String, Object> p) {
        String path = "media/" + s(p, "media_id");
        Map<String, Object> m = get(path);
        if (m == null) return NO_MEDIA;
        if (b(p, "is_set_download_url")) return update(path, "download_url", s(p, "download_url"));
        m.putAll(pick(p, "media_url", "media_ratio", "description", "is_video", "thumbnail_url", "download_url", "tag_list",
                "user_list", "event_id", "event_name", "genre_list", "event_start_at", "event_end_at", "event_address", "event_location"));
        m.put("updated_at", Timestamp.now());
        mediaKeywords(m, user(s(m, "user_id")) == null ? m : user(s(m, "user_id")));
        if (b(m, "is_event") && p.containsKey("ticketList")) saveTickets(m, l(p, "ticketList"));
        set(path, m);
        return s(m, "media_id");
    }

    private static Object setDeleteMedia(Map<String, Object> p) {
        Map<String, Object> m = get("media/" + s(p, "media_id"));
        if (m == null) return NO_MEDIA;
        if (b(m, "is_event") && !b(m, "is_deleted")) increment("user_detail/" + s(m, "user_id"), "event_count", -1);
        return update("media/" + s(p, "media_id"), "is_deleted", true, "updated_at", Timestamp.now());
    }

    private static Object likeMedia(Map<String, Object> p) {
        Map<String, Object> m = get("media/" + s(p, "media_id"));
        if (m == null) return NO_MEDIA;
        boolean liked = toggle("media/" + s(p, "media_id"), "like_list", s(p, "user_id"));
        if (liked) inform(s(m, "user_id"), s(p, "user_id"), 2, "", mediaRef(m));
        return liked;
    }

    private static Object[] mediaRef(Map<String, Object> m) {
        return new Object[]{"media_id", s(m, "media_id"), "media_url", s(m, "thumbnail_url").isEmpty() ? s(m, "media_url")
                : s(m, "thumbnail_url"), "media_ratio", d(m, "media_ratio"), "is_event", b(m, "is_event")};
    }

    private static Object addComment(Map<String, Object> p) {
        Map<String, Object> m = get("media/" + s(p, "media_id"));
        if (m == null) return NO_MEDIA;
        String id = newId("comment");
        Timestamp now = Timestamp.now();
        set("comment/" + id, map("comment_id", id, "media_id", s(p, "media_id"), "user_id", s(p, "user_id"),
                "comment", s(p, "comment"), "is_deleted", false, "created_at", now, "updated_at", now));
        increment("media/" + s(p, "media_id"), "comment_count", 1);
        inform(s(m, "user_id"), s(p, "user_id"), 3, s(p, "comment"), mediaRef(m));
        return id;
    }

    private static Object setDeleteComment(Map<String, Object> p) {
        Map<String, Object> c = get("comment/" + s(p, "comment_id"));
        if (c == null) return NOT_EXIST;
        if (!b(c, "is_deleted")) increment("media/" + s(c, "media_id"), "comment_count", -1);
        return update("comment/" + s(p, "comment_id"), "is_deleted", true, "updated_at", Timestamp.now());
    }

    private static Object addReport(Map<String, Object> p) {
        String id = newId("report");
        set("report/" + id, with(p, "report_id", id, "created_at", Timestamp.now()));
        return OK;
    }

    // True when the user is now on the list asked for (attend or maybe), false when taken off it.
    private static Object attendMaybeEvent(Map<String, Object> p) {
        String path = "media/" + s(p, "event_id"), me = s(p, "user_id");
        if (get(path) == null) return NO_MEDIA;
        boolean attend = b(p, "is_attend");
        boolean added = toggle(path, attend ? "attend_list" : "maybe_list", me);
        if (added) {
            List<Object> other = l(get(path), attend ? "maybe_list" : "attend_list");
            other.remove(me);
            update(path, attend ? "maybe_list" : "attend_list", other);
        }
        return added;
    }

    private static Object sendInviteToFollowers(Map<String, Object> p) {
        Map<String, Object> m = get("media/" + s(p, "event_id"));
        if (m == null) return NO_MEDIA;
        for (Map<String, Object> f : all(db().collection("follow_new").whereArrayContains("following_list", s(m, "user_id")))) {
            inform(s(f, "user_id"), s(m, "user_id"), 5, s(m, "event_name"), mediaRef(m));
        }
        return update("media/" + s(p, "event_id"), "is_invited_friend", true);
    }

    // The next billing document number of an event or a shop item.
    private static Object getPdfIndex(Map<String, Object> p) {
        String path = n(p, "type") == 1 ? "shop_item/" + s(p, "item_id") : "media/" + s(p, "event_id");
        Map<String, Object> doc = get(path);
        if (doc == null) return NOT_EXIST;
        int index = (int) n(doc, "pdf_index") + 1;
        update(path, "pdf_index", (long) index);
        return index;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // tickets: a paid transaction becomes one sale (with its QR code) per ticket bought, and purchased_ticket counts
    // ----------------------------------------------------------------------------------------------------------------

    private static Object buyTicket(Map<String, Object> t) {
        String id = s(t, "transaction_id"), eventId = s(t, "event_id"), buyer = s(t, "buyer_id");
        if (id.isEmpty()) return UNKNOWN;
        if (get("transaction/" + id) != null) return DUP_TRANSACTION;
        Map<String, Object> event = get("media/" + eventId), u = user(buyer);
        if (event == null || b(event, "is_deleted")) return NO_MEDIA;
        if (u == null) return NO_USER;
        List<Object> buys = l(parse(s(t, "ticket_list_json")), "x");
        boolean free = true;
        long quantity = 0;
        for (Object o : buys) {
            Map<String, Object> ticket = get("ticket/" + s(map(o), "ticket_id")), buy = map(o);
            if (n(buy, "buy_quantity") <= 0) continue;
            if (ticket == null || !s(ticket, "event_id").equals(eventId)) return NOT_EXIST;
            if (n(ticket, "sold_quantity") + n(buy, "buy_quantity") > n(ticket, "total_quantity")) return "FromSystem:Sold out.";
            free &= d(ticket, "ticket_price") <= 0;
            quantity += n(buy, "buy_quantity");
        }
        if (quantity == 0) return UNKNOWN;
        long coins = Math.round(d(t, "total_price"));
        boolean byCoins = b(t, "use_coins") && !free;
        if (byCoins && (coins <= 0 || n(u, "coin_count") < coins)) return NO_COINS;
        if (!free && !byCoins && !PAID_TRANSACTIONS.contains(id)) return UNPAID;

        long number = snaps(db().collection("sale").whereEqualTo("event_id", eventId)).size();
        List<Object> sales = new ArrayList<>();
        Timestamp now = Timestamp.now();
        for (Object o : buys) {
            Map<String, Object> buy = map(o), ticket = get("ticket/" + s(buy, "ticket_id"));
            long qty = n(buy, "buy_quantity");
            if (qty <= 0) continue;
            for (int i = 0; i < qty; i++) {
                String saleId = newId("sale");
                set("sale/" + saleId, map("sale_id", saleId, "event_id", eventId, "organizer_id", s(event, "user_id"),
                        "ticket_id", s(ticket, "ticket_id"), "buyer_id", buyer, "qrcode", saleId, "ticket_number", ++number,
                        "use_coins", byCoins, "is_refunded", false, "is_deleted", false, "created_at", now,
                        "ticket_name", s(ticket, "ticket_name"), "ticket_price", d(ticket, "ticket_price"),
                        "tax", d(ticket, "tax"), "user_name", s(u, "user_name"), "used_time", 0L));
                sales.add(saleId);
            }
            increment("ticket/" + s(ticket, "ticket_id"), "sold_quantity", qty);
            String owned = "purchased_ticket/" + buyer + "_" + s(ticket, "ticket_id");
            Map<String, Object> old = get(owned);
            set(owned, map("event_id", eventId, "buyer_id", buyer, "ticket_id", s(ticket, "ticket_id"), "ticket_name",
                    s(ticket, "ticket_name"), "buy_quantity", n(old, "buy_quantity") + qty, "deleted_quantity", n(old, "deleted_quantity")));
        }
        addToList("media/" + eventId, "buyer_list", buyer);
        increment("media/" + eventId, "sold_tickets", quantity);
        set("transaction/" + id, with(t, "organizer_id", s(event, "user_id"), "sale_list", sales, "use_coins", byCoins,
                "is_paid", true, "refunded_coins", 0L, "created_at", now, "updated_at", now));
        if (byCoins) coins(buyer, -coins, 201, eventId, map("owner_id", s(event, "user_id")));
        return OK;
    }

    private static Object setDeleteSale(Map<String, Object> p) {
        String path = (n(p, "type") == 1 ? "shop_sale/" : "sale/") + s(p, "sale_id");
        Map<String, Object> sale = get(path);
        if (sale == null) return NOT_EXIST;
        if (n(p, "type") != 1 && !b(sale, "is_deleted")) {
            increment("purchased_ticket/" + s(sale, "buyer_id") + "_" + s(sale, "ticket_id"), "deleted_quantity", 1);
        }
        return update(path, "is_deleted", true);
    }

    // The sale as it was before this scan (used_at null = valid now); the scan then checks it in.
    private static Object checkQRCode(Map<String, Object> p) {
        boolean shop = n(p, "type") == 1;
        Query q = shop ? db().collection("shop_sale").whereEqualTo("item_id", s(p, "item_id"))
                : db().collection("sale").whereEqualTo("event_id", s(p, "event_id"));
        List<DocumentSnapshot> found = snaps(q.whereEqualTo("qrcode", s(p, "qrcode")));
        if (found.isEmpty()) return BAD_QR;
        Map<String, Object> sale = found.get(0).getData();
        if (!s(sale, "organizer_id").equals(s(p, "organizer_id")) || b(sale, "is_deleted")) return BAD_QR;
        if (shop) {
            if (sale.get("refund_request_at") != null) return REFUND_REQUESTED;
            Timestamp bought = (Timestamp) sale.get("created_at");
            long days = n(sale, "valid_days");
            if (days > 0 && bought != null && bought.toDate().getTime() + days * 86400000L < System.currentTimeMillis()) return EXPIRED_CUPON;
        } else if (b(sale, "is_refunded")) {
            return REFUNDED;
        }
        String answer = json(sale);
        if (sale.get("used_at") == null) {
            update(found.get(0).getReference().getPath(), "used_at", Timestamp.now(), "used_time", System.currentTimeMillis());
        }
        return answer;
    }

    // Coin refunds: the organizer's screen sends which sales, and how many coins go back to whom.
    private static Object refundTickets(Map<String, Object> p) {
        boolean shop = n(p, "type") == 1;
        String target = shop ? s(p, "item_id") : s(p, "event_id");
        Map<String, Object> owner = get(shop ? "shop_item/" + target : "media/" + target);
        if (owner == null) return NOT_EXIST;
        Timestamp now = Timestamp.now();
        for (Object id : shop ? l(p, "sale_list") : l(parse(s(p, "sale_json")), "x")) {
            if (shop) update("shop_sale/" + id, "refund_request_at", now, "refund_paid_at", now);
            else update("sale/" + id, "is_refunded", true);
        }
        if (!shop) {
            for (Map.Entry<String, Object> e : parse(s(p, "transaction_json")).entrySet()) {
                increment("transaction/" + e.getKey(), "refunded_coins", ((Number) e.getValue()).longValue());
            }
        }
        for (Map.Entry<String, Object> e : parse(s(p, "buyer_json")).entrySet()) {
            coins(e.getKey(), ((Number) e.getValue()).longValue(), shop ? 804 : 204, target, null);
            inform(e.getKey(), s(owner, "user_id"), shop ? 29 : 11, s(owner, shop ? "item_name" : "event_name"));
        }
        return OK;
    }

    // Money refunds are only requested here; paying them out is the payment provider's work.
    private static Object refundTicketsMoney(Map<String, Object> p) {
        Timestamp now = Timestamp.now();
        if (n(p, "type") == 1) {
            Map<String, Object> item = get("shop_item/" + s(p, "item_id"));
            for (Object id : l(p, "sale_list")) {
                Map<String, Object> sale = get("shop_sale/" + id);
                if (sale == null) continue;
                update("shop_sale/" + id, "refund_request_at", now);
                inform(s(sale, "buyer_id"), s(sale, "organizer_id"), 30, s(item, "item_name"));
            }
            return OK;
        }
        Map<String, Object> event = get("media/" + s(p, "event_id"));
        for (Object id : l(p, "transaction_list")) {
            Map<String, Object> t = get("transaction/" + id);
            if (t == null) continue;
            update("transaction/" + id, "refund_request_at", now);
            for (Object sale : l(t, "sale_list")) update("sale/" + sale, "is_refunded", true);
            inform(s(t, "buyer_id"), s(t, "organizer_id"), 17, s(event, "event_name"));
        }
        return OK;
    }

    // Money paid for an event's tickets or a shop item's coupons (not in coins, not refunded) less what was withdrawn.
    private static double moneyBalance(boolean shop, String target) {
        double sum = 0;
        if (shop) {
            for (Map<String, Object> s : all(db().collection("shop_sale").whereEqualTo("item_id", target).whereEqualTo("is_paid", true))) {
                if (!b(s, "use_coins") && s.get("refund_request_at") == null) sum += d(s, "paid_amount") - d(s, "service_charge");
            }
        } else {
            for (Map<String, Object> t : all(db().collection("transaction").whereEqualTo("event_id", target).whereEqualTo("is_paid", true))) {
                if (!b(t, "use_coins") && t.get("refund_request_at") == null) sum += d(t, "ticket_price") + d(t, "tax");
            }
        }
        for (Map<String, Object> w : all(db().collection("withdraw").whereEqualTo(shop ? "item_id" : "event_id", target))) {
            sum -= d(w, "withdraw_amount");
        }
        return sum;
    }

    private static Object requestWithdraw(Map<String, Object> p) {
        boolean shop = n(p, "type") == 1;
        String target = shop ? s(p, "item_id") : s(p, "event_id");
        Map<String, Object> doc = get(shop ? "shop_item/" + target : "media/" + target);
        if (doc == null) return NOT_EXIST;
        double balance = moneyBalance(shop, target), amount = d(p, "withdraw_amount");
        if (amount <= 0 || amount > balance + 0.005) return OVER_BALANCE;
        // While the event (or the coupon's sale) is still on, only half the open balance may be taken.
        if (!past(doc.get(shop ? "item_end_at" : "event_end_at")) && amount > balance / 2 + 0.005) return MAX_50_PERCENT;
        String id = newId("withdraw");
        set("withdraw/" + id, with(pick(p, "organizer_id", "withdraw_amount", "withdraw_amount_entered", "forex_rate", "currency_code"),
                "withdraw_id", id, "event_id", shop ? "" : target, "item_id", shop ? target : "", "remain_balance", balance - amount,
                "request_at", Timestamp.now()));
        return OK;
    }

    // Moves coins an organizer earned with an ended event (or coupon) to the organizer's coin balance.
    private static Object requestCoinTransfer(Map<String, Object> p) {
        boolean shop = n(p, "type") == 1;
        String me = s(p, "user_id"), target = shop ? s(p, "item_id") : s(p, "event_id");
        Map<String, Object> doc = get(shop ? "shop_item/" + target : "media/" + target);
        if (doc == null) return NOT_EXIST;
        if (!s(doc, "user_id").equals(me)) return NOT_ORGANIZER;
        if (!past(doc.get(shop ? "item_end_at" : "event_end_at"))) return NOT_EXPIRED;
        long earned = 0;
        if (shop) {
            for (Map<String, Object> s : all(db().collection("shop_sale").whereEqualTo("item_id", target).whereEqualTo("use_coins", true))) {
                if (s.get("refund_request_at") == null) earned += (long) (d(s, "paid_amount") - d(s, "service_charge"));
            }
        } else {
            for (Map<String, Object> t : all(db().collection("transaction").whereEqualTo("event_id", target).whereEqualTo("use_coins", true))) {
                earned += (long) (d(t, "ticket_price") + d(t, "tax")) - n(t, "refunded_coins");
            }
        }
        int type = shop ? 802 : 202;
        for (Map<String, Object> c : all(db().collection("coin_transaction").whereEqualTo("user_id", me).whereEqualTo("target_id", target))) {
            if (n(c, "type") == type) earned -= n(c, "coins");
        }
        long coins = n(p, "coins");
        if (coins <= 0 || coins > earned) return TRANSFER_OVER;
        coins(me, coins, type, target, null);
        return OK;
    }

    // Changes a coin balance and records it in coin_transaction (even types are credits, odd ones debits).
    private static void coins(String userId, long delta, int type, String target, Map<String, Object> record) {
        Map<String, Object> tx = record == null ? new HashMap<>() : record;
        increment("user_detail/" + userId, "coin_count", delta);
        String id = s(tx, "transaction_id").isEmpty() ? newId("coin_transaction") : s(tx, "transaction_id");
        tx.putIfAbsent("coins", Math.abs(delta));
        set("coin_transaction/" + id, with(tx, "transaction_id", id, "user_id", userId, "target_id", target, "type", type,
                "created_at", Timestamp.now()));
    }

    private static Object buyCoins(Map<String, Object> p) {
        String id = s(p, "transaction_id");
        if (id.isEmpty() || user(s(p, "user_id")) == null) return UNKNOWN;
        if (get("coin_transaction/" + id) != null) return DUP_TRANSACTION;
        if (!PAID_TRANSACTIONS.contains(id)) return UNPAID;
        coins(s(p, "user_id"), n(p, "coins") + n(p, "tips"), 100, "", p);
        return OK;
    }

    // Pays coins to open a highlighted profile; the visit is kept in the profile's visitor_list.
    private static Object payCoins(Map<String, Object> p) {
        String me = s(p, "user_id"), target = s(p, "target_id");
        long price = n(p, "coins");
        Map<String, Object> u = user(me);
        if (u == null) return NO_USER;
        if (price <= 0 || n(u, "coin_count") < price) return NO_COINS;
        coins(me, -price, 101, target, null);
        set("user_detail/" + target + "/visitor_list/" + me, map("user_id", me, "created_at", Timestamp.now()));
        return OK;
    }

    private static Object requestCoinWithdraw(Map<String, Object> p) {
        Map<String, Object> u = user(s(p, "user_id"));
        if (u == null) return NO_USER;
        if (!s(p, "password").equals(s(u, "password"))) return BAD_PASSWORD;
        long coins = n(p, "coins");
        if (coins <= 0 || coins > n(u, "coin_count")) return OVER_BALANCE;
        String id = newId("coin_withdraw");
        p.remove("password");
        set("coin_withdraw/" + id, with(p, "withdraw_id", id, "request_at", Timestamp.now()));
        coins(s(p, "user_id"), -coins, 101, id, map("price", d(p, "withdraw_amount"), "forex_rate", d(p, "forex_rate"),
                "currency_code", s(p, "currency_code")));
        return OK;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // stories ("story": organizers' event stories, "user_story": users' video stories) and highlights
    // ----------------------------------------------------------------------------------------------------------------

    private static Object addStory(Map<String, Object> p) {
        Map<String, Object> u = user(s(p, "user_id"));
        if (u == null) return NO_USER;
        if (!b(u, "is_organizer")) return NOT_ORGANIZER;
        String id = newId("story");
        Timestamp now = Timestamp.now();
        p.remove("pendingStoryInfo");
        set("story/" + id, with(p, "story_id", id, "is_organizer_story", true, "is_deleted", false, "viewer_count", 0L,
                "viewer_list", new ArrayList<>(), "created_at", now, "updated_at", now));
        if (!s(p, "highlight_id").isEmpty()) highlightCount(s(p, "user_id"), s(p, "highlight_id"), 1, s(p, "thumbnail_url"));
        for (Object tagged : l(p, "user_list")) inform(String.valueOf(tagged), s(p, "user_id"), 23, s(p, "description"), "media_id", id, "media_url", s(p, "thumbnail_url"));
        return id;
    }

    private static Object addUserStory(Map<String, Object> p) {
        String me = s(p, "user_id");
        if (user(me) == null) return NO_USER;
        String id = newId("user_story"), country = s(p, "country_code").isEmpty() ? "undefined" : s(p, "country_code");
        // order_number counts a country's stories (user_story_stats/{country}), which the story feed pages by.
        long order = n(get("user_story_stats/" + country), "order_number") + 1;
        set("user_story_stats/" + country, map("order_number", order, "updated_at", Timestamp.now()));
        Map<?, ?> audio = p.get("audio_info") instanceof Map ? (Map<?, ?>) p.get("audio_info") : new HashMap<>();
        String audioId = audio.get("audio_id") == null ? s(p, "audio_id") : String.valueOf(audio.get("audio_id"));
        Timestamp now = Timestamp.now();
        set("user_story/" + id, with(p, "story_id", id, "audio_id", audioId, "order_number", order, "like_count", 0L,
                "comment_count", 0L, "share_count", 0L, "viewer_count", 0L, "like_list", new ArrayList<>(),
                "viewer_list", new ArrayList<>(), "is_guest_book", false, "is_sponsored", false, "is_organizer_story", false,
                "is_deleted", false, "is_in_review", false, "created_at", now, "updated_at", now));
        increment("user_detail/" + me, "user_story_count", 1);
        if (!audioId.isEmpty()) increment("audio/" + audioId, "video_count", 1);
        if (!s(p, "highlight_id").isEmpty()) highlightCount(me, s(p, "highlight_id"), 1, s(p, "thumbnail_url"));
        Object[] ref = {"media_id", id, "media_url", s(p, "thumbnail_url")};
        if (!s(p, "organizer_id").isEmpty()) inform(s(p, "organizer_id"), me, 7, s(p, "description"), ref);
        for (Object tagged : l(p, "user_list")) inform(String.valueOf(tagged), me, 15, s(p, "description"), ref);
        return id;
    }

    private static Object setDeleteStory(Map<String, Object> p, String collection) {
        String path = collection + "/" + s(p, "story_id");
        Map<String, Object> story = get(path);
        if (story == null) return NO_STORY;
        if (!b(story, "is_deleted")) {
            if (!s(story, "highlight_id").isEmpty()) highlightCount(s(story, "user_id"), s(story, "highlight_id"), -1, null);
            if (b(story, "is_guest_book")) highlightCount(s(story, "organizer_id"), "guest_book", -1, null);
            if (collection.equals("user_story")) increment("user_detail/" + s(story, "user_id"), "user_story_count", -1);
        }
        return update(path, "is_deleted", true, "updated_at", Timestamp.now());
    }

    private static Object addViewerToStory(Map<String, Object> p) {
        String path = (b(p, "is_organizer_story") ? "story/" : "user_story/") + s(p, "story_id"), me = s(p, "user_id");
        Map<String, Object> story = get(path);
        if (story == null) return NO_STORY;
        if (!me.isEmpty() && !me.equals(s(story, "user_id")) && addToList(path, "viewer_list", me)) {
            update(path, "viewer_count", (long) l(get(path), "viewer_list").size());
            set(path + "/viewer_list/" + me, map("user_id", me, "created_at", Timestamp.now()));
        }
        return OK;
    }

    private static Object likeUserStory(Map<String, Object> p) {
        String path = "user_story/" + s(p, "story_id");
        Map<String, Object> story = get(path);
        if (story == null || b(story, "is_deleted")) return NO_STORY;
        if (s(story, "user_id").equals(s(p, "user_id"))) return ILLEGAL_LIKE;
        boolean liked = toggle(path, "like_list", s(p, "user_id"));
        update(path, "like_count", (long) l(get(path), "like_list").size());
        if (liked) inform(s(story, "user_id"), s(p, "user_id"), 9, "", "media_id", s(story, "story_id"), "media_url", s(story, "thumbnail_url"));
        return liked;
    }

    private static Object inviteUsersToUserStory(Map<String, Object> p) {
        Map<String, Object> story = get("user_story/" + s(p, "story_id"));
        if (story == null) return NO_STORY;
        for (Object to : l(p, "user_list")) {
            inform(String.valueOf(to), s(p, "user_id"), 15, "", "media_id", s(story, "story_id"), "media_url", s(story, "thumbnail_url"));
        }
        return OK;
    }

    private static Object addUserStoryComment(Map<String, Object> p) {
        String path = "user_story/" + s(p, "story_id");
        Map<String, Object> story = get(path);
        if (story == null) return NO_STORY;
        String id = newId("comment");
        Timestamp now = Timestamp.now();
        set(path + "/comment/" + id, map("comment_id", id, "user_id", s(p, "user_id"), "comment", s(p, "comment"),
                "is_deleted", false, "created_at", now, "updated_at", now));
        increment(path, "comment_count", 1);
        inform(s(story, "user_id"), s(p, "user_id"), 10, s(p, "comment"), "media_id", s(story, "story_id"), "media_url", s(story, "thumbnail_url"));
        return id;
    }

    private static Object setDeleteUserStoryComment(Map<String, Object> p) {
        String path = "user_story/" + s(p, "story_id") + "/comment/" + s(p, "comment_id");
        Map<String, Object> c = get(path);
        if (c == null) return NOT_EXIST;
        if (!b(c, "is_deleted")) increment("user_story/" + s(p, "story_id"), "comment_count", -1);
        return update(path, "is_deleted", true, "updated_at", Timestamp.now());
    }

    // An organizer takes a user's story into (or out of) the "guest_book" highlight.
    private static Object setGuestBook(Map<String, Object> p, boolean on) {
        String me = s(p, "user_id"), path = "user_story/" + s(p, "story_id");
        Map<String, Object> story = get(path);
        if (story == null || b(story, "is_deleted")) return NO_STORY;
        if (b(story, "is_guest_book") == on) return OK;
        if (on) {
            Map<String, Object> u = user(me);
            if (u == null || !b(u, "is_organizer")) return NOT_ORGANIZER;
            if (get("user_detail/" + me + "/highlight/guest_book") == null) addHighlight(me, "guest_book", "Guest Book", "");
            inform(s(story, "user_id"), me, 8, "", "media_id", s(story, "story_id"), "media_url", s(story, "thumbnail_url"));
        }
        highlightCount(on ? me : s(story, "organizer_id"), "guest_book", on ? 1 : -1, s(story, "thumbnail_url"));
        return update(path, "is_guest_book", on, "organizer_id", on ? me : s(story, "organizer_id"), "updated_at", Timestamp.now());
    }

    // Puts an organizer story into a highlight (a new one when no id is given) and answers the highlight id.
    private static Object setHighlightToStory(Map<String, Object> p) {
        String me = s(p, "user_id"), path = "story/" + s(p, "story_id"), highlight = s(p, "highlight_id");
        Map<String, Object> story = get(path);
        if (story == null) return NO_STORY;
        if (highlight.isEmpty()) highlight = (String) addHighlight(me, newId("highlight"), s(p, "highlight_name"), "");
        if (!s(story, "highlight_id").isEmpty()) highlightCount(me, s(story, "highlight_id"), -1, null);
        highlightCount(me, highlight, 1, s(story, "thumbnail_url").isEmpty() ? s(p, "story_url") : s(story, "thumbnail_url"));
        update(path, "highlight_id", highlight, "updated_at", Timestamp.now());
        return highlight;
    }

    private static Object addHighlight(String userId, String id, String name, String url) {
        Timestamp now = Timestamp.now();
        set("user_detail/" + userId + "/highlight/" + id, map("highlight_id", id, "highlight_name", name, "highlight_url", url,
                "user_id", userId, "story_count", 0L, "created_at", now, "updated_at", now));
        return id;
    }

    private static void highlightCount(String userId, String id, int by, String url) {
        String path = "user_detail/" + userId + "/highlight/" + id;
        if (!increment(path, "story_count", by)) return;
        if (url != null && !url.isEmpty()) update(path, "highlight_url", url, "updated_at", Timestamp.now());
    }

    private static Object deleteHighlight(Map<String, Object> p) {
        String me = s(p, "user_id"), id = s(p, "highlight_id");
        delete("user_detail/" + me + "/highlight/" + id);
        for (DocumentSnapshot d : snaps(db().collection(b(p, "is_organizer") ? "story" : "user_story")
                .whereEqualTo("user_id", me).whereEqualTo("highlight_id", id))) {
            update(d.getReference().getPath(), "highlight_id", "");
        }
        return OK;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // music and albums
    // ----------------------------------------------------------------------------------------------------------------

    private static Object addAudio(Map<String, Object> p) {
        String id = newId("audio");
        Timestamp now = Timestamp.now();
        p.remove("strPath");
        p.remove("data");
        set("audio/" + id, with(p, "audio_id", id, "is_from_user", true, "is_deleted", false, "video_count", 0L,
                "buyer_list", new ArrayList<>(), "favorite_list", new ArrayList<>(), "created_at", now, "updated_at", now,
                "keyword_list", keywords(p.get("title"), p.get("artist"), p.get("category"))));
        return id;
    }

    private static Object editAudio(Map<String, Object> p) {
        String path = "audio/" + s(p, "audio_id");
        if (get(path) == null) return NO_AUDIO;
        update(path, with(pick(p, "title", "artist", "category", "thumbnail_url", "thumbnail_url_orig", "audio_url", "duration", "coins"),
                "updated_at", Timestamp.now(), "keyword_list", keywords(p.get("title"), p.get("artist"), p.get("category"))));
        return s(p, "audio_id");
    }

    // The buyer pays the price plus the 12 % service charge (Utils.getCoinsWithServiceCharge); the seller gets the price.
    private static Object addAudioBuyer(Map<String, Object> p) {
        String me = s(p, "user_id"), path = "audio/" + s(p, "audio_id");
        Map<String, Object> audio = get(path), u = user(me);
        if (audio == null || b(audio, "is_deleted")) return NO_AUDIO;
        if (u == null) return NO_USER;
        if (l(audio, "buyer_list").contains(me)) return OK;
        long price = n(audio, "coins"), total = (long) (price * 1.12F);
        if (price > 0 && !s(audio, "user_id").equals(me)) {
            if (n(u, "coin_count") < total) return NO_COINS;
            coins(me, -total, 501, s(audio, "audio_id"), null);
            coins(s(audio, "user_id"), price, 502, s(audio, "audio_id"), null);
            inform(s(audio, "user_id"), me, 14, String.valueOf(price));
        }
        addToList(path, "buyer_list", me);
        return OK;
    }

    private static Object setFavoriteAudio(Map<String, Object> p) {
        String path = "audio/" + s(p, "audio_id");
        if (get(path) == null) {
            // A Spotify track is kept as an audio document the first time someone likes it.
            if (!s(p, "audio_id").startsWith("Spotify_")) return NO_AUDIO;
            Timestamp now = Timestamp.now();
            set(path, with(pick(p, "title", "artist", "duration", "thumbnail_url", "audio_url"), "audio_id", s(p, "audio_id"),
                    "is_from_user", false, "is_deleted", false, "favorite_list", new ArrayList<>(), "buyer_list", new ArrayList<>(),
                    "keyword_list", keywords(p.get("title"), p.get("artist")), "created_at", now, "updated_at", now));
        }
        return toggle(path, "favorite_list", s(p, "user_id"));
    }

    private static Object addAlbum(Map<String, Object> p) {
        String id = newId("album");
        Timestamp now = Timestamp.now();
        p.remove("photoList");
        p.remove("nSelectedId");
        set("album/" + id, with(p, "album_id", id, "viewer_list", new ArrayList<>(), "is_deleted", false, "created_at", now, "updated_at", now));
        Map<String, Object> u = user(s(p, "user_id"));
        if (u != null) update("user_detail/" + s(p, "user_id"), "album_count", Math.max(0, n(u, "album_count")) + 1);
        return id;
    }

    private static Object setDeleteAlbum(Map<String, Object> p) {
        Map<String, Object> album = get("album/" + s(p, "album_id"));
        if (album == null) return NO_ALBUM;
        if (!b(album, "is_deleted")) increment("user_detail/" + s(album, "user_id"), "album_count", -1);
        return update("album/" + s(p, "album_id"), "is_deleted", true, "updated_at", Timestamp.now());
    }

    // ----------------------------------------------------------------------------------------------------------------
    // shop: shop_item (+ its prices in shop_price), shop_sale per coupon bought, shop_cart, shop_review under the item
    // ----------------------------------------------------------------------------------------------------------------

    private static Object addShopItem(Map<String, Object> p) {
        Map<String, Object> u = user(s(p, "user_id"));
        if (u == null) return NO_USER;
        if (!b(u, "is_organizer")) return NOT_ORGANIZER;
        String id = newId("shop_item");
        Timestamp now = Timestamp.now();
        with(p, "item_id", id, "is_approved", false, "is_deleted", false, "reject_reason", "", "buyer_list", new ArrayList<>(),
                "viewer_count", 0L, "review_point_sum", 0L, "review_count", 0L, "sold_quantity", 0L, "created_at", now, "updated_at", now);
        shopFields(p);
        set("shop_item/" + id, p);
        for (Object category : l(p, "category_list")) {
            Map<String, Object> c = get("shop_category/" + category);
            set("shop_category/" + category, map("category", String.valueOf(category), "item_count", n(c, "item_count") + 1, "updated_at", now));
        }
        return id;
    }

    // Keywords, location cell and the prices (kept in the item and in shop_price, sold counts kept).
    private static void shopFields(Map<String, Object> item) {
        String itemId = s(item, "item_id");
        long total = 0;
        List<Object> prices = new ArrayList<>();
        for (Object o : l(item, "priceList")) {
            Map<String, Object> price = map(o);
            String id = s(price, "price_id").isEmpty() ? newId("shop_price") : s(price, "price_id");
            Map<String, Object> old = get("shop_price/" + id);
            with(price, "price_id", id, "item_id", itemId, "sold_quantity", n(old, "sold_quantity"), "updated_at", Timestamp.now());
            price.putIfAbsent("created_at", Timestamp.now());
            set("shop_price/" + id, price);
            prices.add(price);
            total += n(price, "total_quantity");
        }
        with(item, "priceList", prices, "total_quantity", total, "keyword_location", cell(item.get("item_location")),
                "keyword_list", keywords(item.get("item_name"), item.get("category_list"), item.get("item_address")));
    }

    private static Object editShopItem(Map<String, Object> p) {
        String path = "shop_item/" + s(p, "item_id");
        Map<String, Object> item = get(path);
        if (item == null) return NOT_EXIST;
        if (b(p, "add_viewer")) return increment(path, "viewer_count", 1) ? OK : NOT_EXIST;
        if (!s(item, "user_id").equals(s(p, "user_id"))) return NOT_ORGANIZER;
        if (b(p, "is_deleted")) return update(path, "is_deleted", true, "updated_at", Timestamp.now());
        // A changed coupon goes back into review.
        item.putAll(pick(p, "item_name", "item_address", "item_description", "about_this_deal", "need_to_know",
                "about_the_organizer", "item_price", "item_discount", "currency_code", "item_location", "media_list",
                "category_list", "thumbnail_url", "valid_days", "item_start_at", "item_end_at", "priceList"));
        with(item, "is_approved", false, "reject_reason", "", "updated_at", Timestamp.now());
        shopFields(item);
        set(path, item);
        return OK;
    }

    private static Object addShopReview(Map<String, Object> p) {
        String path = "shop_item/" + s(p, "item_id");
        Map<String, Object> item = get(path);
        if (item == null) return NOT_EXIST;
        String id = newId("shop_review");
        Timestamp now = Timestamp.now();
        set(path + "/shop_review/" + id, with(pick(p, "user_id", "price_id", "price_name", "review_message", "review_point"),
                "review_id", id, "created_at", now, "updated_at", now));
        update(path, "review_point_sum", n(item, "review_point_sum") + n(p, "review_point"), "review_count", n(item, "review_count") + 1);
        return id;
    }

    // One coupon (ShopSaleInfo) or a whole cart (sale_list_json); answers the QR code of the (last) coupon.
    private static Object buyShopItem(Map<String, Object> p) {
        List<Object> sales = l(parse(s(p, "sale_list_json")), "x");
        if (!p.containsKey("sale_list_json")) sales.add(p);
        if (sales.isEmpty()) return UNKNOWN;
        String buyer = s(map(sales.get(0)), "buyer_id");
        Map<String, Object> u = user(buyer);
        if (u == null) return NO_USER;
        long coinTotal = 0;
        for (Object o : sales) {
            Map<String, Object> sale = map(o), item = get("shop_item/" + s(sale, "item_id")), price = get("shop_price/" + s(sale, "price_id"));
            String id = s(sale, "sale_id");
            if (id.isEmpty()) return UNKNOWN;
            if (get("shop_sale/" + id) != null) return DUP_TRANSACTION;
            if (item == null || price == null || b(item, "is_deleted") || !s(price, "item_id").equals(s(item, "item_id"))) return NOT_EXIST;
            if (n(price, "total_quantity") > 0 && n(price, "sold_quantity") >= n(price, "total_quantity")) return "FromSystem:Sold out.";
            boolean free = d(price, "price") * (1 - d(price, "discount")) <= 0;
            if (b(sale, "use_coins") && !free) {
                if (d(sale, "paid_amount") <= 0) return NO_COINS;
                coinTotal += (long) d(sale, "paid_amount");
            } else if (!free && PAID_TRANSACTIONS.stream().noneMatch(t -> id.equals(t) || id.startsWith(t + "_"))) {
                return UNPAID;
            }
        }
        if (n(u, "coin_count") < coinTotal) return NO_COINS;
        String qrcode = "";
        Timestamp now = Timestamp.now();
        for (Object o : sales) {
            Map<String, Object> sale = map(o), item = get("shop_item/" + s(sale, "item_id"));
            String itemId = s(item, "item_id"), priceId = s(sale, "price_id");
            qrcode = newId("shop_sale");
            long number = snaps(db().collection("shop_sale").whereEqualTo("item_id", itemId)).size() + 1;
            sale.remove("user_name");
            set("shop_sale/" + s(sale, "sale_id"), with(sale, "organizer_id", s(item, "user_id"), "buyer_id", buyer,
                    "price_name", s(get("shop_price/" + priceId), "price_name"), "valid_days", n(item, "valid_days"),
                    // The platform keeps 20% of what was paid (EditShopItemActivity shows the organizer this charge).
                    "service_charge", Math.round(d(sale, "paid_amount") * 20) / 100.0,
                    "qrcode", qrcode, "ticket_number", number, "is_paid", true, "is_deleted", false, "used_time", 0L,
                    "created_at", now, "updated_at", now));
            addToList("shop_item/" + itemId, "buyer_list", buyer);
            increment("shop_item/" + itemId, "sold_quantity", 1);
            increment("shop_price/" + priceId, "sold_quantity", 1);
            if (b(sale, "use_coins") && d(sale, "paid_amount") > 0) coins(buyer, -(long) d(sale, "paid_amount"), 801, itemId, null);
            for (DocumentSnapshot cart : snaps(db().collection("shop_cart").whereEqualTo("buyer_id", buyer)
                    .whereEqualTo("item_id", itemId).whereEqualTo("price_id", priceId))) {
                cart.getReference().delete();
            }
        }
        return qrcode;
    }

    private static Object editCuponCartInfo(Map<String, Object> p) {
        if (b(p, "is_deleted")) return delete("shop_cart/" + s(p, "cart_id"));
        Map<String, Object> same = first(db().collection("shop_cart").whereEqualTo("buyer_id", s(p, "buyer_id"))
                .whereEqualTo("item_id", s(p, "item_id")).whereEqualTo("price_id", s(p, "price_id")));
        if (same != null) return s(same, "cart_id");
        if (get("shop_item/" + s(p, "item_id")) == null) return NOT_EXIST;
        String id = newId("shop_cart");
        Timestamp now = Timestamp.now();
        set("shop_cart/" + id, map("cart_id", id, "buyer_id", s(p, "buyer_id"), "item_id", s(p, "item_id"),
                "price_id", s(p, "price_id"), "created_at", now, "updated_at", now));
        return id;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // notifications and sponsoring
    // ----------------------------------------------------------------------------------------------------------------

    // A user_notification document as NotificationActivity shows it (type as there), and the receiver's unread count.
    private static void inform(String to, String from, int type, String message, Object... media) {
        if (to.isEmpty() || to.equals(from) || user(to) == null) return;
        Map<String, Object> sender = user(from);
        String id = newId("user_notification");
        Timestamp now = Timestamp.now();
        set("user_notification/" + id, with(map("notification_id", id, "user_id", to, "type", type, "sender_id", from,
                "sender_name", s(sender, "user_name"), "profile_photo_url", s(sender, "profile_photo_url"), "message", message,
                "is_read", false, "is_deleted", false, "created_at", now, "updated_at", now), media));
        increment("user_detail/" + to, "unread_notification_count", 1);
    }

    private static Object informAll(List<Object> to, String from, int type, String message) {
        for (Object id : to) inform(String.valueOf(id), from, type, message);
        return OK;
    }

    private static Object setReadUserNotification(Map<String, Object> p) {
        String me = s(p, "user_id");
        for (DocumentSnapshot d : snaps(db().collection("user_notification").whereEqualTo("user_id", me).whereEqualTo("is_read", false))) {
            update(d.getReference().getPath(), "is_read", true);
        }
        return update("user_detail/" + me, "unread_notification_count", 0L, "notification_checked_at", Timestamp.now());
    }

    private static Object addSponsoring(Map<String, Object> p) {
        String id = s(p, "sponsoring_id"), me = s(p, "user_id");
        Map<String, Object> u = user(me);
        if (id.isEmpty() || u == null) return UNKNOWN;
        if (get("sponsoring/" + id) != null) return DUP_TRANSACTION;
        long price = Math.round(d(p, "price"));
        if (b(p, "use_coins")) {
            if (price <= 0 || n(u, "coin_count") < price) return NO_COINS;
            coins(me, -price, 601, id, null);
        } else if (!PAID_TRANSACTIONS.contains(id)) {
            return UNPAID;
        }
        long days = SPONSORING_DAYS[(int) Math.max(0, Math.min(SPONSORING_DAYS.length - 1, n(p, "degree")))];
        Timestamp now = Timestamp.now();
        set("sponsoring/" + id, with(p, "is_organizer", b(u, "is_organizer"), "is_from_user", true, "is_deleted", false,
                "is_blocked", false, "block_reason", "", "order_count", 0L, "sponsoring_start_at", now,
                "sponsoring_end_at", new Timestamp(new Date(System.currentTimeMillis() + days * 86400000L)),
                "created_at", now, "updated_at", now));
        if (n(p, "type") == 2) update("user_story/" + s(p, "target_id"), "is_sponsored", true);
        return id;
    }

    private static Object editSponsoring(Map<String, Object> p) {
        String path = "sponsoring/" + s(p, "sponsoring_id");
        Map<String, Object> old = get(path);
        if (old == null) return NOT_EXIST;
        if (!s(old, "user_id").equals(s(p, "user_id"))) return NOT_EXIST;
        if (b(p, "is_deleted")) return update(path, "is_deleted", true, "updated_at", Timestamp.now());
        return update(path, with(pick(p, "target_id", "thumbnail_url"), "updated_at", Timestamp.now()));
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Firestore and value helpers
    // ----------------------------------------------------------------------------------------------------------------

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    private static Query users() {
        return db().collection("user_detail").whereEqualTo("is_deleted", false);
    }

    private static DocumentReference ref(String path) {
        int slash = path.lastIndexOf('/');
        return db().collection(path.substring(0, slash)).document(path.substring(slash + 1));
    }

    private static String newId(String collection) {
        return db().collection(collection).document().getId();
    }

    // The document's data (a copy), or null when there is none.
    private static Map<String, Object> get(String path) {
        return path.endsWith("/") ? null : ref(path).get().getResult().getData();
    }

    private static Map<String, Object> user(String id) {
        return id.isEmpty() ? null : get("user_detail/" + id);
    }

    // A user found by e-mail, user name or phone, one not deleted first.
    private static Map<String, Object> findUser(String field, String value) {
        if (value.isEmpty()) return null;
        Map<String, Object> u = first(users().whereEqualTo(field, value));
        return u != null ? u : first(db().collection("user_detail").whereEqualTo(field, value));
    }

    // The follow_new document of a user, made when missing.
    private static Map<String, Object> followInfo(String id) {
        Map<String, Object> f = get("follow_new/" + id);
        if (f == null) {
            Map<String, Object> u = user(id);
            f = map("user_id", id, "following_list", new ArrayList<>(), "requested_list", new ArrayList<>(),
                    "is_private", b(u, "is_private"), "fcm_token", s(u, "fcm_token"), "today", "", "today_following_count", 0L);
            set("follow_new/" + id, f);
        }
        return f;
    }

    private static void set(String path, Map<String, Object> data) {
        ref(path).set(data);
    }

    private static int update(String path, Object... keyValues) {
        return update(path, map(keyValues));
    }

    private static int update(String path, Map<String, Object> change) {
        if (change.isEmpty()) return get(path) == null ? NOT_EXIST : OK;
        return ref(path).update(change).isSuccessful() ? OK : NOT_EXIST;
    }

    private static int delete(String path) {
        ref(path).delete();
        return OK;
    }

    private static int deleteAll(List<Object> ids, String prefix) {
        for (Object id : ids) delete(prefix + id);
        return OK;
    }

    // Adds a number to a field of an existing document (counts never go below zero); false when there is no document.
    private static boolean increment(String path, String field, long by) {
        Map<String, Object> doc = get(path);
        return doc != null && update(path, field, Math.max(0, n(doc, field) + by)) == OK;
    }

    // Puts id on the document's list, or takes it off when there; true when it is on the list now.
    private static boolean toggle(String path, String field, String id) {
        List<Object> list = l(get(path), field);
        boolean add = !list.remove(id);
        if (add) list.add(id);
        update(path, field, list);
        return add;
    }

    // Puts id on the document's list once; false when there is no document or the id was there already.
    private static boolean addToList(String path, String field, String id) {
        Map<String, Object> doc = get(path);
        List<Object> list = l(doc, field);
        if (doc == null || list.contains(id)) return false;
        list.add(id);
        return update(path, field, list) == OK;
    }

    private static List<DocumentSnapshot> snaps(Query query) {
        return query.get().getResult().getDocuments();
    }

    private static List<Map<String, Object>> all(Query query) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DocumentSnapshot d : snaps(query)) list.add(d.getData());
        return list;
    }

    private static Map<String, Object> first(Query query) {
        List<DocumentSnapshot> docs = snaps(query.limit(1));
        return docs.isEmpty() ? null : docs.get(0).getData();
    }

    // Search words as the app's array-contains queries use them: each lowercased text and every prefix of its words.
    private static List<String> keywords(Object... texts) {
        Set<String> set = new LinkedHashSet<>();
        for (Object t : texts) {
            if (t instanceof List) {
                set.addAll(keywords(((List<?>) t).toArray()));
                continue;
            }
            String text = t == null ? "" : t.toString().toLowerCase(Locale.ROOT).trim();
            if (text.isEmpty()) continue;
            set.add(text);
            for (String word : text.split("[\\s,.#@]+")) {
                for (int i = 1; i <= word.length(); i++) set.add(word.substring(0, i));
            }
        }
        return new ArrayList<>(set);
    }

    // The whole-degree cell "lat,lng" the app's location queries use (Utils.getKeywordLocation), or "undefined".
    private static String cell(Object place) {
        if (!(place instanceof GeoPoint)) return "undefined";
        GeoPoint g = (GeoPoint) place;
        return String.format(Locale.ENGLISH, "%d,%d", (int) g.getLatitude(), (int) g.getLongitude());
    }

    private static boolean past(Object timestamp) {
        return timestamp instanceof Timestamp && ((Timestamp) timestamp).compareTo(Timestamp.now()) < 0;
    }

    // A stored document as the JSON the app parses with a plain Gson (ParseUtils.parseJsonObject).
    private static String json(Map<String, Object> data) {
        return new Gson().toJson(data);
    }

    // The payload as a map: JSON numbers become Long or Double, and what Gson made of a Timestamp or a GeoPoint
    // ({seconds, nanoseconds}, {mLatitude, mLongitude}) becomes that value again.
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(Object data) {
        Object value = data instanceof String ? IN.fromJson((String) data, Object.class) : data;
        value = fix(value);
        return value instanceof Map ? (Map<String, Object>) value : map("x", value);
    }

    @SuppressWarnings("unchecked")
    private static Object fix(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            if (m.size() == 2 && m.get("seconds") instanceof Number && m.get("nanoseconds") instanceof Number) {
                return new Timestamp(((Number) m.get("seconds")).longValue(), ((Number) m.get("nanoseconds")).intValue());
            }
            for (String[] k : new String[][]{{"mLatitude", "mLongitude"}, {"latitude", "longitude"}}) {
                if (m.size() == 2 && m.get(k[0]) instanceof Number && m.get(k[1]) instanceof Number) {
                    return new GeoPoint(((Number) m.get(k[0])).doubleValue(), ((Number) m.get(k[1])).doubleValue());
                }
            }
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), fix(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<Object>) v) out.add(fix(x));
            return out;
        }
        return v;
    }

    private static Map<String, Object> map(Object... keyValues) {
        return with(new HashMap<>(), keyValues);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    private static Map<String, Object> with(Map<String, Object> m, Object... keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    // The given keys of the payload that it has.
    private static Map<String, Object> pick(Map<String, Object> p, String... keys) {
        Map<String, Object> m = new HashMap<>();
        for (String k : keys) if (p.containsKey(k)) m.put(k, p.get(k));
        return m;
    }

    private static String s(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static long n(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    private static double d(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    private static boolean b(Map<String, Object> m, String key) {
        return m != null && Boolean.TRUE.equals(m.get(key));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> l(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? new ArrayList<>((List<Object>) v) : new ArrayList<>();
    }
}
