/*
 * Lets the signed-in user create a new photo album or edit one passed in as JSON in the launch
 * intent. Its photos sit in a draggable four-column grid, and one of them can be marked as the
 * album cover. Each photo gets a local id from mLastId, so the adapter can track it through drags
 * and deletes. On OK, the name and the photos that already have https URLs are sent to "addAlbum"
 * or "editAlbum". After a successful call, local file paths are queued for PostAlbumService, and
 * the album goes back to the caller as JSON.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.services.PostAlbumService;
import com.branofen.android.structures.AlbumInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.RadioButton;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditAlbumActivity extends BaseActivity
        implements MyActivityResultListener, MyRequestPermissionsResultListener {

    /**
     * Set in initView to either the parsed album or a new one owned by the current user;
     * nSelectedId holds the local id of the cover item, or -1 when no cover is chosen.
     */
    private AlbumInfo mAlbumInfo = null;
    private DragListAdapter mAdapter = new DragListAdapter();
    /**
     * The last local id handed out; ids start at 1 and only grow, so a deleted item's id is not
     * reused while this screen lives.
     */
    private long mLastId = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_album);
        commonInit();
    }

    @Override
    protected void onDestroy() {
        // Drops the user-info callback registered in initView, so refreshPage is not run on a
        // destroyed activity.
        mApp.mGetUserInfoListener = null;
        super.onDestroy();
    }

    @Override
    public void initView() {
        // When the user is not logged in, the screen closes before any view or album state is set
        // up.
        if (!isLoggedIn(true)) {
            activityFinish();
            return;
        }

        // When no album JSON can be parsed from the intent, a new album is created; otherwise the
        // existing one is edited.
        mAlbumInfo = (AlbumInfo) ParseUtils.parseJsonObject(getIntent(), AlbumInfo.class);
        if (mAlbumInfo == null) {
            mAlbumInfo = new AlbumInfo();
            mAlbumInfo.user_id = Global.myId;
            ((RadioButton)findViewById(R.id.radioMaxPhotos25)).setOnCheckedChangeListener((checkable, checked) -> {
                if (checked) {
                    // The two radios are kept exclusive by hand: checking one sets max_photos,
                    // unchecks the other and refreshes the title and add-photo card.
                    mAlbumInfo.max_photos = 25;
                    ((RadioButton)findViewById(R.id.radioMaxPhotos50)).setCheckedImmediately(false);
                    refreshPage();
                }
            });
            ((RadioButton)findViewById(R.id.radioMaxPhotos50)).setOnCheckedChangeListener((checkable, checked) -> {
                if (checked) {
                    mAlbumInfo.max_photos = 50;
                    ((RadioButton)findViewById(R.id.radioMaxPhotos25)).setCheckedImmediately(false);
                    refreshPage();
                }
            });
        }
        else {
            ((EditText) findViewById(R.id.editAlbumName)).setText(mAlbumInfo.album_name);
            ((TextView) findViewById(R.id.txtCoins)).setText("0");

            ((RadioButton)findViewById(R.id.radioMaxPhotos25)).setCheckedImmediately(mAlbumInfo.max_photos == 25);
            ((RadioButton)findViewById(R.id.radioMaxPhotos50)).setCheckedImmediately(mAlbumInfo.max_photos != 25);
            // The 50 radio shows as checked for any max_photos other than 25, and both radios are
            // disabled, so an existing album's size cannot be changed here.
            findViewById(R.id.radioMaxPhotos25).setEnabled(false);
            findViewById(R.id.radioMaxPhotos50).setEnabled(false);
        }

        findViewById(R.id.cardViewAddPhoto).setOnClickListener(view -> openMyCameraActivity());
        findViewById(R.id.btnOK).setOnClickListener(view -> addEditAlbumTask());

        setMyActivityResultListener(this);
        setMyRequestPermissionsResultListener(this);
        // Refreshes the page when the user's info arrives, so the coin count stays current.
        mApp.setUserInfoListener(Global.myId, this::refreshPage);

        // Ids follow photo order; for example, photo_list [a, b, c] with album_url b gives ids 1,
        // 2, 3 and makes 2 the cover.
        mLastId = 0L;
        List<Pair<Long, String>> itemList = new ArrayList<>();
        for (String fileName : mAlbumInfo.photo_list) {
            mLastId += 1L;
            itemList.add(new Pair<>(mLastId, fileName));
            if (fileName.equals(mAlbumInfo.album_url)) {
                mAlbumInfo.nSelectedId = mLastId;
            }
        }
        DragListView dragListView = (DragListView) findViewById(R.id.dragListView);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        // Four columns per row.
        dragListView.setLayoutManager(new MyGridLayoutManager(this, 4));
        dragListView.setAdapter(mAdapter, false);
        dragListView.setCanDragHorizontally(true);
        dragListView.setCustomDragItem(null);
        mAdapter.setItemList(itemList);

        refreshPage();
    }

    private void refreshPage() {
        // Locale.ENGLISH keeps the digits ASCII; a new album holding 3 of 25 photos gets a title
        // like "<add album text> (3/25)".
        String strTitle = String.format(Locale.ENGLISH, "%s (%d/%d)",
                getString(TextUtils.isEmpty(mAlbumInfo.album_id) ? R.string.add_album : R.string.edit_album),
                mAdapter.getItemCount(), mAlbumInfo.max_photos);
        setTextOnView(R.id.txtTitle, strTitle);

        ((TextView)findViewById(R.id.txtCoinCount)).setText(ParseUtils.getDecimalFormat(Global.myInfo.coin_count));
        setTextOnView(R.id.txtCoins, "0");

        // The add-photo card is hidden once the album is full.
        findViewById(R.id.cardViewAddPhoto).setVisibility(mAdapter.getItemCount() >= mAlbumInfo.max_photos ? View.GONE : View.VISIBLE);
    }

    private void openMyCameraActivity() {
        // Shows an alert instead of opening the camera when no slots remain.
        if (mAlbumInfo.max_photos <= mAdapter.getItemCount()) {
            showAlertDialog(R.string.alert_you_cannot_add_more_than__photos_in_album, mAlbumInfo.max_photos);
            return;
        }

        // When permission is still missing, this returns; onMyRequestPermissionsResult calls it
        // again after request 1002 is granted.
        if (!MediaUtils.checkCameraStoragePermission(EditAlbumActivity.this))
            return;

        Intent nextIntent = new Intent(EditAlbumActivity.this, MyCameraActivity.class);
        // Only the free slots are offered; for example, max_photos 25 with 20 items gives
        // EXTRA_MAX_COUNT 5.
        nextIntent.putExtra("EXTRA_MAX_COUNT", mAlbumInfo.max_photos - mAdapter.getItemCount());
        nextIntent.putExtra("EXTRA_FROM_ALBUM", true);
        // The result comes back in onMyActivityResult under the same request code, 3007.
        startActivityForResult(nextIntent, 3007);
    }

    private void goBack() {
        boolean isQueued = false;
        mAlbumInfo.photoList = mAdapter.getItemList();
        for (Pair<Long, String> pair : mAlbumInfo.photoList) {
            if (!pair.second.startsWith("https://")) {
                isQueued = true;
                break;
            }
        }
        // The album, local paths included, is appended to the stored pending list before the
        // upload service starts, so the service can find it.
        if (isQueued) {
            mAlbumInfo.user_id = Global.myId;
            List<AlbumInfo> queue = PaperUtils.getPendingAlbumList();
            queue.add(mAlbumInfo);
            PaperUtils.setPendingAlbumList(queue);
            Utils.startService(this, PostAlbumService.class);
            showToast(R.string.alert_your_photos_will_be_uploaded_in_background);
        }
        Intent result = new Intent();
        // photoList has just been refilled from the adapter, so the returned JSON carries both
        // uploaded URLs and local paths.
        result.putExtra("EXTRA_JSON", new Gson().toJson(mAlbumInfo));
        setResult(RESULT_OK, result);
        activityFinish();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean isGranted) {
        if (!isGranted) {
            return;
        }
        if (requestCode == 1002) {
            openMyCameraActivity();
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with data from the camera request is handled.
        if (requestCode == 3007 && resultCode == RESULT_OK && data != null) {
            List<String> fileList = (List<String>) ParseUtils.parseJsonArray(data, new TypeToken<List<String>>(){}.getType());
            if (fileList != null && fileList.size() > 0) {
                List<Pair<Long, String>> itemList = mAdapter.getItemList();
                for (String fileName : fileList) {
                    mLastId += 1L;
                    itemList.add(new Pair<>(mLastId, fileName));
                }
                // The newest added photo becomes the cover; for example, with ids up to 5, adding
                // two photos gives ids 6 and 7 and selects 7.
                mAlbumInfo.nSelectedId = mLastId;
                mAdapter.setItemList(itemList);
                refreshPage();
            }
        }
    }

    private void addEditAlbumTask() {
        hideKeyboard();

        if (!isLoggedIn(true)) {
            return;
        }

        // More items than max_photos blocks saving; reaching the limit exactly is allowed.
        if (mAdapter.getItemCount() > mAlbumInfo.max_photos) {
            showAlertDialog(R.string.alert_you_cannot_add_more_than__photos_in_album, mAlbumInfo.max_photos);
            return;
        }

        mAlbumInfo.album_name = getTextFromView(R.id.editAlbumName);
        // An empty name shakes the field and nothing is sent.
        if (TextUtils.isEmpty(mAlbumInfo.album_name)) {
            setShakeAnimation(R.id.editAlbumName);
            return;
        }

        // Only uploaded https URLs go to the server, and album_url is set only when the cover is
        // one of them; local files reach the album later through the pending queue.
        mAlbumInfo.photo_list.clear();
        mAlbumInfo.album_url = "";
        mAlbumInfo.photoList = mAdapter.getItemList();
        for (Pair<Long, String> pair : mAlbumInfo.photoList) {
            if (pair.second.startsWith("https://")) {
                mAlbumInfo.photo_list.add(pair.second);
                if (pair.first == mAlbumInfo.nSelectedId) {
                    mAlbumInfo.album_url = pair.second;
                }
            }
        }

        showProgressDialog();
        // photoList stays null during the call; goBack fills it again from the adapter.
        mAlbumInfo.photoList = null;
        mApp.callFunctionTask(
                TextUtils.isEmpty(mAlbumInfo.album_id) ? "addAlbum" : "editAlbum", mAlbumInfo,
                (isSuccess, result) -> {
                    hideProgressDialog();
                    if (isSuccess) {
                        // For a new album, a String result is taken as the id assigned to it.
                        if (TextUtils.isEmpty(mAlbumInfo.album_id) && result instanceof String) {
                            mAlbumInfo.album_id = (String) result;
                        }
                        // On failure, the dialog is hidden and the screen stays open with its
                        // entries.
                        goBack();
                    }
                });
    }

    /**
     * Items are (local id, file path or URL) pairs; the local id serves as the stable unique id
     * that dragging relies on.
     */
    private class DragListAdapter extends DragItemAdapter<Pair<Long, String>, DragListAdapter.MyViewHolder> {
        DragListAdapter() {
            setItemList(new ArrayList<>());
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_edit_album, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            Pair pair = mItemList.get(position);
            // The id is written to txtNo, although the holder hides that view.
            holder.txtNo.setText(String.valueOf(pair.first));
            // The holder's current position is read at click time, as drags and deletes move rows
            // without binding them again. After removal the current first item becomes the cover,
            // if the deleted one was the cover and any items remain.
            holder.btnDelete.setOnClickListener(view -> {
                removeItem(holder.getAdapterPosition());
                if (mAlbumInfo.nSelectedId == (Long) pair.first && getItemCount() > 0) {
                    mAlbumInfo.nSelectedId = (Long) getItemList().get(0).first;
                    notifyItemChanged(0);
                }
                refreshPage();
            });
            showImage(pair.second, holder.imgPhoto, false);
            // The checkbox mirrors whether this item is the cover; clicking toggles the cover, and
            // notifyDataSetChanged rebinds every row so at most one box stays checked.
            holder.chkSelect.setCheckedImmediately(mAlbumInfo.nSelectedId == (Long) pair.first);
            holder.chkSelect.setOnClickListener(v -> {
                if (mAlbumInfo.nSelectedId == (Long) pair.first)
                    mAlbumInfo.nSelectedId = -1L;
                else
                    mAlbumInfo.nSelectedId = (Long) pair.first;
                notifyDataSetChanged();
            });
            // The row is tagged with its own pair.
            holder.itemView.setTag(mItemList.get(position));
        }

        @Override
        public long getUniqueItemId(int position) {
            return (Long) mItemList.get(position).first;
        }

        class MyViewHolder extends DragItemAdapter.ViewHolder {
            CheckBox chkSelect;
            ImageView imgPhoto;
            AppCompatImageButton btnDelete;
            TextView txtNo;

            MyViewHolder(final View itemView) {
                // The photo view is the drag handle, and the true flag starts dragging on long
                // press.
                super(itemView, R.id.imgPhoto, true);

                chkSelect = (CheckBox) itemView.findViewById(R.id.chkSelect);
                imgPhoto = (ImageView) itemView.findViewById(R.id.imgPhoto);
                btnDelete = (AppCompatImageButton) itemView.findViewById(R.id.btnDelete);
                txtNo = (TextView) itemView.findViewById(R.id.txtNo);
                txtNo.setVisibility(View.GONE);
            }

            @Override
            public void onItemClicked(View view) {
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Returning true consumes the long click.
                return true;
            }
        }
    }
}
