/*
 * Decodes an audio file with MediaExtractor and MediaCodec into one array of interleaved shorts,
 * then derives the samples per channel, an average bit rate from file size and duration, and one
 * root-mean-square gain per 1024-sample frame. create checks that the file exists, takes the
 * upper-cased extension as the file type and runs decode. The AudioAnalInfo constructor fills the
 * same fields from stored values without decoding. The getters hand out the stored array and
 * buffer themselves, so every caller shares them.
 */
package com.branofen.android.audiotrim.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.branofen.android.structures.AudioAnalInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Locale;

/**
 * An audio file decoded to 16-bit PCM (channels interleaved), with one gain value per frame of
 * SAMPLES_PER_FRAME samples per channel for drawing its waveform.
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * Returns false to stop the decoding.
         */
        boolean reportProgress(double fractionComplete);
    }

    /**
     * WaveformView keeps its own copy of this value to turn frames into seconds, so the two must
     * match.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    private String mFileType = "";
    private int mAvgBitRate;
    private int mSampleRate;
    private int mChannels;
    private int mNumSamples;
    /**
     * Empty rather than null, so getters on an object that never finished decoding return empty
     * data.
     */
    private int[] mFrameGains = new int[0];
    private ShortBuffer mDecodedSamples = ShortBuffer.allocate(0);

    private SoundFile() {
    }

    /**
     * Rebuilds a SoundFile from a stored analysis, without decoding again.
     */
    public SoundFile(AudioAnalInfo info) {
        // The fields are taken as they are from the info, and mFileType stays empty on this path.
        mAvgBitRate = info.averageBitRate;
        mSampleRate = info.sampleRate;
        mChannels = info.channels;
        mNumSamples = info.numSamples;
        mFrameGains = info.frameGains;
        mDecodedSamples = info.decodedSamples;
    }

    /**
     * Decodes the file; returns null when the listener stopped the decoding.
     */
    public static SoundFile create(String path, ProgressListener progressListener) throws IOException {
        File file = new File(path);
        if (!file.exists()) throw new FileNotFoundException(path);
        SoundFile soundFile = new SoundFile();
        int dot = path.lastIndexOf('.');
        // "/x/song.mp3" gives "MP3", a path with no dot gives an empty type, and the English
        // locale keeps the case mapping independent of the device language.
        soundFile.mFileType = dot < 0 ? "" : path.substring(dot + 1).toUpperCase(Locale.ENGLISH);
        return soundFile.decode(file, progressListener) ? soundFile : null;
    }

    public String getFiletype() {
        return mFileType;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getAvgBitrateKbps() {
        return mAvgBitRate;
    }

    public int getChannels() {
        return mChannels;
    }

    /**
     * Samples per channel.
     */
    public int getNumSamples() {
        return mNumSamples;
    }

    public int getNumFrames() {
        return mFrameGains.length;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    public ShortBuffer getSamples() {
        return mDecodedSamples;
    }

    private boolean decode(File file, ProgressListener progressListener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(file.getPath());
            MediaFormat format = null;
            // Only the first track whose MIME type starts with "audio/" is selected, and decoding
            // uses that track alone.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                    break;
                }
            }
            if (format == null) throw new IOException("No audio track in " + file.getName());
            // These come from the container and are replaced if the decoder reports a different
            // output format.
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // With no duration, progress is never reported, so the listener cannot stop the
            // decoding.
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    // The 10,000 microsecond timeouts make the loop alternate between feeding
                    // input and draining output without waiting long on either side.
                    int inputIndex = codec.dequeueInputBuffer(10000);
                    if (inputIndex >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(inputIndex), 0);
                        if (size < 0) {
                            // A negative size means the extractor has no more data; an empty
                            // buffer flagged end of stream tells the decoder to flush what it
                            // holds.
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long sampleTime = extractor.getSampleTime();
                            codec.queueInputBuffer(inputIndex, 0, size, sampleTime, 0);
                            extractor.advance();
                            // The fraction is sample time over duration, capped at 1; 30 s into a
                            // 120 s file reports 0.25. Returning false leaves through finally,
                            // which releases the codec and extractor, and create then returns
                            // null.
                            if (progressListener != null && durationUs > 0
                                    && !progressListener.reportProgress(Math.min(1.0, (double) sampleTime / durationUs))) {
                                return false;
                            }
                        }
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outputIndex >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(outputIndex);
                    // The bytes from offset for size are copied out before the buffer goes back to
                    // the codec, which may reuse it.
                    if (output != null && info.size > 0) {
                        byte[] chunk = new byte[info.size];
                        output.position(info.offset);
                        output.get(chunk);
                        pcm.write(chunk, 0, chunk.length);
                    }
                    codec.releaseOutputBuffer(outputIndex, false);
                    // The loop ends only when the end-of-stream flag comes out of the decoder;
                    // other negative indexes, such as a timeout, just go round again.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder tells the real rate and channels of its output
                    MediaFormat outputFormat = codec.getOutputFormat();
                    mSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            }

            // Decoders write 16-bit samples in the device's byte order
            short[] samples = new short[pcm.size() / 2];
            ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
            mDecodedSamples = ShortBuffer.wrap(samples);
            // 88200 shorts in stereo give 44100 samples per channel; Math.max keeps a zero channel
            // count from dividing by zero.
            mNumSamples = samples.length / Math.max(mChannels, 1);
            float seconds = (float) mNumSamples / Math.max(mSampleRate, 1);
            // Kilobits per second from the whole file size: 480000 bytes over 30 s gives 480000 *
            // 8 / 30 / 1000 = 128. It is 0 when nothing was decoded.
            mAvgBitRate = seconds > 0 ? (int) (file.length() * 8 / seconds / 1000) : 0;
            computeFrameGains();
            return true;
        } finally {
            // Both are released on success, on a stop by the listener and on an exception.
            if (codec != null) codec.release();
            extractor.release();
        }
    }

    /**
     * The gain of a frame is the root mean square of its samples, the channels averaged.
     */
    private void computeFrameGains() {
        int channels = Math.max(mChannels, 1);
        // Ceiling division counts a partial last frame: 2500 samples give 3 frames, the last with
        // 452 samples.
        int numFrames = (mNumSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        mFrameGains = new int[numFrames];
        for (int frame = 0; frame < numFrames; frame++) {
            int first = frame * SAMPLES_PER_FRAME;
            int last = Math.min(first + SAMPLES_PER_FRAME, mNumSamples);
            double sum = 0;
            for (int i = first; i < last; i++) {
                int value = 0;
                for (int c = 0; c < channels; c++) {
                    // Channels are interleaved, so sample i of channel c sits at i * channels + c.
                    value += mDecodedSamples.get(i * channels + c);
                }
                // The channels are averaged before squaring, with integer division truncating
                // toward zero; the sum is a double because 1024 squared 16-bit values can pass the
                // int range.
                value /= channels;
                sum += (double) value * value;
            }
            // The divisor is the real sample count of the frame, so a short last frame is not
            // diluted; a gain lies between 0 and 32768.
            mFrameGains[frame] = (int) Math.sqrt(sum / Math.max(last - first, 1));
        }
    }
}
