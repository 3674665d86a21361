/*
 * Shows the signed-in user's profile, runs a three-step coin-count animation with confetti, and
 * lists users to follow. Suggested users load from Firestore at start. If the user agrees to
 * contact access and the permission is held, device contacts are matched against stored users, and
 * matches go to the top of the list. Follow taps change Global.myFollowInfo at once and collect
 * IDs in two pending lists. activityFinish sends those lists in one cloud function call;
 * mAnimationIdx and onAnimationEnd drive the animation steps.
 */
package com.branofen.android.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyRequestPermissionsResultListener;
import com.branofen.android.structures.UserInfo;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class WelcomeActivity extends BaseActivity implements MyRequestPermissionsResultListener, Animation.AnimationListener {

    /**
     * Rows are bound from mUserList and Global.myFollowInfo, so notifyDataSetChanged must follow a
     * change to either.
     */
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Suggested users are appended at the end, while contact matches are inserted at index 0.
     */
    private List<UserInfo> mUserList = new ArrayList<>();
    /**
     * IDs followed or requested during this session and not yet sent. setFollow keeps an ID out of
     * this list while it is in mUnFollowList, and the reverse.
     */
    private List<String> mFollowingList = new ArrayList<>();
    /**
     * IDs unfollowed or un-requested during this session, sent together with mFollowingList by
     * followBulkTask.
     */
    private List<String> mUnFollowList = new ArrayList<>();
    /**
     * Next coin animation step: 0 shrinks and fades, 1 grows to 1.5x showing "100", 2 settles back
     * to 1.0. Each startAnimation call raises it by one, and onAnimationEnd continues only while
     * it is below 3.
     */
    private int mAnimationIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        commonInit();
    }

    @Override
    public void initView() {
        showImage(Global.myInfo.profile_photo_url, R.id.imgProfile, true);
        setTextOnView(R.id.txtUserName, Global.myInfo.user_name);

        mRecyclerView.setAdapter(mAdapter);
        // Registers this activity so the READ_CONTACTS request result reaches
        // onMyRequestPermissionsResult.
        setMyRequestPermissionsResultListener(this);
        // On the positive choice with permission already held, contacts are read and the animation
        // starts at once. If checkPermissions has to ask, it returns false, and the animation
        // starts from onMyRequestPermissionsResult instead. The negative choice only starts the
        // animation.
        showConfirmDialog(R.string.confirm_access_contact_list, (dialog, which) -> {
            if (checkPermissions()) {
                try {
                    readContactList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startAnimation();
            }
        }, (dialog, which) -> startAnimation());

        // Suggested users load while the dialog is open, whatever the user chooses.
        getUserListTask();
    }

    /**
     * Gathers every phone number and email of every contact into sets, so repeats across contacts
     * collapse to one value, then passes both sets to the search. The phone and email queries run
     * once per contact.
     */
    private void readContactList() {
        HashSet<String> phoneNumbers = new HashSet<>(); //번호나 email이 같은 사람들을 제거하기 위해
        HashSet<String> emailAddresses = new HashSet<>();
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // A null or empty contacts cursor skips the loop. The search is still called, but it
        // returns at once on two empty sets.
        if (cur != null && (cur.getCount() > 0)) {
            while (cur.moveToNext()) {
                // The contact's _ID is the selection argument that ties its phone and email rows
                // to it.
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                //phone
                Cursor pCur = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                if (pCur != null) {
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Keeps only digits and '+', e.g. "+49 (151) 234-5" becomes "+491512345",
                        // so formatting differences don't split one number into several set
                        // entries.
                        phoneNo = phoneNo.replaceAll("[^0-9+]", "");
                        // Numbers without a leading '+' get "+49" in place of a leading 0. For
                        // example, "01512345" is matched as "+491512345", the stored form.
                        if (phoneNo.startsWith("+")) phoneNumbers.add(phoneNo);
                        else phoneNumbers.add("+49" + phoneNo.replaceFirst("^0", "")); //예외 처리: +가 없는 경우 독일을 추가
                    }
                    pCur.close();
                }

                //email
                Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                if (emails != null) {
                    while (emails.moveToNext()) {
                        // Emails are kept as stored in the contact, with no case change. whereIn
                        // matches them exactly against the email field.
                        String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        emailAddresses.add(email);
                    }
                    emails.close();
                }
            }
        }
        if (cur != null) cur.close();
        // Called on the same thread that read the contacts, after all cursors are closed.
        searchUserInContactListTask(phoneNumbers, emailAddresses);
    }

    /**
     * Toggles one user: a pending request is cancelled, a follow is undone, otherwise the user is
     * followed, or requested if private. Only local state changes here; the server learns of it
     * when followBulkTask runs on finish.
     */
    private void setFollow(UserInfo user) {
        String HostId = user.user_id;
        if (Global.myFollowInfo.requested_list.contains(HostId)) {
            Global.myFollowInfo.requested_list.remove(HostId);
            mUnFollowList.add(HostId); //언팔 목록에 추가
            mFollowingList.remove(HostId);
        } else if (Global.myFollowInfo.following_list.contains(HostId)) {
            Global.myFollowInfo.following_list.remove(HostId);
            mUnFollowList.add(HostId); //언팔 목록에 추가
            mFollowingList.remove(HostId);
        } else {
            // Daily cap counts today's follows plus this session's pending ones. With 95 today and
            // 5 pending, 95 + 5 = 100 blocks a sixth follow. Unfollows free a slot only by
            // removing the ID from mFollowingList.
            if (Utils.getTodayFollowingCount() + mFollowingList.size() >= 100) {
                showToast(R.string.alert_max_follow_user_per_day);
                return;
            }

            // Private accounts go to requested_list, public ones straight to following_list. Both
            // count as pending follows.
            if (user.is_private) Global.myFollowInfo.requested_list.add(HostId);
            else Global.myFollowInfo.following_list.add(HostId);

            mFollowingList.add(HostId);
            // Following again cancels a pending unfollow of the same ID, so the server isn't sent
            // both.
            mUnFollowList.remove(HostId);
        }

        // Recomputed from following_list only, so pending requests don't raise following_count.
        Global.myInfo.following_count = Global.myFollowInfo.following_list.size();
        // Every row is rebound because each button's state is read from Global.myFollowInfo.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when READ_CONTACTS is held, or below API 23 where it is granted at install.
     * Otherwise it starts a request and returns false, and the outcome arrives asynchronously.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) { //checking runtime permission: 런타임퍼미션 체크
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1005 must match the check in onMyRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1005);
                return false;
            }
        }
        return true;
    }

    private void celebrate() {
        // Particles stream at 300 per second for 3000 ms, each living 2000 ms. They start from a
        // band just above the view that reaches 50 px beyond each side of its current width.
        KonfettiView viewKonfetti = findViewById(R.id.konfettiView);
        viewKonfetti.build()
                .addColors(Color.RED, Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 500.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, viewKonfetti.getWidth() + 50f, -50f, -50f)
                .streamFor(300, 3000L);
    }

    /**
     * Starts the step for mAnimationIdx. setFillAfter keeps each end state, so the steps chain
     * 1.0→0.1, 0.1→1.5, 1.5→1.0. Each set reports to this activity, so its end triggers the next
     * step.
     */
    private void startAnimation() {
        AnimationSet animSet = new AnimationSet(true);
        if (mAnimationIdx == 0) {
            // Confetti fires only with the first step.
            celebrate();
            ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(1000);
            AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.1f);
            alphaAnim.setDuration(1000);
            animSet.addAnimation(scaleAnim);
            animSet.addAnimation(alphaAnim);
            animSet.setFillAfter(true);
            animSet.setAnimationListener(this);
            findViewById(R.id.txtCoinCount).startAnimation(animSet);
        } else if (mAnimationIdx == 1) {
            ScaleAnimation scaleAnim = new ScaleAnimation(0.1f, 1.5f, 0.1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(500);
            AlphaAnimation alphaAnim = new AlphaAnimation(0.1f, 1.0f);
            alphaAnim.setDuration(500);
            animSet.addAnimation(scaleAnim);
            animSet.addAnimation(alphaAnim);
            animSet.setFillAfter(true);
            animSet.setAnimationListener(this);
            ((TextView) findViewById(R.id.txtCoinCount)).setText("100");
            findViewById(R.id.txtCoinCount).startAnimation(animSet);
        } else if (mAnimationIdx == 2) {
            ScaleAnimation scaleAnim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(1000);
            animSet.addAnimation(scaleAnim);
            animSet.setFillAfter(true);
            animSet.setAnimationListener(this);
            findViewById(R.id.txtCoinCount).startAnimation(animSet);
        }

        // Raised even when mAnimationIdx is already 3 or more, so extra calls start no animation.
        mAnimationIdx++;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // After the third step ends, mAnimationIdx is 3 and the chain stops.
        if (mAnimationIdx < 3) startAnimation();
    }

    /***********************************************************************************************
     * overriding method
     **********************************************************************************************/

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void activityFinish() {
        // Pending follow changes are handed to the cloud function before finishing. No result is
        // awaited.
        followBulkTask(); //처리하고 종료
        finish();
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean success) {
        // The animation starts whether or not access was granted. Contacts are read only on
        // success.
        if (requestCode == 1005) {
            startAnimation();
            if (success) {
                try {
                    readContactList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /***********************************************************************************************
     * Firestore /Backends
     **********************************************************************************************/
    //서버에 한번에 Follow/Unfollow bulk update
    private void followBulkTask() {
        // Nothing is sent when not logged in or when no follow change is pending.
        if (!isLoggedIn(true)) return;
        if (mFollowingList.isEmpty() && mUnFollowList.isEmpty()) return;

        // Sends both pending lists in one call, so a session of many taps is a single request.
        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);
        data.put("following_list", mFollowingList);
        data.put("unfollow_list", mUnFollowList);
        mApp.callFunctionTask("followUserBulk", data, null);
    }

    /**
     * Splits the values into whereIn queries of at most 10 each, one set for phone and one for
     * email, each also filtering out deleted users. For example, 23 numbers give batches of 10, 10
     * and 3, three tasks. The results are handled once all queries complete.
     */
    private void searchUserInContactListTask(HashSet<String> phoneNumbers, HashSet<String> emailAddresses) {
        if (phoneNumbers.isEmpty() && emailAddresses.isEmpty()) return;
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }
        // The loading indicator is hidden in the completion listener, which is given any combined
        // error.
        showLoadingMore();

        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        List<String> subList = new ArrayList<>();

        // whereIn queries are sent in batches of 10 values
        for (String phoneNumber : phoneNumbers) {
            subList.add(phoneNumber);
            if (subList.size() == 10) {
                tasks.add(mFirebaseFirestore.collection("user_detail")
                        .whereEqualTo("is_deleted", false)
                        .whereIn("phone", subList)
                        .get());
                subList.clear();
            }
        }
        // Sends the final partial batch, if any.
        if (subList.size() > 0) {
            tasks.add(mFirebaseFirestore.collection("user_detail")
                    .whereEqualTo("is_deleted", false)
                    .whereIn("phone", subList)
                    .get());
        }

        // The shared list is emptied so email batches don't start with leftover phone values.
        subList.clear();
        for (String email : emailAddresses) {
            subList.add(email);
            if (subList.size() == 10) {
                tasks.add(mFirebaseFirestore.collection("user_detail")
                        .whereEqualTo("is_deleted", false)
                        .whereIn("email", subList)
                        .get());
                subList.clear();
            }
        }
        if (subList.size() > 0) {
            tasks.add(mFirebaseFirestore.collection("user_detail")
                    .whereEqualTo("is_deleted", false)
                    .whereIn("email", subList)
                    .get());
        }

        // When the phone and email sets give no batch, no task is built and no listener runs.
        if (tasks.size() > 0) {
            // whenAllComplete finishes after every query ends, failed or not. A failed query's
            // getResult throws inside the try, so that batch is logged and skipped while the
            // others are still used.
            Tasks.whenAllComplete(tasks).addOnCompleteListener(task -> {
                hideLoading(task.getException());

                // A user matched by both phone and email is added once and notified once.
                HashSet<String> userIds = new HashSet<>(); //친구들에게 알림 보내기 위해서
                if (task.isSuccessful() && task.getResult() != null) {
                    for (Task<?> queryTask : task.getResult()) {
                        try {
                            QuerySnapshot snapshot = (QuerySnapshot) queryTask.getResult();
                            if (snapshot == null) continue;
                            for (DocumentSnapshot doc : snapshot.getDocuments()) {
                                UserInfo user = doc.toObject(UserInfo.class);
                                if (user == null) continue;
                                if (isMe(user.user_id)) continue;
                                // Remove then put replaces any older cached entry with the fresh
                                // one, and saveUserMap persists it.
                                Global.userMap.remove(user.user_id);
                                Global.userMap.put(user.user_id, user);
                                // Contact matches are inserted at the front so they appear above
                                // the suggested users, once even if matched by both phone and email.
                                if (userIds.add(user.user_id)) mUserList.add(0, user); //맨 위에 붙여 놓아야 함
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs even if every query failed, so the cache is saved and the list refreshed in
                // any case.
                PaperUtils.saveUserMap();
                mAdapter.notifyDataSetChanged();

                // The notifyFriendRegister function is called only when at least one other user
                // matched.
                if (userIds.size() > 0) { //친구들에게 알림 보내기
                    Map<String, Object> data = new HashMap<>();
                    data.put("user_id", Global.myId);
                    data.put("user_list", new ArrayList<>(userIds));
                    mApp.callFunctionTask("notifyFriendRegister", data, null);
                }
            });
        }
    }

    /**
     * Fetches two top-10 lists in parallel: organizers by event_count and non-organizers by
     * user_story_count, both descending. Results come back in task order, so organizers are
     * appended first, up to 20 rows minus the user's own.
     */
    private void getUserListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        Query query1 = mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_organizer", true)
                .orderBy("event_count", Query.Direction.DESCENDING)
                .limit(10);
        Query query2 = mFirebaseFirestore.collection("user_detail")
                .whereEqualTo("is_organizer", false)
                .orderBy("user_story_count", Query.Direction.DESCENDING)
                .limit(10);

        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        tasks.add(query1.get());
        tasks.add(query2.get());
        Tasks.whenAllComplete(tasks).addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if (task.isSuccessful() && task.getResult() != null) {
                for (Task<?> queryTask : task.getResult()) {
                    try {
                        QuerySnapshot snapshot = (QuerySnapshot) queryTask.getResult();
                        if (snapshot == null) continue;
                        for (DocumentSnapshot doc : snapshot.getDocuments()) {
                            UserInfo user = doc.toObject(UserInfo.class);
                            // The user's own account is left out of the suggestions.
                            if (user == null || isMe(user.user_id)) continue;
                            Global.userMap.remove(user.user_id); //이미 있을수 있으므로
                            Global.userMap.put(user.user_id, user);
                            mUserList.add(user);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            PaperUtils.saveUserMap();
            mAdapter.notifyDataSetChanged();
        });
    }

    /***********************************************************************************************
     * Adapter
     **********************************************************************************************/
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        /**
         * Inflates row_user without attaching it, since the RecyclerView adds the row itself.
         */
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Prefers the thumbnail and falls back to the full profile photo when it is empty. A
         * requested user gets a gray check labelled "requested", a followed user a gray check
         * labelled "follow", and anyone else a purple plus.
         */
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            UserInfo user = mUserList.get(position);
            showImage(!TextUtils.isEmpty(user.thumbnail_url) ? user.thumbnail_url : user.profile_photo_url, holder.imgProfile, true);

            holder.imgPrivate.setVisibility(user.is_private ? View.VISIBLE : View.GONE);
            holder.txtUserName.setText(user.user_name);

            boolean requested = Global.myFollowInfo.requested_list.contains(user.user_id);
            if (requested) {
                holder.layoutFollow.setBackgroundTintList(ContextCompat.getColorStateList(mContext, R.color.gray_dark_color));
                holder.imgFollow.setImageResource(R.drawable.ic_check);
                holder.txtFollow.setText(getString(R.string.requested));
            } else {
                boolean following = Global.myFollowInfo.following_list.contains(user.user_id);
                holder.layoutFollow.setBackgroundTintList(ContextCompat.getColorStateList(mContext, following ? R.color.gray_dark_color : R.color.purple_color));
                holder.imgFollow.setImageResource(following ? R.drawable.ic_check : R.drawable.ic_plus_white);
                holder.txtFollow.setText(getString(R.string.follow));
            }

            // Each bind replaces the click listener, so a recycled row always toggles the user it
            // now shows.
            holder.layoutFollow.setOnClickListener(v -> setFollow(user));
        }

        @Override
        public int getItemCount() {
            return mUserList.size();
        }

        /**
         * Holds the row's child views, looked up once at creation so binding does no repeated
         * findViewById.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layoutFollow;
            ImageView imgProfile, imgPrivate, imgFollow;
            TextView txtUserName, txtFollow;

            MyViewHolder(View convertView) {
                super(convertView);

                layoutFollow = convertView.findViewById(R.id.layoutFollow);
                imgProfile = convertView.findViewById(R.id.imgProfile);
                imgPrivate = convertView.findViewById(R.id.imgPrivate);
                imgFollow = convertView.findViewById(R.id.imgFollow);
                txtUserName = convertView.findViewById(R.id.txtUserName);
                txtFollow = convertView.findViewById(R.id.txtFollow);
            }
        }
    }
}
