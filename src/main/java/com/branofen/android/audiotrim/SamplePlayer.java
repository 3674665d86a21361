/*
 * Streams a SoundFile's interleaved 16-bit samples into a streaming AudioTrack from a background
 * writer thread, which copies chunks of up to mBuffer.length shorts and blocks in write until the
 * track takes them. The position is mPlaybackStart (samples per channel) plus the track's head
 * position, which counts from the last flush. pause folds the head position into mPlaybackStart,
 * and seekTo stops and then sets it directly. stopThread is the one path that ends the writer: it
 * clears the flag, pauses and flushes the track, then joins the thread.
 */
package com.branofen.android.audiotrim;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.branofen.android.audiotrim.soundfile.SoundFile;

import java.nio.ShortBuffer;

/**
 * Plays the decoded samples of a SoundFile through an AudioTrack, fed from a writer thread. The
 * completion listener is called on the main thread when the end is reached.
 */
public class SamplePlayer {

    public interface OnCompletionListener {
        void onCompletion();
    }

    private final ShortBuffer mSamples;
    private final int mSampleRate;
    private final int mChannels;
    private final int mNumSamples;
    private final AudioTrack mAudioTrack;
    private final short[] mBuffer;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Sample (per channel) that the AudioTrack's head position counts from.
     */
    private int mPlaybackStart = 0;
    private volatile boolean mKeepPlaying = false;
    private Thread mPlayThread;
    private OnCompletionListener mListener;

    public SamplePlayer(SoundFile soundFile) {
        // The duplicate has its own position and limit over the same samples, and reads below use
        // absolute get(index), so the SoundFile's buffer position is left alone.
        mSamples = soundFile.getSamples().duplicate();
        mSampleRate = soundFile.getSampleRate();
        mChannels = soundFile.getChannels();
        mNumSamples = soundFile.getNumSamples();
        // Any channel count other than 1 is played as stereo.
        int channelConfig = mChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Size in bytes: the platform minimum or a tenth of a second of 16-bit audio, whichever is
        // larger; 44100 Hz stereo gives 2 * 44100 * 2 / 10 = 17640 bytes.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(mSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                mChannels * mSampleRate * 2 / 10);
        // Two bytes per short, so one write chunk is at most the whole track buffer.
        mBuffer = new short[bufferSize / 2];
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mListener = listener;
    }

    public boolean isPlaying() {
        return mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean isPaused() {
        return mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }

    public void start() {
        // A start while the track is playing returns at once.
        if (isPlaying()) return;
        mKeepPlaying = true;
        // The flush drops leftover data and resets the head position to zero, so it counts from
        // mPlaybackStart again.
        mAudioTrack.flush();
        mAudioTrack.play();
        // Per-channel index becomes an interleaved index: mPlaybackStart 1000 in stereo starts at
        // short 2000.
        int startPosition = mPlaybackStart * mChannels;
        mPlayThread = new Thread(() -> {
            int position = startPosition;
            int end = mNumSamples * mChannels;
            while (mKeepPlaying && position < end) {
                int count = Math.min(mBuffer.length, end - position);
                for (int i = 0; i < count; i++) {
                    mBuffer[i] = mSamples.get(position + i);
                }
                mAudioTrack.write(mBuffer, 0, count);
                position += count;
            }
            // A stop clears mKeepPlaying, so only a run that reaches the last sample calls the
            // listener.
            if (mKeepPlaying && mListener != null) {
                mHandler.post(mListener::onCompletion);
            }
        });
        mPlayThread.start();
    }

    public void pause() {
        if (isPlaying()) {
            // The next start goes on from where playback was
            mPlaybackStart = (int) Math.min(mPlaybackStart + (long) mAudioTrack.getPlaybackHeadPosition(), mNumSamples);
            stopThread();
        }
    }

    public void stop() {
        if (isPlaying() || isPaused()) {
            stopThread();
            // mPlaybackStart is not changed here, so a later start begins at the last pause or
            // seek point.
            mAudioTrack.stop();
        }
    }

    public void release() {
        // The writer is joined before the track is released.
        stop();
        mAudioTrack.release();
    }

    public void seekTo(int msec) {
        boolean wasPlaying = isPlaying();
        stop();
        // 1500 ms at 44100 Hz gives 1500 * 44100 / 1000 = 66150 samples; the long keeps the
        // product from overflowing int.
        mPlaybackStart = (int) Math.min(msec * (long) mSampleRate / 1000, mNumSamples);
        if (wasPlaying) start();
    }

    public int getCurrentPosition() {
        long sample = mPlaybackStart;
        // The head position is added only while playing; after a pause it is already folded into
        // mPlaybackStart.
        if (isPlaying()) sample += mAudioTrack.getPlaybackHeadPosition();
        // 66150 samples at 44100 Hz gives 1500 ms.
        return (int) (sample * 1000 / mSampleRate);
    }

    private void stopThread() {
        mKeepPlaying = false;
        // A writer blocked on a full track returns once the track is paused and flushed
        mAudioTrack.pause();
        mAudioTrack.flush();
        if (mPlayThread != null) {
            try {
                mPlayThread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the thread reference is still cleared below.
                Thread.currentThread().interrupt();
            }
            mPlayThread = null;
        }
    }
}
