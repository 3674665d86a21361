/*
 * Runs one-off batch jobs over Firestore data from a screen that shows a scrolling log. Loader
 * methods query a collection, filter the documents into one of the shared list fields, and hand
 * off to a worker at index 0. A worker handles one item per step: it writes to Firestore, calls a
 * named function through mApp.callFunctionTask, or uploads a file. From that step's completion
 * callback it posts itself with the next index after a short delay, so a chain handles its items
 * strictly one after another. When the index leaves the range, the chain logs the milliseconds
 * since mStartAt, shows an alert and resets the start button's label, and MyAdapter renders every
 * log line kept in mResultList.
 */
package com.branofen.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CountryUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.RobotUsers;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.AudioInfo;
import com.branofen.android.structures.HighlightInfo;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.StoryInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserNotificationInfo;
import com.branofen.android.structures.UserStoryInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Activity that holds the shared work lists filled by the loader methods and read by index in the
 * worker methods. It relies on the base class for commonInit, mFirebaseFirestore, mApp,
 * mRecyclerView and the progress and alert helpers it calls.
 */
public class MyTestActivity extends BaseActivity {
    /**
     * Log lines shown on screen. MyAdapter reads this list directly, so any change after the
     * adapter is attached needs a notify call, which addResult and the start button both make.
     */
    private List<String> mResultList = new ArrayList<>();
    /**
     * Created with the activity and attached to mRecyclerView in initView; it has no data of its
     * own and only reads mResultList.
     */
    private MyAdapter mAdapter = new MyAdapter();

    /**
     * Work lists. Each loader clears and refills one of them, and the matching worker reads it by
     * index. Workers read list sizes live on every step, so changing a list while a chain runs
     * changes what the later steps see.
     */
    private List<StoryInfo> mStoryList = new ArrayList<>();
    private List<UserStoryInfo> mUserStoryList = new ArrayList<>();
    private List<MediaInfo> mMediaList = new ArrayList<>();
    private List<HighlightInfo> mHighlightList = new ArrayList<>();
    private List<AudioInfo> mAudioList = new ArrayList<>();
    private List<UserInfo> mUserList = new ArrayList<>();
    /**
     * Has two roles in checkFileExistOnBucketTask: it is the input when the type is "URL", and it
     * collects the user IDs whose profile file was reported missing. Its size is reported as the
     * "Not Exist" count.
     */
    private List<String> mUrlList = new ArrayList<>();
    private List<SaleInfo> mSaleList = new ArrayList<>();
    private List<UserNotificationInfo> mNotificationList = new ArrayList<>();

