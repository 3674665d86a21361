/*
 * A bottom sheet that asks for a highlight name and then creates a highlight, renames one, or
 * passes the typed name straight back. setupDialog builds the view and routes both the OK button
 * and the keyboard's done action into addHighlight. With an existing HighlightInfo, addHighlight
 * calls the "editHighlight" function. Without one, organizers get the name handed directly to the
 * listener, and everyone else calls "addHighlight" and receives the new id from the server. Each
 * server call hides the OK button behind a progress bar until its callback returns.
 */
package com.branofen.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.Global;
import com.branofen.android.structures.HighlightInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class EditHighlightFragment extends BottomSheetDialogFragment {

    private BaseActivity mActivity;
    private HighlightSelectListener mListener;
    /**
     * Null means create mode, non-null means rename mode; in rename mode it also pre-fills the
     * name field.
     */
    private HighlightInfo mHighlightInfo;
    private EditText editName;
    private AppCompatImageButton btnOK;
    private ProgressBar progressBar;

    /**
     * Used when the system re-creates the fragment; mActivity stays null, so setupDialog closes
     * the sheet at once.
     */
    public EditHighlightFragment(){
    }

    public EditHighlightFragment(BaseActivity activity, HighlightInfo highlightInfo, HighlightSelectListener selectListener){
        mActivity = activity;
        mListener = selectListener;
        mHighlightInfo = highlightInfo;
    }

    /**
     * Receives either the raw typed name (organizer path) or the id string returned by
     * "addHighlight"; it is not called after a rename.
     */
    public interface HighlightSelectListener {
        void onSelected(String highlightId);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Re-created by the system (rotation, process restore), the sheet has no highlight or
        // listener, so it closes before showing.
        if (mActivity == null) {
            dismiss();
            return;
        }
        View contentView = View.inflate(getContext(), R.layout.fragment_edit_highlight, null);
        dialog.setContentView(contentView);

        ((View)contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        // The content's parent is the sheet container inside the dialog's CoordinatorLayout, so
        // its layout params carry the sheet behavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if( behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // initialize view
        editName = contentView.findViewById(R.id.editName);
        btnOK = contentView.findViewById(R.id.btnOK);
        progressBar = contentView.findViewById(R.id.progressBar);

        // done action saves the highlight
        editName.setOnEditorActionListener((v, actionId, event) -> {
            // Every editor action returns true and is consumed, but only IME_ACTION_DONE submits.
            if (actionId == EditorInfo.IME_ACTION_DONE)
                addHighlight();

            return true;
        });

        if (mHighlightInfo != null) {
            editName.setText(mHighlightInfo.highlight_name);
        }

        // The keyboard is requested only once the dialog is on screen, after the field is
        // attached.
        dialog.setOnShowListener(dialog12 -> {
            mActivity.showKeyboard(editName);
        });

        btnOK.setOnClickListener(view -> addHighlight());
    }

    private void addHighlight() {
        String name = editName.getText().toString();
        // An empty name shakes the field and sends nothing.
        if (TextUtils.isEmpty(name)) {
            mActivity.setShakeAnimation(editName);
            return;
        }

        if (mHighlightInfo == null) {
            // Organizers do not call the server: the sheet closes first, then the listener gets
            // the name as typed.
            if (Global.myInfo.is_organizer) {
                if (mListener != null) {
                    dismiss();
                    mListener.onSelected(name);
                }
            } else {
                addHighlightTask(name);
            }

        } else {
            editHighlightTask(name);
        }
    }

    private void addHighlightTask(final String name) {
        Map<String, Object> param = new HashMap<>();
        param.put("highlight_name", name);
        param.put("user_id", Global.myId);

        btnOK.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The button and progress bar are restored on every outcome; only a success whose data is
        // a String clears the field and reports back.
        mActivity.mApp.callFunctionTask("addHighlight", param, (isSuccess, data) -> {
            btnOK.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            if (isSuccess) {
                if (data instanceof String) {
                    editName.setText("");
                    if (mListener != null) {
                        try{
                            // If the listener throws, dismiss is skipped and the sheet stays open.
                            mListener.onSelected((String)data);
                            dismiss();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void editHighlightTask(final String name) {
        Map<String, Object> param = new HashMap<>();
        // A rename sends the existing id together with the new name.
        param.put("highlight_id", mHighlightInfo.highlight_id);
        param.put("highlight_name", name);
        param.put("user_id", Global.myId);

        btnOK.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        mActivity.mApp.callFunctionTask("editHighlight", param, (isSuccess, data) -> {
            btnOK.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            if (isSuccess) {
                // On failure the sheet stays open, so the user can try again.
                dismiss();
            }
        });
    }

    /**
     * Dragging the sheet fully down dismisses the fragment as well as hiding the sheet.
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
