/*
 * Draws a recording timeline. The filled part follows playback or recording progress, and coloured
 * spans mark each recorded voice segment. Millisecond values become pixels by scaling with
 * progressBarWidth/durationInMillis. The width is read once after the first layout, so before that
 * both the fill and the spans have zero width. init(PendingStoryInfo) loads the duration and the
 * existing segments. addVoice opens or closes the newest segment, updateProgress moves the fill
 * and can stretch the newest segment, and removeVoice drops the newest segment.
 */
package com.branofen.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.branofen.android.structures.PendingStoryInfo;
import com.branofen.android.structures.RecordVoiceInfo;

import java.util.ArrayList;
import java.util.List;

public class RecordVoiceProgressBar extends View {
    private Paint progressPaint = new Paint();
    private Paint voicePaint = new Paint();
    /**
     * Despite its name, this holds the pixel x-coordinate of the fill's right edge, not a
     * fraction.
     */
    private float percentCompleted = 0.f;
    /**
     * Starts at 1 so updateProgress divides by a non-zero duration even before
     * init(PendingStoryInfo) is called.
     */
    private long durationInMillis = 1;
    private int progressBarWidth = 0;
    private List<RecordVoiceInfo> voiceList = new ArrayList<>();

    public RecordVoiceProgressBar(Context context) {
        super(context);
        init();
    }

    public RecordVoiceProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordVoiceProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setVoiceColor(0x80be2046);
        setBackgroundColor(Color.TRANSPARENT);
        setProgressColor(Color.argb(128, 0, 0, 0));

        // The listener removes itself on its first call, so the width is captured once. Later size
        // changes are not picked up.
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    progressBarWidth = getWidth();
                }
            });
        }
    }

    /**
     * The segment objects are the same ones held by pendingStoryInfo.voiceList, so later
     * end-position updates change them there as well. No redraw is requested here.
     */
    public void init(PendingStoryInfo pendingStoryInfo) {
        durationInMillis = pendingStoryInfo.nDurationCrop;
        voiceList.clear();
        voiceList.addAll(pendingStoryInfo.voiceList);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw progress bar
        RectF rectF = new RectF(0, 0, percentCompleted, getHeight());
        canvas.drawRect(rectF, progressPaint);

        // draw voice on progress-bar
        float startPos, endPos;
        float oldEndPos = -1;
        for (int i = 0; i < voiceList.size(); i++) {
            RecordVoiceInfo voiceInfo = voiceList.get(i);
            // Segments whose end is not positive are not drawn, and neither is anything when the
            // duration is not positive.
            if (voiceInfo.nEndPosition > 0 && durationInMillis > 0) {
                // Example: width 500 px, duration 10000 ms and a segment from 2000 to 4000 ms give
                // a span from 100 to 200 px.
                startPos = progressBarWidth * voiceInfo.nStartPosition / durationInMillis;
                endPos = progressBarWidth * voiceInfo.nEndPosition / durationInMillis;
                canvas.drawRect(startPos, 0, endPos, getHeight(), voicePaint);
                // When this segment starts less than 5 px after the previous one ends, a 2 px
                // white stripe is drawn at the previous end. Example: previous end 120 and start
                // 122 paint white over 120–122, which keeps touching segments visually apart.
                if (oldEndPos != -1 && startPos - oldEndPos < 5) {
                    Paint whiteSpaceBetweenVoicePaint = new Paint();
                    whiteSpaceBetweenVoicePaint.setColor(Color.WHITE);
                    canvas.drawRect(oldEndPos, 0, oldEndPos + 2, getHeight(), whiteSpaceBetweenVoicePaint);
                }
                oldEndPos = endPos;
            }
        }
    }

    /**
     * With isUpdateLast set, the newest segment's end follows the progress value, so the open
     * segment grows while recording goes on.
     */
    public void updateProgress(long progress, boolean isUpdateLast) {
        percentCompleted = (float) progressBarWidth * progress / durationInMillis;
        if (isUpdateLast && voiceList.size() > 0)
            voiceList.get(voiceList.size() - 1).nEndPosition = progress;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        progressPaint.setColor(progressColor);
    }

    public void setVoiceColor(int voiceColor) {
        voicePaint.setColor(voiceColor);
    }

    /**
     * false appends a new segment starting at progress, and true closes the newest one at
     * progress. When the list is empty, true changes nothing except the redraw.
     */
    public void addVoice(long progress, boolean isUpdateLast) {
        if (isUpdateLast) {
            if (voiceList.size() > 0)
                voiceList.get(voiceList.size() - 1).nEndPosition = progress;
        } else {
            RecordVoiceInfo recordVoiceInfo = new RecordVoiceInfo();
            recordVoiceInfo.nStartPosition = progress;
            voiceList.add(recordVoiceInfo);
        }
        invalidate();
    }

    /**
     * Drops only the most recent segment. An empty list is left alone and no redraw is requested.
     */
    public void removeVoice() {
        if (voiceList.size() > 0) {
            voiceList.remove(voiceList.size() - 1);
            invalidate();
        }
    }
}
