// Stand-in for the Google Mobile Ads SDK's MediaContent (an ad service).
package com.google.android.gms.ads;

public class MediaContent {
    private final VideoController mVideoController = new VideoController();

    public VideoController getVideoController() {
        return mVideoController;
    }
}
