// Stand-in for the Google Mobile Ads SDK's VideoController (an ad service): the stand-in's ads
// carry no video.
package com.google.android.gms.ads;

public class VideoController {
    private VideoLifecycleCallbacks mCallbacks;

    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
