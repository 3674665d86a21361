package com.branofen.android.photoeditor.photoeditor;

/**
 * Options of a save: with transparency only the added views and drawing are kept (the picture
 * and its background are left out); clearing removes them all after the save.
 */
public class SaveSettings {
    private final boolean mTransparencyEnabled;
    private final boolean mClearViewsEnabled;

    private SaveSettings(Builder builder) {
        mTransparencyEnabled = builder.mTransparencyEnabled;
        mClearViewsEnabled = builder.mClearViewsEnabled;
    }

    boolean isTransparencyEnabled() {
        return mTransparencyEnabled;
    }

    boolean isClearViewsEnabled() {
        return mClearViewsEnabled;
    }

    public static class Builder {
        /**
         * Both options start off, so a plain build() keeps the picture and background and leaves
         * the added views in place.
         */
        private boolean mTransparencyEnabled = false;
        private boolean mClearViewsEnabled = false;

        public Builder setTransparencyEnabled(boolean transparencyEnabled) {
            mTransparencyEnabled = transparencyEnabled;
            return this;
        }

        public Builder setClearViewsEnabled(boolean clearViewsEnabled) {
            mClearViewsEnabled = clearViewsEnabled;
            return this;
        }

        /**
         * The flags are copied in, so later setter calls on this builder do not change settings
         * already built.
         */
        public SaveSettings build() {
            return new SaveSettings(this);
        }
    }
}
