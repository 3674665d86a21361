/*
 * Full-screen dialog for typing a piece of text and choosing its font, text color and background
 * color, then handing the result to a listener. A constructor seeds the initial text, colors, font
 * name and the listener. onViewCreated wires the views, shows the keyboard, restores the font
 * index from the name, and applies the starting values. The color strip works in one of two modes,
 * text or background: toggling the mode rebuilds the strip, and each pick updates the matching
 * field. Done dismisses the dialog and reports text, both colors and the font name, but only when
 * the text is not empty.
 */
package com.branofen.android.photoeditor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.photoeditor.adapters.ColorPickerAdapter;
import com.branofen.android.views.MyEditText;

public class TextEditorDialogFragment extends DialogFragment implements ColorPickerAdapter.OnColorPickerClickListener {

    /**
     * Order matters: the font button cycles through these by index, a given font name is matched
     * here by exact equals, and the chosen entry is what the listener receives.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private final static String[] FONT_ARRAY = {
            "Abundant",
            "Aesthetik",
            "Alliance",
            "AmoreMio",
            "Auro Rumpthut",
            "Bad Unicorn",
            "Banshee",
            "Blow Me",
            "Clever Couple",
            "Falls Coming",
            "Good Unicorn",
            "Halimum",
            "Haunted Eyes",
            "Jammycreamer",
            "Love Like This",
            "Rainbow Colors",
            "Spark Plugserif",
            "Strawberry Cocktail",
            "The Queenthine"
    };

    public interface TextEditorListener {
        void onTextEditorDone(View rootView, final String text, final int textColor, final int backgroundColor, final String fontName);
    }

    /**
     * Chooses which color a pick changes and whether the strip includes the leading transparent
     * swatch.
     */
    private boolean mIsBackground = false;
    private MyEditText mEditText;
    private TextView mTextFont;
    private RecyclerView recyclerViewColor;
    /**
     * Index into FONT_ARRAY; selectFont wraps it back to 0 past the end.
     */
    private int mFontIndex = 0;
    private Activity activity;
    private View mRootView = null;
    private String mStrText = "";
    /**
     * Defaults: opaque white text on a fully transparent background.
     */
    private int mTextColor = 0xffffffff;
    private int mBackgroundColor = 0x00000000;
    private String mStrFontName = "";

    private TextEditorListener mTextEditorListener;

    /**
     * With this constructor the listener stays null, so onViewCreated dismisses the dialog at
     * once.
     */
    public TextEditorDialogFragment() {
    }

    /**
     * A color of -1 means unset. Because -1 is also 0xffffffff, a background of -1 (opaque white)
     * arrives as transparent, while a text color of -1 stays white.
     */
    public TextEditorDialogFragment(View mRootView, @NonNull String strText, int textColor, int backgroundColor, @NonNull String strFontName, TextEditorListener textEditorListener) {
        this.mRootView = mRootView;
        this.mStrText = strText;
        mTextColor = textColor == -1 ? 0xffffffff : textColor;
        mBackgroundColor = backgroundColor == -1 ? 0x00000000 : backgroundColor;
        this.mStrFontName = strFontName;
        this.mTextEditorListener = textEditorListener;
    }

    /**
     * Leaves the text and font name empty and the colors at their defaults, so the font index
     * starts at 0 and Done passes a null root view.
     */
    public TextEditorDialogFragment(TextEditorListener textEditorListener) {
        this.mTextEditorListener = textEditorListener;
    }

    private InputMethodManager mInputMethodManager;

