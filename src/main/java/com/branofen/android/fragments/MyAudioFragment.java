/*
 * Shows a full-height bottom sheet listing the audio entries returned by
 * PaperUtils.getMyAudioList, filtered by a keyword and loaded in pages of 18. Tapping a row plays
 * it through AudioPlayerService and marks it with an animated indicator; its select button stops
 * playback, dismisses the sheet and passes the entry to MyAudioListener. Closing, cancelling or
 * swiping the sheet away also stops playback and reports null. mAudioList holds every entry, while
 * MyAdapter keeps only the filtered slice for the current page count, rebuilding it from page 0
 * whenever the keyword changes.
 */
package com.branofen.android.fragments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.services.AudioPlayerService;
import com.branofen.android.structures.MyMediaInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyAudioFragment extends BottomSheetDialogFragment {
    private BaseActivity mActivity;
    @SuppressWarnings("FieldCanBeLocal")
    private MyAudioListener mListener;
    private View mRootView;
    private MyAdapter mAdapter = new MyAdapter();

    /**
     * Full list, loaded once in setupDialog; the adapter filters and pages from it without
     * changing its size, though refresh writes the uri of each shown entry.
     */
    private List<MyMediaInfo> mAudioList = new ArrayList<>();
    /**
     * strPath of the entry last tapped for playback; empty until a row is tapped, and compared in
     * onBindViewHolder to place the playing indicator.
     */
    private String mStrCurPath = "";
    /**
     * Lowercased search text; empty means no filtering.
     */
    private String mStrKeyword = "";

    public MyAudioFragment() {
    }

    public MyAudioFragment(BaseActivity activity, MyAudioListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Cancelling already closes the dialog, so myDismiss is told not to dismiss again; it still
     * stops playback and reports null to the listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        myDismiss(false, null);
        super.onCancel(dialog);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (mActivity == null)
            mActivity = (BaseActivity) getActivity();
        mRootView = View.inflate(getContext(), R.layout.fragment_my_audio, null);
        dialog.setContentView(mRootView);
        // The content view's parent is the sheet container inside the dialog's CoordinatorLayout;
        // its behavior gets the callback that runs myDismiss once the sheet is swiped hidden.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) mRootView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
            bottomSheetBehavior.addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        dialog.setOnShowListener(dialogInterface -> setupFullHeight((BottomSheetDialog) dialogInterface));

        EditText editKeyword = mRootView.findViewById(R.id.editKeyword);
        editKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke lowercases the text and reloads from page 0, which keeps
                // matching in refresh case-insensitive.
                mStrKeyword = editKeyword.getText().toString().toLowerCase();
                refreshList();
            }
        });

        editKeyword.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // The search key repeats the same reload and consumes the action; other actions are
            // left to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                mStrKeyword = editKeyword.getText().toString().toLowerCase();
                refreshList();
                return true;
            }
            return false;
        });

        mRootView.findViewById(R.id.btnClose).setOnClickListener(view -> myDismiss(true, null));
        mRootView.findViewById(R.id.btnSearch).setOnClickListener(view -> showSearchBox());
        mRootView.findViewById(R.id.btnCloseSearch).setOnClickListener(view -> hideSearchBox());

        mAudioList = PaperUtils.getMyAudioList();
        RecyclerView recyclerView = UiUtils.setupRecyclerView(mRootView.findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new MyLinearLayoutManager(mActivity));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list is at its bottom. A further page
                // loads only when at least 18 rows are shown and fewer rows than entries exist in
                // total; e.g. with 40 entries and no keyword, 18 rows load page 1 (36 rows), then
                // page 2 (40 rows), after which loading stops.
                if (!recyclerView.canScrollVertically(1)) {
                    int nItemCount = mAdapter.getItemCount();
                    if (nItemCount >= 18 && nItemCount < mAudioList.size()) {
                        mAdapter.refresh(mAdapter.getPageNumber() + 1);
                    }
                }
            }
        });

        // The service is started as the sheet is built; rows later call its static playAudio and
        // myDismiss its stopAudio.
        Utils.startService(mActivity, AudioPlayerService.class);
        refreshList();
    }

    /**
     * Shared exit path: playback always stops, the sheet is dismissed only when bAnimated is true,
     * and the listener receives audioInfo, which is null for every exit except the row's select
     * button.
     */
    private void myDismiss(boolean bAnimated, MyMediaInfo audioInfo) {
        AudioPlayerService.stopAudio();
        if (bAnimated)
            dismiss();
        if (mListener != null) {
            mListener.onAudioSelected(audioInfo);
        }
    }

    /**
     * Makes the sheet as tall as the activity's mScreenHeight and opens it fully expanded instead
     * of at its peek height.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

            if (layoutParams != null) {
                layoutParams.height = mActivity.mScreenHeight;
            }

            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Swiping the sheet fully down takes the same exit as the close button.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                myDismiss(true, null);
            }
        }
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Restarts at the first page; rows rebind against the current mStrKeyword and mStrCurPath.
     */
    private void refreshList() {
        mAdapter.refresh(0);
    }

    /**
     * Slides the bar in: it starts transparent with a right margin equal to its measured width,
     * and over 300 ms the margin animates to 0 while alpha follows the animated fraction. The
     * keyboard opens once the fraction reaches 1.
     */
    private void showSearchBox() {
        EditText editKeyword = mRootView.findViewById(R.id.editKeyword);
        LinearLayout layoutSearchBar = mRootView.findViewById(R.id.layoutSearchBar);
        layoutSearchBar.setVisibility(View.VISIBLE);
        layoutSearchBar.setAlpha(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutSearchBar.getLayoutParams();
        params.rightMargin = layoutSearchBar.getMeasuredWidth();
        layoutSearchBar.requestLayout();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.rightMargin, 0);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            params.rightMargin = (Integer) valueAnimator1.getAnimatedValue();
            layoutSearchBar.setAlpha(valueAnimator1.getAnimatedFraction());
            layoutSearchBar.requestLayout();
            if (valueAnimator1.getAnimatedFraction() == 1.0f)
                mActivity.showKeyboard(editKeyword);
        });
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.setDuration(300);
        valueAnimator.start();
        // The list reloads right away with the current keyword, without waiting for the animation.
        refreshList();
    }

    /**
     * Mirror of showSearchBox: the margin grows back to the bar's width as alpha fades to 0, and
     * the bar becomes GONE at the end. mStrKeyword is cleared and the full list reloads
     * immediately; the text field's content is not touched here.
     */
    private void hideSearchBox() {
        mActivity.hideKeyboard();
        LinearLayout layoutSearchBar = mRootView.findViewById(R.id.layoutSearchBar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutSearchBar.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.rightMargin, layoutSearchBar.getMeasuredWidth());
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            params.rightMargin = (Integer) valueAnimator1.getAnimatedValue();
            layoutSearchBar.setAlpha(1.0f - valueAnimator1.getAnimatedFraction());
            layoutSearchBar.requestLayout();
            if (valueAnimator1.getAnimatedFraction() == 1.0f)
                layoutSearchBar.setVisibility(View.GONE);
        });
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.setDuration(300);
        valueAnimator.start();
        mStrKeyword = "";
        refreshList();
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        /**
         * Visible rows: the first (nPageNumber + 1) * 18 entries of mAudioList that match
         * mStrKeyword.
         */
        private List<MyMediaInfo> list = new ArrayList<>();
        private int nPageNumber = 0;

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            @SuppressLint("InflateParams")
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_my_audio, viewGroup, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder viewHolder, int position) {
            MyMediaInfo audioInfo = list.get(position);
            //  photo
            if (audioInfo.data != null) {
                viewHolder.imgPhoto.setVisibility(View.VISIBLE);
                mActivity.showImage(audioInfo.data, viewHolder.imgPhoto, false, 200);
            } else {
                viewHolder.imgPhoto.setVisibility(View.GONE);
            }
            //  title
            viewHolder.txtTitle.setText(Utils.setKeyword(audioInfo.title, mStrKeyword));
            //  artist
            viewHolder.txtArtist.setText(Utils.setKeyword(audioInfo.artist, mStrKeyword));
            //  duration
            viewHolder.txtDuration.setText(String.format(Locale.ENGLISH, "%02d:%02d", audioInfo.duration / 1000 / 60, audioInfo.duration / 1000 % 60));
            //  playing state
            if (mStrCurPath.equals(audioInfo.strPath)) {
                viewHolder.imgPlaying.setVisibility(View.VISIBLE);
                mActivity.showGif(R.raw.audio_playing, viewHolder.imgPlaying);
            } else {
                viewHolder.imgPlaying.setVisibility(View.GONE);
            }
            //  select
            viewHolder.btnSelect.setOnClickListener(view -> myDismiss(true, audioInfo));
            //  play
            viewHolder.layoutHolder.setOnClickListener(view -> {
                // Finds the row that showed the indicator before, so both the old and the new row
                // can be redrawn; nOldPos stays -1 when nothing was tapped yet or the old entry is
                // not in the current slice. Tapping the playing row again calls playAudio again
                // and redraws that same row.
                int nOldPos = -1;
                if (!TextUtils.isEmpty(mStrCurPath)) {
                    for (int nIndex = 0; nIndex < getItemCount(); nIndex++) {
                        if (list.get(nIndex).strPath.equals(mStrCurPath)) {
                            nOldPos = nIndex;
                            break;
                        }
                    }
                }
                mStrCurPath = audioInfo.strPath;
                AudioPlayerService.playAudio(mActivity, audioInfo);
                if (nOldPos != -1) {
                    notifyItemChanged(nOldPos);
                }
                notifyItemChanged(position);
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        int getPageNumber()
        {
            return nPageNumber;
        }

        void refresh(int nPageNumber)
        {
            list.clear();
            // Rebuilds from scratch rather than appending: the cap for page n is (n + 1) * 18,
            // limited by the full list size, and only matching entries count toward it. For
            // example, with 40 entries, page 0 shows up to 18, page 1 up to 36 and page 2 all 40.
            int nMaxCount = Math.min(mAudioList.size(), (nPageNumber + 1) * 18);
            for (MyMediaInfo info : mAudioList) {
                if (list.size() >= nMaxCount) {
                    break;
                }
                if (!TextUtils.isEmpty(mStrKeyword)) {
                    // An entry is kept when its lowercased title or artist contains the keyword.
                    if (!info.title.toLowerCase().contains(mStrKeyword) && !info.artist.toLowerCase().contains(mStrKeyword))
                        continue;
                }
                // Each shown entry gets a file Uri built from strPath, written into the same
                // object held in mAudioList.
                info.uri = Uri.fromFile(new File(info.strPath));
                list.add(info);
            }
            // The page number is stored after the list is rebuilt, and notifyDataSetChanged
            // redraws every row.
            this.nPageNumber = nPageNumber;
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgPhoto, imgPlaying;
            TextView txtTitle, txtArtist, txtDuration;
            AppCompatImageButton btnSelect;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                imgPhoto = itemView.findViewById(R.id.imgPhoto);
                imgPlaying = itemView.findViewById(R.id.imgPlaying);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtArtist = itemView.findViewById(R.id.txtArtist);
                txtDuration = itemView.findViewById(R.id.txtDuration);
                btnSelect = itemView.findViewById(R.id.btnSelect);
            }
        }
    }

    /**
     * Receives the chosen entry, or null when the sheet closes without a selection.
     */
    public interface MyAudioListener
    {
        void onAudioSelected(MyMediaInfo audioInfo);
    }
}
