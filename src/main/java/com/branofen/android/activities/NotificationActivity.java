/*
 * Shows the signed-in user's notifications from the Firestore user_notification collection as a
 * grouped, paged list. getNotificationListTask fetches pages of up to 50 documents into the shared
 * Global.notificationList. refreshList then turns that shared list into NotificationInfo rows: it
 * gives each row a time-group label, merges likes of types 2 and 9 on the same media, and hands
 * the rows to MyAdapter. onResume either reuses the cached shared list or reloads from the first
 * page, and then requests the setReadUserNotification function. Taps on rows or on name spans go
 * through onNotificationClicked, and deletions go through setDeleteUserNotificationTask, which
 * edits the shared list and rebuilds the rows.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.dialogs.MediaViewerDialog;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.UserInfo;
import com.branofen.android.structures.UserNotificationInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself in initView as the activity-result listener, so onMyActivityResult receives the
 * results of screens started with request code 3013 from onNotificationClicked.
 */
public class NotificationActivity extends BaseOpenFromOutsideActivity implements MyActivityResultListener {

    /**
     * Display row built from one or more UserNotificationInfo records; the extra fields exist only
     * for the adapter and are filled by parseNotificationInfo and refreshList.
     */
    private class NotificationInfo extends UserNotificationInfo {
        /**
         * True only on the first row of each run of rows that share a groupName, so the header
         * text appears once per run.
         */
        public boolean showGroupName = false;
        public String groupName = "";
        public String timeAgo = "";
        /**
         * notificationIdList grows on every merge. The sender id, name and photo lists grow
         * together only when the sender is new to the row, so those three stay the same length and
         * index-aligned for getSpannableString.
         */
        public List<String> notificationIdList = new ArrayList<>();
        public List<String> senderIdList = new ArrayList<>();
        public List<String> senderNameList = new ArrayList<>();
        public List<String> profileUrlList = new ArrayList<>();

        public NotificationInfo() {
        }
    }

    /**
     * Binds the NotificationInfo rows produced by refreshList to row_notification views; click
     * handlers call back into the activity's methods.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        /**
         * Looks up every child view once per inflated row, so binding only assigns values to the
         * cached fields.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            RelativeLayout layoutProfile;
            LinearLayout layoutNotification;
            ImageView imgProfile;
            ImageView imgProfile1;
            ImageView imgProfile2;
            TextView txtGroupName;
            TextView txtTitle;
            TextView txtMessage;
            TextView txtTimeAgo;
            AppCompatImageButton btnDelete;
            ProgressBar progressBar;

            public MyViewHolder(View view) {
                super(view);
                layoutHolder = (LinearLayout) view.findViewById(R.id.layoutHolder);
                layoutProfile = (RelativeLayout) view.findViewById(R.id.layoutProfile);
                layoutNotification = (LinearLayout) view.findViewById(R.id.layoutNotification);
                imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
                imgProfile1 = (ImageView) view.findViewById(R.id.imgProfile1);
                imgProfile2 = (ImageView) view.findViewById(R.id.imgProfile2);
                txtGroupName = (TextView) view.findViewById(R.id.txtGroupName);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtMessage = (TextView) view.findViewById(R.id.txtMessage);
                txtTimeAgo = (TextView) view.findViewById(R.id.txtTimeAgo);
                btnDelete = (AppCompatImageButton) view.findViewById(R.id.btnDelete);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }
        }

        /**
         * Replaced wholesale by setList; the adapter keeps the caller's list reference rather than
         * its own copy.
         */
        private List<NotificationInfo> list = new ArrayList<>();

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notification, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Every visibility, text and listener is set again on each bind, because a recycled
            // holder still carries the state of the row it showed before.
            NotificationInfo info = list.get(position);

            // Unread rows get the gray background. Only rows in the current week can be unread,
            // since refreshList leaves the is_read value from parseNotificationInfo (true) on all
            // other rows.
            holder.layoutHolder.setBackgroundColor(getResources().getColor(info.is_read ? R.color.main_bg_color : R.color.gray_light_color));

