// Stand-in for Toro's PlaybackInfo (the Toro library is not served): where a player resumes and
// its volume.
package im.ene.toro.media;

import com.google.android.exoplayer2.C;

public class PlaybackInfo {
    private int mResumeWindow = C.INDEX_UNSET;
    private long mResumePosition = C.TIME_UNSET;
    private VolumeInfo mVolumeInfo = new VolumeInfo(false, 1f);

    public PlaybackInfo() {
    }

    public PlaybackInfo(int resumeWindow, long resumePosition, VolumeInfo volumeInfo) {
        mResumeWindow = resumeWindow;
        mResumePosition = resumePosition;
        mVolumeInfo = volumeInfo;
    }

    public int getResumeWindow() {
        return mResumeWindow;
    }

    public long getResumePosition() {
        return mResumePosition;
    }

    public VolumeInfo getVolumeInfo() {
        return mVolumeInfo;
    }

    public void setVolumeInfo(VolumeInfo volumeInfo) {
        mVolumeInfo = volumeInfo;
    }
}
