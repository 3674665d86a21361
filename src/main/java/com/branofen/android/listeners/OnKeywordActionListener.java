/*
 * Callback pair: one signal for opening a search bar, one per keyword change.
 */
package com.branofen.android.listeners;

public interface OnKeywordActionListener {

    void onSearchBarOpen();

    void onChange(String keyword);
}