            // A merged like row with two or more senders shows the first two avatars stacked; the
            // single-image view is hidden.
            if (info.profileUrlList.size() > 1) {
                holder.imgProfile.setVisibility(View.GONE);
                holder.imgProfile1.setVisibility(View.VISIBLE);
                holder.imgProfile2.setVisibility(View.VISIBLE);

                showImage(info.profileUrlList.get(0), holder.imgProfile2, true);
                showImage(info.profileUrlList.get(1), holder.imgProfile1, true);
            } else {
                holder.imgProfile1.setVisibility(View.GONE);
                holder.imgProfile2.setVisibility(View.GONE);

                holder.imgProfile.setVisibility(View.VISIBLE);

                // With no sender photo, types 22, 25/26 and 27/28 show a fixed drawable on a
                // transparent background; other types hide the image entirely.
                if (TextUtils.isEmpty(info.profile_photo_url)) {
                    holder.imgProfile.setBackgroundColor(Color.TRANSPARENT);

                    if (info.type == 22) {
                        showImage(R.drawable.ic_coin_withdraw, holder.imgProfile, false);
                    } else if (info.type == 25 || info.type == 26) {
                        showImage(R.drawable.ic_coins, holder.imgProfile, false);
                    } else if (info.type == 28 || info.type == 27) {
                        showImage(R.drawable.ic_shopping, holder.imgProfile, false);
                    } else {
                        holder.imgProfile.setVisibility(View.GONE);
                    }
                } else {
                    holder.imgProfile.setBackgroundResource(R.drawable.bg_circle_image);
                    showImage(info.profile_photo_url, holder.imgProfile, true);
                }
            }

            // The header was decided in refreshList from the row order, so it is only shown or
            // hidden here.
            if (info.showGroupName) {
                holder.txtGroupName.setVisibility(View.VISIBLE);
                holder.txtGroupName.setText(info.groupName);
            } else {
                holder.txtGroupName.setVisibility(View.GONE);
            }