    /**
     * Runs each time the dialog starts, making its window fill the screen with no background of
     * its own.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable
                    ViewGroup container,
            @Nullable
                    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add_text, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Re-created by the system (rotation, process restore), the dialog has no listener to
        // hand the text to, so it closes before showing.
        if (mTextEditorListener == null) {
            dismiss();
            return;
        }
        // Must be set before setColorPickerAdapter, which builds the adapter with this context.
        activity = getActivity();
        mEditText = view.findViewById(R.id.editText);

        if (getActivity() != null)
            mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mEditText.requestFocus();

        mTextFont = view.findViewById(R.id.txtFont);
        // Pre-increment steps to the next font; selectFont wraps the overflow, e.g. index 18
        // becomes 19, then resets to 0.
        mTextFont.setOnClickListener(view1 -> selectFont(++mFontIndex));

        recyclerViewColor = UiUtils.setupRecyclerView(view.findViewById(R.id.recyclerViewColor));
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        recyclerViewColor.setLayoutManager(linearLayoutManager);
        // Starts in text-color mode, so the strip has no transparent swatch, matching
        // mIsBackground being false.
        setColorPickerAdapter(false);

        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        mEditText.setText(mStrText);
        mEditText.setMyTextColor(mTextColor);
        mEditText.setBackgroundColor(mBackgroundColor);

        // Restores the font by linear search on its name, e.g. "Banshee" gives 6; an empty or
        // unknown name falls back to 0.
        mFontIndex = 0;
        if (!TextUtils.isEmpty(mStrFontName)) {
            for (int index = 0; index < FONT_ARRAY.length; index++) {
                if (FONT_ARRAY[index].equals(mStrFontName)) {
                    mFontIndex = index;
                    break;
                }
            }
        }
        selectFont(mFontIndex);

        // The text is read before dismissing, and the keyboard is hidden using the clicked view's
        // window token. mRootView is passed back unchanged so the caller can tell which view was
        // being edited.
        view.findViewById(R.id.btnDone).setOnClickListener(onClickDone -> {
            final String inputText = mEditText.getText().toString();
            mInputMethodManager.hideSoftInputFromWindow(onClickDone.getWindowToken(), 0);
            dismiss();
            if (!TextUtils.isEmpty(inputText) && mTextEditorListener != null)
                mTextEditorListener.onTextEditorDone(mRootView, inputText, mTextColor, mBackgroundColor, FONT_ARRAY[mFontIndex]);
        });

        // Swaps the button icon and mode, then rebuilds the strip so the transparent swatch
        // appears only in background mode; colors already chosen are kept.
        view.findViewById(R.id.btnBackground).setOnClickListener(view1 -> {
            if (mIsBackground) {
                view.findViewById(R.id.btnBackground).setBackgroundResource(R.drawable.ic_text_text_color);
                mIsBackground = false;
            } else {
                view.findViewById(R.id.btnBackground).setBackgroundResource(R.drawable.ic_text_background_color);
                mIsBackground = true;
            }
            setColorPickerAdapter(mIsBackground);
        });
    }

    /**
     * A new adapter is built on every call, since the palette is fixed once constructed.
     */
    private void setColorPickerAdapter(boolean includeTransparent) {
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(activity, includeTransparent, this);
        recyclerViewColor.setAdapter(colorPickerAdapter);
        colorPickerAdapter.notifyDataSetChanged();
    }

    /**
     * Any index at or past the end resets to 0; the chosen typeface is applied to both the font
     * label and the edit text.
     */
    private void selectFont(int index) {
        if (index >= FONT_ARRAY.length) {
            mFontIndex = 0;
        } else {
            mFontIndex = index;
        }
        Typeface mCurrentTypeface = Utils.getPhotoEditorFont(getActivity(), FONT_ARRAY[mFontIndex]);
        mTextFont.setText(FONT_ARRAY[mFontIndex]);
        mTextFont.setTypeface(mCurrentTypeface);

        mEditText.setTypeface(mCurrentTypeface);
    }

    /**
     * Sends the picked color to whichever mode is active and stores it, so Done reports the last
     * pick for each.
     */
    @Override
    public void onColorPickerClickListener(int colorCode) {
        if (mIsBackground) {
            mBackgroundColor = colorCode;
            mEditText.setBackgroundColor(colorCode);
        } else {
            mTextColor = colorCode;
            mEditText.setMyTextColor(colorCode);
        }
    }
}
