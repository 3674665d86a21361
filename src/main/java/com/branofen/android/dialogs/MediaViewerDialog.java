/*
 * Shows one photo or looping video from a MediaInfo, with the uploader's photo and name, in a box
 * 90% of the screen wide. initView picks video when media_url contains the mp4 marker. In that
 * case it creates a MyExoPlayerManager, and a tap on the video switches the volume between 0 and 1
 * and shows a volume icon that a Timer hides 3 seconds later. Otherwise the URL is loaded into the
 * image view. On dismissal the player is released, and a SwitchActivity host is finished too.
 */
package com.branofen.android.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.activities.SwitchActivity;
import com.branofen.android.global.MyExoPlayerManager;
import com.branofen.android.structures.MediaInfo;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Timer;
import java.util.TimerTask;

public class MediaViewerDialog extends Dialog {

	private BaseActivity activity;
	private MediaInfo mediaInfo;

	public MediaViewerDialog(BaseActivity activity, MediaInfo info) {
		super(activity);
		this.activity = activity;
		this.mediaInfo = info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_1;
		}
		setContentView(R.layout.dialog_image_video_viewer);
		setCancelable(true);

		initView();
	}

	private MyExoPlayerManager myExoPlayerManager = null;
	/**
	 * Replaced on each tap, because a cancelled Timer rejects further schedule calls.
	 */
	private Timer mTimer = new Timer();
	private void initView() {
		findViewById(R.id.layoutUser).setOnClickListener(v -> activity.gotoProfileActivity(mediaInfo.user_id));
		findViewById(R.id.btnClose).setOnClickListener((v -> dismiss()));
		findViewById(R.id.imgVolume).setVisibility(View.GONE);

		// Runs on every dismissal path, whether back, outside touch or the close button, so the
		// player is always released then.
		setOnDismissListener(dialog -> {
			if (myExoPlayerManager != null) {
				myExoPlayerManager.release();
			}
			if (activity instanceof SwitchActivity) {
				activity.activityFinish();
			}
		});

		// Height is width divided by media_ratio. For example, a 1080-pixel screen gives a width
		// of 972, and a ratio of 1.5 gives a height of 648. A ratio of 0 or less keeps the box
		// square.
		float photoWidth = activity.mScreenWidth / 10.0f * 9.0f;
		float photoHeight = photoWidth;
		if (mediaInfo.media_ratio > 0f) {
			photoHeight = photoWidth / mediaInfo.media_ratio;
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) photoWidth, (int) photoHeight);
		findViewById(R.id.layoutImageVideo).setLayoutParams(layoutParams);

		// Uses thumbnail_url for the avatar when it is non-empty, otherwise profile_photo_url.
		activity.showImage(TextUtils.isEmpty(mediaInfo.thumbnail_url) ? mediaInfo.profile_photo_url : mediaInfo.thumbnail_url, findViewById(R.id.imgProfile), true);
		activity.setTextOnView(findViewById(R.id.txtUserName), mediaInfo.user_name);

		// The media type is chosen only by this substring of the URL. Any URL without it is shown
		// as a still image.
		if (mediaInfo.media_url.contains(".mp4?alt=media")) {
			findViewById(R.id.imgPhoto).setVisibility(View.GONE);
			PlayerView playerView = findViewById(R.id.playerView);
			playerView.setVisibility(View.VISIBLE);

			myExoPlayerManager = new MyExoPlayerManager();
			myExoPlayerManager.init(activity, playerView, mediaInfo.media_url);
			myExoPlayerManager.setRepeatMode(Player.REPEAT_MODE_ONE);
			playerView.getVideoSurfaceView().setOnClickListener(v -> {
				if (myExoPlayerManager.getVolume() > 0f) {
					myExoPlayerManager.setVolume(0f);
					((ImageView) findViewById(R.id.imgVolume)).setImageResource(R.drawable.ic_volume_off);
				} else {
					myExoPlayerManager.setVolume(1f);
					((ImageView) findViewById(R.id.imgVolume)).setImageResource(R.drawable.ic_volume_on);
				}

				findViewById(R.id.imgVolume).setVisibility(View.VISIBLE);
				// Cancelling the previous timer stops an earlier tap's hide task from removing the
				// icon before the new 3 seconds are up.
				mTimer.cancel();
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread, so the view change is posted
						// back to the UI thread.
						activity.runOnUiThread(() -> findViewById(R.id.imgVolume).setVisibility(View.GONE));
					}
				}, 3000);
			});
		} else {
			findViewById(R.id.playerView).setVisibility(View.GONE);
			findViewById(R.id.imgPhoto).setVisibility(View.VISIBLE);
			activity.showImage(mediaInfo.media_url, findViewById(R.id.imgPhoto), false);
		}
	}
}
