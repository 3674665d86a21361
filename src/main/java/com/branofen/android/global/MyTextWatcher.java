/*
 * Debounces edits: every keystroke cancels the pending timer, and a new timer calls textWasChanged
 * one second after the last edit that actually changed the text.
 */
package com.branofen.android.global;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Create custom textwatcher
 */
public abstract class MyTextWatcher implements TextWatcher {

    private Timer timer = new Timer();
    private String before = "";

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        before = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A cancelled Timer can't be scheduled again, which is why afterTextChanged builds a new
        // one.
        timer.cancel();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        if (!before.equals(text)) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not the UI thread, so view work done
                    // here has to be posted back to the UI thread.
                    textWasChanged();
                }
            }, 1000);
        }
    }

    /**
     * Called one second after the last text change
     */
    public abstract void textWasChanged();
}
