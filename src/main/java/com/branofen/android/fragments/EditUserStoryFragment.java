/*
 * Shows a full-height bottom sheet where the user writes a story description of at most 100
 * characters, marking hashtags with '#' and mentions with '@'. Each edit is debounced through a
 * Timer; onDescriptionChanged then stores the text in mStrDescription and re-sets it with colored
 * spans built by getSpannableString, which also rebuilds mTagSet. Mentions are chosen through
 * SearchUserFragment: each pick is added to mUserList and its name is inserted at the cursor.
 * Pressing Done dismisses the sheet and hands the listener a PendingStoryInfo with the
 * description, tags, sharing flag and the ids of picked users still mentioned in the text.
 */
package com.branofen.android.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.UserInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class EditUserStoryFragment extends BottomSheetDialogFragment {
    private static final int MAX_DESCRIPTION_LENGTH = 100;
    private BaseActivity mActivity;
    private OnDoneListener mListener;

    /**
     * Used when the fragment is created without arguments; mActivity is then filled from
     * getActivity() in setupDialog and mListener stays null, so Done only dismisses the sheet.
     */
    public EditUserStoryFragment() {
    }

    public EditUserStoryFragment(BaseActivity activity, OnDoneListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    private View mRootView;
    private EditText mEditDescription;
    /**
     * Pending debounce task holder; onTextChanged cancels it on every edit and afterTextChanged
     * replaces it, so only the last edit within 50 ms reaches onDescriptionChanged.
     */
    private Timer mTimer = new Timer();

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (mActivity == null)
            mActivity = (BaseActivity) getActivity();
        mRootView = View.inflate(getContext(), R.layout.fragment_edit_user_story, null);
        dialog.setContentView(mRootView);
        // The content view's parent is the sheet container inside the dialog's CoordinatorLayout;
        // its behavior gets the callback that dismisses the fragment once the sheet is swiped
        // hidden.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) mRootView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) behavior;
            bottomSheetBehavior.addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        ((View) mRootView.getParent()).setBackgroundColor(Color.TRANSPARENT);
        // Height and expanded state are applied when the dialog is shown, when its
        // design_bottom_sheet view can be looked up.
        dialog.setOnShowListener(dialogInterface -> setupFullHeight((BottomSheetDialog) dialogInterface));
        mEditDescription = mRootView.findViewById(R.id.editDescription);
        mEditDescription.addTextChangedListener(new TextWatcher() {
            // Text before the current edit. afterTextChanged compares against it, so re-setting
            // identical content with spans in onDescriptionChanged schedules no further update and
            // does not loop.
            String before = "";
            @Override
            public void beforeTextChanged(CharSequence s, int i, int count, int after) {
                before = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Opens user search only when a single newly inserted character is '@' (one
                // character added, nothing replaced); deleting text, pasting or setText does not
                // open it.
                if (!TextUtils.isEmpty(s) && before == 0 && count == 1 && start < s.length()
                    && s.charAt(start) == '@')
                {
                    openSearchUserFragment(true);
                }
                mTimer.cancel();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String after = s.toString();
                if (!before.equals(after)) {
                    // A cancelled Timer cannot schedule again, so a new one is made for each
                    // change; its task runs on a background thread and posts onDescriptionChanged
                    // back to the UI thread after 50 ms.
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mActivity.runOnUiThread(() -> onDescriptionChanged(after));
                        }
                    }, 50);
                }
            }
        });
        //  close story fragment
        mRootView.findViewById(R.id.btnDone).setOnClickListener(view -> {
            dismiss();
            if (mListener != null) {
                // Only users picked in this sheet whose '@name' still occurs in the final
                // description are reported, and the set drops duplicate ids when the same user was
                // picked twice. The test is a plain substring check, so '@bob' also matches inside
                // '@bobby'; picking bob and then deleting '@bob' leaves bob out.
                HashSet<String> tmp = new HashSet<>();
                for (UserInfo userInfo : mUserList) {
                    if (mStrDescription.contains("@" + userInfo.user_name)) {
                        tmp.add(userInfo.user_id);
                    }
                }

                PendingStoryInfo info = new PendingStoryInfo();
                info.bNeedShareToOther = mNeedShareToOther;
                info.description = mStrDescription;
                info.tag_list = new ArrayList<>(mTagSet);
                info.user_list = new ArrayList<>(tmp);

                mListener.onDone(info);
            }
        });

        CheckBox chkShareSocial = mRootView.findViewById(R.id.chkShareSocial);
        // The checkbox state is kept in mNeedShareToOther and copied into PendingStoryInfo on
        // Done.
        chkShareSocial.setOnCheckedChangeListener((checkBox, b) -> mNeedShareToOther = b);

        View.OnClickListener onTagClickListener = view -> {
            // Inserting '#' is refused once the debounced description has reached 100 characters.
            if (mStrDescription.length() >= MAX_DESCRIPTION_LENGTH) {
                return;
            }
            try {
                int nCursorPos = mEditDescription.getSelectionStart();
                // The '#' goes at the cursor, clamped to the field length, and the rest is taken
                // from mStrDescription, the last debounced text. Example: 'hi there' with the
                // cursor at 2 becomes 'hi# there', and the cursor moves to 3, just after the '#'.
                String strDescription = mStrDescription.substring(0, Math.min(nCursorPos, mEditDescription.getText().length())) + "#";
                strDescription += nCursorPos < mEditDescription.getText().length() ? mStrDescription.substring(nCursorPos) : "";
                mEditDescription.setText(strDescription);
                mEditDescription.setSelection(Math.min(nCursorPos + 1, mEditDescription.getText().length()));
                mEditDescription.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        mRootView.findViewById(R.id.txtSelectTag).setOnClickListener(onTagClickListener);
        mRootView.findViewById(R.id.txtSelectUser).setOnClickListener(view -> openSearchUserFragment(false));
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

    /**
     * Runs on the UI thread after the debounce. Re-setting the text with spans moves the cursor,
     * so the old position is saved first and restored, clamped to the new length. The counter
     * turns red from 100 characters on, showing e.g. '100 / 100'.
     */
    private void onDescriptionChanged(String description) {
        int nLength = description.length();
        int nCursorPos = mEditDescription.getSelectionStart();
        mStrDescription = description;
        mEditDescription.setText(getSpannableString(description));
        mEditDescription.setSelection(Math.min(nCursorPos, nLength));

        ((TextView) mRootView.findViewById(R.id.txtDescriptionLength)).setText(String.format(Locale.ENGLISH, "%d / %d", nLength, MAX_DESCRIPTION_LENGTH));
        ((TextView) mRootView.findViewById(R.id.txtDescriptionLength)).setTextColor(ContextCompat.getColor(mActivity, nLength < MAX_DESCRIPTION_LENGTH ? R.color.cyan_color : R.color.red_color));
    }

    /**
     * mStrDescription is the last debounced text, mTagSet is rebuilt from it by
     * getSpannableString, and mUserList keeps every user picked during this sheet, including ones
     * later deleted from the text.
     */
    private boolean mNeedShareToOther = false;
    private String mStrDescription = "";
    private HashSet<String> mTagSet = new HashSet<>();
    private List<UserInfo> mUserList = new ArrayList<>();

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Swiping the sheet fully down dismisses the fragment.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Scans the description once, keeping the start of an open '#' run in nStartPos and of an open
     * '@' run in nUserPos. A run closes at the first character Utils.isValidTagName rejects, or at
     * the last character. A closed '#' run is lowercased, added to mTagSet when valid and colored
     * cyan; a closed '@' run is colored yellow only when its name exactly matches a user in
     * mUserList. mTagSet is cleared first, so it reflects only the text passed in.
     */
    private SpannableString getSpannableString(String description) {
        SpannableString strSpan = new SpannableString(description);
        int nStartPos = -1;
        int nUserPos = -1;
        int nLength = description.length();
        mTagSet.clear();
        for (int nIndex = 0; nIndex < nLength; nIndex++) {
            char ch = description.charAt(nIndex);
            if (!Utils.isValidTagName(String.format("%c", ch)) || nIndex == nLength - 1) {
                // At the last character a valid one still belongs to the run, so the end is one
                // past it; otherwise the rejected character itself ends the run.
                int nEndPos = Utils.isValidTagName(String.format("%c", ch)) ?  nIndex + 1 : nIndex;
                if (nStartPos != -1) {
                    String strTag = description.substring(nStartPos + 1, nEndPos).trim().toLowerCase();
                    if (Utils.isValidTagName(strTag))
                    {
                        mTagSet.add(strTag);
                        setForegroundColorSpan(strSpan, nStartPos, nEndPos, false);
                    }
                }
                if (nUserPos != -1) {
                    String strUserName = description.substring(nUserPos + 1, nEndPos).trim();
                    boolean bExist = false;
                    for (UserInfo userInfo : mUserList) {
                        if (userInfo.user_name.equals(strUserName)) {
                            bExist = true;
                            break;
                        }
                    }
                    if (bExist) {
                        setForegroundColorSpan(strSpan, nUserPos, nEndPos, true);
                    }
                }
                // Only characters reaching this branch can open a run; any other closing character
                // cancels both open runs.
                if (ch == '#') {
                    nStartPos = nIndex;
                } else if (ch == '@') {
                    nUserPos = nIndex;
                } else {
                    nStartPos = -1;
                    nUserPos = -1;
                }
            }
        }
        return strSpan;
    }

    private void setForegroundColorSpan(SpannableString strSpan, int nStart, int nEnd, boolean bUser) {
        int nOldLength = strSpan.toString().length();
        // Spans are set only inside the string and when the run has at least one character after
        // its '#' or '@', so a lone marker stays uncolored.
        if (nStart < nOldLength && nEnd <= nOldLength && nEnd > nStart + 1) {
            strSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, bUser ? R.color.yellow_color : R.color.cyan_color)),
                    nStart, nEnd, 0);
        }
    }

    /**
     * fromAt is true when the search was opened by a typed '@' and false when it came from the
     * txtSelectUser button; it decides whether '@' must be inserted along with the name.
     */
    private void openSearchUserFragment(boolean fromAt) {
        // The second argument is null for organizers and false otherwise, as read from
        // Global.myInfo.is_organizer.
        SearchUserFragment searchUserFragment = new SearchUserFragment(mActivity,  (Global.myInfo.is_organizer ? null : false), user -> {
            mUserList.add(user);
            try {
                int nCursorPos = Math.min(mEditDescription.getSelectionStart(), mEditDescription.getText().length());
                String strDescription = mStrDescription.substring(0, nCursorPos);
                // After a typed '@' only the name and a space are added; from the button, a space,
                // '@', the name and a space are added. Example: 'hi @' with the cursor at 4 and
                // user bob gives 'hi @bob ' with the cursor at 8 (4 + 3 + 1); from the button,
                // 'hi' with the cursor at 2 also gives 'hi @bob ' with the cursor at 8 (2 + 3 +
                // 3).
                strDescription += fromAt ? user.user_name + " " : " @" + user.user_name + " ";
                strDescription += nCursorPos < mStrDescription.length() ? mStrDescription.substring(nCursorPos) : "";
                mEditDescription.setText(strDescription);
                mEditDescription.setSelection(Math.min(fromAt ? nCursorPos + user.user_name.length() + 1 : nCursorPos + user.user_name.length() + 3, mEditDescription.getText().length()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        searchUserFragment.show(mActivity.getSupportFragmentManager(), searchUserFragment.getTag());
    }

    /**
     * Receives the finished story settings when Done is pressed.
     */
    public interface OnDoneListener
    {
        void onDone(PendingStoryInfo info);
    }
}
