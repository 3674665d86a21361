/*
 * Shows a bottom-sheet picker over the device's gallery media, filtered to images, videos or both,
 * and hands the chosen file paths to a MyGalleryListener. setMediaList loads one directory's media
 * through PaperUtils into mMediaList, and GalleryAdapter shows it in a three-column grid in pages
 * of 18 that grow as the user scrolls to the bottom. DirectoryAdapter lists the folders, and
 * tapping one reloads the grid through selectDirectory. Both adapters read the fragment's shared
 * state (mSelectedList, mIsMultiple, mActivity). The sheet only works when built with the argument
 * constructor, because setupDialog needs the activity and listener it stores.
 */
package com.branofen.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.structures.MyMediaInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MyGallery class
 */

public class MyGalleryFragment extends BottomSheetDialogFragment {
    private AppCompatImageButton    btnSelect;
    private TextView                txtDirectory;
    private TextView                txtSelected;
    private LinearLayout            layoutDirectory;

    /**
     * Picker modes passed to the constructor. TYPE_USER_STORY is never kept in mType; the
     * constructor turns it into a video-only, single-pick sheet with mIsUserStory set.
     */
    public static final int         TYPE_ALL        = 0;
    public static final int         TYPE_IMAGE      = 1;
    public static final int         TYPE_VIDEO      = 2;
    public static final int         TYPE_USER_STORY = 3;

    private int                     mType;
    private boolean                 mIsMultiple;
    private boolean                 mIsUserStory;
    /**
     * Cap on picks in multiple mode. A value of -1 means no cap, and values above 0 also switch
     * the counter to the "n / max" form.
     */
    private int                     mMaxCount;

    private BaseActivity            mActivity;

    /**
     * Directory last loaded into the grid. It starts as the key "GALLERY", which setupDialog also
     * passes on first load.
     */
    private String                  mCurDirectoryPath   = "GALLERY";
    /**
     * Picked paths in tap order. A path's index plus one is the number shown on its thumbnail.
     */
    private List<String>            mSelectedList       = new ArrayList<>();
    /**
     * Every item of the current directory that passes the type filter. The grid adapter shows only
     * a leading slice of it.
     */
    private List<MyMediaInfo>       mMediaList          = new ArrayList<>();
    private MyGalleryListener       mMyGalleryListener;

    private DirectoryAdapter        mDirectoryAdapter   = new DirectoryAdapter();
    private GalleryAdapter          mGalleryAdapter     = new GalleryAdapter();

    /**
     * Hiding the sheet by dragging it down ends in STATE_HIDDEN. That state closes the fragment
     * too, so the dialog does not stay around with an invisible sheet.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            if (newState == BottomSheetBehavior.STATE_HIDDEN) {

                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     ***    Constructor
     */

    public MyGalleryFragment() {

    }

    /**
     * Keeps the host activity and listener as fields because setupDialog and selectMedia call them
     * directly. Example: TYPE_USER_STORY with bMulti true still gives single selection of videos
     * until the user taps btnMultiple.
     */
    public MyGalleryFragment(BaseActivity activity, boolean bMulti, int type, int nMaxCount, MyGalleryListener listener) {

        mActivity = activity;
        mIsMultiple = bMulti;
        mMyGalleryListener = listener;
        mMaxCount = nMaxCount;

        if (type == TYPE_USER_STORY) {

            mIsUserStory = true;
            mIsMultiple = false;
            mType = TYPE_VIDEO;
        } else {

            mIsUserStory = false;
            mType = type;
        }

        mMediaList.clear();
    }

    /**
     * Inflates the sheet, wires its buttons and both lists, then loads the default gallery. Every
     * view field used by selectMedia and showHideDirectoryList is assigned here, so those methods
     * must not run before it.
     */
    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Re-created by the system (rotation, process restore), the sheet has no activity or
        // listener to hand the picks to, so it closes before showing.
        if ( mActivity == null ) {

            dismiss();
            return;
        }

        final View view = View.inflate(getContext(), R.layout.fragment_my_gallery, null);
        dialog.setContentView(view);

        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
        // The sheet's parent carries the BottomSheetBehavior in its CoordinatorLayout params. The
        // callback is attached only when that behavior is present.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams()).getBehavior();

