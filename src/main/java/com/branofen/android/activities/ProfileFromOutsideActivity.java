/*
 * Opens the in-app profile for a shared profile link. It takes the user name from the link and
 * finds the user id, first in Global.userMap and otherwise in the Firestore user_detail
 * collection. A user found on the server is cached, and ProfileActivity starts with that id. A
 * signed-out user, an unknown link or an unknown name closes the screen with a toast.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.structures.UserInfo;
import com.google.firebase.firestore.DocumentSnapshot;

public class ProfileFromOutsideActivity extends BaseOpenFromOutsideActivity {

    private static final String LINK_PROFILE_ENDPOINT = "https://www.profiles.example/u/";
    private static final String LINK_NOSSL_PROFILE_ENDPOINT = "http://www.profiles.example/u/";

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
        // Only links that start with one of the two profile prefixes are accepted. The rest of the
        // link up to any "?" is the user name; any other link leaves it empty so the screen closes.
        String userName = (intent.getData() != null) ? intent.getData().toString() : "";
        // For example, the https prefix followed by jane?ref=x yields jane.
        if (userName.startsWith(LINK_PROFILE_ENDPOINT))
            userName = userName.substring(LINK_PROFILE_ENDPOINT.length()).split("\\?")[0];
        else if (userName.startsWith(LINK_NOSSL_PROFILE_ENDPOINT))
            userName = userName.substring(LINK_NOSSL_PROFILE_ENDPOINT.length()).split("\\?")[0];
        else
            userName = "";

        if (TextUtils.isEmpty(userName)) {
            showToast("Invalid User!");
            activityFinish();
        } else {
            getUserInfoByUserNameTask(userName);
        }
    }

    /**
     * Starts ProfileActivity on top of this screen, with the user id as EXTRA_ID.
     */
    private void openProfile(String id) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("EXTRA_ID", id);
        startActivity(intent);
    }

    private void getUserInfoByUserNameTask(String userName) {

        // Users already in the shared map are opened without a network call.
        for (UserInfo userInfo : Global.userMap.values()) {
            if (userInfo.user_name.equals(userName)) {
                openProfile(userInfo.user_id);
                return;
            }
        }

        showProgressDialog();
        mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("user_name", userName)
                .get()
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());

                    UserInfo userInfo = null;
                    if (task.isSuccessful() && task.getResult() != null) {
                        // When several documents match, the last one parsed wins.
                        for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                            userInfo = snapshot.toObject(UserInfo.class);
                        }
                    }

                    // The name is compared again on the parsed user. The entry is then re-added
                    // and the map saved, so later links resolve from the cache.
                    if (userInfo != null && userInfo.user_name.equals(userName)) {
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
}
