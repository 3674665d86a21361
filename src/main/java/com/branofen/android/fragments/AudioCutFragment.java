/*
 * Offers a bottom sheet for tuning a pending story's audio: trimming the start of the added track
 * and setting the volumes of the video's own sound and of the added track. One slider listener
 * writes each change straight into the shared PendingStoryInfo and applies it live, to the passed
 * ExoPlayer for the original sound and to AudioPlayerService for the added track. The show
 * listener sets the sliders from the values already stored. Closing by the check button, by swipe
 * or by cancel hands the same mutated PendingStoryInfo back through the listener.
 */
package com.branofen.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.branofen.android.R;
import com.branofen.android.global.UiUtils;
import com.branofen.android.services.AudioPlayerService;
import com.branofen.android.structures.PendingStoryInfo;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Locale;

public class AudioCutFragment extends BottomSheetDialogFragment {
    private PendingStoryInfo mPendingStoryInfo;
    private SimpleExoPlayer mPlayer;
    /**
     * Treated as milliseconds, the same unit as the audio duration and the cut position.
     */
    private long mVideoLength;
    private AudioCutListener mListener;

    /**
     * A swipe to the hidden state passes true, so the listener fires and the fragment is removed.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                myDismiss(true);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    public AudioCutFragment() {
    }

    public AudioCutFragment(PendingStoryInfo pendingStoryInfo, SimpleExoPlayer player, long videoLength, AudioCutListener listener) {
        mPendingStoryInfo = pendingStoryInfo;
        mPlayer = player;
        mVideoLength = videoLength;
        mListener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // On cancel (back or an outside tap) the dialog is already closing, so false avoids a
        // second dismiss call.
        myDismiss(false);
        super.onCancel(dialog);
    }

    /**
     * Every close path the user takes comes through here, so the listener fires once for each
     * close, whichever way the user leaves.
     */
    private void myDismiss(boolean bCallDismiss) {
        // The listener receives the same object the sliders changed, not a copy.
        if(mListener!=null)
            mListener.onComplete(mPendingStoryInfo);

        if(bCallDismiss)
            dismiss();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Re-created by the system (rotation, process restore), the sheet has no story, player or
        // listener, so it closes before showing.
        if (mPendingStoryInfo == null) {
            dismiss();
            return;
        }
        View contentView = View.inflate(getContext(), R.layout.fragment_audio_cut, null);
        dialog.setContentView(contentView);

        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();

        if (behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior bottomSheetBehavior = ((BottomSheetBehavior) behavior);
            bottomSheetBehavior.addBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        contentView.findViewById(R.id.btnCheck).setOnClickListener(v->{
            myDismiss(true);
        });


        // Read once when the sheet is built, and used both as the cut slider's range and in the
        // display text.
        final int nAudioLength = (int) AudioPlayerService.getDuration();
        SeekBar seekBarOriginal = contentView.findViewById(R.id.seekBarOriginal);
        SeekBar seekBarAudio = contentView.findViewById(R.id.seekBarAudio);
        SeekBar seekBarAudioCut = contentView.findViewById(R.id.seekBarAudioCut);
        TextView txtProgressOriginal = contentView.findViewById(R.id.txtProgressOriginal);
        TextView txtProgressAudio = contentView.findViewById(R.id.txtProgressAudio);
        TextView txtAudioCut = contentView.findViewById(R.id.txtAudioCut);

        // One listener serves all three sliders and dispatches on which bar reported the change.
        SeekBar.OnSeekBarChangeListener listener;
        listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(seekBar == seekBarAudioCut) {
                    int nCutFrom = progress;
                    // Keep at least the video length of audio after the cut point
                    if (nCutFrom != 0 && nAudioLength - nCutFrom < mVideoLength) {
                        nCutFrom = (int) (nAudioLength - mVideoLength);
                        seekBarAudioCut.setProgress(nCutFrom);
                    }
                    AudioPlayerService.setCutFrom(nCutFrom);

                    mPendingStoryInfo.nAudioCutFrom = nCutFrom;
                    // Shows minutes:seconds of cut and total, so a cut of 45000 with 60000 of
                    // audio reads "00:45 / 01:00".
                    txtAudioCut.setText(String.format(Locale.ENGLISH,"%02d:%02d / %02d:%02d",nCutFrom/1000/60,nCutFrom/1000%60, nAudioLength/1000/60,nAudioLength/1000%60));
                }
                else if (seekBar == seekBarOriginal) {
                    UiUtils.setProgressText(seekBar, txtProgressOriginal, progress);
                    // Progress divided by 100 becomes the stored volume, so 75 becomes 0.75; with
                    // no player only the stored value changes.
                    mPendingStoryInfo.nOriginalVolume = progress / 100.0f;
                    if (mPlayer != null)
                        mPlayer.setVolume(mPendingStoryInfo.nOriginalVolume);
                }
                else if(seekBar == seekBarAudio) {
                    UiUtils.setProgressText(seekBar, txtProgressAudio, progress);
                    mPendingStoryInfo.nAudioVolume = progress / 100.0f;
                    AudioPlayerService.setVolume(mPendingStoryInfo.nAudioVolume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        // Without a player, or when the video has no own audio, the original-volume slider is
        // disabled and its text hidden, though its listener is still attached.
        if(mPlayer == null || !mPendingStoryInfo.bHasOriginalAudio) {
            txtProgressOriginal.setVisibility(View.GONE);
            seekBarOriginal.setEnabled(false);
        }
        else {
            txtProgressOriginal.setVisibility(View.VISIBLE);
            seekBarOriginal.setEnabled(true);
        }
        // The cut range runs from 0 to the audio duration in milliseconds.
        seekBarAudioCut.setMax(nAudioLength);
        seekBarOriginal.setOnSeekBarChangeListener(listener);
        seekBarAudio.setOnSeekBarChangeListener(listener);

        // Compared in whole seconds, so audio of 15900 against a video of 15000 gives 15 <= 15.
        // Cutting is then disabled and the cut slider gets no listener.
        if((nAudioLength/1000) <= mVideoLength/1000)
            seekBarAudioCut.setEnabled(false);
        else {
            seekBarAudioCut.setEnabled(true);
            seekBarAudioCut.setOnSeekBarChangeListener(listener);
        }

        // Runs after the listeners are attached, so a setProgress that changes a bar's value fires
        // the listener and reapplies the stored volume or cut. Disabled original audio is forced
        // to 0, which can also store 0 as its volume.
        dialog.setOnShowListener(dialogInterface -> {
            if(mPlayer == null || !mPendingStoryInfo.bHasOriginalAudio)
                seekBarOriginal.setProgress(0);
            else
                seekBarOriginal.setProgress((int) (mPendingStoryInfo.nOriginalVolume * 100));
            seekBarAudio.setProgress((int) (mPendingStoryInfo.nAudioVolume * 100));
            seekBarAudioCut.setProgress(mPendingStoryInfo.nAudioCutFrom);
            // Set directly because the cut slider may have no listener, or its progress may not
            // change, in which case no callback updates the text.
            txtAudioCut.setText(String.format(Locale.ENGLISH,"%02d:%02d / %02d:%02d", mPendingStoryInfo.nAudioCutFrom/1000/60,mPendingStoryInfo.nAudioCutFrom/1000%60, nAudioLength/1000/60,nAudioLength/1000%60));
        });
    }

    public interface AudioCutListener {
        void onComplete(PendingStoryInfo pendingStoryInfo);
    }
}
