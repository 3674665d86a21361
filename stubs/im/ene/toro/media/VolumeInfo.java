// Stand-in for Toro's VolumeInfo (the Toro library is not served).
package im.ene.toro.media;

public class VolumeInfo {
    private final boolean mMute;
    private final float mVolume;

    public VolumeInfo(boolean mute, float volume) {
        mMute = mute;
        mVolume = volume;
    }

    public boolean isMute() {
        return mMute;
    }

    public float getVolume() {
        return mVolume;
    }
}