        if( behavior instanceof BottomSheetBehavior ) {

            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        txtDirectory = view.findViewById(R.id.txtDirectory);
        txtSelected = view.findViewById(R.id.txtSelected);
        btnSelect = view.findViewById(R.id.btnSelect);
        layoutDirectory = view.findViewById(R.id.layoutDirectory);

        btnSelect.setVisibility(mIsMultiple ? View.VISIBLE : View.GONE);
        txtSelected.setVisibility(mIsMultiple ? View.VISIBLE : View.GONE);

        // With a positive cap the counter starts as "0 / max". Otherwise it shows the localized
        // "selected" string with the current count.
        if (mMaxCount > 0) {

            txtSelected.setText(String.format(Locale.ENGLISH, "0 / %d", mMaxCount));
        } else {

            txtSelected.setText(String.format(getString(R.string._selected), mSelectedList.size()));
        }

        layoutDirectory.setVisibility(View.GONE);

        txtDirectory.setOnClickListener(view1 -> showHideDirectoryList());

        layoutDirectory.setOnClickListener(view1 -> showHideDirectoryList());

        btnSelect.setOnClickListener(view1 -> {

            // Confirming needs at least two picks for a user story and one otherwise. With fewer
            // picks, the tap does nothing and the sheet stays open.
            int nCount = mIsUserStory ? 2 : 1;

            if (mSelectedList.size() >= nCount) {

                mMyGalleryListener.onSelected(mSelectedList);
                dismiss();
            }
        });

        // The multi-pick toggle exists only in user-story mode. It switches between single video
        // picking and picking up to 10 images or videos.
        view.findViewById(R.id.btnMultiple).setVisibility(mIsUserStory ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnMultiple).setOnClickListener(view1 -> {

            mIsMultiple = !mIsMultiple;

            btnSelect.setVisibility(mIsMultiple ? View.VISIBLE : View.GONE);
            txtSelected.setVisibility(mIsMultiple ? View.VISIBLE : View.GONE);

            ((AppCompatImageButton) view1).setImageTintList(ContextCompat.getColorStateList(mActivity, mIsMultiple ? R.color.blue_color : R.color.white_color));

            // Toggling changes the filter, so the grid is rebuilt from the current directory
            // rather than from the list already in memory.
            mType = mIsMultiple ? TYPE_ALL : TYPE_VIDEO;
            mMaxCount = mIsMultiple ? 10 : -1;
            mMediaList.clear();

            setMediaList(mCurDirectoryPath);
        });

        view.findViewById(R.id.btnClose).setOnClickListener(view1 -> dismiss());

        RecyclerView recyclerViewDirectory = UiUtils.setupRecyclerView(view.findViewById(R.id.recyclerViewDirectory));
        recyclerViewDirectory.setLayoutManager(new MyLinearLayoutManager(mActivity));
        recyclerViewDirectory.setAdapter(mDirectoryAdapter);

        // Three columns match the page size of 18 used below, which is six full rows per page.
        MyGridLayoutManager layoutManager = new MyGridLayoutManager(mActivity, 3);
        RecyclerView recyclerView = UiUtils.setupRecyclerView(view.findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mGalleryAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView1, int dx, int dy) {
                super.onScrolled(recyclerView1, dx, dy);

                // Load the next page once the bottom of the list is reached
                if (!recyclerView1.canScrollVertically(1)) {

                    int nMediaCount = mGalleryAdapter.getItemCount();

                    // A next page is requested only when at least one page is shown and mMediaList
                    // still has more. Example: 40 items show 18, then 36, then 40, and the
                    // listener stops there.
                    if (nMediaCount >= 18 && nMediaCount < mMediaList.size()) {

                        mGalleryAdapter.refresh(mGalleryAdapter.getPageNumber() + 1);
                    }
                }
            }
        });

        setMediaList("GALLERY");
    }

    /**
     * Returns the last path segment for display, and shows the segment "0" as "ROOT". Example:
     * "/storage/emulated/0/DCIM" gives "DCIM", while "/storage/emulated/0" gives "ROOT". split
     * drops trailing empty parts, so a path of "/" splits to nothing and is returned as is.
     */
    private String getDirectoryName(String path) {

        String[] strTmp = path.split("/");
        String strDirectoryName = path;

        if (strTmp.length > 0) {

            strDirectoryName = strTmp[strTmp.length - 1];
        }

        if (strDirectoryName.equals("0")) {

            strDirectoryName = "ROOT";
        }

        return strDirectoryName;
    }

    /**
     * In multiple mode, a tap toggles the path in mSelectedList and then updates the counter, the
     * confirm tint and the thumbnail numbers. In single mode, it returns the one path at once and
     * closes the sheet.
     */
    private void selectMedia(String strPath) {

        if (mIsMultiple) {

            if (mSelectedList.contains(strPath)) {

                mSelectedList.remove(strPath);
            } else {

                // Adding is refused at the cap. Removing is always allowed, so a full selection
                // can still be changed.
                if (mMaxCount != -1 && mSelectedList.size() >= mMaxCount) {

                    return;
                }

                mSelectedList.add(strPath);
            }

            if (mMaxCount > 0) {

                txtSelected.setText(String.format(Locale.ENGLISH, "%d / %d", mSelectedList.size(), mMaxCount));
                // The counter turns red once the cap is reached, for example at 10 / 10.
                txtSelected.setTextColor(ContextCompat.getColor(mActivity, mSelectedList.size() < mMaxCount ? R.color.white : R.color.red_color));
            } else {

                txtSelected.setText(String.format(getString(R.string._selected), mSelectedList.size()));
            }

            int nMinCount = mIsUserStory ? 2 : 1;

            btnSelect.setImageTintList(ContextCompat.getColorStateList(mActivity, mSelectedList.size() < nMinCount ? R.color.white_color : R.color.blue_color));

            // A full refresh is needed because removing one pick renumbers every pick after it.
            mGalleryAdapter.notifyDataSetChanged();
        } else {

            mSelectedList.clear();
            mSelectedList.add(strPath);

            mMyGalleryListener.onSelected(mSelectedList);
            dismiss();
        }
    }

    /**
     * Returns the 1-based pick order of the path, or -1 if it is not picked. Example: with [a, b,
     * c], b gives 2.
     */
    private int getSelectedNumber(String strPath) {

        for (int i = 0; i < mSelectedList.size(); i++) {

            if (mSelectedList.get(i).equals(strPath)) {

                return (i + 1);
            }
        }

        return -1;
    }

    /**
     * Remembers the directory so that a later mode toggle reloads the same folder. It also closes
     * the folder list, because that list is open whenever a row in it is tapped.
     */
    private void selectDirectory(String strPath) {

        mCurDirectoryPath = strPath;
        txtDirectory.setText(getDirectoryName(strPath));

        showHideDirectoryList();

        setMediaList(strPath);
    }

    /**
     * Rebuilds mMediaList from PaperUtils and resets the grid to the first page. Type 2 passes
     * unless mode is TYPE_IMAGE, and type 1 passes unless mode is TYPE_VIDEO. So TYPE_ALL keeps
     * both, and any other media type is dropped.
     */
    private void setMediaList(String directory) {

        List<MyMediaInfo> mediaList = PaperUtils.getMyGalleryMediaList(directory);
        mMediaList.clear();

        for (MyMediaInfo media : mediaList) {

            // media.type: 1 = image, 2 = video
            if (mType != TYPE_IMAGE && media.type == 2) {

                mMediaList.add(media);
            }

            if (mType != TYPE_VIDEO && media.type == 1) {

                mMediaList.add(media);
            }
        }

        mGalleryAdapter.refresh(0);
    }

    /**
     * Toggles the folder list. The directory list is fetched again each time it opens, so folders
     * created since the last open appear.
     */
    private void showHideDirectoryList() {

        boolean showHide = layoutDirectory.getVisibility() == View.GONE;

        if (showHide) {

            List<String> directoryList = PaperUtils.getMyGalleryDirectoryList();
            mDirectoryAdapter.setList(directoryList);
            layoutDirectory.setVisibility(View.VISIBLE);
        } else {

            layoutDirectory.setVisibility(View.GONE);
        }
    }

    /*************************************************************************************************************************
    *       Local Classes
    *************************************************************************************************************************/

    private class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.MyViewHolder> {
        /**
         * Replaced wholesale by setList; the adapter keeps the caller's list rather than a copy.
         */
        private List<String>            list = new ArrayList<>();

        /**
         ***    Construct View Holder
         */

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            @SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_directory, parent, false);
            return new MyViewHolder(view);
        }

        /**
         ***    Content Holder Class
         */

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtDirectory;

            MyViewHolder(View view) {
                super(view);

                txtDirectory = view.findViewById(R.id.txtDirectory);
            }
        }

        /**
         ***    Other Logics
         */

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

            final String strDirectory = list.get(position);

            holder.txtDirectory.setText(getDirectoryName(strDirectory));
            // Each row binds its own path, so a tap on a recycled row selects the directory shown
            // in it now.
            holder.txtDirectory.setOnClickListener(view -> selectDirectory(strDirectory));
        }

        @Override
        public int getItemCount() {

            return list.size();
        }

        public void setList(List<String> directoryList) {

            list = directoryList;
            notifyDataSetChanged();
        }
    }

    private class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyViewHolder> {
        /**
         * The visible slice of mMediaList: the first (nPageNumber + 1) * 18 items, or fewer at the
         * end.
         */
        private List<MyMediaInfo>           list            = new ArrayList<>();
        private int                         nPageNumber     = 0;

        /**
         ***    Construct View Holder
         */

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            @SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_my_gallery, parent, false);
            return new MyViewHolder(view);
        }

        /**
         ***    Content Holder Class
         */

        class MyViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout          layoutHolder;
            RelativeLayout          layoutSelected;
            ImageView               imgMedia;
            ImageView               imgVideoMark;
            TextView                txtSelectedNumber;
            TextView                txtDuration;

            MyViewHolder(View view) {
                super(view);

                layoutHolder = view.findViewById(R.id.layoutHolder);
                layoutSelected = view.findViewById(R.id.layoutSelected);
                imgMedia = view.findViewById(R.id.imgMedia);
                imgVideoMark = view.findViewById(R.id.imgVideoMark);
                txtSelectedNumber = view.findViewById(R.id.txtSelectedNumber);
                txtDuration = view.findViewById(R.id.txtDuration);
            }
        }

        /**
         ***    Other Logics
         */

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

            final MyMediaInfo media = list.get(position);

            // The pick number badge appears only in multiple mode, so leftover picks stay hidden
            // in single mode.
            int n = getSelectedNumber(media.strPath);

            if (mIsMultiple && n != -1) {

                holder.layoutSelected.setVisibility(View.VISIBLE);
                holder.txtSelectedNumber.setText(String.valueOf(n));
            } else {

                holder.layoutSelected.setVisibility(View.GONE);
            }

            // Loads the thumbnail from the file URI set in refresh.
            mActivity.showImage(media.uri, holder.imgMedia, false, 150);

            holder.imgVideoMark.setVisibility(media.type == 2 ? View.VISIBLE : View.GONE);

            holder.layoutHolder.setOnClickListener(view -> selectMedia(media.strPath));

            if (media.type == 2 && media.duration > 0) {

                holder.txtDuration.setVisibility(View.VISIBLE);
                // Duration is in milliseconds and shown as minutes:seconds, with minutes not
                // wrapped at 60. Example: 125000 gives "02:05", and 3725000 gives "62:05".
                holder.txtDuration.setText(String.format(Locale.ENGLISH, "%02d:%02d", media.duration / 1000 / 60, (media.duration / 1000) % 60));
            } else {

                holder.txtDuration.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {

            return list.size();
        }

        int getPageNumber() {

            return nPageNumber;
        }

        @SuppressLint("NotifyDataSetChanged")
        void refresh(int n) {

            list.clear();

            int nMediaCount = mMediaList.size();

            int nFrom = 0;
            int nTo = Math.min(nMediaCount, (n + 1) * 18);

            for (int i = nFrom; i < nTo; i++) {

                MyMediaInfo media = mMediaList.get(i);
                media.uri = Uri.fromFile(new File(media.strPath));

                list.add(media);
            }

            nPageNumber = n;

            notifyDataSetChanged();
        }
    }

    /*************************************************************************************************************************
    *     Callback
    *************************************************************************************************************************/

    public interface MyGalleryListener {

        /**
         * Receives fragment's own mSelectedList: either the single tapped path or the picks in tap
         * order.
         */
        void onSelected(List<String> selectedList);
    }
}
