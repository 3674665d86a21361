/*
 * Shows one page of a sticker picker, chosen by the integer in the EXTRA_TYPE argument. Type 0
 * lists the user's own stickers plus bundled assets, type 1 lists another set of bundled asset
 * images, and type 2 lists emoji strings from a resource array. During initView the page finds a
 * sibling MyStickerFragment in the same fragment manager and passes each tapped bitmap or emoji to
 * it. For type 0, refreshList rebuilds mStickerList from the paths saved through PaperUtils after
 * every add or delete, and the adapter reads that list directly.
 */
package com.branofen.android.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MySubStickerFragment extends Fragment {
    private View mRootView;
    private BaseActivity mActivity;

    private MyStickerFragment mMyStickerFragment;

    /**
     * Created at construction so initView can attach it before refreshList fills mStickerList;
     * types 0 and 1 both use it.
     */
    private StickerAdapter mStickerAdapter = new StickerAdapter();

    /**
     * Holds 0, 1 or 2 from the EXTRA_TYPE argument; it stays 0 when there are no arguments, which
     * selects the user-sticker page.
     */
    private int mType = 0;

    /**
     * File paths of the user's own stickers; each refreshList replaces it with the persisted list,
     * and every add or delete writes it back.
     */
    private List<String> mMyStickerList = new ArrayList<>();

    /**
     * One grid cell: either the add button, which has no path or uri, or an image, where
     * bIsMySticker marks a file in app storage rather than an asset.
     */
    private class StickerInfo {
        public String strPath = "";
        public Uri uri = null;
        boolean bIsAddButton = false;
        boolean bIsMySticker = false;
    }

    /**
     * Rows bound by StickerAdapter, in display order.
     */
    private List<StickerInfo> mStickerList = new ArrayList<>();

    /**
     * Once the saved list reaches this size, refreshList leaves out the add button, so no more
     * stickers can be added from the grid.
     */
    private static final int MAX_MY_STICK = 5;

    public MySubStickerFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_my_sub_sticker, container, false);

        return mRootView;
    }

    /**
     * Builds the grid only after the view exists, because initView looks up the recycler view
     * inside mRootView.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView();
    }

    private void initView() {
        mActivity = (BaseActivity) getActivity();

        // Keeps the first MyStickerFragment found; if there is none, taps do nothing because every
        // click handler checks it for null.
        if (getFragmentManager() != null) {
            for(Fragment fragment : getFragmentManager().getFragments()) {
                if (fragment instanceof MyStickerFragment) {
                    mMyStickerFragment = (MyStickerFragment) fragment;
                    break;
                }
            }
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            mType = bundle.getInt("EXTRA_TYPE");
        }

        // Asset names are padded to three digits, so i = 7 gives stickers/img_sticker_007.png
        // under the android_asset URI.
        if (mType == 1) {
            for (int i = 0; i < 57; i++) {
                StickerInfo si = new StickerInfo();
                si.strPath = String.format(Locale.ENGLISH, "stickers/img_sticker_%03d.png", i);
                si.uri = Uri.parse("file:///android_asset/" + si.strPath);

                mStickerList.add(si);
            }
        }

        RecyclerView rvStickers = UiUtils.setupRecyclerView(mRootView.findViewById(R.id.recyclerView));
        // The emoji page uses 5 columns and the sticker pages use 3.
        MyGridLayoutManager layoutManager = new MyGridLayoutManager(mActivity, mType == 2 ? 5 : 3);
        rvStickers.setLayoutManager(layoutManager);
        rvStickers.setAdapter(mType == 2 ? new EmojiAdapter() : mStickerAdapter);

        // Only type 0 needs refreshList, since type 1's list is filled above and type 2 uses its
        // own adapter.
        if (mType == 0) {
            refreshList();
        }
    }

    private void refreshList() {
        // Builds rows in this order: the add button when fewer than MAX_MY_STICK are saved, then
        // the saved stickers, then 23 assets from stickers2/sticker_000.png to sticker_022.png.
        // With 2 saved stickers that is 1 + 2 + 23 = 26 rows; with 5 it is 28 rows and no add
        // button.
        mStickerList.clear();

        mMyStickerList = PaperUtils.getMyStickerList();

        if (mMyStickerList.size() < MAX_MY_STICK) {
            StickerInfo si = new StickerInfo();
            si.bIsAddButton = true;

            mStickerList.add(si);
        }

        for(String strPath : mMyStickerList) {
            StickerInfo si = new StickerInfo();
            si.strPath = strPath;
            si.uri = Uri.fromFile(new File(strPath));
            si.bIsMySticker = true;

            mStickerList.add(si);
        }

        for (int i = 0; i < 23; i++) {
            StickerInfo si = new StickerInfo();
            si.strPath = String.format(Locale.ENGLISH, "stickers2/sticker_%03d.png", i);
            si.uri = Uri.parse("file:///android_asset/" + si.strPath);

            mStickerList.add(si);
        }

        mStickerAdapter.notifyDataSetChanged();
    }

    /**
     * Decodes an asset into a bitmap to send to MyStickerFragment. Returns null on the emoji page,
     * when assets are unavailable, or when opening or decoding throws; the finally block closes
     * the stream even after a failure.
     */
    private Bitmap getSticker(String assetPath)  {
        Bitmap bmp = null;
        InputStream ims = null;
        try {
            if(mActivity.getAssets() == null || mType == 2) return null;
            ims = mActivity.getAssets().open(assetPath);
            BitmapDrawable d = new BitmapDrawable(mActivity.getResources(), BitmapFactory.decodeStream(ims));
            bmp = d.getBitmap();

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (ims != null) {
                try {
                    ims.close();
                } catch (Exception ignored) {
                }
            }
        }
        return bmp;
    }

    /**
     * Runs each entry of R.array.my_emojis through Utils.convertEmoji and keeps only non-empty
     * results, so the list can be shorter than the array.
     */
    private List<String> getEmojis() {
        List<String> emojis = new ArrayList<>();
        String[] _emojis = getResources().getStringArray(R.array.my_emojis);
        for (String __emoji : _emojis) {
            String _emoji = Utils.convertEmoji(__emoji);
            if(!TextUtils.isEmpty(_emoji)) emojis.add(_emoji);
        }
        return emojis;
    }

    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder> {

        private class ViewHolder extends RecyclerView.ViewHolder {

            AppCompatImageButton btnDelete;
            ImageView imgSticker;

            ViewHolder(View view) {
                super(view);

                btnDelete = view.findViewById(R.id.btnDelete);
                imgSticker = view.findViewById(R.id.imgSticker);
            }
        }

        @Override
        public StickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_sticker, parent, false);

            return new StickerAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            final StickerInfo si = mStickerList.get(position);

            // The add button opens a gallery for a single pick. An image file is copied into the
            // app's files directory under a date-stamped my_sticker_ name, appended, persisted,
            // and then the grid is rebuilt. A non-image pick or a failed copy changes nothing.
            if (si.bIsAddButton) {
                holder.imgSticker.setImageResource(R.drawable.ic_add_sticker);

                holder.imgSticker.setOnClickListener(view -> {
                    MyGalleryFragment galleryDialogFragment = new MyGalleryFragment(mActivity, false,1, -1, list -> {
                        if (list.size() > 0) { // Only one selected
                            String uri = list.get(0);
                            if (MediaUtils.isImageFile(uri)) {
                                String strDest = String.format(Locale.ENGLISH, "%s/my_sticker_%s.jpg", mActivity.getFilesDir(), DateUtils.getCurDate());

                                if (MediaUtils.copyFile(uri, strDest)) {
                                    mMyStickerList.add(strDest);

                                    PaperUtils.setMyStickerList(mMyStickerList);
                                    refreshList();
                                }
                            }
                        }
                    });
                    galleryDialogFragment.show(mActivity.getSupportFragmentManager(), galleryDialogFragment.getTag());
                });
            }
            else {
                // Image rows load through the activity with 150 as the size argument and send a
                // bitmap on tap.
                mActivity.showImage(si.uri, holder.imgSticker, false, 150);
                holder.imgSticker.setOnClickListener(view -> {
                    if (mMyStickerFragment != null) {
                        Bitmap bmp;
                        // Saved stickers are decoded from their file by MediaUtils with 1000 as
                        // the size argument, and assets go through getSticker; a null bitmap sends
                        // nothing.
                        if (si.bIsMySticker)
                            bmp = MediaUtils.getCompressedImage(si.strPath, 1000);
                        else bmp = getSticker(si.strPath);

                        if (bmp != null)
                            mMyStickerFragment.onStickerClick(bmp);
                    }
                });
            }

            // Only saved stickers get a delete button. It removes the file, drops the path,
            // persists the list and rebuilds the grid, which can bring the add button back. The
            // else branch hides the button again because holders are reused.
            if (si.bIsMySticker) {
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnDelete.setOnClickListener(view -> {
                    MediaUtils.deleteFile(si.strPath);

                    mMyStickerList.remove(si.strPath);

                    PaperUtils.setMyStickerList(mMyStickerList);

                    refreshList();
                });
            }
            else {
                holder.btnDelete.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mStickerList.size();
        }
    }

    private class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.MyViewHolder> {
        /**
         * Read once when the adapter is created, which happens in initView while the fragment is
         * attached, as getEmojis needs getResources.
         */
        private List<String> list = getEmojis();

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtEmoji;

            MyViewHolder(View view) {
                super(view);

                txtEmoji = view.findViewById(R.id.txtEmoji);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_emoji, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final String emoji = list.get(position);

            holder.txtEmoji.setText(emoji);

            holder.txtEmoji.setOnClickListener(view -> {
                if (mMyStickerFragment != null) {
                    mMyStickerFragment.onEmojiClick(emoji);
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
