/*
 * Snapshot of a decoded SoundFile: the constructor reads its bitrate, sample rate, channel count,
 * sample and frame counts, per-frame gains and decoded samples once, so later changes to the
 * SoundFile's numeric values are not reflected here.
 */
package com.branofen.android.structures;

import com.branofen.android.audiotrim.soundfile.SoundFile;

import java.nio.ShortBuffer;

public class AudioAnalInfo {

    public int averageBitRate;
    public int sampleRate;
    public int channels;
    public int numSamples;
    public int numFrames;
    public int[] frameGains;
    /**
     * Holds the buffer that getSamples returns as is, with no copy made here.
     */
    public ShortBuffer decodedSamples;

    public AudioAnalInfo(SoundFile soundFile) {
        averageBitRate = soundFile.getAvgBitrateKbps();
        sampleRate = soundFile.getSampleRate();
        channels = soundFile.getChannels();
        numSamples = soundFile.getNumSamples();
        numFrames = soundFile.getNumFrames();
        frameGains = soundFile.getFrameGains();
        decodedSamples = soundFile.getSamples();
    }

}
