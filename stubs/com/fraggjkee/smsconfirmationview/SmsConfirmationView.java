// Stand-in for the SmsConfirmationView library (not served here): a field where the user types a
// numeric code; every change is reported with whether the code is complete (6 digits, the length
// of a phone SMS code).
package com.fraggjkee.smsconfirmationview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Shows one number field capped at six digits and calls the listener after each edit with the text
 * and whether all six are typed.
 */
public class SmsConfirmationView extends LinearLayout {
    private static final int CODE_LENGTH = 6;

    public interface OnChangeListener {
        void onCodeChange(String code, boolean isComplete);
    }

    private OnChangeListener mListener;

    public SmsConfirmationView(Context context) {
        this(context, null);
    }

    public SmsConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        editText.setGravity(Gravity.CENTER);
        editText.setEms(CODE_LENGTH);
        editText.setLetterSpacing(0.5f);
        editText.setHint("------");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (mListener != null) {
                    mListener.onCodeChange(s.toString(), s.length() == CODE_LENGTH);
                }
            }
        });
        addView(editText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }
}
