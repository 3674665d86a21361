/*
 * Bottom sheet that lets the user pick one of their own highlights or a "new" entry, then passes
 * the chosen id to a HighlightSelectListener. setupDialog registers refreshList with the app
 * object for Global.myId, and each call rebuilds the horizontal list from PaperUtils. The listener
 * slot on mApp is cleared on cancel and before a choice is reported, so later highlight updates no
 * longer reach this sheet.
 */
package com.branofen.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.structures.HighlightInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SelectHighlightFragment extends BottomSheetDialogFragment {
    private BaseActivity mActivity;
    private HighlightSelectListener mListener;

    private MyAdapter mAdapter = new MyAdapter();
    /**
     * After refreshList, position 0 holds a blank HighlightInfo that stands for the "new" entry.
     */
    private List<HighlightInfo> mHighlightList = new ArrayList<>();

    public SelectHighlightFragment() {
    }

    public SelectHighlightFragment(BaseActivity activity, HighlightSelectListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Clears the app's highlight listener when the sheet is cancelled, so the app stops calling
     * refreshList on it.
     */
    public void onCancel(DialogInterface dialogInterface) {
        mActivity.mApp.mGetHighlightListListener = null;

        super.onCancel(dialogInterface);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        if (mActivity == null)
            mActivity = (BaseActivity) getActivity();

        View contentView = View.inflate(getContext(), R.layout.fragment_select_highlight, null);
        dialog.setContentView(contentView);

        // Workaround to change the background color to transparent
        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if(behavior instanceof BottomSheetBehavior)
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);

        RecyclerView rvHighlight = UiUtils.setupRecyclerView(contentView.findViewById(R.id.recyclerView));
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        rvHighlight.setLayoutManager(layoutManager);
        rvHighlight.setAdapter(mAdapter);

        // The list stays empty until the app first calls refreshList back through this listener.
        mActivity.mApp.setHighlightListListener(Global.myId, this::refreshList);
    }

    /**
     * Clears the shared listener before dismissing, so a later highlight update does not reach the
     * closed sheet.
     */
    private void myDismiss() {
        mActivity.mApp.mGetHighlightListListener = null;

        dismiss();
    }

    private void refreshList() {
        mHighlightList.clear();
        // The blank entry's highlight_id is empty or null, which onBindViewHolder shows as the add
        // item.
        mHighlightList.add(new HighlightInfo());

        List<HighlightInfo> list = PaperUtils.getHighlightList(Global.myId);
        for (HighlightInfo info : list ) {
            // The guest_book highlight is left out of the choices.
            if (!info.highlight_id.equals("guest_book"))
                mHighlightList.add(info);
        }
        mAdapter.notifyDataSetChanged();
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imgAdd, imgPhoto;
            TextView txtName;

            MyViewHolder(View view) {
                super(view);

                imgAdd = view.findViewById(R.id.imgAdd);
                imgPhoto = view.findViewById(R.id.imgPhoto);
                txtName = view.findViewById(R.id.txtName);

                // The guest book marker is hidden on every row.
                view.findViewById(R.id.imgGuestBook).setVisibility(View.GONE);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_highlight, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final HighlightInfo info = mHighlightList.get(position);

            // An empty id marks the "new" entry, which reports an empty string to the listener.
            if (TextUtils.isEmpty(info.highlight_id)) {
                holder.imgAdd.setVisibility(View.VISIBLE);
                holder.imgPhoto.setVisibility(View.GONE);
                holder.txtName.setText(mActivity.getString(R.string.new_));

                holder.imgAdd.setOnClickListener(view -> {
                    if (mListener != null) {
                        myDismiss();
                        mListener.onSelected("");
                    }
                });
            }
            else {
                holder.imgAdd.setVisibility(View.GONE);
                holder.imgPhoto.setVisibility(View.VISIBLE);
                // The photo loads only when a URL is set.
                if(!TextUtils.isEmpty(info.highlight_url))
                    mActivity.showImage(info.highlight_url, holder.imgPhoto, true);

                holder.txtName.setText(info.highlight_name);

                // Tapping a highlight closes the sheet and then reports its id.
                holder.imgPhoto.setOnClickListener(view -> {
                    if (mListener != null) {
                        myDismiss();
                        mListener.onSelected(info.highlight_id);
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            return mHighlightList.size();
        }
    }

    public interface HighlightSelectListener {
        void onSelected(String id);
    }

    /**
     * Closes the sheet when it is dragged fully hidden.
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
}
