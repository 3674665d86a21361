/*
 * Works as a dispatcher: EXTRA_TYPE decides which dialog, sheet or screen to show over this
 * activity's layout. Follow and chat requests ask for accept or reject, then call a backend
 * function and return RESULT_OK with EXTRA_POSITION. Shop item detail opens straight away from
 * PaperUtils' stored item, or after a Firestore read when none is stored. A deleted item returns
 * RESULT_OK with the position. Unknown types and finished actions close the activity.
 */
package com.branofen.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.branofen.android.R;
import com.branofen.android.dialogs.MediaViewerDialog;
import com.branofen.android.fragments.MyShareFragment;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.ShopItemInfo;

import java.util.HashMap;
import java.util.Map;

public class SwitchActivity extends BaseOpenFromOutsideActivity {

    /**
     * These are the EXTRA_TYPE values; any other value, including the default 0 when the extra is
     * missing, closes immediately.
     */
    public static final int TYPE_SHOW_POST = 1;
    public static final int TYPE_SHARE_CONTENT = 2;
    public static final int TYPE_REQUEST_FOLLOW = 3;
    public static final int TYPE_REQUEST_CHAT = 4;
    public static final int TYPE_SHOP_ITEM_DETAIL = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch);
        commonInit();
    }

    @Override
    public void initView() {
        // Tapping the root layout behind any dialog closes the activity.
        findViewById(R.id.layoutRoot).setOnClickListener(v -> activityFinish());

        Intent intent = getIntent();
        int nType = intent.getIntExtra("EXTRA_TYPE", 0);

        if (nType == TYPE_SHOW_POST) {
            MediaInfo mediaInfo = ParseUtils.parseJsonObject(intent, MediaInfo.class);
            // Missing or unparsable media JSON shows nothing, and the activity stays open until
            // the root is tapped.
            if (mediaInfo != null) {
                MediaViewerDialog dialog = new MediaViewerDialog(SwitchActivity.this, mediaInfo);
                dialog.show();
            }
        }  else if (nType == TYPE_SHARE_CONTENT) {
            boolean isVideo = intent.getBooleanExtra("EXTRA_IS_VIDEO", false);
            String strPath = intent.getStringExtra("EXTRA_PATH");
            // The share fragment receives the path and whether it is a video, and is shown over
            // this activity.
            MyShareFragment fragment = new MyShareFragment(SwitchActivity.this, isVideo, strPath);
            fragment.show(getSupportFragmentManager(), fragment.getTag());

        }  else if (nType == TYPE_REQUEST_FOLLOW) {
            String strUserId = intent.getStringExtra("EXTRA_ID");
            String strUserName = intent.getStringExtra("EXTRA_NAME");
            // Defaults to -1 when missing; the value is only echoed back to the caller in the
            // result intent.
            int nPosition = intent.getIntExtra("EXTRA_POSITION", -1);

            AlertDialog.Builder builder = new AlertDialog.Builder(SwitchActivity.this);
            builder.setTitle(R.string.follow);
            // The user name fills the placeholder in the confirmation string.
            builder.setMessage(String.format(getString(R.string.confirm_request_follow), strUserName));
            builder.setPositiveButton(getString(R.string.accept), (dialogInterface, i) ->
                    acceptRejectFollowTask(strUserId, true, nPosition));
            builder.setNegativeButton(getString(R.string.reject), (dialogInterface, i) ->
                    acceptRejectFollowTask(strUserId, false, nPosition));
            // Cancelling with back or an outside tap closes without a backend call and without
            // setting a result.
            builder.setCancelable(true);
            builder.setOnCancelListener(dialogInterface -> activityFinish());
            builder.show();

        }  else if (nType == TYPE_REQUEST_CHAT) {
            String strUserId = intent.getStringExtra("EXTRA_ID");
            String strUserName = intent.getStringExtra("EXTRA_NAME");
            int nPosition = intent.getIntExtra("EXTRA_POSITION", -1);

            AlertDialog.Builder builder = new AlertDialog.Builder(SwitchActivity.this);
            builder.setTitle("Chat");
            builder.setMessage(String.format(getString(R.string.confirm_request_chat), strUserName));
            builder.setPositiveButton(getString(R.string.accept), (dialogInterface, i) ->
                    acceptRejectChatRequestTask(strUserId, true, nPosition));
            builder.setNegativeButton(getString(R.string.reject), (dialogInterface, i) ->
                    acceptRejectChatRequestTask(strUserId, false, nPosition));
            builder.setCancelable(true);
            builder.setOnCancelListener(dialogInterface -> activityFinish());
            builder.show();

        }  else if (nType == TYPE_SHOP_ITEM_DETAIL) {
            // An empty item id closes the activity before any lookup.
            String strItemId = intent.getStringExtra("EXTRA_ID");
            if (TextUtils.isEmpty(strItemId)){
                activityFinish();
                return;
            }

            // A stored item opens the detail screen at once; only a miss triggers the Firestore
            // read, which carries the position.
            ShopItemInfo itemInfo = PaperUtils.getShopItemInfo(strItemId);
            if (itemInfo == null){
                int nPosition = intent.getIntExtra("EXTRA_POSITION", -1);
                getShopItemInfoTask(strItemId, nPosition);
            }else {
                // finish is called before the detail activity is started, so this screen is gone
                // once the detail screen is shown.
                activityFinish();
                gotoShopItemDetailActivity(itemInfo);
            }

        } else {
            activityFinish();
        }
    }

    /**
     * With no connection or no login, the screen closes without a result. Otherwise the requester
     * is sent as from_id and the current user as to_id, and the callback sets RESULT_OK with the
     * position without reading isSuccess or result.
     */
    private void acceptRejectFollowTask(String strFromId, boolean isAccept, int nPosition){
        if(!Utils.isConnectingToInternet(this)){
            showToast(R.string.fui_no_internet);
            activityFinish();
            return;
        }
        if (!isLoggedIn(true)){
            activityFinish();
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("from_id", strFromId);
        params.put("to_id", Global.myId);
        params.put("is_accept", isAccept);

        showProgressDialog();
        mApp.callFunctionTask("acceptRejectFollow", params, (isSuccess, result) -> {
            hideProgressDialog();
            Intent intent = new Intent();
            intent.putExtra("EXTRA_POSITION", nPosition);
            setResult(RESULT_OK, intent);
            activityFinish();
        });
    }

    /**
     * Works like the follow handler, sending sender_id and receiver_id to acceptRejectChatRequest
     * and closing in every path.
     */
    private void acceptRejectChatRequestTask(String strSenderId, boolean isAccept, int nPosition){
        if(!Utils.isConnectingToInternet(this)){
            showToast(R.string.fui_no_internet);
            activityFinish();
            return;
        }
        if (!isLoggedIn(true)){
            activityFinish();
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("sender_id", strSenderId);
        params.put("receiver_id", Global.myId);
        params.put("is_accept", isAccept);

        showProgressDialog();
        mApp.callFunctionTask("acceptRejectChatRequest", params, (isSuccess, result) -> {
            hideProgressDialog();
            Intent intent = new Intent();
            intent.putExtra("EXTRA_POSITION", nPosition);
            setResult(RESULT_OK, intent);
            activityFinish();
        });
    }

    private void getShopItemInfoTask(String strItemId, int nPosition){
        showProgressDialog();
        mFirebaseFirestore.collection("shop_item").document(strItemId).get()
                .addOnCompleteListener(task -> {
                    // Loading is hidden with the task's exception before the result is inspected.
                    hideLoading(task.getException());
                    ShopItemInfo itemInfo = null;
                    if (task.isSuccessful()){
                        itemInfo = task.getResult().toObject(ShopItemInfo.class);
                    }
                    // A failed read or missing document returns RESULT_OK with the position, so
                    // the caller can act on that row, and shows a deleted-item toast.
                    if (itemInfo == null){
                        Intent intent = new Intent();
                        intent.putExtra("EXTRA_POSITION", nPosition);
                        setResult(RESULT_OK, intent);
                        showToast("This cupon has been deleted!");
                    }else {
                        // The fetched item replaces any entry in Global.shopItemMap and the map is
                        // saved through PaperUtils before the detail screen opens.
                        Global.shopItemMap.remove(itemInfo.item_id);
                        Global.shopItemMap.put(itemInfo.item_id, itemInfo);
                        PaperUtils.saveShopItemMap();
                        gotoShopItemDetailActivity(itemInfo);
                    }
                    // The activity closes in both branches once the callback has run.
                    activityFinish();
                });
    }
}
