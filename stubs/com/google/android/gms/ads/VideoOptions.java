// Stand-in for the Google Mobile Ads SDK's VideoOptions (an ad service).
package com.google.android.gms.ads;

public class VideoOptions {
    final boolean mStartMuted;

    VideoOptions(boolean startMuted) {
        mStartMuted = startMuted;
    }

    public static class Builder {
        private boolean mStartMuted = true;

        public Builder setStartMuted(boolean startMuted) {
            mStartMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(mStartMuted);
        }
    }
}
