/*
 * Opens the screen that an incoming link points to: a user profile by user name, an event by id,
 * or a shop item by id. initView first requires a signed-in user, then matches the link against
 * fixed prefixes in the https, http and custom-scheme forms. It takes the text after the prefix up
 * to the first '?', and hands the first non-empty value to the matching helper. An unknown link, a
 * user name that cannot be found, or a shop item that cannot be loaded shows a toast and finishes
 * the activity.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.ShopItemInfo;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;

/**
 *
 * This class contains functions to start activity with given link
 * that are
 * https://www.mylink.example/u/...
 * https://www.mylink.example/home/event_detail/...
 * https://www.mylink.example/home/cupon_detail/...
 * deeplinker://www.mylink.example/event_detail/...,
 * deeplinker://www.mylink.example/cupon_detail/..., etc.
 *
 */
public class LinkFromOutsideActivity extends BaseOpenFromOutsideActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commonInit();
    }

    @Override
    public void initView() {
        if (!isLoggedIn(false)) {
            showToast(R.string.alert_you_must_sign_in);
            activityFinish();
            return;
        }

        Intent intent = getIntent();
        Uri intentData = intent.getData();

        String user_name = "";
        String event_id = "";
        String shop_item_id = "";
        if (intentData != null) {
            String uri = intent.getData().toString();
            // offsets are the lengths of the matched prefixes
            if (uri.startsWith("https://www.mylink.example/u/")) {
                // For example, a profile link ending in /u/name1?ref=2 yields name1. A link that
                // stops right after the prefix yields an empty name and ends as an invalid link.
                user_name = uri.substring(29).split("\\?")[0];
            } else if (uri.startsWith("http://www.mylink.example/u/")) {
                user_name = uri.substring(28).split("\\?")[0];
            } else if (uri.startsWith("https://www.mylink.example/home/event_detail/")) {
                String[] arr = uri.substring(45).split("\\?");
                event_id = arr.length > 0 ? arr[0] : "";
            } else if (uri.startsWith("http://www.mylink.example/home/event_detail/")) {
                String[] arr = uri.substring(44).split("\\?");
                event_id = arr.length > 0 ? arr[0] : "";
            } else if (uri.startsWith("deeplinker://www.mylink.example/event_detail/")) {
                String[] arr = uri.substring(45).split("\\?");
                event_id = arr.length > 0 ? arr[0] : "";
            } else if (uri.startsWith("https://www.mylink.example/home/cupon_detail/")) {
                String[] arr = uri.substring(45).split("\\?");
                shop_item_id = arr.length > 0 ? arr[0] : "";
            } else if (uri.startsWith("http://www.mylink.example/home/cupon_detail/")) {
                String[] arr = uri.substring(44).split("\\?");
                shop_item_id = arr.length > 0 ? arr[0] : "";
            } else if (uri.startsWith("deeplinker://www.mylink.example/cupon_detail/")) {
                String[] arr = uri.substring(45).split("\\?");
                shop_item_id = arr.length > 0 ? arr[0] : "";
            }
        }

        // Only one value is ever set, because the prefixes are checked as one if-else chain, and
        // the order here only decides which empty value falls through.
        if (!TextUtils.isEmpty(user_name)) {
            getUserInfoByUserNameTask(user_name);
        } else if (!TextUtils.isEmpty(event_id)) {
            gotoEventDetailActivity(event_id);
        } else if (!TextUtils.isEmpty(shop_item_id)) {
            getShopItemInfoTask(shop_item_id);
        } else {
            showToast("Invalid Link!");
            activityFinish();
        }
    }

    private void openProfile(String passedTargetId) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("EXTRA_ID", passedTargetId);
        startActivity(intent);
    }

    /**
     * The cached userMap is searched first, so a known user opens with no query. Otherwise
     * user_detail is queried by user_name. If several documents match, the last one read wins, and
     * a found user is stored in the map and saved before their profile opens.
     */
    private void getUserInfoByUserNameTask(String passedUserName) {
        for (UserInfo info : Global.userMap.values()) {
            if (info.user_name.equals(passedUserName)) {
                openProfile(info.user_id);
                return;
            }
        }

        showProgressDialog();
        mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("user_name", passedUserName)
                .get()
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());

                    UserInfo userInfo = null;

                    if (task.isSuccessful()) {
                        for (DocumentSnapshot document : task.getResult().getDocuments()) {
                            userInfo = document.toObject(UserInfo.class);
                        }
                    }

                    if (userInfo != null && userInfo.user_name.equals(passedUserName)) {
                        // Removing before putting replaces any cached entry under the same id with
                        // the fresh copy.
                        Global.userMap.remove(userInfo.user_id);
                        Global.userMap.put(userInfo.user_id, userInfo);
                        PaperUtils.saveUserMap();

                        openProfile(userInfo.user_id);
                    } else {
                        showToast("Invalid User!");
                        activityFinish();
                    }
                });
    }

    /**
     * Loads the shop item by document id. A missing document converts to null, which is reported
     * as invalid info, and the activity then finishes.
     */
    private void getShopItemInfoTask(String passedTargetId) {
        showProgressDialog();
        mFirebaseFirestore.collection("shop_item")
                .document(passedTargetId)
                .get()
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());

                    ShopItemInfo shopItemInfo = null;
                    if (task.isSuccessful()) {
                        shopItemInfo = task.getResult().toObject(ShopItemInfo.class);
                    }

                    if (shopItemInfo != null) {
                        gotoShopItemDetailActivity(shopItemInfo);
                    } else {
                        showToast("Invalid Info!");
                        activityFinish();
                    }
                });
    }
}