    /**
     * Wall-clock time set by the start button. Every Done line reports the current time minus this
     * value, so if the button was never pressed the figure is the number of milliseconds since the
     * epoch.
     */
    private long mStartAt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs before commonInit so that any view lookup made during the shared
        // setup finds the inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_test);
        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, "My Test");
        // Resets a run: it stamps mStartAt, empties the log and shows the current date on the
        // button. Finished chains put the label "Start" back.
        findViewById(R.id.btnStart).setOnClickListener(v -> {
            mStartAt = System.currentTimeMillis();
            mResultList.clear();
            mAdapter.notifyDataSetChanged();
            setTextOnView(R.id.btnStart, DateUtils.getCurDate());
        });

        // Fills the log and mMediaList from the global event map, one row per entry in the map's
        // iteration order, each formatted as [event_id] [event_name] [created date].
        // updateBoughtAtTask later walks this same list and uses event_id as the media document
        // ID.
        for (MediaInfo mediaInfo: Global.eventMap.values()) {
            String strLog = String.format(Locale.ENGLISH, "[%s] [%s] [%s]", mediaInfo.event_id, mediaInfo.event_name,
                    DateUtils.convertDateTime(mediaInfo.created_at));
            mResultList.add(strLog);
            mMediaList.add(mediaInfo);
        }

        // The adapter is attached after the seeding loop, so the first layout already shows the
        // seeded rows without any notify call.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Appends one log row and redraws the whole list. The scroll to position size - 1 is posted
     * 100 ms later so that it runs after the list has taken in the new row; with 8 rows the target
     * is position 7.
     */
    private void addResult(String strLog) {
        mResultList.add(strLog);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.postDelayed(() -> mRecyclerView.scrollToPosition(mResultList.size() - 1), 100);
    }

    @Override
    public void activityFinish() {
        // Closes this screen with no other cleanup; a running chain still holds its pending posted
        // callbacks.
        finish();
    }

    //////////////// Task Functions //////////////////

    private void getUserStoryListTask() {
        // Loads every user_story document of one fixed user ID. deleteUserStoryInfoTask then
        // deletes each one; nothing filters the list beyond the user match.
        Query docQuery = mFirebaseFirestore
                .collection("user_story")
                .whereEqualTo("user_id", "S5j6tXoNQAfqDmJ77FLE");
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            // hideLoading receives the task's exception, which is null when the task succeeded.
            // When the task fails, the list is left unchanged and no worker starts.
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mUserStoryList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    // Each document is converted inside its own try, so a document that cannot be
                    // mapped is printed and skipped instead of ending the loop.
                    try {
                        UserStoryInfo info = doc.toObject(UserStoryInfo.class);
                        if(info != null) {
                            mUserStoryList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Logs total documents against kept entries. Here they differ only when a
                // conversion failed or returned null.
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mUserStoryList.size());
                deleteUserStoryInfoTask(0);
            }
        });
    }

    private void getUserNotificationListTask() {
        // The cutoff is three days back: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. The last factor
        // is a long, so the product is computed as a long.
        long min = new Date().getTime() - 3 * 24 * 60 * 60 * 1000L;
        Timestamp start = new Timestamp(new Date(min));
        Query docQuery = mFirebaseFirestore
                .collection("user_notification")
                .whereGreaterThan("created_at", start)
                .orderBy("created_at", Query.Direction.DESCENDING);
        showProgressDialog();
        // The list is kept in descending created_at order, so the notification worker handles the
        // newest matching notification first.
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mNotificationList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        UserNotificationInfo info = doc.toObject(UserNotificationInfo.class);
                        // Keeps notifications whose sender ID starts with robot_ and whose sender
                        // name contains _00, the shape of the suffix made by addRobotProfileTask
                        // (for example name_00012). A null sender field throws inside the try, and
                        // that document is dropped.
                        if(info != null && info.sender_id.startsWith("robot_") && info.sender_name.contains("_00")) {
                            mNotificationList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mNotificationList.size());
                // Hands the filtered list to the worker that trims the suffix from each
                // sender_name.
                updateUserNotificationInfoTask(0);
            }
        });
    }

    private void getSaleListTask() {
        Query docQuery;
        // Selects the sales of one fixed event_id. Only those that already carry a used_at value
        // are passed on to setUsedAtNullForSaleInfoTask.
        docQuery = mFirebaseFirestore.collection("sale")
                .whereEqualTo("event_id", "WD2F28atVnUa0bJ8hbD3");
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mSaleList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        SaleInfo info = doc.toObject(SaleInfo.class);
                        // Sales whose used_at is null are left out, so the function is called only
                        // for sales that have a value to reset.
                        if(info != null && info.used_at != null) {
                            mSaleList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mSaleList.size());
                setUsedAtNullForSaleInfoTask(0);
            }
        });
    }

    private void getUserListTask() {
        Query docQuery;
        // Firestore equality on a GeoPoint matches only documents whose user_location equals this
        // exact latitude and longitude pair. updateUserInfoTask then clears the field for each
        // matched user.
        docQuery = mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("user_location", new GeoPoint(48.1351, 11.582));
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mUserList.clear();
                // tmpList holds the same entries as mUserList within this callback. Its only use
                // is to report the last user ID, and the size check guards the empty case.
                List<UserInfo> tmpList = new ArrayList<>();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        UserInfo info = doc.toObject(UserInfo.class);
                        if(info != null) {
                            tmpList.add(info);
                            mUserList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mUserList.size());
                if(tmpList.size() > 0) {
                    Utils.myLog("Last ID = [%s]", tmpList.get(tmpList.size() - 1).user_id);
                }
                // Starts the worker even when nothing matched; with an empty list it ends at once
                // with the Done alert.
                updateUserInfoTask(0);
            }
        });
    }

    private void getAudioListTask() {
        Query docQuery;
        // Only audio documents flagged is_from_user are read.
        docQuery = mFirebaseFirestore.collection("audio")
                .whereEqualTo("is_from_user", true);
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mAudioList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        AudioInfo info = doc.toObject(AudioInfo.class);
                        // Keeps entries whose thumbnail_url starts with the cloud storage prefix.
                        // A null thumbnail_url throws here, and the catch skips that document.
                        if(info != null && info.thumbnail_url.startsWith("https://storage.googleapis.com/")) {
                            mAudioList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("getAudioListTask [%d / %d]", task.getResult().getDocuments().size(), mAudioList.size());
                // With type "audio", generateThumbnailForAllMediaTask sends thumbnail_url as both
                // the source and the thumbnail of each entry.
                generateThumbnailForAllMediaTask("audio", 0);
            }
        });
    }

    private void getOrganizerListTask() {
        Query docQuery;
        docQuery = mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_organizer", true);
        showProgressDialog();
        // Both lists are cleared before the query is sent, not in the success branch as the other
        // loaders do. getOrganizerHighlightListTask then appends to mHighlightList across all
        // organizers.
        mUserList.clear();
        mHighlightList.clear();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        UserInfo info = doc.toObject(UserInfo.class);
                        if(info != null) {
                            mUserList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("getOrganizerListTask - [%d / %d]", task.getResult().getDocuments().size(), mUserList.size());
                // Starts the per-organizer walk. After the last organizer it moves on to the
                // update pass.
                getOrganizerHighlightListTask(0);
            }
        });
    }

    /**
     * Reads the highlight subcollection of each organizer in mUserList, one at a time, and appends
     * the kept entries to mHighlightList. Past the end it starts updateOrganizerHighlightInfoTask
     * at 0 instead of finishing, so the Done alert comes from that pass.
     */
    private void getOrganizerHighlightListTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mUserList.size()) {
            updateOrganizerHighlightInfoTask(0);
            return;
        }

        // The owner's ID is captured before the async read and written onto each kept entry,
        // because the update pass addresses the path
        // user_detail/{user_id}/highlight/{highlight_id}.
        final String strUserId = mUserList.get(nIndex).user_id;
        // Shows the small progress bar for this step. hideLoading is given the read's exception
        // when the read completes.
        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        mFirebaseFirestore.collection("user_detail").document(strUserId).collection("highlight")
                .get().addOnCompleteListener(task -> {
                    hideLoading(task.getException());
                    List<HighlightInfo> tmpList = new ArrayList<>();
                    // The next organizer is requested only from the success branch. A failed read
                    // ends the walk at that index, with no update pass and no Done alert.
                    if(task.isSuccessful()) {
                        for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                            try {
                                HighlightInfo info = doc.toObject(HighlightInfo.class);
                                // Keeps highlights that have no URL yet or a URL under the cloud
                                // storage prefix. Highlights whose URL points anywhere else are
                                // left out of the update pass.
                                if(info != null && (TextUtils.isEmpty(info.highlight_url) || info.highlight_url.startsWith("https://storage.googleapis.com/"))) {
                                    info.user_id = strUserId;
                                    tmpList.add(info);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Entries are added per organizer in the order they were read, so the list
                        // index in later logs does not reset between organizers.
                        mHighlightList.addAll(tmpList);
                        Utils.myLog("getOrganizerHighlightListTask - [%d / %d] [%s] [%d / %d]", nIndex, mUserList.size(),
                                strUserId, task.getResult().getDocuments().size(), tmpList.size());
                        getOrganizerHighlightListTask(nIndex + 1);
                    }
                });
    }

    private void getHighlightListTask() {
        Query docQuery;
        // A collection-group query reads every collection named highlight, whatever its parent
        // document, in one request.
        docQuery = mFirebaseFirestore.collectionGroup("highlight");
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mHighlightList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        HighlightInfo info = doc.toObject(HighlightInfo.class);
                        // Only highlights with a positive story_count are considered, and each
                        // candidate is logged before the URL test.
                        if(info != null && info.story_count > 0) {
                            Utils.myLog("[%s] [%d] [%s]", info.highlight_id, info.story_count, info.highlight_url);
                            if(TextUtils.isEmpty(info.highlight_url) || info.highlight_url.startsWith("https://storage.googleapis.com/")) {
                                // For a document at user_detail/{uid}/highlight/{hid}, the first
                                // getParent() is the highlight collection and the second is the
                                // user document, whose ID becomes user_id. When the second parent
                                // is null, the stored user_id is kept; if that value is empty,
                                // updateHighlightInfoTask logs User ID Not Found.
                                if(doc.getReference().getParent().getParent() != null) {
                                    info.user_id = doc.getReference().getParent().getParent().getId();
                                }
                                mHighlightList.add(info);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mHighlightList.size());
                updateHighlightInfoTask(0);
            }
        });
    }

    private void getStoryListForRecentTask() {
        // The window is two days: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms.
        long min = new Date().getTime() - 2 * 24 * 60 * 60 * 1000L;
        Timestamp start = new Timestamp(new Date(min));
        Query docQuery = mFirebaseFirestore
                .collection("story")
                .whereEqualTo("is_deleted", false)
                .whereGreaterThan("created_at", start)
                .orderBy("created_at", Query.Direction.DESCENDING);
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mStoryList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        StoryInfo info = doc.toObject(StoryInfo.class);
                        // Keeps stories with no thumbnail or with a thumbnail under one fixed
                        // bucket prefix. generateThumbnailForAllMediaTask then processes them as
                        // type story.
                        if(info != null && (TextUtils.isEmpty(info.thumbnail_url)
                                || info.thumbnail_url.startsWith("https://storage.googleapis.com/sample-bucket.example"))) {
                            mStoryList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mStoryList.size());
                generateThumbnailForAllMediaTask("story", 0);
            }
        });
    }

    private void getStoryListForHighlightTask() {
        Query docQuery = mFirebaseFirestore
                .collection("story")
                .whereEqualTo("is_deleted", false)
                .whereGreaterThan("highlight_id", "")
                .orderBy("highlight_id", Query.Direction.DESCENDING);
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mStoryList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        StoryInfo info = doc.toObject(StoryInfo.class);
                        if(info != null && (TextUtils.isEmpty(info.thumbnail_url)
                                || info.thumbnail_url.startsWith("https://storage.googleapis.com/sample-bucket.example"))) {
                            mStoryList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mStoryList.size());
                generateThumbnailForAllMediaTask("story", 0);
            }
        });
    }

    private void getUserStoryListForCountryCodeTask() {
        // Fetches all non-deleted user stories, newest first. The test below selects the ones
        // whose country or continent data needs correcting.
        Query docQuery = mFirebaseFirestore
                .collection("user_story")
                .whereEqualTo("is_deleted", false)
                .orderBy("created_at", Query.Direction.DESCENDING);
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mUserStoryList.clear();
                // Collects distinct owner IDs so that each user is requested only once.
                Set<String> userIdSet = new HashSet<>();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        UserStoryInfo info = doc.toObject(UserStoryInfo.class);
                        // A story is kept when either code is missing, either code is not two
                        // characters long, or the continent is not AS (ignoring case). For
                        // example, country DE with continent EU is kept, while JP with AS is
                        // dropped.
                        if(info != null && (TextUtils.isEmpty(info.country_code)
                                || info.country_code.length() != 2
                                || TextUtils.isEmpty(info.continent_code)
                                || info.continent_code.length() != 2
                                || !info.continent_code.equalsIgnoreCase("AS"))) {
                            Utils.myLog("[%s] [%s] [%s]", info.story_id, info.country_code, info.continent_code);
                            mUserStoryList.add(info);
                            userIdSet.add(info.user_id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mUserStoryList.size());
                // Owners are added exactly when stories are kept, so an empty set means an empty
                // list, and the worker then ends at once.
                if(userIdSet.isEmpty()) {
                    updateCountryCodeForUserStoryTask(0);
                } else {
                    // The worker starts from the callback given to mApp.getUserInfoTask along with
                    // the ID set, so the per-story lookups run only after that call reports back.
                    mApp.getUserInfoTask(userIdSet, () -> updateCountryCodeForUserStoryTask(0));
                }
            }
        });
    }

    private void getUserStoryListForThumbnailTask() {
        Query docQuery = mFirebaseFirestore
                .collection("user_story")
                .whereEqualTo("is_deleted", false)
                .orderBy("created_at", Query.Direction.DESCENDING);
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mUserStoryList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        UserStoryInfo info = doc.toObject(UserStoryInfo.class);
                        // Same thumbnail test as the story loaders: no thumbnail yet, or one under
                        // the fixed bucket prefix.
                        if(info != null && (TextUtils.isEmpty(info.thumbnail_url)
                                || info.thumbnail_url.startsWith("https://storage.googleapis.com/sample-bucket.example"))) {
                            Utils.myLog("[%s] [%s]", info.story_id, info.thumbnail_url);
                            mUserStoryList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mUserStoryList.size());
                generateThumbnailForAllMediaTask("user_story", 0);
            }
        });
    }

    private void getUserStoryListForAudioTask() {
        Query docQuery = mFirebaseFirestore
                .collection("user_story")
                .whereEqualTo("is_deleted", false)
                .orderBy("created_at", Query.Direction.DESCENDING);
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mUserStoryList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        UserStoryInfo info = doc.toObject(UserStoryInfo.class);
                        if(info != null) {
                            // Stories without an audio_id are always kept. A story with an
                            // audio_id is kept only when audio_info exists and its audio_url is
                            // null, empty or under the storage prefix. A story with an audio_id
                            // but no audio_info is dropped.
                            if(TextUtils.isEmpty(info.audio_id)) {
                                mUserStoryList.add(info);
                            } else if(info.audio_info != null) {
                                String strAudioUrl = info.audio_info.get("audio_url");
                                if((strAudioUrl != null) && !TextUtils.isEmpty(strAudioUrl) && !strAudioUrl.startsWith("https://storage.googleapis.com/")) {
                                    continue;
                                }
                                mUserStoryList.add(info);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mUserStoryList.size());
                // Each kept story's ID goes to extractAudioForAllVideosTask, one at a time.
                extractAudioForAllVideosTask(0);
            }
        });
    }

    private void getMediaListTask() {
        // Refills mMediaList with non-deleted media that have no thumbnail or one under the fixed
        // bucket prefix. It replaces the entries seeded in initView and starts no worker, so
        // whichever media worker runs next reads the list as left here.
        Query docQuery = mFirebaseFirestore
                .collection("media")
                .whereEqualTo("is_deleted", false);
        showProgressDialog();
        docQuery.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if(task.isSuccessful()) {
                mMediaList.clear();
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        MediaInfo info = doc.toObject(MediaInfo.class);
                        if(info != null && (TextUtils.isEmpty(info.thumbnail_url)
                                || info.thumbnail_url.startsWith("https://storage.googleapis.com/sample-bucket.example"))) {
                            mMediaList.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Utils.myLog("[%d / %d]", task.getResult().getDocuments().size(), mMediaList.size());
            }
        });
    }

    /**
     * Asks the checkFileExistOnBucket function about one stored file per step, for the list chosen
     * by strType. An unknown type returns at once, without the Done alert and without resetting
     * the button.
     */
    private void checkFileExistOnBucketTask(String strType, int nIndex) {
        int nCount = 0;
        switch(strType) {
            case "user_detail":
                nCount = mUserList.size();
                break;
            case "user_story":
                nCount = mUserStoryList.size();
                break;
            case "media":
                nCount = mMediaList.size();
                break;
            case "story":
                nCount = mStoryList.size();
                break;
            case "audio":
                nCount = mAudioList.size();
                break;
            case "URL":
                nCount = mUrlList.size();
                break;
            default:
                return;
        }

        // The end message reports mUrlList's size as the number of missing files and logs each
        // entry; for type user_detail those entries are user IDs.
        if(nIndex < 0 || nIndex >= nCount) {
            String strLog = String.format(Locale.ENGLISH, "Done! - Not Exist = [%d], [%d]ms", mUrlList.size(),
                    System.currentTimeMillis() - mStartAt);
            for(String url: mUrlList) {
                Utils.myLog("[%s]", url);
            }
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        // isVideo starts as true, so user_story entries are always checked as video. The other
        // types set it from the entry or to false.
        boolean isVideo = true;
        String fileUrl = "";
        switch(strType) {
            case "user_detail":
                fileUrl = mUserList.get(nIndex).profile_photo_url;
                isVideo = false;
                break;
            case "user_story":
                fileUrl = mUserStoryList.get(nIndex).story_url;
                break;
            case "media":
                fileUrl = mMediaList.get(nIndex).media_url;
                isVideo = mMediaList.get(nIndex).is_video;
                break;
            case "story":
                fileUrl = mStoryList.get(nIndex).story_url;
                isVideo = mStoryList.get(nIndex).video_length > 0;
                break;
            case "audio":
                fileUrl = mAudioList.get(nIndex).thumbnail_url;
                isVideo = false;
                break;
            case "URL":
                fileUrl = mUrlList.get(nIndex);
                isVideo = false;
                break;
        }

        Map<String, Object> data = new HashMap<>();
        // The URL is sent after Utils.getUrlDecoded, while the log lines keep the stored form.
        data.put("url", Utils.getUrlDecoded(fileUrl));
        data.put("is_video", isVideo);

        // Effectively final copies are needed because the lambda below cannot capture fileUrl and
        // nCount, which are reassigned above.
        final String finalFileUrl = fileUrl;
        final int finalCount = nCount;
        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        mApp.callFunctionTask("checkFileExistOnBucket", data, (success, object) -> {
            hideLoadingMore();
            // Starts as the Unknown Error line and is replaced only when the call reports success;
            // the reply object is printed as it came back.
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] - Unknown Error", nIndex, finalCount, finalFileUrl);
            if(success) {
                strLog = String.format(Locale.ENGLISH, "[%d / %d] - [%s] - [%s]", nIndex, finalCount, object, finalFileUrl);
                // Only for user_detail does a Boolean false reply record the user's ID as missing;
                // any other reply is just logged.
                if((object instanceof Boolean) && strType.equals("user_detail")) {
                    Utils.myLog("[%d / %d] [%s] [%s] [%s]", nIndex, finalCount, object, mUserList.get(nIndex).user_id, finalFileUrl);
                    if(!((boolean) object)) {
                        mUrlList.add(mUserList.get(nIndex).user_id);
                    }
                }
            }
            addResult(strLog);
            final String finalStrType = strType;
            // The next file is checked after 50 ms, a shorter pause than the 500 ms the other
            // function-calling workers use.
            mRecyclerView.postDelayed(() -> checkFileExistOnBucketTask(finalStrType, nIndex + 1), 50);
        });
    }

    /**
     * Calls generateThumbnailForAllMedia for each entry of the list chosen by strType, pausing 500
     * ms between calls. An unknown type, including "URL", returns without the Done alert.
     */
    private void generateThumbnailForAllMediaTask(String strType, int nIndex) {
        int nCount = 0;
        switch(strType) {
            case "user_detail":
                nCount = mUserList.size();
                break;
            case "user_story":
                nCount = mUserStoryList.size();
                break;
            case "media":
                nCount = mMediaList.size();
                break;
            case "story":
                nCount = mStoryList.size();
                break;
            case "audio":
                nCount = mAudioList.size();
                break;
            default:
                return;
        }

        if(nIndex < 0 || nIndex >= nCount) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        // strUserId carries each entry's own ID: user_id, story_id, media_id or audio_id,
        // depending on the type.
        String strUserId = "";
        String fileUrl = "";
        String thumbnailUrl = "";
        boolean isVideo = true;
        // isOrganizer stays false for every type except user_detail, where it is read from the
        // user entry.
        boolean isOrganizer = false;
        switch(strType) {
            case "user_detail":
                strUserId = mUserList.get(nIndex).user_id;
                fileUrl = mUserList.get(nIndex).profile_photo_url;
                thumbnailUrl = mUserList.get(nIndex).thumbnail_url;
                isOrganizer = mUserList.get(nIndex).is_organizer;
                isVideo = false;
                break;
            case "user_story":
                strUserId = mUserStoryList.get(nIndex).story_id;
                fileUrl = mUserStoryList.get(nIndex).story_url;
                thumbnailUrl = mUserStoryList.get(nIndex).thumbnail_url;
                break;
            case "media":
                strUserId = mMediaList.get(nIndex).media_id;
                fileUrl = mMediaList.get(nIndex).media_url;
                thumbnailUrl = mMediaList.get(nIndex).thumbnail_url;
                isVideo = mMediaList.get(nIndex).is_video;
                break;
            case "story":
                strUserId = mStoryList.get(nIndex).story_id;
                fileUrl = mStoryList.get(nIndex).story_url;
                thumbnailUrl = mStoryList.get(nIndex).thumbnail_url;
                isVideo = mStoryList.get(nIndex).video_length > 0;
                break;
            case "audio":
                strUserId = mAudioList.get(nIndex).audio_id;
                fileUrl = mAudioList.get(nIndex).thumbnail_url;
                thumbnailUrl = mAudioList.get(nIndex).thumbnail_url;
                isVideo = false;
                break;
        }

        // The payload names the collection and entry, sends url and thumbnail_url decoded and
        // orig_url in its stored form, and adds the video and organizer flags.
        Map<String, Object> data = new HashMap<>();
        data.put("collection", strType);
        data.put("id", strUserId);
        data.put("url", Utils.getUrlDecoded(fileUrl));
        data.put("thumbnail_url", Utils.getUrlDecoded(thumbnailUrl));
        data.put("orig_url", fileUrl);
        data.put("is_video", isVideo);
        data.put("is_organizer", isOrganizer);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        final String finalStrUserId = strUserId;
        final int finalCount = nCount;
        mApp.callFunctionTask("generateThumbnailForAllMedia", data, (success, object) -> {
            hideLoadingMore();
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] - Unknown Error", nIndex, finalCount, finalStrUserId);
            // A step counts as a success only when the call succeeded and returned a String. That
            // string then replaces the default Unknown Error line.
            if(success && object instanceof String) {
                strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s]", nIndex, finalCount, object);
            }
            addResult(strLog);
            Utils.myLog(strLog);
            final String finalStrType = strType;
            mRecyclerView.postDelayed(() -> generateThumbnailForAllMediaTask(finalStrType, nIndex + 1), 500);
        });
    }

    private void extractAudioForAllVideosTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mUserStoryList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        // Only the story ID is sent; the function receives no URL from this side.
        String strUserId = mUserStoryList.get(nIndex).story_id;
        Map<String, Object> data = new HashMap<>();
        data.put("id", strUserId);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        mApp.callFunctionTask("extractAudioForAllVideos", data, (success, object) -> {
            hideLoadingMore();
            // Counts are read from the live list on each step rather than captured when the chain
            // starts.
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] - Unknown Error", nIndex, mUserStoryList.size(), strUserId);
            if(success && object instanceof String) {
                strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s]", nIndex, mUserStoryList.size(), object);
            }
            addResult(strLog);
            Utils.myLog(strLog);
            // 500 ms between stories, with the next call made whatever this step's outcome was.
            mRecyclerView.postDelayed(() -> extractAudioForAllVideosTask(nIndex + 1), 500);
        });
    }

    /**
     * Recomputes a highlight's story_count and cover URL from the non-deleted user_story documents
     * that reference its highlight_id. It then writes both values to the highlight document under
     * the owner's user_detail entry.
     */
    private void updateHighlightInfoTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mHighlightList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        final HighlightInfo info = mHighlightList.get(nIndex);

        // The query filters only on highlight_id, not on the owner, and orders newest first, so
        // the first non-empty URLs seen come from the most recent stories.
        Query docQuery = mFirebaseFirestore.collection("user_story")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("highlight_id", info.highlight_id)
                .orderBy("created_at", Query.Direction.DESCENDING);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        docQuery.get().addOnCompleteListener(task -> {
            int nStoryCount = 0;
            String strThumbnailUrl = "";
            String strStoryUrl = "";

            if(task.isSuccessful() && (task.getResult() != null)) {
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    UserStoryInfo storyInfo = null;
                    try {
                        storyInfo = doc.toObject(UserStoryInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(storyInfo != null) {
                        ++nStoryCount;
                        // Each URL is taken from the first story that has one. With three stories,
                        // newest first, whose thumbnails are empty, x and y, strThumbnailUrl
                        // becomes x from the second story, while strStoryUrl comes from the
                        // newest.
                        if(TextUtils.isEmpty(strStoryUrl)) {
                            strStoryUrl = storyInfo.story_url;
                        }
                        if(TextUtils.isEmpty(strThumbnailUrl)) {
                            strThumbnailUrl = storyInfo.thumbnail_url;
                        }
                    }
                }
            }

            // The query has already run when this check is made. A highlight with an empty user_id
            // is logged and skipped, because the document path it would be written to needs the
            // owner's ID.
            if(TextUtils.isEmpty(info.user_id)) {
                hideLoading(task.getException());
                String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [User ID Not Found]", nIndex, mHighlightList.size(), info.highlight_id);
                addResult(strLog);
                mRecyclerView.postDelayed(() -> updateHighlightInfoTask(nIndex + 1), 500);
            } else if(!task.isSuccessful()) {
                hideLoading(task.getException());
                String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [Query Failed]", nIndex, mHighlightList.size(), info.highlight_id);
                addResult(strLog);
                mRecyclerView.postDelayed(() -> updateHighlightInfoTask(nIndex + 1), 500);
            } else {
                Map<String, Object> highlightInfo = new HashMap<>();
                highlightInfo.put("story_count", nStoryCount);
                // The cover falls back to the first story URL when no story has a thumbnail. With
                // zero stories, a count of 0 and an empty URL are written.
                highlightInfo.put("highlight_url", TextUtils.isEmpty(strThumbnailUrl) ? strStoryUrl : strThumbnailUrl);

                Utils.myLog("nStoryCount [%d]", nStoryCount);
                Utils.myLog("strThumbnailUrl [%s]", strThumbnailUrl);
                Utils.myLog("strStoryUrl  [%s]", strStoryUrl);

                // update() does not create documents, so a highlight document that no longer
                // exists makes the write fail. The failure is logged as false and the walk
                // continues.
                mFirebaseFirestore.collection("user_detail")
                        .document(info.user_id)
                        .collection("highlight")
                        .document(info.highlight_id)
                        .update(highlightInfo)
                        .addOnCompleteListener(task1 -> {
                            hideLoading(task1.getException());
                            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s - %s] [%s]", nIndex, mHighlightList.size(),
                                    info.user_id, info.highlight_id, task1.isSuccessful());
                            addResult(strLog);
                            mRecyclerView.postDelayed(() -> updateHighlightInfoTask(nIndex + 1), 500);
                        });
            }
        });
    }

    /**
     * Same recount as updateHighlightInfoTask, applied to the list built per organizer. For each
     * highlight it queries the owner's stories, then writes story_count and highlight_url back to
     * the highlight document.
     */
    private void updateOrganizerHighlightInfoTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mHighlightList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        final HighlightInfo info = mHighlightList.get(nIndex);

        // An empty user_id is skipped before any query. The skip calls the next index directly
        // rather than posting it, so a run of such entries nests calls on the stack.
        if(TextUtils.isEmpty(info.user_id)) {
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [User ID Not Found]", nIndex, mHighlightList.size(), info.highlight_id);
            addResult(strLog);
            updateOrganizerHighlightInfoTask(nIndex + 1);
            return;
        }

        Query docQuery;
        // guest_book is a special highlight ID. Its stories live in user_story, flagged
        // is_guest_book and keyed by organizer_id; any other highlight counts story documents
        // matching both user_id and highlight_id.
        if(info.highlight_id.equals("guest_book")) {
            docQuery = mFirebaseFirestore.collection("user_story")
                    .whereEqualTo("is_deleted", false)
                    .whereEqualTo("is_guest_book", true)
                    .whereEqualTo("organizer_id", info.user_id)
                    .orderBy("created_at", Query.Direction.DESCENDING);
        } else {
            docQuery = mFirebaseFirestore.collection("story")
                    .whereEqualTo("is_deleted", false)
                    .whereEqualTo("user_id", info.user_id)
                    .whereEqualTo("highlight_id", info.highlight_id)
                    .orderBy("created_at", Query.Direction.DESCENDING);
        }

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        docQuery.get().addOnCompleteListener(task -> {
            int nStoryCount = 0;
            String strThumbnailUrl = "";
            String strStoryUrl = "";

            if(task.isSuccessful() && (task.getResult() != null)) {
                for(DocumentSnapshot doc: task.getResult().getDocuments()) {
                    try {
                        // The same guest_book test picks the class to convert each document to,
                        // matching the collection that was queried.
                        if(info.highlight_id.equals("guest_book")) {
                            UserStoryInfo storyInfo = doc.toObject(UserStoryInfo.class);
                            if(storyInfo != null) {
                                ++nStoryCount;
                                if(TextUtils.isEmpty(strStoryUrl)) {
                                    strStoryUrl = storyInfo.story_url;
                                }
                                if(TextUtils.isEmpty(strThumbnailUrl)) {
                                    strThumbnailUrl = storyInfo.thumbnail_url;
                                }
                            }
                        } else {
                            StoryInfo storyInfo = doc.toObject(StoryInfo.class);
                            if(storyInfo != null) {
                                ++nStoryCount;
                                if(TextUtils.isEmpty(strStoryUrl)) {
                                    strStoryUrl = storyInfo.story_url;
                                }
                                if(TextUtils.isEmpty(strThumbnailUrl)) {
                                    strThumbnailUrl = storyInfo.thumbnail_url;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The update runs only when the query succeeded. A failed query is logged and skipped.
            if(!task.isSuccessful()) {
                hideLoading(task.getException());
                String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s] [Query Failed]", nIndex, mHighlightList.size(),
                        info.user_id, info.highlight_id);
                addResult(strLog);
                mRecyclerView.postDelayed(() -> updateOrganizerHighlightInfoTask(nIndex + 1), 500);
                return;
            }
            Map<String, Object> highlightInfo = new HashMap<>();
            highlightInfo.put("story_count", nStoryCount);
            // Same fallback as the other highlight pass: the newest thumbnail if any story had
            // one, otherwise the newest story URL, and empty when there are no stories.
            highlightInfo.put("highlight_url", TextUtils.isEmpty(strThumbnailUrl) ? strStoryUrl : strThumbnailUrl);

            mFirebaseFirestore.collection("user_detail")
                    .document(info.user_id)
                    .collection("highlight")
                    .document(info.highlight_id)
                    .update(highlightInfo)
                    .addOnCompleteListener(task1 -> {
                        hideLoading(task1.getException());
                        // The log line echoes the values written together with the write's success
                        // flag, so a run can be checked from the log alone.
                        String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s] [%s] [%s] [%s]", nIndex, mHighlightList.size(),
                                info.user_id, info.highlight_id, highlightInfo.get("story_count"), highlightInfo.get("highlight_url"), task1.isSuccessful());
                        addResult(strLog);
                        Utils.myLog(strLog);
                        mRecyclerView.postDelayed(() -> updateOrganizerHighlightInfoTask(nIndex + 1), 500);
                    });
        });
    }

    /**
     * Trims the robot suffix from the sender_name of each selected notification and writes the
     * shortened name back to that notification document.
     */
    private void updateUserNotificationInfoTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mNotificationList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        final UserNotificationInfo info = mNotificationList.get(nIndex);
        // Drops the last six characters, the underscore plus five digits that addRobotProfileTask
        // appends; for example name_00012 (10 characters) becomes name.
        final String strSenderName = info.sender_name.substring(0, info.sender_name.length() - 6);
        Map<String, Object> data = new HashMap<>();
        data.put("sender_name", strSenderName);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        mFirebaseFirestore.collection("user_notification")
                .document(info.notification_id)
                .update(data)
                .addOnCompleteListener(task -> {
                    // Hides the progress bar directly instead of through hideLoading; the outcome
                    // appears only as the success flag in the log line.
                    findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);
                    String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s] [%s]", nIndex, mNotificationList.size(),
                            info.notification_id, strSenderName, task.isSuccessful());
                    addResult(strLog);
                    Utils.myLog(strLog);
                    mRecyclerView.postDelayed(() -> updateUserNotificationInfoTask(nIndex + 1), 200);
                });
    }

    /**
     * Trims the six-character suffix from each user_name in mUserList and writes the shorter name
     * to that user's user_detail document, one user per 200 ms.
     */
    private void updateRobotUserInfoTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mUserList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        final UserInfo info = mUserList.get(nIndex);
        // The name is cut the same way as in the notification worker, with the user ID as the
        // document key; for example abc_00003 becomes abc.
        final String strUserName = info.user_name.substring(0, info.user_name.length() - 6);
        Map<String, Object> data = new HashMap<>();
        data.put("user_name", strUserName);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        mFirebaseFirestore.collection("user_detail")
                .document(info.user_id)
                .update(data)
                .addOnCompleteListener(task -> {
                    findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);
                    String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s] [%s]", nIndex, mUserList.size(),
                            info.user_id, strUserName, task.isSuccessful());
                    addResult(strLog);
                    Utils.myLog(strLog);
                    mRecyclerView.postDelayed(() -> updateRobotUserInfoTask(nIndex + 1), 200);
                });
    }

    /**
     * Clears user_location for each user in mUserList, one write per 200 ms, logging each result.
     */
    private void updateUserInfoTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mUserList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        final UserInfo info = mUserList.get(nIndex);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        // Writes an explicit null, so the field stays on the document with a null value rather
        // than being removed.
        mFirebaseFirestore.collection("user_detail")
                .document(info.user_id)
                .update("user_location", null)
                .addOnCompleteListener(task -> {
                    findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);
                    String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s]", nIndex, mUserList.size(),
                            info.user_id, task.isSuccessful());
                    addResult(strLog);
                    Utils.myLog(strLog);
                    mRecyclerView.postDelayed(() -> updateUserInfoTask(nIndex + 1), 200);
                });
    }

    /**
     * Deletes each user_story document in mUserStoryList by story_id. Failures are logged as false
     * and the chain still moves on.
     */
    private void deleteUserStoryInfoTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mUserStoryList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        final UserStoryInfo info = mUserStoryList.get(nIndex);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        mFirebaseFirestore.collection("user_story")
                .document(info.story_id)
                .delete()
                .addOnCompleteListener(task -> {
                    findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);
                    String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s]", nIndex, mUserStoryList.size(),
                            info.story_id, task.isSuccessful());
                    addResult(strLog);
                    Utils.myLog(strLog);
                    mRecyclerView.postDelayed(() -> deleteUserStoryInfoTask(nIndex + 1), 200);
                });
    }

    /**
     * Deletes each notification document in mNotificationList by notification_id, one per 200 ms.
     */
    private void deleteUserNotificationInfoTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mNotificationList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        final UserNotificationInfo info = mNotificationList.get(nIndex);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        mFirebaseFirestore.collection("user_notification")
                .document(info.notification_id)
                .delete()
                .addOnCompleteListener(task -> {
                    findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);
                    String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s]", nIndex, mNotificationList.size(),
                            info.notification_id, task.isSuccessful());
                    addResult(strLog);
                    Utils.myLog(strLog);
                    mRecyclerView.postDelayed(() -> deleteUserNotificationInfoTask(nIndex + 1), 200);
                });
    }

    /**
     * Calls setUsedAtNull with each sale's ID, one sale per 500 ms.
     */
    private void setUsedAtNullForSaleInfoTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mSaleList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        final SaleInfo info = mSaleList.get(nIndex);

        Map<String, Object> data = new HashMap<>();
        data.put("sale_id", info.sale_id);

        // There is no progress bar and no success test here: the log shows whatever object came
        // back, null included, and the chain continues either way.
        mApp.callFunctionTask("setUsedAtNull", data, (success, object) -> {
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s]", nIndex, mSaleList.size(),
                    info.sale_id, object);
            addResult(strLog);
            mRecyclerView.postDelayed(() -> setUsedAtNullForSaleInfoTask(nIndex + 1), 500);
        });
    }

    /**
     * Sets is_from_user on every audio document and fills category only where it is empty.
     */
    private void updateAudioInfoTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mAudioList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        final AudioInfo info = mAudioList.get(nIndex);
        Utils.myLog("audio_id = [%s], category = [%s]", info.audio_id, info.category);

        Map<String, Object> data = new HashMap<>();
        // An ID with either of the two listed prefixes is marked as not from a user; any other ID
        // is marked as from a user. This field is written on every step.
        if(info.audio_id.startsWith("Spotify_") || info.audio_id.startsWith("Original_")) {
            data.put("is_from_user", false);
        } else {
            data.put("is_from_user", true);
        }

        // An existing category is never overwritten. For an empty one, the first prefix maps to
        // Trending, Original_ maps to AudioFromVideo and anything else to Mixed; for example
        // Original_42 with no category gets is_from_user false and AudioFromVideo.
        if(TextUtils.isEmpty(info.category)) {
            if(info.audio_id.startsWith("Spotify_")) {
                data.put("category", "Trending");
            } else {
                if(info.audio_id.startsWith("Original_")) {
                    data.put("category", "AudioFromVideo");
                } else {
                    data.put("category", "Mixed");
                }
            }
        }

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        mFirebaseFirestore.collection("audio").document(info.audio_id).update(data)
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());
                    String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s]", nIndex, mAudioList.size(),
                            info.audio_id, task.isSuccessful());
                    addResult(strLog);
                    mRecyclerView.postDelayed(() -> updateAudioInfoTask(nIndex + 1), 500);
                });
    }

    /**
     * Calls resizeAllVideos for each entry of the media, story or user_story list. Any other type
     * returns without the Done alert.
     */
    private void resizeAllVideos(String strType, int nIndex) {
        int nCount = 0;
        switch(strType) {
            case "media":
                nCount = mMediaList.size();
                break;
            case "story":
                nCount = mStoryList.size();
                break;
            case "user_story":
                nCount = mUserStoryList.size();
                break;
            default:
                return;
        }

        if(nIndex < 0 || nIndex >= nCount) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        String strId = "";
        String strVideoUrl = "";
        String strThumbnailUrl = "";
        switch(strType) {
            case "media":
                strId = mMediaList.get(nIndex).media_id;
                strVideoUrl = mMediaList.get(nIndex).media_url;
                strThumbnailUrl = mMediaList.get(nIndex).thumbnail_url;
                break;
            case "story":
                strId = mStoryList.get(nIndex).story_id;
                strVideoUrl = mStoryList.get(nIndex).story_url;
                strThumbnailUrl = mStoryList.get(nIndex).thumbnail_url;
                break;
            case "user_story":
                strId = mUserStoryList.get(nIndex).story_id;
                strVideoUrl = mUserStoryList.get(nIndex).story_url;
                strThumbnailUrl = mUserStoryList.get(nIndex).thumbnail_url;
                break;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("collection", strType);
        data.put("id", strId);
        // The video URL is sent decoded, while thumbnail_url goes in its stored form.
        data.put("video_url", Utils.getUrlDecoded(strVideoUrl));
        data.put("thumbnail_url", strThumbnailUrl);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        final int finalCount = nCount;
        final String finalId = strId;
        mApp.callFunctionTask("resizeAllVideos", data, (success, object) -> {
            hideLoadingMore();
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] - Unknown Error", nIndex, finalCount, finalId);
            if(success && object instanceof String) {
                strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s]", nIndex, finalCount, object);
            }
            addResult(strLog);
            Utils.myLog(strLog);
            mRecyclerView.postDelayed(() -> resizeAllVideos(strType, nIndex + 1), 500);
        });
    }

    /**
     * Calls generateSignedUrlForAllThumbnailURL with each entry's thumbnail URL, decoded, plus the
     * organizer flag, which only user_detail entries can set.
     */
    private void generateSignedUrlFromImageTask(String strType, int nIndex) {
        int nCount = 0;
        switch(strType) {
            case "user_detail":
                nCount = mUserList.size();
                break;
            case "user_story":
                nCount = mUserStoryList.size();
                break;
            case "media":
                nCount = mMediaList.size();
                break;
            case "story":
                nCount = mStoryList.size();
                break;
            case "audio":
                nCount = mAudioList.size();
                break;
            default:
                return;
        }

        if(nIndex < 0 || nIndex >= nCount) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        String strId = "";
        String strThumbnailUrl = "";
        boolean isOrganizer = false;
        switch(strType) {
            case "user_detail":
                strId = mUserList.get(nIndex).user_id;
                strThumbnailUrl = mUserList.get(nIndex).thumbnail_url;
                isOrganizer = mUserList.get(nIndex).is_organizer;
                break;
            case "user_story":
                strId = mUserStoryList.get(nIndex).story_id;
                strThumbnailUrl = mUserStoryList.get(nIndex).thumbnail_url;
                break;
            case "media":
                strId = mMediaList.get(nIndex).media_id;
                strThumbnailUrl = mMediaList.get(nIndex).thumbnail_url;
                break;
            case "story":
                strId = mStoryList.get(nIndex).story_id;
                strThumbnailUrl = mStoryList.get(nIndex).thumbnail_url;
                break;
            // Types with no case here return before any call, leaving the button label unchanged.
            default:
                return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("collection", strType);
        data.put("id", strId);
        data.put("url", Utils.getUrlDecoded(strThumbnailUrl));
        data.put("is_organizer", isOrganizer);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        final int finalCount = nCount;
        final String finalId = strId;
        mApp.callFunctionTask("generateSignedUrlForAllThumbnailURL", data, (success, object) -> {
            hideLoadingMore();
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] - Unknown Error", nIndex, finalCount, finalId);
            if(success && object instanceof String) {
                strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s]", nIndex, finalCount, object);
            }
            addResult(strLog);
            Utils.myLog(strLog);
            mRecyclerView.postDelayed(() -> generateSignedUrlFromImageTask(strType, nIndex + 1), 500);
        });
    }

    /**
     * Calls generateSignedUrlForAllMediaURL with each entry's main file URL, using the same field
     * and video-flag choices as checkFileExistOnBucketTask.
     */
    private void generateSignedUrlForAllMediaURLTask(String strType, int nIndex) {
        int nCount = 0;
        switch(strType) {
            case "user_detail":
                nCount = mUserList.size();
                break;
            case "user_story":
                nCount = mUserStoryList.size();
                break;
            case "media":
                nCount = mMediaList.size();
                break;
            case "story":
                nCount = mStoryList.size();
                break;
            case "audio":
                nCount = mAudioList.size();
                break;
            default:
                return;
        }

        if(nIndex < 0 || nIndex >= nCount) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        String strId = "";
        String strFileUrl = "";
        boolean isVideo = true;
        switch(strType) {
            case "user_detail":
                strId = mUserList.get(nIndex).user_id;
                strFileUrl = mUserList.get(nIndex).profile_photo_url;
                isVideo = false;
                break;
            case "user_story":
                strId = mUserStoryList.get(nIndex).story_id;
                strFileUrl = mUserStoryList.get(nIndex).story_url;
                break;
            case "media":
                strId = mMediaList.get(nIndex).media_id;
                strFileUrl = mMediaList.get(nIndex).media_url;
                isVideo = mMediaList.get(nIndex).is_video;
                break;
            case "story":
                strId = mStoryList.get(nIndex).story_id;
                strFileUrl = mStoryList.get(nIndex).story_url;
                isVideo = mStoryList.get(nIndex).video_length > 0;
                break;
            case "audio":
                strId = mAudioList.get(nIndex).audio_id;
                strFileUrl = mAudioList.get(nIndex).thumbnail_url;
                isVideo = false;
                break;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("collection", strType);
        data.put("id", strId);
        data.put("url", Utils.getUrlDecoded(strFileUrl));
        data.put("is_video", isVideo);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        final int finalCount = nCount;
        final String finalId = strId;
        // Every step is followed by the next after 500 ms, so the chain reaches Done even when
        // individual calls fail.
        mApp.callFunctionTask("generateSignedUrlForAllMediaURL", data, (success, object) -> {
            hideLoadingMore();
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] - Unknown Error", nIndex, finalCount, finalId);
            if(success && object instanceof String) {
                strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s]", nIndex, finalCount, object);
            }
            addResult(strLog);
            Utils.myLog(strLog);
            mRecyclerView.postDelayed(() -> generateSignedUrlForAllMediaURLTask(strType, nIndex + 1), 500);
        });
    }

    /**
     * Same per-type URL choice as the signed-URL worker, but calls generateDownloadUrlForAllMedia.
     */
    private void generateDownloadUrlForAllMediaURLTask(String strType, int nIndex) {
        int nCount = 0;
        switch(strType) {
            case "user_detail":
                nCount = mUserList.size();
                break;
            case "user_story":
                nCount = mUserStoryList.size();
                break;
            case "media":
                nCount = mMediaList.size();
                break;
            case "story":
                nCount = mStoryList.size();
                break;
            case "audio":
                nCount = mAudioList.size();
                break;
            default:
                return;
        }

        if(nIndex < 0 || nIndex >= nCount) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        String strId = "";
        String strFileUrl = "";
        boolean isVideo = true;
        switch(strType) {
            case "user_detail":
                strId = mUserList.get(nIndex).user_id;
                strFileUrl = mUserList.get(nIndex).profile_photo_url;
                isVideo = false;
                break;
            case "user_story":
                strId = mUserStoryList.get(nIndex).story_id;
                strFileUrl = mUserStoryList.get(nIndex).story_url;
                break;
            case "media":
                strId = mMediaList.get(nIndex).media_id;
                strFileUrl = mMediaList.get(nIndex).media_url;
                isVideo = mMediaList.get(nIndex).is_video;
                break;
            case "story":
                strId = mStoryList.get(nIndex).story_id;
                strFileUrl = mStoryList.get(nIndex).story_url;
                isVideo = mStoryList.get(nIndex).video_length > 0;
                break;
            case "audio":
                strId = mAudioList.get(nIndex).audio_id;
                strFileUrl = mAudioList.get(nIndex).thumbnail_url;
                isVideo = false;
                break;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("collection", strType);
        data.put("id", strId);
        data.put("url", Utils.getUrlDecoded(strFileUrl));
        data.put("is_video", isVideo);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        final int finalCount = nCount;
        final String finalId = strId;
        mApp.callFunctionTask("generateDownloadUrlForAllMedia", data, (success, object) -> {
            hideLoadingMore();
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] - Unknown Error", nIndex, finalCount, finalId);
            if(success && object instanceof String) {
                strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s]", nIndex, finalCount, object);
            }
            // The raw reply is logged through String.valueOf, so a null reply prints as null
            // instead of throwing.
            Utils.myLog(String.valueOf(object));
            addResult(strLog);
            mRecyclerView.postDelayed(() -> generateDownloadUrlForAllMediaURLTask(strType, nIndex + 1), 500);
        });
    }

    /**
     * Compares each story's stored country_code with the code CountryUtils derives for the story's
     * owner, and asks setContinentCodeForUserStory to apply the owner's code where they differ.
     */
    private void updateCountryCodeForUserStoryTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mUserStoryList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        UserStoryInfo info = mUserStoryList.get(nIndex);

        String strOrig = info.country_code;
        String strUser = CountryUtils.getCountryCodeFromUserInfo(this, info.user_id);
        Utils.myLog("storyId = [%s], userId = [%s] CountryCode = [%s]", info.story_id, info.user_id, strUser);

        // The undefined result (any case) and an exact match both skip to the next index with no
        // delay. The match is case-sensitive, so a stored de against DE still leads to a call.
        if(strUser.equalsIgnoreCase("undefined") || strUser.equals(info.country_code)) {
            updateCountryCodeForUserStoryTask(nIndex + 1);
            return;
        }

        Utils.myLog("Orig = [%s], from user = [%s]", strOrig, strUser);

        // Only the story ID and the owner's code are sent.
        Map<String, Object> data = new HashMap<>();
        data.put("id", info.story_id);
        data.put("country_code", strUser);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        mApp.callFunctionTask("setContinentCodeForUserStory", data, (success, object) -> {
            hideLoadingMore();
            // The failure line reads the story again from the list by index instead of using the
            // local info.
            String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] - Unknown Error", nIndex, mUserStoryList.size(), mUserStoryList.get(nIndex).story_id);
            if(success && object instanceof String) {
                strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s]", nIndex, mUserStoryList.size(), data.get("country_code"), object);
            }
            addResult(strLog);
            Utils.myLog(strLog);
            mRecyclerView.postDelayed(() -> updateCountryCodeForUserStoryTask(nIndex + 1), 500);
        });
    }

    /**
     * Uploads robot profile photos numbered 1 to 159 from the device's Download/Women or
     * Download/Men folder into RobotUsers/Women or RobotUsers/Men. An index of 0 ends the chain at
     * once, so it must start at 1.
     */
    private void uploadRobotProfileTask(int nIndex, boolean isWoman) {
        if(nIndex <= 0 || nIndex > 159) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        // For a woman at index 7, the file name is Woman_00007.jpg, read from Download/Women under
        // the external storage root.
        String strFileName = String.format(Locale.ENGLISH, "%s_%05d.jpg", isWoman ? "Woman" : "Man", nIndex);
        String strFolder = String.format(Locale.ENGLISH, "RobotUsers/%s", isWoman ? "Women" : "Men");
        File file = new File(String.format(Locale.ENGLISH, "%s/Download/%s/%s",
                    Environment.getExternalStorageDirectory().getAbsolutePath(),
                    isWoman ? "Women" : "Men",
                    strFileName));

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        Uri uri = Uri.fromFile(file);
        // The next upload is posted first, but with a 200 ms delay, so this step's log line is
        // added before it runs. The log shows true when a non-empty download URL came back.
        mApp.uploadFileTask(strFolder, strFileName, uri, strDownloadUrl -> {
            findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);
            mRecyclerView.postDelayed(() -> uploadRobotProfileTask(nIndex + 1, isWoman), 200);
            String strLog = String.format(Locale.ENGLISH, "[%d / 500], [%s]", nIndex, !TextUtils.isEmpty(strDownloadUrl));
            addResult(strLog);
            Utils.myLog("[%d / 500], [%s],", nIndex, strDownloadUrl);
        });
    }

    /**
     * Creates robot accounts for indices 0 to 499 through the addRobotUser function. The name and
     * photo URL at nIndex come from the RobotUsers arrays for the chosen gender, so those arrays
     * need entries up to index 499.
     */
    private void addRobotProfileTask(int nIndex, boolean isWoman) {
        if(nIndex < 0 || nIndex >= 500) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        String strUserName;
        if(isWoman) {
            strUserName = RobotUsers.WOMAN_USER_NAMES[nIndex];
        } else {
            strUserName = RobotUsers.MAN_USER_NAMES[nIndex];
        }

        // IDs, user names and emails use nIndex + 1 padded to five digits. Index 11 in the woman
        // list gives robot_woman_00012 and, for a name Abc, the user name abc_00012; these are the
        // suffixes the trimming workers later strip.
        String strUserId = String.format(Locale.ENGLISH, "robot_%s_%05d", isWoman ? "woman" : "man", nIndex + 1);
        String strName = strUserName;
        String strSurname = strUserName;
        // A random password, so that no one can log in to a robot account.
        String strPassword = UUID.randomUUID().toString();
        String strUserName1 = String.format(Locale.ENGLISH, "%s_%05d", strUserName.toLowerCase(), nIndex + 1);
        String strEmail = String.format(Locale.ENGLISH, "robot_%s_%05d@sample-app.example", isWoman ? "woman" : "man", nIndex + 1);
        // Year 1980–1999, month 1–11 and day 1–27, each from its own Random. Capping the day at 27
        // means the date exists in every month.
        String strBirthday = String.format(Locale.ENGLISH, "%04d-%02d-%02d", new Random().nextInt(20) + 1980,
                                new Random().nextInt(11) + 1, new Random().nextInt(27) + 1);
        // 2 for the woman list and 1 for the man list.
        int nGender = isWoman ? 2 : 1;
        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);

        Map<String, Object> data = new HashMap<>();
        data.put("user_id", strUserId);
        data.put("user_name", strUserName1.toLowerCase());
        data.put("email", strEmail);
        data.put("name", strName);
        data.put("surname", strSurname);
        data.put("password", strPassword);
        data.put("birthday", strBirthday);
        data.put("gender", nGender);
        data.put("profile_photo_url", isWoman ? RobotUsers.WOMAN_PROFILE_URLS[nIndex] : RobotUsers.MAN_PROFILE_URLS[nIndex]);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        // One account per 500 ms. A failed call logs Unknown Error, and the chain still moves on
        // to the next index.
        mApp.callFunctionTask("addRobotUser", data, (success, object) -> {
            hideLoadingMore();
            String strLog = String.format(Locale.ENGLISH, "[%d / 500] [%s] - Unknown Error", nIndex, strUserId);
            if(success && object instanceof String) {
                strLog = String.format(Locale.ENGLISH, "[%d / 500] [%s, %s] [%s]", nIndex, strUserId, strUserName1, object);
            }
            addResult(strLog);
            Utils.myLog(strLog);
            mRecyclerView.postDelayed(() -> addRobotProfileTask(nIndex + 1, isWoman), 500);
        });
    }

    /**
     * Copies each entry's created_at into bought_at on the media document whose ID is the entry's
     * event_id. With mMediaList as seeded in initView, that is one document per global event-map
     * entry.
     */
    private void updateBoughtAtTask(int nIndex) {
        if(nIndex < 0 || nIndex >= mMediaList.size()) {
            String strLog = String.format(Locale.ENGLISH, "Done! - [%d]ms", System.currentTimeMillis() - mStartAt);
            addResult(strLog);
            showAlertDialog(strLog);
            setTextOnView(R.id.btnStart, "Start");
            return;
        }

        MediaInfo info = mMediaList.get(nIndex);

        Map<String, Object> data = new HashMap<>();
        data.put("bought_at", info.created_at);

        findViewById(R.id.progressBarLoadingMore).setVisibility(View.VISIBLE);
        mFirebaseFirestore.collection("media")
                .document(info.event_id)
                .update(data)
                .addOnCompleteListener(task -> {
                    findViewById(R.id.progressBarLoadingMore).setVisibility(View.GONE);
                    String strLog = String.format(Locale.ENGLISH, "[%d / %d] [%s] [%s]", nIndex, mMediaList.size(),
                            info.event_id, task.isSuccessful());
                    addResult(strLog);
                    Utils.myLog(strLog);
                    mRecyclerView.postDelayed(() -> updateBoughtAtTask(nIndex + 1), 200);
                });
    }

    /**
     * Shows each string in mResultList as one row of row_my_test. It keeps no state of its own and
     * depends on the outer class's notify calls to redraw.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_my_test, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Position always lies within the list's current size, because getItemCount reports
            // the same list.
            holder.txtResult.setText(mResultList.get(position));
        }

        @Override
        public int getItemCount() {
            return mResultList.size();
        }

        /**
         * Keeps the row's text view lookup, so binding does not search the view tree each time.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtResult;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                txtResult = itemView.findViewById(R.id.txtResult);
            }
        }
    }
}