            // Resets the delete state, because a recycled holder may still show the progress bar
            // from an earlier delete tap.
            holder.progressBar.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.VISIBLE);

            // Cleared first so that only the branch that sets clickable spans turns on link
            // handling; plain-text types would otherwise keep the movement method left on a
            // recycled view.
            holder.txtMessage.setMovementMethod(null);

            // These types build both title and body from the stored message plus fixed strings and
            // get no clickable spans.
            if (info.type == 11 || info.type == 17) {
                holder.txtTitle.setText(info.message);
                holder.txtMessage.setText(getString(R.string.alert_your_tickets_have_been_refunded));
            } else if (info.type == 22) {
                holder.txtTitle.setText(R.string.alert_your_withdrawal_request_has_been_rejected);
                holder.txtMessage.setText(info.message);
            } else if (info.type == 25 || info.type == 26) {
                holder.txtTitle.setText(R.string.coins);

                // The message for types 25 and 26 is expected to be "count_amount", e.g. "5_120"
                // gives usersCountStr "5" and coinAmountStr "120".
                String[] strs = info.message.split("_");
                String usersCountStr = "";
                String coinAmountStr = "";
                // With fewer than two parts, both values stay empty and the formatted text shows
                // blanks where the numbers would be.
                if (strs.length > 1) {
                    usersCountStr = strs[0];
                    coinAmountStr = strs[1];
                }

                // Type 25 uses the likes wording and type 26 the watched wording; both get the
                // earned-coins line appended after a newline.
                String message = info.type == 25 ?
                        String.format(getString(R.string.alert_your_story_has_received__likes), usersCountStr) :
                        String.format(getString(R.string.alert__users_have_watched_your_story), usersCountStr);
                message = message + "\n" + String.format(getString(R.string.alert_you_have_earned__coins), coinAmountStr);

                holder.txtMessage.setText(message);
            } else if (info.type == 27) {
                holder.txtTitle.setText(R.string.alert_your_cupon_has_been_rejected);
                holder.txtMessage.setText(info.message);
            } else if (info.type == 28) {
                holder.txtTitle.setText(R.string.cupons);
                holder.txtMessage.setText(R.string.alert_your_cupon_has_been_approved);
            } else if (info.type == 29 || info.type == 30) {
                holder.txtTitle.setText(info.message);
                holder.txtMessage.setText(getString(R.string.alert_your_cupons_have_been_refunded));
            } else {
                // All remaining types get a body built by getSpannableString, whose spans need
                // LinkMovementMethod to react to taps.
                holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
                holder.txtMessage.setText(getSpannableString(info));

                if (info.type == 6) {
                    holder.txtTitle.setText(R.string.follow);
                } else if (info.type == 7) {
                    holder.txtTitle.setText("Guest Book");
                } else if (info.type == 8) {
                    holder.txtTitle.setText("Guest Book");
                } else if (info.type == 2 || info.type == 9) {
                    holder.txtTitle.setText(R.string.likes);
                } else if (info.type == 10) {
                    holder.txtTitle.setText(info.message);
                } else if (info.type == 12) {
                    holder.txtTitle.setText(info.message);
                } else if (info.type == 13) {
                    holder.txtTitle.setText("Album");
                } else if (info.type == 14) {
                    holder.txtTitle.setText("Music");
                } else if (info.type == 15 || info.type == 23) {
                    holder.txtTitle.setText("Invite");
                } else if (info.type == 18) {
                    holder.txtTitle.setText(R.string.video);
                } else if (info.type == 16) {
                    holder.txtTitle.setText(getString(R.string.alert_send_message_and_earn_5_coins));
                } else if (info.type == 19) {
                    holder.txtTitle.setText(R.string.follow_requested);
                } else if (info.type == 20) {
                    holder.txtTitle.setText(R.string.accept);
                } else if (info.type == 21) {
                    holder.txtTitle.setText(R.string.requested);
                } else if (info.type == 24) {
                    holder.txtTitle.setText(R.string.video);
                } else {
                    holder.txtTitle.setText(info.message);
                }
            }

            // timeAgo was computed in refreshList: relative text for the current year, a
            // dd.MM.yyyy date otherwise.
            holder.txtTimeAgo.setText(info.timeAgo);

            // A merged row with several senders opens the likes user list. A single sender opens
            // that sender's profile, but only when the sender id is set and is not the current
            // user.
            holder.layoutProfile.setOnClickListener(view -> {
                if (info.senderIdList.size() > 1) {
                    gotoUserListActivity(UserListActivity.TYPE_LIKES, info.senderIdList);
                } else if (!TextUtils.isEmpty(info.sender_id) && !isMe(info.sender_id)) {
                    gotoProfileActivity(info.sender_id);
                }
            });

            holder.layoutNotification.setOnClickListener(view -> onNotificationClicked(info));

            // The spinner replaces the delete button only when setDeleteUserNotificationTask
            // actually started a request. It returns false while another delete is pending or when
            // offline, and the button then stays as it is.
            holder.btnDelete.setOnClickListener(view -> {
                if (setDeleteUserNotificationTask(info.notificationIdList)) {
                    holder.btnDelete.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Called by refreshList with a freshly built list, so a full refresh is signalled instead
         * of item-level changes.
         */
        public void setList(List<NotificationInfo> list) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    /**
     * Created with the activity; initView attaches it to the RecyclerView.
     */
    private MyAdapter mAdapter = new MyAdapter();

    /**
     * Set when a page returns fewer than 50 documents. It stops the scroll listener and
     * getNotificationListTask from requesting more, and reloadData clears it.
     */
    private boolean mNoMoreData = false;
    /**
     * Holds while a delete request is in flight so that only one setDeleteUserNotification call
     * runs at a time; the request's callback releases it.
     */
    private boolean mLOCK = false;

    /**
     * Time of the previous notification check, read on each resume. refreshList marks current-week
     * items created after it as new and unread.
     */
    private Timestamp mLastCheckedAt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        commonInit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Captured before setReadUserNotification is requested below, so the rows built during
        // this visit compare against the value from before this visit.
        mLastCheckedAt = Global.myInfo.notification_checked_at;

        // The cached shared list is reused only when it already holds items and the user has no
        // unread notifications. Otherwise the list is cleared and fetched again from the first
        // page.
        if (!Global.notificationList.isEmpty() && Global.myInfo.unread_notification_count <= 0) {
            refreshList();
        } else {
            reloadData();
        }

        setReadUserNotificationTask();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.notifications));

        // Ends the screen before the adapter and listeners are attached when no user is signed in.
        if (!isLoggedIn(true)) {
            activityFinish();
            return;
        }

        mRecyclerView.setAdapter(mAdapter);
        // Infinite scroll: when the list cannot scroll further down, the next page is requested.
        // mNoMoreData short-circuits repeated calls after the last page.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mNoMoreData) return;

                if (!recyclerView.canScrollVertically(1)) {
                    getNotificationListTask();
                }
            }
        });

        // Pull-to-refresh and tapping the empty-state text both restart from the first page.
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);

        findViewById(R.id.txtNoData).setOnClickListener(view -> reloadData());

        setMyActivityResultListener(this);
    }

    /**
     * Clearing the shared list sends the next getNotificationListTask through its first-page path,
     * which uses showLoading instead of the load-more indicator.
     */
    private void reloadData() {
        mNoMoreData = false;
        // Without a cursor and with an empty list, the next query has no lower bound and starts at
        // the newest notification.
        mStartAfter = null;

        Global.notificationList.clear();

        getNotificationListTask();
    }

    /**
     * Rebuilds every display row from Global.notificationList. Because rows are bucketed and
     * merged in list order, the list must be in the descending created_at order that the query
     * returns.
     */
    private void refreshList() {
        PaperUtils.setNotificationList();

        List<NotificationInfo> notificationList = new ArrayList<>();

        String groupName = "";

        // The current week, month and year are read once per refresh, and each item is compared
        // against them field by field.
        Calendar calNow = Calendar.getInstance();
        int week = calNow.get(Calendar.WEEK_OF_YEAR);
        int month = calNow.get(Calendar.MONTH);
        int year = calNow.get(Calendar.YEAR);

        for (UserNotificationInfo info : Global.notificationList) {
            boolean needAdd = true;

            // Each item starts as a single-sender row with is_read true; only the current-week
            // branch below can change is_read.
            NotificationInfo itemInfo = parseNotificationInfo(info);

            Calendar calCreated = DateUtils.convertCalendarFromTimestamp(itemInfo.created_at);
            // Items whose created_at cannot be converted to a Calendar are left out of the rows,
            // although they stay in the shared list.
            if (calCreated == null) continue;

            int wCreated = calCreated.get(Calendar.WEEK_OF_YEAR);
            int mCreated = calCreated.get(Calendar.MONTH);
            int yCreated = calCreated.get(Calendar.YEAR);

            // Buckets by calendar fields, not elapsed time. In the current year, the same
            // WEEK_OF_YEAR gives the week group, then the same MONTH gives "this month", and
            // anything else gives "this year".
            if (yCreated == year) {
                if (wCreated == week) {
                    // Unread means created at or after mLastCheckedAt. With no check time
                    // recorded, every current-week item counts as read and goes to the "this week"
                    // group.
                    itemInfo.is_read = mLastCheckedAt == null || info.created_at.compareTo(mLastCheckedAt) < 0;
                    itemInfo.groupName = getString(itemInfo.is_read ? R.string.this_week : R.string.new_);
                } else if (mCreated == month) {
                    itemInfo.groupName = getString(R.string.this_month);
                } else {
                    itemInfo.groupName = getString(R.string.this_year);
                }

                itemInfo.timeAgo = DateUtils.calculateBefore(this, itemInfo.created_at, false);
            } else {
                // Items from any earlier year share one group and show an absolute date instead of
                // a relative time.
                itemInfo.groupName = getString(R.string.earlier);
                itemInfo.timeAgo = DateUtils.convertDateTime(itemInfo.created_at, new String[]{"dd.MM.yyyy"});
            }

            // Since items arrive newest first, a change of label marks the start of a new run.
            // Example: labels new, new, this week give headers on rows 1 and 3 only.
            if (!itemInfo.groupName.equals(groupName)) {
                itemInfo.showGroupName = true;
                groupName = itemInfo.groupName;
            }

            // Likes on the same media within the same group are merged into one row
            if (itemInfo.type == 2 || itemInfo.type == 9) {
                // Looks for an earlier row of the same type, group and media_id. On a match, this
                // item is folded into that row instead of getting its own row.
                for (int i = 0; i < notificationList.size(); i ++) {
                    if (notificationList.get(i).type == itemInfo.type
                            && notificationList.get(i).groupName.equals(itemInfo.groupName)
                            && notificationList.get(i).media_id.equals(itemInfo.media_id)) {
                        needAdd = false;

                        notificationList.get(i).notificationIdList.add(itemInfo.notification_id);

                        // A sender who liked the same media more than once in the group adds a
                        // notification id to the row but no second name, so the row counts
                        // distinct senders.
                        boolean isDuplicate = false;
                        for (String id : notificationList.get(i).senderIdList) {
                            if (id.equals(itemInfo.sender_id)) {
                                isDuplicate = true;
                                break;
                            }
                        }

                        if (!isDuplicate) {
                            notificationList.get(i).senderIdList.add(itemInfo.sender_id);
                            notificationList.get(i).senderNameList.add(itemInfo.sender_name);
                            notificationList.get(i).profileUrlList.add(itemInfo.profile_photo_url);
                        }
                        break;
                    }
                }
            }

            // needAdd stays true for all non-like types and for likes that found no row to merge
            // into.
            if (needAdd) {
                notificationList.add(itemInfo);
            }
        }

        // An empty result hides the list, shows the tappable no-data text and raises a toast;
        // otherwise the adapter gets the new rows.
        if (notificationList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);

            showToast(R.string.alert_no_notifications);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            findViewById(R.id.txtNoData).setVisibility(View.GONE);

            mAdapter.setList(notificationList);
        }
    }

    /**
     * Copies the stored fields into a new display row, and seeds each list with this one
     * notification so that merges in refreshList can append to them.
     */
    private NotificationInfo parseNotificationInfo(UserNotificationInfo info) {
        NotificationInfo itemInfo = new NotificationInfo();
        itemInfo.notification_id = info.notification_id;
        itemInfo.user_id = info.user_id;
        itemInfo.type = info.type;
        itemInfo.sender_id = info.sender_id;
        itemInfo.sender_name = info.sender_name;
        itemInfo.profile_photo_url = info.profile_photo_url;
        itemInfo.message = info.message;
        itemInfo.media_id = info.media_id;
        itemInfo.media_url = info.media_url;
        itemInfo.media_ratio = info.media_ratio;
        itemInfo.is_event = info.is_event;
        // Every row starts as read; only refreshList's current-week branch sets is_read to false.
        itemInfo.is_read = true;
        itemInfo.created_at = info.created_at;

        itemInfo.notificationIdList.add(info.notification_id);
        itemInfo.senderIdList.add(info.sender_id);
        itemInfo.senderNameList.add(info.sender_name);
        itemInfo.profileUrlList.add(info.profile_photo_url);

        return itemInfo;
    }

    /**
     * Builds the message body with tap targets. Sender names open profiles, an "others" part opens
     * the user list, and the text after the last name opens the notification. Every branch assumes
     * the names appear at the very start of the formatted message.
     */
    private SpannableString getSpannableString(NotificationInfo info) {
        String message = null;
        SpannableString ss = null;

        int clickableStart = 0;
        int clickableEnd = 0;

        // One sender: the wording depends on the type. Types with no wording here, such as 11 or
        // 22, leave message null, and the method then returns an empty string.
        if (info.senderNameList.size() == 1) {
            if (info.type == 1) {
                message = String.format(getString(R.string._has_sent_message), info.sender_name);
            } else if (info.type == 2) {
                message = String.format(getString(info.is_event ? R.string._has_liked_your_event : R.string._has_liked_your_post), info.sender_name);
            } else if (info.type == 3) {
                message = String.format(getString(info.is_event ? R.string._has_commented_on_your_event : R.string._has_commented_on_your_post), info.sender_name);
            } else if (info.type == 4) {
                message = String.format(getString(R.string._has_created_new_event), info.sender_name);
            } else if (info.type == 5) {
                message = String.format(getString(R.string._has_invited_you_to_his_event), info.sender_name);
            } else if (info.type == 6) {
                message = String.format(getString(R.string._has_started_following_you), info.sender_name);
            } else if (info.type == 7) {
                message = String.format(getString(R.string._has_posted_story_for_you), info.sender_name);
                message += ("\n" + getString(R.string.confirm_add_story_to_guestbook));
            } else if (info.type == 8) {
                message = String.format(getString(R.string._story_added_to_guest_book), info.sender_name);
            } else if (info.type == 9) {
                message = String.format(getString(R.string._has_liked_your_story), info.sender_name);
            } else if (info.type == 10) {
                message = String.format(getString(R.string._has_commented_on_your_story), info.sender_name);
            } else if (info.type == 12) {
                message = String.format(getString(R.string._has_created_new_album), info.sender_name);
            } else if (info.type == 13) {
                message = String.format(getString(R.string._has_paid__coins_to_browse_album), info.sender_name, ParseUtils.parseIntFromString(info.message));
            } else if (info.type == 14) {
                message = String.format(getString(R.string._has_paid__coins_to_buy_audio), info.sender_name, ParseUtils.parseIntFromString(info.message));
            } else if (info.type == 15 || info.type == 23) {
                message = String.format(getString(R.string._has_posted_story_for_you), info.sender_name);
            } else if (info.type == 18) {
                message = String.format(getString(R.string._has_posted_new_video), info.sender_name);
            } else if (info.type == 16) {
                message = String.format(getString(R.string.your_friend__is_now_on_branofen), info.sender_name);
            } else if (info.type == 19) {
                message = String.format(getString(R.string._has_requested_follow), info.sender_name);
            } else if (info.type == 20) {
                message = String.format(getString(R.string._has_accepted_your_follow_request), info.sender_name);
            } else if (info.type == 21) {
                message = String.format(getString(R.string._has_sent_chat_request), info.sender_name);
            } else if (info.type == 24) {
                message = String.format(getString(R.string._has_uploaded_post_for_you), info.sender_name);
            }

            // The single name span covers the first sender_name.length() characters, e.g. "Ann has
            // liked your post" gives a span from 0 to 3.
            if (!TextUtils.isEmpty(message)) {
                ss = new SpannableString(message);

                clickableStart = 0;
                clickableEnd = info.sender_name.length();

                setClickableSpan(ss, clickableStart, clickableEnd, info.sender_id, null, null);
            }
        } else if (info.senderNameList.size() == 2) {
            // Two senders happen only for merged likes (types 2 and 9). Anything other than type 2
            // uses the story wording.
            String andString = getString(R.string.and);
            String userNameString = String.format(Locale.getDefault(), "%s %s %s", info.senderNameList.get(0), andString, info.senderNameList.get(1));
            message = info.type == 2 ? String.format(getString(info.is_event ? R.string._has_liked_your_event : R.string._has_liked_your_post), userNameString)
                    : String.format(getString(R.string._has_liked_your_story), userNameString);

            ss = new SpannableString(message);

            clickableStart = 0;
            clickableEnd = info.senderNameList.get(0).length();
            setClickableSpan(ss, clickableStart, clickableEnd, info.senderIdList.get(0), null, null);

            // The second name starts after the first name, a space, the word for "and" and another
            // space. Example: "Ann and Bob" with and = "and" gives 3 + 3 + 2 = 8, so the span is 8
            // to 11.
            clickableStart = clickableEnd + andString.length() + 2;
            clickableEnd = clickableStart + info.senderNameList.get(1).length();
            setClickableSpan(ss, clickableStart, clickableEnd, info.senderIdList.get(1), null, null);
        } else {
            // Three or more senders name the first two, and the rest are counted. One extra sender
            // gives just the word for "others"; two or more give, e.g., "2 others".
            int otherCount = info.senderNameList.size() - 2;
            String andString = getString(R.string.and);
            String otherString = otherCount == 1 ? getString(R.string.others) : String.format(Locale.getDefault(), "%d %s", otherCount, getString(R.string.others));
            String userNameString = String.format(Locale.getDefault(), "%s, %s %s %s", info.senderNameList.get(0), info.senderNameList.get(1), andString, otherString);
            message = info.type == 2 ? String.format(getString(info.is_event ? R.string._has_liked_your_event : R.string._has_liked_your_post), userNameString)
                    : String.format(getString(R.string._has_liked_your_story), userNameString);

            ss = new SpannableString(message);
            
            clickableStart = 0;
            clickableEnd = info.senderNameList.get(0).length();
            setClickableSpan(ss, clickableStart, clickableEnd, info.senderIdList.get(0), null, null);

            // Skips the comma and space after the first name. Example: "Ann, Bob and ..." gives
            // the second span from 5 to 8.
            clickableStart = clickableEnd + 2;
            clickableEnd = clickableStart + info.senderNameList.get(1).length();
            setClickableSpan(ss, clickableStart, clickableEnd, info.senderIdList.get(1), null, null);
            
            // The third span starts just after the "and" word and runs one character past the
            // length of otherString. It opens the user list for the senders from index 2 onward.
            clickableStart = clickableEnd + andString.length() + 1;
            clickableEnd = clickableStart + otherString.length() + 1;
            setClickableSpan(ss, clickableStart, clickableEnd, null, info.senderIdList.subList(2, info.senderIdList.size()), null);
        }

        // The remainder of the text, from one character after the last name span to the end,
        // becomes a single span that opens the notification.
        if (ss != null) {
            setClickableSpan(ss, clickableEnd + 1, ss.length(), null, null, info);
        }

        return ss != null ? ss : new SpannableString("");
    }

    /**
     * Exactly one action applies per span, in priority order: a notification opens it, then a list
     * opens the likes user list, then a non-empty user id opens that profile.
     */
    private void setClickableSpan(@NonNull SpannableString ss, int from, int to, String userId, List<String> userIdList, NotificationInfo notificationInfo) {
        int maxLength = ss.toString().length();

        // Ranges past the end of the text are dropped, and so are ranges shorter than two
        // characters, e.g. a one-letter name gets no span.
        if (from >= maxLength || to > maxLength || to <= from + 1) return;

        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (notificationInfo != null) {
                    onNotificationClicked(notificationInfo);
                } else if (userIdList != null) {
                    gotoUserListActivity(UserListActivity.TYPE_LIKES, userIdList);
                } else if (!TextUtils.isEmpty(userId)) {
                    gotoProfileActivity(userId);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                // Name spans are drawn bold and the notification span normal, both without
                // underline and in the main font color.
                ds.setTypeface(Typeface.create(Typeface.DEFAULT, notificationInfo == null ? Typeface.BOLD : Typeface.NORMAL));
            }
        }, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Routes a tap by notification type to the matching screen, then marks every notification
     * merged into the row as read in the shared list.
     */
    private void onNotificationClicked(NotificationInfo info) {
        Intent intent = null;
        MediaInfo mediaInfo;

        UserInfo senderInfo = new UserInfo();
        senderInfo.user_id = info.sender_id;
        senderInfo.user_name = info.sender_name;
        senderInfo.profile_photo_url = info.profile_photo_url;

        // Describes the target media as the current user's own item; event_id reuses media_id, and
        // is_event starts false.
        mediaInfo = new MediaInfo();
        mediaInfo.media_id = info.media_id;
        mediaInfo.media_url = info.media_url;
        mediaInfo.media_ratio = info.media_ratio;

        // The same id is serialized under both media_id and event_id, so both event screens and
        // media screens find it.
        mediaInfo.event_id = info.media_id;
        mediaInfo.is_event = false;

        mediaInfo.user_id = Global.myId;
        mediaInfo.user_name = Global.myInfo.user_name;
        mediaInfo.profile_photo_url = Global.myInfo.profile_photo_url;

        if (info.type == 4) {
            intent = new Intent(this, EventDetailActivity.class);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));
        } else if (info.type == 5) {
            intent = new Intent(this, EventDetailActivity.class);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));
        } else if (info.type == 2) {
            if (info.is_event) {
                intent = new Intent(this, EventDetailActivity.class);
                intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));

            } else {
                (new MediaViewerDialog(this, mediaInfo)).show();
                intent = null;
            }
        } else if (info.type == 3) {
            intent = new Intent(this, CommentActivity.class);
            intent.putExtra("EXTRA_ID", info.media_id);
            intent.putExtra("EXTRA_IS_MINE", true);

        } else if (info.type == 6 || info.type == 20) {
            intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("EXTRA_ID", info.sender_id);
        } else if (info.type == 11) {
            intent = new Intent(this, CoinDashboardActivity.class);
        } else if (info.type == 17) {
            intent = new Intent(this, PurchasedEventActivity.class);
        } else if (info.type == 12) {
            intent = new Intent(this, ProfileAlbumListActivity.class);
            intent.putExtra("EXTRA_ID", info.sender_id);
        } else if (info.type == 13) {
            intent = new Intent(this, AlbumPhotoListActivity.class);
            intent.putExtra("EXTRA_ID", Global.myId);
            intent.putExtra("EXTRA_ALBUM_ID", info.media_id); // media_id holds the album id here
        } else if (info.type == 14) {
            intent = new Intent(this, ProfileAudioListActivity.class);
            intent.putExtra("EXTRA_ID", Global.myId);
        } else if (info.type == 7 || info.type == 15 || info.type == 18) {
            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", info.media_id);
        } else if (info.type == 8) {
            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", info.media_id);
        } else if (info.type == 9) {
            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", info.media_id);
        } else if (info.type == 10) {
            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", info.media_id);
        } else if (info.type == 23) {
            intent = new Intent(this, StoryViewActivity.class);
            intent.putExtra("EXTRA_TYPE", StoryViewActivity.TYPE_ONE_STORY);
            intent.putExtra("EXTRA_STORY_ID", info.media_id);
        } else if (info.type == 16) {
            intent = new Intent(this, ChatMessageActivity.class);
            intent.putExtra("EXTRA_ID", info.sender_id);
            intent.putExtra("EXTRA_IS_GET_COIN", true);
        } else if (info.type == 19) {
            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_REQUEST_FOLLOW);
        } else if (info.type == 21) {
            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_REQUEST_CHAT);
        } else if (info.type == 22) {
            intent = new Intent(this, CoinWithdrawActivity.class);
        } else if (info.type == 24) {
            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOW_POST);
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mediaInfo));
        } else if (info.type == 25 || info.type == 26) {
            intent = new Intent(this, UserStoryViewActivity.class);
            intent.putExtra("EXTRA_STORY_ID", info.media_id);
        } else if (info.type == 27 || info.type == 28) {
            intent = new Intent(this, SwitchActivity.class);
            intent.putExtra("EXTRA_TYPE", SwitchActivity.TYPE_SHOP_ITEM_DETAIL);
            intent.putExtra("EXTRA_ID", info.media_id);
        } else if (info.type == 29) {
            intent = new Intent(this, CoinDashboardActivity.class);
        } else if (info.type == 30) {
            intent = new Intent(this, PurchasedCuponActivity.class);
        }

        if (intent != null) {
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target screen back to
            // the top instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // These types start the target for a result and pass along the item's index in the
            // shared list, so onMyActivityResult can delete that item afterwards.
            if (info.type == 19 || info.type == 21 || info.type == 27 || info.type == 28) {
                // Stays 0 when no entry in the shared list has this notification id.
                int notificationPos = 0;
                for (int i = 0; i < Global.notificationList.size(); i++) {
                    if (Global.notificationList.get(i).notification_id.equals(info.notification_id)) {
                        notificationPos = i;
                        break;
                    }
                }

                intent.putExtra("EXTRA_POSITION", notificationPos);

                // Only the follow and chat request types also pass the sender's id and name to
                // SwitchActivity.
                if (info.type == 19 || info.type == 21) {
                    intent.putExtra("EXTRA_ID", info.sender_id);
                    intent.putExtra("EXTRA_NAME", info.sender_name);
                }
                startActivityForResult(intent, 3013);
            } else {
                startActivity(intent);
            }
        }

        // Uses the row's full notificationIdList, so tapping a merged like row marks every like
        // folded into it. The change affects only the shared list and shows after the next
        // refreshList.
        for (String notification_id : info.notificationIdList) {
            for (int i = 0; i < Global.notificationList.size(); i++) {
                if (Global.notificationList.get(i).notification_id.equals(notification_id)) {
                    Global.notificationList.get(i).is_read = true;
                }
            }
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3013
                && resultCode == RESULT_OK && data != null) {
            int notificationPos = data.getIntExtra("EXTRA_POSITION", -1);
            if (notificationPos >= 0 && notificationPos < Global.notificationList.size()) {
                setDeleteUserNotificationTask(Collections.singletonList(Global.notificationList.get(notificationPos).notification_id));
            }
        }
    }

    /**
     * Fetches the next page of up to 50 notifications for the current user, newest first, appends
     * them to the shared list and then rebuilds the rows.
     */
    private void getNotificationListTask() {
        // Only shows a warning; the method goes on to the login and loading checks.
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        if (!isLoggedIn(true)) return;

        // With an empty shared list, the first-page loading path runs and showLoading decides
        // whether to go on. Otherwise the load-more path returns when a load is already running or
        // no more data remains.
        if (Global.notificationList.isEmpty()) {
            if (!showLoading(mStartAfter)) return;
        } else {
            if (isLoadingMore() || mNoMoreData) return;
            showLoadingMore();
        }

        Query query = mFirebaseFirestore.collection("user_notification")
                .whereEqualTo("user_id", Global.myId)
                .orderBy("created_at", Query.Direction.DESCENDING);

        // With no cursor document but a non-empty list (for example a cached list reused in
        // onResume), the created_at of the last cached item is the lower bound, so the page
        // continues below the items already held.
        if (mStartAfter == null) {
            Timestamp lastDate = Global.notificationList.size() > 0 ?
                    Global.notificationList.get(Global.notificationList.size() - 1).created_at :
                    null;

            if (lastDate != null) {
                query = query.whereLessThan("created_at", lastDate).limit(50L);
            } else {
                query = query.limit(50L);
            }
        } else {
            // The cursor is the last document kept from the previous page, and startAfter excludes
            // it from this page.
            query = query.startAfter(mStartAfter).limit(50L);
        }

        query.get().addOnCompleteListener(task -> {
            hideLoading(task.getException());
            if (task.isSuccessful()) {
                // Documents that fail to convert are logged and skipped, so one bad record does
                // not stop the page.
                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                    try {
                        UserNotificationInfo itemInfo = document.toObject(UserNotificationInfo.class);
                        // Only types 1 through 30 are kept. Each kept item starts as read, and
                        // refreshList decides what counts as new.
                        if (itemInfo != null && itemInfo.type > 0 && itemInfo.type <= 30) {
                            itemInfo.is_read = true;

                            Global.notificationList.add(itemInfo);
                            // The cursor advances only on kept documents.
                            mStartAfter = document;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A short page means the end was reached; the cursor is cleared and further
                // loading stops until reloadData.
                if (task.getResult().getDocuments().size() < 50) {
                    mStartAfter = null;
                    mNoMoreData = true;
                }

                // Runs on every successful page, including an empty one, so the empty state or the
                // grown list is shown.
                refreshList();
            }
        });
    }

    /**
     * Requests the setReadUserNotification function for the current user with no callback, so its
     * result does not change this screen.
     */
    private void setReadUserNotificationTask() {
        Map<String, Object> data = new HashMap<>();
        data.put("user_id", Global.myId);

        mApp.callFunctionTask("setReadUserNotification", data, null);
    }

    /**
     * Returns true only when a delete request was sent, which is how the adapter knows to show its
     * spinner. The list passed in may hold several ids from one merged row.
     */
    private boolean setDeleteUserNotificationTask(List<String> deletedIds) {
        // A second delete is refused while one is pending, so at most one request runs at a time.
        if (mLOCK) return false;

        if (!Utils.isConnectingToInternet(this)) return false;

        mLOCK = true;

        Map<String, Object> data = new HashMap<>();
        data.put("id_list", deletedIds);

        // The callback releases the lock and removes the ids locally without looking at errorCode
        // or result.
        mApp.callFunctionTask("setDeleteUserNotification", data, (errorCode, result) -> {
            mLOCK = false;

            // Removes the first shared-list entry matching each id, then moves on to the next id.
            for (String id : deletedIds) {
                for (int j = 0; j < Global.notificationList.size(); j ++) {
                    if (Global.notificationList.get(j).notification_id.equals(id)) {
                        Global.notificationList.remove(j);
                        break;
                    }
                }
            }

            // Rebuilding rows also resets the delete button and spinner, because every holder is
            // bound again.
            refreshList();
        });

        return true;
    }
}
