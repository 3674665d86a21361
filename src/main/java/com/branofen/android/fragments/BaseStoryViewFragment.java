/*
 * A base fragment for story viewers that makes caption #tags and @mentions clickable and downloads
 * or shares a story's photo or video. downloadStory reuses a saved copy in the public folder or
 * starts DownloadTask. DownloadTask either saves a ready download_url straight to the public
 * folder, or fetches story_url into app storage and hands it to makeDownloadVideoTask (an FFmpeg
 * logo overlay plus an appended still) or AddLogoTask (a logo stamped on the photo). Each success
 * is media-scanned, then shared through a chooser or confirmed with a toast. Subclasses supply
 * pauseStory and resumeStory, which run around the long jobs, and one kProgressHUD field is shared
 * by all progress display.
 */
package com.branofen.android.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.branofen.android.R;
import com.branofen.android.activities.StoryViewActivity;
import com.branofen.android.activities.UserStoryViewActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.services.MyChooserIntentReceiver;
import com.branofen.android.structures.BaseStoryInfo;
import com.branofen.android.structures.UserInfo;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BaseStoryViewFragment extends BaseFragment {
    /**
     * The single progress HUD used by showProgressDialog, hideProgressDialog and DownloadTask;
     * DownloadTask overwrites it with a determinate style, so only the latest one is tracked.
     */
    private KProgressHUD kProgressHUD = null;

    /**
     * Output path of the current FFmpeg video job, kept as a field so onMakeDownloadVideoFailed
     * can delete a partial result after a failure or a user cancel.
     */
    private String mResultPath = "";
    /**
     * Path of the still image rendered from layoutSuffixVideo and appended to the video; it is
     * deleted after both success and failure.
     */
    private String mSuffixVideoImagePath = "";
    /**
     * Set to true once a share chooser has been launched; nothing in this class sets it back to
     * false.
     */
    public boolean mIsOpenShareIntent = false;

    /**
     * Shows the review overlay only for stories flagged is_in_review. Its background is
     * half-transparent black (alpha 0x80) when mContext.isMe matches the story's user_id, and
     * fully opaque black otherwise.
     */
    public void setUnderReview(BaseStoryInfo storyInfo) {
        if (storyInfo.is_in_review) {
            findViewById(R.id.layoutUnderReview).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutUnderReview).setBackgroundColor(mContext.isMe(storyInfo.user_id) ? 0x80000000 : 0xFF000000);
        } else {
            findViewById(R.id.layoutUnderReview).setVisibility(View.GONE);
        }
    }

    // Makes #tags and @mentions of known users clickable
    public SpannableString getSpannableString(String in) {
        // Scans one char at a time. A run starts at a '#' or '@' and ends at the first char that
        // fails Utils.isValidTagName, or at the last char of the string. nStartTagPos and
        // nStartMentionPos hold the marker index of the open run, or -1 when there is none.
        SpannableString spannableString = new SpannableString(in);
        int nLength = in.length();
        int nStartTagPos = -1;
        int nStartMentionPos = -1;
        for (int nPos = 0; nPos < nLength; nPos++) {
            char ch = in.charAt(nPos);
            boolean isEnd = false;
            // isEnd is true only for a breaking char. For a valid last char, nPos is moved past it
            // so the substring includes it. If letters pass the check, then in "hi #fun" the last
            // 'n' at index 6 moves nPos to 7, and substring(4, 7) gives "fun", spanned over 3..7
            // including the '#'.
            if (!Utils.isValidTagName(String.format("%c", ch)) || nPos == nLength - 1) {
                isEnd = !Utils.isValidTagName(String.format("%c", ch));
                if (!isEnd) nPos ++;
                if (nStartTagPos != -1) {
                    // Tag text is the chars after the marker, trimmed and lowercased. It is
                    // spanned only if the whole word still passes isValidTagName.
                    String strTag = in.substring(nStartTagPos + 1, nPos).trim().toLowerCase();
                    if(Utils.isValidTagName(strTag)) {
                        setSpan(spannableString, nStartTagPos, nPos, false, strTag);
                    }
                }
                if (nStartMentionPos != -1) {
                    // Mentions keep their case and must equal a user_name in Global.userMap
                    // exactly. The first match supplies the user id, and unknown names get no
                    // span.
                    String strMention = in.substring(nStartMentionPos + 1, nPos).trim();
                    String strUserId = "";
                    for (UserInfo userInfo : Global.userMap.values()) {
                        if (userInfo.user_name.equals(strMention)) {
                            strUserId = userInfo.user_id;
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(strUserId)) {
                        setSpan(spannableString, nStartMentionPos, nPos, true, strUserId);
                    }
                }
                // A marker is only seen here, inside the breaking branch, so it opens a new run at
                // its own index. Any other breaking char clears both open runs, so later text is
                // not attached to them.
                if (ch == '#') {
                    nStartTagPos = nPos;
                } else if (ch == '@') {
                    nStartMentionPos = nPos;
                } else {
                    nStartTagPos = -1;
                    nStartMentionPos = -1;
                }
            }
        }
        return spannableString;
    }

    /**
     * Adds the span only when it fits inside the text. The check nEnd > nStart + 1 skips a bare
     * marker: a lone "#" at 0..1 gets nothing. The span covers the marker and the word, and
     * excludes text typed at either edge.
     */
    private void setSpan(SpannableString spannableString, int nStart, int nEnd, final boolean bIsUser, final String strVal) {
        int nLength = spannableString.toString().length();
        if (nStart < nLength && nEnd <= nLength && nEnd > nStart + 1) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // The click is routed to the host activity, and each activity takes its own
                    // pair of codes for a user versus a tag. With any other host, the click does
                    // nothing.
                    if (getActivity() instanceof UserStoryViewActivity) {
                        if (bIsUser) {
                            ((UserStoryViewActivity) getActivity()).onSelectUserOrTag(102, strVal);
                        } else {
                            ((UserStoryViewActivity) getActivity()).onSelectUserOrTag(300, strVal);
                        }
                    } else if (getActivity() instanceof StoryViewActivity) {
                        if (bIsUser) {
                            ((StoryViewActivity) getActivity()).onSelectUserOrTag(2, strVal);
                        } else {
                            ((StoryViewActivity) getActivity()).onSelectUserOrTag(4, strVal);
                        }
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Keeps the default link styling, then removes the underline and paints the
                    // text in white_color.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(mContext, R.color.white_color));
                }
            }, nStart, nEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void downloadStory(boolean bShare, BaseStoryInfo storyInfo) {
        // is_video is derived here from the URL alone: only a story_url containing
        // ".mp4?alt=media" is treated as video. DownloadTask and later steps rely on this flag.
        storyInfo.is_video = storyInfo.story_url.contains(".mp4?alt=media");

        // Target is the public Videos or Photos folder with an O or U prefix, so an organizer
        // photo with id "abc" becomes "O_abc.jpg". makeDownloadVideoTask builds the same name for
        // videos, so a finished result is found here next time.
        final File file = new File(String.format(
                Locale.ENGLISH, "%s%s_%s.%s", MediaUtils.getDirectoryPath(storyInfo.is_video ?
                "/BranoFen/Videos/" : "/BranoFen/Photos/"),
                storyInfo.is_organizer_story ? "O" : "U", storyInfo.story_id, storyInfo.is_video ? "mp4" : "jpg"));
        // A non-empty saved copy is shared or confirmed at once, with no network use.
        if (file.exists() && file.length() > 0) {
            if (bShare) {
                shareContent(file, storyInfo.is_video);
            } else {
                mContext.showToast(storyInfo.is_video ?
                        R.string.alert_video_downloaded_successfully : R.string.alert_photo_downloaded_successfully);
            }
            return;
        }

        // The download starts only when MediaUtils.checkStoragePermission returns true; otherwise
        // this method does nothing more.
        if (MediaUtils.checkStoragePermission(mContext)) {
            new DownloadTask(bShare, storyInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Does nothing if the file is missing. FileProvider, with the authority package name plus
     * ".provider", turns the file into a content URI. The read-grant flag lets the chosen app open
     * that URI.
     */
    private void shareContent(File file, boolean bIsVideo) {
        if (file.exists()) {
            Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(bIsVideo ? "video/mp4" : "image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Below API 22 a plain chooser is used. From API 22 the chooser gets an IntentSender,
            // so MyChooserIntentReceiver is broadcast when a target is picked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            } else {
                Intent intent = new Intent(mContext, MyChooserIntentReceiver.class);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // From Android 12 a PendingIntent needs an explicit mutability flag. It must be
                // mutable so the chooser can add the chosen component to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    flags = PendingIntent.FLAG_MUTABLE;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, flags);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share), pendingIntent.getIntentSender()));
            }
            mIsOpenShareIntent = true;
        }
    }

    /**
     * The optional vararg makes the HUD cancelable. A new HUD is created only when none is
     * showing, so repeated calls do not stack. Cancelling stops FFmpeg and runs the failure path
     * with 255, which shows the cancelled toast. Any exception is printed and ignored.
     */
    public void showProgressDialog(boolean... bDialogCancelable) {
        try {
            if (kProgressHUD == null || !kProgressHUD.isShowing()) {
                kProgressHUD = KProgressHUD.create(mContext, KProgressHUD.Style.SPIN_INDETERMINATE);
                if (bDialogCancelable.length > 0 && bDialogCancelable[0]) {
                    kProgressHUD.setCancellable(dialogInterface -> {
                        FFmpeg.cancel();
                        onMakeDownloadVideoFailed(255);
                    });
                } else {
                    kProgressHUD.setCancellable(false);
                }
                kProgressHUD.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only a HUD that is showing. The field keeps its reference, and showProgressDialog
     * replaces it on the next call.
     */
    public void hideProgressDialog() {
        if (kProgressHUD != null && kProgressHUD.isShowing()) {
            try {
                kProgressHUD.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each long job is bracketed by these hooks. DownloadTask pauses in onPreExecute and resumes
     * in onPostExecute, and the video job pauses before FFmpeg and resumes on both success and
     * failure.
     */
    public abstract void pauseStory();
    public abstract void resumeStory();

    /**
     * 255 is the code passed from the cancel handler in showProgressDialog and gets the cancelled
     * toast; any other code gets the generic failure toast. Both temporary files are deleted
     * either way.
     */
    private void onMakeDownloadVideoFailed(int nRet) {
        resumeStory();
        MediaUtils.deleteFile(mSuffixVideoImagePath);
        MediaUtils.deleteFile(mResultPath);
        if (nRet == 255) {
            mContext.showToast(R.string.cancelled_by_user);
        } else {
            mContext.showToast("Failed to download video.");
        }
    }

    /**
     * strFile names a video already saved in getFilesDir. The result path uses the same naming as
     * downloadStory, so an existing non-empty result is shared or confirmed without re-encoding.
     */
    private void makeDownloadVideoTask(final BaseStoryInfo storyInfo, String strFile, boolean bShare) {
        mResultPath = String.format(Locale.ENGLISH, "%s%s_%s.mp4", MediaUtils.getDirectoryPath("/BranoFen/Videos/"),
                storyInfo.is_organizer_story ? "O" : "U", storyInfo.story_id);
        final File fileResult = new File(mResultPath);
        if (fileResult.exists() && fileResult.length() > 0) {
            if (bShare) {
                shareContent(fileResult, true);
            } else {
                mContext.showToast(R.string.alert_video_downloaded_successfully);
            }
            return;
        }

        // Reads width, height, duration in milliseconds and the has-audio flag from the source
        // file, then releases the retriever.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mContext.getFilesDir() + "/" + strFile);
        int nWidth = ParseUtils.parseIntFromString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int nHeight = ParseUtils.parseIntFromString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        long duration = ParseUtils.parseLongFromString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        String strHasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // bHasAudio is true only when the key reads "yes" in any case; a null value counts as no
        // audio, and then no audio stream is mapped.
        boolean bHasAudio = !(strHasAudio == null || !strHasAudio.equalsIgnoreCase("yes"));

        // The logo keeps a 640:152 aspect. Its width is a third of the video width when video_y is
        // above 0.1, and otherwise half. For a video 1080 wide with video_y 0.5, the logo is 360
        // wide and 360/640*152 = 85.5, so 85 high.
        float fLogoWidth = 640.0f;
        float fLogoHeight = 152.0f;
        float fDivideRatio = 3.0f;

        float fLogoWidthScaled = nWidth / (storyInfo.video_y > 0.1f ? fDivideRatio : 2.0f);
        float fLogoHeightScaled = fLogoWidthScaled / fLogoWidth * fLogoHeight;
        int nLogoWidth = (int) fLogoWidthScaled;
        int nLogoHeight = (int) fLogoHeightScaled;

        // The margin is zero when video_y is positive, else a quarter of the logo height. For a
        // video 1080 wide with video_y 0, the logo is 540 by 128.25, so the margin is 32.
        int nMargin = storyInfo.video_y > 0.0f ? 0 : (int) (fLogoHeightScaled / 4.0f);
        // Renders the suffix layout to a bitmap, resizes it to the video's size and saves it per
        // user id. The still then matches the video's dimensions when the two are concatenated.
        Bitmap bitmapSuffix = MediaUtils.getBitmapFromView(findViewById(R.id.layoutSuffixVideo));
        mSuffixVideoImagePath = String.format(Locale.ENGLISH, "%ssuffix_video_%s.jpg", MediaUtils.getDirectoryPath(
                mContext, storyInfo.is_organizer_story ? "Story/" : "UserStory/"), storyInfo.user_id);
        MediaUtils.resizeAndSaveBitmap(bitmapSuffix, mSuffixVideoImagePath,
                nWidth, nHeight);

        String strLogoRatio;
        // Filter inputs are numbered in the order they are added to listCommands. For organizer
        // stories, one scaled logo sits at the right edge with its bottom at main_h*(1-video_y)
        // minus the margin, and the suffix still is input [2]. shortest=1 ends the overlay with
        // the main video, not the looping logo.
        if (storyInfo.is_organizer_story) {
            strLogoRatio = String.format(Locale.ENGLISH,
                    "[1]scale=%d:%d[logo]; " +
                            "[0:v][logo]overlay=main_w-overlay_w:main_h*(1-%f)-%d-overlay_h:shortest=1:[out]; " +
                            " [out][2]concat=n=2[final]",
                            nLogoWidth, nLogoHeight,
                            storyInfo.video_y, nMargin);
        } else {
            // Other stories get two logo inputs, so the still moves to [3]. The first logo is at
            // the left edge from 0 s to half the duration, and the second at the lower right from
            // half to the end. For a duration of 9000 ms the windows are 0..4 and 4..10 seconds.
            strLogoRatio = String.format(Locale.ENGLISH,
                    "[1]scale=%d:%d[logo1]; [2]scale=%d:%d[logo2]; " +
                            "[0:v][logo1]overlay=0:main_h*%f+%d:shortest=1:enable='between(t,0,%d)'[out1]; " +
                            " [out1][logo2]overlay=main_w-overlay_w:main_h*(1-%f)-%d-overlay_h:shortest=1:enable='between(t,%d,%d)'[out2]; " +
                            " [out2][3]concat=n=2[final]",
                            nLogoWidth, nLogoHeight, nLogoWidth, nLogoHeight,
                            storyInfo.video_y, nMargin, (int) (duration / 1000 / 2),
                            storyInfo.video_y, nMargin, (int) (duration / 1000 / 2), (int) (duration / 1000 + 1));
        }

        // -ignore_loop 0 makes the GIF demuxer loop the logo. -loop 1 with -t 4 turns the still
        // into a 4-second clip. The output is encoded with libx264 at 1 Mbit/s, and input 0's
        // audio is mapped only when it exists. The remaining arguments and the output path come
        // from Utils.generateFfmpegCommandSuffix.
        List<String> listCommands = new ArrayList<>();
        listCommands.add("-i");
        listCommands.add(mContext.getFilesDir() + "/" + strFile);
        listCommands.add("-ignore_loop");
        listCommands.add("0");
        listCommands.add("-i");
        listCommands.add(mContext.getFilesDir() + "/logo.gif");
        if (!storyInfo.is_organizer_story) {
            listCommands.add("-ignore_loop");
            listCommands.add("0");
            listCommands.add("-i");
            listCommands.add(mContext.getFilesDir() + "/logo.gif");
        }
        listCommands.add("-loop");
        listCommands.add("1");
        listCommands.add("-t");
        listCommands.add("4");
        listCommands.add("-i");
        listCommands.add(mSuffixVideoImagePath);
        listCommands.add("-c:v");
        listCommands.add("libx264");
        listCommands.add("-b:v");
        listCommands.add("1M");
        listCommands.add("-filter_complex");
        listCommands.add(strLogoRatio);
        listCommands.add("-map");
        listCommands.add("[final]");
        if (bHasAudio) {
            listCommands.add("-map");
            listCommands.add("0:a");
        }
        listCommands.addAll(Utils.generateFfmpegCommandSuffix(fileResult.getAbsolutePath()));
        String[] commands = listCommands.toArray(new String[listCommands.size()]);

        // A cancelable HUD is shown and the story paused before the async job starts. The callback
        // hides the HUD either way. On success it resumes, deletes the still, scans the result so
        // media apps list it, then shares or confirms. Any other return code goes to the failure
        // path.
        showProgressDialog(true);
        pauseStory();
        FFmpeg.executeAsync(commands, (executionId, nRet) -> {
            hideProgressDialog();
            if (nRet == Config.RETURN_CODE_SUCCESS) {
                resumeStory();
                MediaUtils.deleteFile(mSuffixVideoImagePath);

                try {
                    MediaScannerConnection.scanFile(mContext,
                            new String[] { mResultPath}, null,
                            (path, uri) -> {
                            });
                    if (bShare) {
                        shareContent(fileResult, true);
                    } else {
                        mContext.showToast(R.string.alert_video_downloaded_successfully);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                onMakeDownloadVideoFailed(nRet);
            }
        });
    }

    /**
     * Stamps logo.png onto a downloaded photo and writes the result as O_<storyId>.jpg in the
     * public Photos folder. On completion it scans the file, then shares or confirms.
     */
    private class AddLogoTask extends AsyncTask<Void, Void, Boolean> {
        private boolean bShare = false;
        private String origPath = null;
        private String storyId = null;
        private File file = null;

        AddLogoTask(String storyId, String origPath, boolean bShare) {
            this.storyId = storyId;
            this.origPath = origPath;
            this.bShare = bShare;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            file = new File(String.format(Locale.ENGLISH, "%sO_%s.jpg",
                    MediaUtils.getDirectoryPath("/BranoFen/Photos/"), storyId));
            // A non-empty existing output counts as success without redrawing.
            if (file.exists() && file.length() > 0) return true;

            try {
                File fileLogoPng = new File(mContext.getFilesDir(), "logo.png");
                // logo.png is copied into app storage on first need. If the copy fails or throws,
                // the task returns false and the "Failed to download photo." toast follows.
                if (!fileLogoPng.exists() || fileLogoPng.length() == 0) {
                    if (!MediaUtils.copyLogoFile(mContext, false)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            FileOutputStream out = null;
            try {
                Bitmap photoBitmap = BitmapFactory.decodeFile(origPath);
                Bitmap logoBitmap = BitmapFactory.decodeFile(mContext.getFilesDir() + "/logo.png");

                int nWidth, nHeight;
                // The logo is a fifth of the photo's width for landscape and a third otherwise,
                // and its height keeps a 3152:810 ratio. A 1200x800 photo gets a logo 240 wide and
                // 240/3152*810 = 61.67, so 61 high.
                nWidth = (int) (photoBitmap.getWidth() / (photoBitmap.getWidth() > photoBitmap.getHeight() ? 5.0f : 3.0f));
                nHeight = (int) (nWidth / 3152.0f * 810.0f);
                logoBitmap = Bitmap.createScaledBitmap(logoBitmap, nWidth, nHeight, false);

                // BitmapFactory returns an immutable bitmap by default, so a mutable ARGB_8888
                // copy is made for the Canvas to draw on.
                Bitmap result = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
                int ratio = (photoBitmap.getWidth() > photoBitmap.getHeight() ? 95 : 98);
                // Places the logo's bottom-right corner at 95% of the photo's width and height for
                // landscape and 98% otherwise. For 1200x800: x = 1140 - 240 = 900 and y = 760 - 61
                // = 699.
                float fPosX = photoBitmap.getWidth() * (ratio / 100.0f) - nWidth;

                ratio = (photoBitmap.getWidth() > photoBitmap.getHeight() ? 95 : 98);
                float fPosY = photoBitmap.getHeight() * (ratio / 100.0f) - nHeight;
                new Canvas(result).drawBitmap(logoBitmap, fPosX, fPosY, null);
                out = new FileOutputStream(file);
                // Saved as a JPEG at quality 100; the finally block closes the stream on every
                // path.
                result.compress(Bitmap.CompressFormat.JPEG, 100, out);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                try {
                    MediaScannerConnection.scanFile(mContext,
                            new String[] { file.getAbsolutePath()}, null,
                            (path, uri) -> {
                            });
                    if (bShare) {
                        shareContent(file, false);
                    } else {
                        mContext.showToast(R.string.alert_photo_downloaded_successfully);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mContext.showToast("Failed to download photo.");
            }
        }
    }

    /**
     * Returns null on success or an error text that onPostExecute shows as a toast. With a
     * download_url, the file goes straight to the public folder. Without one, story_url is fetched
     * into app storage, and the video or photo post-processing follows in onPostExecute.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {
        private PowerManager.WakeLock mWakeLock = null;
        private boolean bShare = false;
        private BaseStoryInfo storyInfo;
        private String strFileName = "";
        private File file = null;

        DownloadTask(boolean bShare, BaseStoryInfo storyInfo) {
            this.bShare = bShare;
            this.storyInfo = storyInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    // A partial wake lock keeps the CPU running for up to 10 minutes and is
                    // released in onPostExecute. A 0..100 determinate HUD replaces the shared one,
                    // and the story is paused.
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                    mWakeLock.acquire(10*60*1000L /*10 minutes*/);
                }

                kProgressHUD = KProgressHUD.create(mContext, KProgressHUD.Style.ANNULAR_DETERMINATE);
                kProgressHUD.setMaxProgress(100);
                kProgressHUD.setCancellable(false);
                kProgressHUD.show();
                pauseStory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            // logo.gif is needed only on the post-processing path, where FFmpeg reads it; if it
            // cannot be copied, the task returns a failure message.
            if (TextUtils.isEmpty(storyInfo.download_url)) {
                try {
                    File file = new File(mContext.getFilesDir(), "logo.gif");
                    if (!file.exists() || file.length() == 0) {
                        if (!MediaUtils.copyLogoFile(mContext, true)) {
                            return String.format(Locale.ENGLISH, "Unable to download %s.", storyInfo.is_video ? "Video" : "Photo");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.getLocalizedMessage();
                }
            }

            try {
                // The field keeps only the bare file name, which makeDownloadVideoTask later joins
                // to getFilesDir. The local variable inside the if block shadows it with the full
                // public path.
                strFileName = String.format(Locale.ENGLISH,
                        "%s_%s.%s", storyInfo.is_organizer_story ? "O" : "U", storyInfo.story_id,
                        storyInfo.is_video ? "mp4" : "jpg");
                if (!TextUtils.isEmpty(storyInfo.download_url)) {
                    String strFileName = MediaUtils.getDirectoryPath(
                            storyInfo.is_video ? "/BranoFen/Videos/" : "/BranoFen/Photos/") + this.strFileName;
                    file = new File(strFileName);
                } else {
                    file = new File(mContext.getFilesDir(), strFileName);
                    // A non-empty private copy skips the network, and post-processing still runs
                    // in onPostExecute.
                    if (file.exists() && file.length() > 0) {
                        return null;
                    }
                }

                String strUrl = !TextUtils.isEmpty(storyInfo.download_url) ?
                        storyInfo.download_url : storyInfo.story_url;
                URL url = new URL(strUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any response other than 200 returns the server's response message as the toast
                // text.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    int fileLength = connection.getContentLength();
                    input = connection.getInputStream();
                    output = new FileOutputStream(file);

                    byte[] data = new byte[8192];
                    long total = 0;
                    int count;
                    // Copies in 8 KB chunks. Progress is published only when the length is known:
                    // 4 MB of 8 MB gives 50. total is a long, so total * 100 cannot overflow int
                    // on large files. Cancelling stops the copy and returns early.
                    while ((count = input.read(data)) != -1) {
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;
                        if (fileLength > 0) {
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                } else {
                    return connection.getResponseMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A partly written file is deleted only if its output stream was opened, and the
                // exception text becomes the result.
                if (output != null) {
                    file.delete();
                }
                return e.getLocalizedMessage();
            } finally {
                // Both streams are closed and the connection is disconnected on success, failure
                // and cancel alike.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            try {
                // Moves the HUD bar and sets its label to the percentage, such as "42%".
                kProgressHUD.setProgress(progress[0]);
                kProgressHUD.setLabel(String.format(Locale.ENGLISH, "%d%%", progress[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Releases the wake lock, hides the HUD and resumes the story before handling the
            // result. A non-null result is an error message and is only shown as a toast.
            if (mWakeLock != null) {
                mWakeLock.release();
            }

            hideProgressDialog();
            resumeStory();
            if (result != null) {
                mContext.showToast(result);
            } else {
                try {
                    // With no download_url, the private copy goes on to video encoding or logo
                    // stamping. With a download_url, the public file is already final and is
                    // scanned, then shared or confirmed.
                    if (TextUtils.isEmpty(storyInfo.download_url)) {
                        if (storyInfo.is_video) {
                            makeDownloadVideoTask(storyInfo, strFileName, bShare);
                        } else {
                            new AddLogoTask(storyInfo.story_id, file.getAbsolutePath(), bShare).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        MediaScannerConnection.scanFile(mContext,
                                new String[]{file.getAbsolutePath()}, null,
                                (path, uri) -> {
                                });
                        if (bShare) {
                            shareContent(file, storyInfo.is_video);
                        } else {
                            mContext.showToast(storyInfo.is_video ?
                                    R.string.alert_video_downloaded_successfully : R.string.alert_photo_downloaded_successfully);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
