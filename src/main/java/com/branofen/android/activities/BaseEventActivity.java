/*
 * Base screen for showing one event: it takes the event from an intent JSON extra or an
 * event-detail deep link, shows what it has at once, then loads the full record from the Firestore
 * "media" collection and redraws. initView runs first and fills mEventID and mEventInfo.
 * refreshMediaInfo binds the header, description, location and buy-ticket bar, then loadData wires
 * tickets and attendees. Attend and maybe taps go through a server function, update the local
 * lists and rebuild the attendee strip. Subclasses supply initialize and refreshTicketList; the
 * onPause code clears the app-level ticket and user-info callbacks so they stop calling back into
 * a paused screen.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import at.blogc.android.views.ExpandableTextView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.OnGetAddressListener;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.UserInfo;
import com.rey.material.widget.Button;
import com.sackcentury.shinebuttonlib.ShineButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseEventActivity extends BaseOpenFromOutsideActivity {

    /**
     * If the signed-in user's id is in this list, refreshMediaInfo forces is_invited_friend to
     * false on every load.
     */
    public String[] INVITE_EXCEPT_USERS = {"user_00001", "user_00007", "user_00010", "user_00011", "user_00014", "user_00033", "user_00034", "user_00820", "user_01202", "user_04297", "user_07957"};

    /**
     * Document id of the event in the "media" collection; it is set once in initView and used for
     * the fetch, the event cache key and the ticket listener.
     */
    public String mEventID = "";

    /**
     * Event being shown. It is replaced wholesale on pull-to-refresh and after each fetch, so do
     * not keep references to an older instance.
     */
    public MediaInfo mEventInfo = null;

    /**
     * Up to five attendee entries, newest first. They start as stubs that hold only user_id and
     * are swapped for cached UserInfo once it can be read.
     */
    public List<UserInfo> mAttendList = new ArrayList<>();

    public List<TicketInfo> mTicketList = new ArrayList<>();

    public boolean mTicketPriceExpanded = false;

    private boolean mIsEventDetail = false;
    
    @Override
    protected void onPause() {
        super.onPause();

        mApp.mGetEventTicketListListener = null;
        mApp.mGetUserInfoListener = null;
    }

    //======================================================================================================================================
    // initialize
    //======================================================================================================================================
    @Override
    public void initView() {

    	// This must be set before the intent is read, because deep links and the expiry check both
    	// depend on it.
    	mIsEventDetail = this instanceof EventDetailActivity;

        // Everything that depends on the loaded event or on ownership starts hidden;
        // refreshMediaInfo and the subclasses show the parts that apply.
        findViewById(R.id.layoutEditDelete).setVisibility(View.GONE);
        findViewById(R.id.btnInviteFriends).setVisibility(View.GONE);
        findViewById(R.id.expandableTextView).setVisibility(View.GONE);
        findViewById(R.id.layoutTicketList).setVisibility(View.GONE);
        findViewById(R.id.layoutBuyTicket).setVisibility(View.GONE);
        findViewById(R.id.txtAgreeTerms).setVisibility(View.GONE);
        findViewById(R.id.layoutAttenders).setVisibility(View.GONE);
        findViewById(R.id.layoutExpandDescription).setVisibility(View.GONE);
        findViewById(R.id.layoutExpandPriceList).setVisibility(View.GONE);
        findViewById(R.id.layoutTicketTitle).setVisibility(View.GONE);
        findViewById(R.id.layoutPriceSummary).setVisibility(View.GONE);

        findViewById(R.id.layoutProfile).setOnClickListener(view -> gotoProfileActivity(mEventInfo.user_id));
        findViewById(R.id.imgEvent).setOnClickListener(view -> gotoMediaViewActivity(mEventInfo.media_url, false));
        findViewById(R.id.layoutAttenders).setOnClickListener(view -> gotoUserListActivity(UserListActivity.TYPE_ATTEND, mEventInfo.attend_list));
        findViewById(R.id.btnAttend).setOnClickListener(view -> attendMaybeTask(true));
        findViewById(R.id.btnMaybe).setOnClickListener(view -> attendMaybeTask(false));
        findViewById(R.id.btnShare).setOnClickListener(view -> shareEvent(mEventInfo));

        // Pull-to-refresh drops the current event and the attendee cache. loadData then sees an
        // empty mAttendList and fetches attendees again.
        mWaveSwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    mEventInfo = new MediaInfo();
                    mAttendList.clear();

                    getEventInfoTask();
                }
        );

        Intent intent = getIntent();

        MediaInfo eventInfo = null;
        // A JSON extra takes priority over a deep link. Deep links are only read on the detail
        // screen and need a signed-in user.
        if (intent.hasExtra("EXTRA_JSON"))
            eventInfo = ParseUtils.parseJsonObject(intent, MediaInfo.class);
        else if(mIsEventDetail && intent.getData() != null) {
            String deepLink = intent.getData().toString();
            if (deepLink.startsWith("evtapp://www.evtapp.example/event_detail/")) {
                if (!isLoggedIn(false)) {
                    showToast(R.string.alert_you_must_sign_in);
                    finish();
                    startActivity(new Intent(BaseEventActivity.this, LoginActivity.class));
                    return;
                }

                eventInfo = new MediaInfo();
                // The event id is whatever follows the fixed prefix, with any query string cut
                // off: prefix + "abc?x=1" gives "abc".
                eventInfo.event_id = deepLink.substring("evtapp://www.evtapp.example/event_detail/".length()).split("\\?")[0];
            }
        }

        if (eventInfo == null) {
            showToast(R.string.invalid_info);
            activityFinish();
            return;
        } else if (!mIsEventDetail && !DateUtils.isFutureDate(eventInfo.event_end_at)) {
            showToast(R.string.alert_event_is_expired);
            activityFinish();
            return;
        }

        mEventID = eventInfo.event_id;

        // A full event record is shown at once. A summary copies only id, name, times and
        // location, and the rest waits for the fetch.
        if (eventInfo.is_event) {
            mEventInfo = eventInfo;
            refreshMediaInfo();
        } else {
            mEventInfo = new MediaInfo();
            mEventInfo.event_id = eventInfo.event_id;
            mEventInfo.event_name = eventInfo.event_name;
            mEventInfo.event_start_at = eventInfo.event_start_at;
            mEventInfo.event_end_at = eventInfo.event_end_at;
            mEventInfo.event_location = eventInfo.event_location;
        }

        // Detail screens that already hold a full record skip the network; every other case
        // fetches fresh data.
        if (!mIsEventDetail || !eventInfo.is_event)
            getEventInfoTask();

        initialize();
    }

	/**
	 * Redraws the whole event from mEventInfo, then hands off to loadData. It is called from
	 * initView and after each successful fetch.
	 */
	public void refreshMediaInfo() {
        if (mEventInfo.is_deleted) {
            showToast(R.string.alert_this_event_has_been_deleted);
            activityFinish();
            return;
        }

        if (Arrays.asList(INVITE_EXCEPT_USERS).contains(Global.myId))
            mEventInfo.is_invited_friend = false;

        findViewById(R.id.layoutEditDelete).setVisibility(isMe(mEventInfo.user_id) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnInviteFriends).setVisibility(isMe(mEventInfo.user_id) ? View.VISIBLE : View.GONE);
        findViewById(R.id.viewEmpty1).setVisibility(isMe(mEventInfo.user_id) ? View.GONE : View.VISIBLE);
        findViewById(R.id.viewEmpty2).setVisibility(isMe(mEventInfo.user_id) ? View.GONE : View.VISIBLE);
        // Editing is offered only to the owner, and only while the event has not ended yet.
        findViewById(R.id.btnEdit).setVisibility(isMe(mEventInfo.user_id) && DateUtils.isFutureDate(mEventInfo.event_end_at) ? View.VISIBLE : View.GONE);
        
        showImage(mEventInfo.media_url, R.id.imgEvent, false);
        showImage(mEventInfo.profile_photo_url, R.id.imgProfile, true);

        setTextOnView(R.id.txtEventName, mEventInfo.event_name);
        setTextOnView(R.id.txtStartingDate, DateUtils.convertDateTime(mEventInfo.event_start_at) + " - " + DateUtils.convertDateTime(mEventInfo.event_end_at));
        setTextOnView(R.id.txtUserName, mEventInfo.user_name);
        setTextOnView(R.id.txtCreatedAt, DateUtils.calculateBefore(this, mEventInfo.created_at, false));
        setTextOnView(R.id.txtGenres, TextUtils.join(", ", mEventInfo.genre_list));

        ((ShineButton) findViewById(R.id.btnLike)).setChecked(mEventInfo.is_liked);
        findViewById(R.id.btnLike).setEnabled(isLoggedIn(false));

        ExpandableTextView expandableTextView = findViewById(R.id.expandableTextView);
        expandableTextView.setVisibility(View.VISIBLE);
        findViewById(R.id.layoutExpandDescription).setOnClickListener(view -> {
            ((ExpandableTextView) findViewById(R.id.expandableTextView)).toggle();
            if (expandableTextView.isExpanded()) {
                expandableTextView.collapse();
                ((ImageView) findViewById(R.id.imgExpandDescription)).setImageResource(R.drawable.ic_arrow_down);
            } else {
                expandableTextView.expand();
                ((ImageView) findViewById(R.id.imgExpandDescription)).setImageResource(R.drawable.ic_arrow_up);
            }
        });
        expandableTextView.setText(mEventInfo.description);
        // Posting waits for layout so getLayout is not null. The expand row stays hidden when the
        // description is empty or the laid-out text already equals the full text, which means
        // nothing is cut off.
        expandableTextView.post(() -> {
            try {
                if (TextUtils.isEmpty(mEventInfo.description) || expandableTextView.getLayout().getText().toString().equalsIgnoreCase(mEventInfo.description))
                    findViewById(R.id.layoutExpandDescription).setVisibility(View.GONE);
                else
                    findViewById(R.id.layoutExpandDescription).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The buy bar needs every one of these: detail screen, signed in, not an organizer, not
        // the owner, tickets on sale, and an end time still in the future.
        if (mIsEventDetail && isLoggedIn(false) && !Global.myInfo.is_organizer && !isMe(mEventInfo.user_id) && mEventInfo.has_ticket && DateUtils.isFutureDate(mEventInfo.event_end_at))
            findViewById(R.id.layoutBuyTicket).setVisibility(View.VISIBLE);

        // With no stored address, the location is resolved from the geo point; "---" shows until
        // the lookup completes.
        if (TextUtils.isEmpty(mEventInfo.event_address))
            LocationUtils.getAddressFromGeoPointTask(this, mEventInfo.event_location, new OnGetAddressListener() {
                @Override
                public void onStart() {
                    setTextOnView(R.id.txtLocation, "---");
                }

                @Override
                public void onComplete(String address) {
                    setTextOnView(R.id.txtLocation, address);
                }
            });
        else
            setTextOnView(R.id.txtLocation, mEventInfo.event_address);

        loadData();
    }

    abstract public void initialize();

    abstract public void refreshTicketList();

    //======================================================================================================================================
    // private methods
    //======================================================================================================================================
    private void refreshAttendList() {
        if (mEventInfo.attend_list.contains(Global.myId)) {
            findViewById(R.id.btnAttend).setBackgroundResource(R.drawable.box_attend_selected);
            ((Button) findViewById(R.id.btnAttend)).setTextColor(getResources().getColor(R.color.white_color));
        } else {
            findViewById(R.id.btnAttend).setBackgroundResource(R.drawable.box_attend_normal);
            ((Button) findViewById(R.id.btnAttend)).setTextColor(getResources().getColor(R.color.blue_color));
        }
        
        if (mEventInfo.maybe_list.contains(Global.myId)) {
            findViewById(R.id.btnMaybe).setBackgroundResource(R.drawable.box_attend_selected);
            ((Button) findViewById(R.id.btnMaybe)).setTextColor(getResources().getColor(R.color.white_color));
        } else {
            findViewById(R.id.btnMaybe).setBackgroundResource(R.drawable.box_attend_normal);
            ((Button) findViewById(R.id.btnMaybe)).setTextColor(getResources().getColor(R.color.blue_color));
        }

        findViewById(R.id.layoutAttenders).setVisibility(mEventInfo.attend_list.size() > 0 ? View.VISIBLE : View.GONE);
        ImageView[] attendImages = {(ImageView) findViewById(R.id.imgAttendUser1), (ImageView) findViewById(R.id.imgAttendUser2), (ImageView) findViewById(R.id.imgAttendUser3), (ImageView) findViewById(R.id.imgAttendUser4), (ImageView) findViewById(R.id.imgAttendUser5)};
        for (int i = 0; i < 5; i++) {
            try {
                UserInfo userInfo = null;

                // Slots past the list end and users not yet in the local cache are hidden. A later
                // call from getUserInfoTask fills them in once the data arrives.
                if (i < mAttendList.size())
                    userInfo = PaperUtils.getUserInfo(mAttendList.get(i).user_id);
                
                if (userInfo != null) {
                    mAttendList.set(i, userInfo);

                    attendImages[i].setVisibility(View.VISIBLE);
                    showImage(!TextUtils.isEmpty(mAttendList.get(i).thumbnail_url) ? mAttendList.get(i).thumbnail_url : mAttendList.get(i).profile_photo_url, attendImages[i], true);
                } else
                    attendImages[i].setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mAttendList.size() == 1)
            setTextOnView(R.id.txtPeopleAttend, String.format(getString(R.string.attend_to_go), mAttendList.get(0).user_name));
        else if (mAttendList.size() == 2)
            setTextOnView(R.id.txtPeopleAttend, String.format(getString(R.string.attend_to_go), mAttendList.get(0).user_name + ", " + mAttendList.get(1).user_name));
        else if (mAttendList.size() > 2)
            setTextOnView(R.id.txtPeopleAttend, String.format(getString(R.string.more_people_attend_to_go), mAttendList.get(0).user_name + ", " + mAttendList.get(1).user_name, mEventInfo.attend_list.size() - 2));
        else
            setTextOnView(R.id.txtPeopleAttend, "");
    }

    /**
     * Ends the refresh spinner, subscribes to ticket changes for this event and draws tickets at
     * once. Attendees are redrawn from the cache if present, otherwise fetched.
     */
    private void loadData() {
        mWaveSwipeRefreshLayout.setRefreshing(false);

        mApp.setEventTicketListener(mEventID, () -> refreshTicketList());
        refreshTicketList();

        if (mAttendList.size() > 0)
            refreshAttendList();
        else
            getAttendListTask();
    }

    /**
     * Fetches the event document. The progress dialog is skipped while the swipe spinner is
     * already showing, so only one indicator is visible.
     */
    private void getEventInfoTask() {
        if (!Utils.isConnectingToInternet(this))
            showToast(R.string.fui_no_internet);

        if (!mWaveSwipeRefreshLayout.isRefreshing())
            showProgressDialog();

        mFirebaseFirestore.collection("media")
                .document(mEventID).get()
                .addOnCompleteListener(task -> {
                    hideLoading(task.getException());

                    if (task.isSuccessful()) {
                        try {
                            mEventInfo = task.getResult().toObject(MediaInfo.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // mEventInfo is null if the document is missing or fails to map, and the
                        // screen then closes.
                        if (mEventInfo == null) {
                            showToast(R.string.invalid_info);
                            activityFinish();
                        } else {
                            // Removing before put replaces the cached entry, and saveEventMap
                            // persists the map.
                            Global.eventMap.remove(mEventID);
                            Global.eventMap.put(mEventID, mEventInfo);
                            PaperUtils.saveEventMap();

                            // This hands off to the detail screen when the event is still running
                            // on a detail screen for a non-organizer, or has already ended on any
                            // other screen; otherwise the current screen is redrawn.
                            if ((DateUtils.isFutureDate(mEventInfo.event_end_at) && mIsEventDetail && !Global.myInfo.is_organizer) || (!DateUtils.isFutureDate(mEventInfo.event_end_at) && !mIsEventDetail)) {
                                finish();
                                gotoEventDetailActivity(mEventInfo);
                            } else
                                refreshMediaInfo();
                        }
                    }
                });
    }

    /**
     * Takes the last five ids in attend_list, newest first, as stubs. It then asks the app to load
     * those users and redraws when they arrive. For [a,b,c,d,e,f,g] the stubs are g,f,e,d,c.
     */
    private void getAttendListTask() {
        List<String> attendList = new ArrayList<>(mEventInfo.attend_list);
        Collections.reverse(attendList);

        mAttendList.clear();

        Set<String> allUserIDs = new HashSet<>();
        for (int i = 0; i < Math.min(5, attendList.size()); i++) {
            UserInfo userInfo = new UserInfo();
            userInfo.user_id = attendList.get(i);
            mAttendList.add(userInfo);
            allUserIDs.add(userInfo.user_id);
        }
        
        mApp.getUserInfoTask(allUserIDs, () -> refreshAttendList());
    }

    /**
     * Sends an attend or maybe toggle to the attendMaybeEvent function. The returned boolean says
     * whether the user was added (true) or removed (false).
     */
    private void attendMaybeTask(boolean isAttend) {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("event_id", mEventInfo.event_id);
        param.put("user_id", Global.myId);
        param.put("is_attend", isAttend);

        mApp.callFunctionTask("attendMaybeEvent", param, (task, event) -> {
            if(task) {
                boolean is_add = (boolean) event;
                // Adding to one list removes the user from the other, so a user is never in both
                // after a successful add.
                if (isAttend) {
                    if (is_add) {
                        mEventInfo.attend_list.add(Global.myId);
                        mEventInfo.maybe_list.remove(Global.myId);
                    } else
                        mEventInfo.attend_list.remove(Global.myId);
                } else {
                    if (is_add) {
                        mEventInfo.maybe_list.add(Global.myId);
                        mEventInfo.attend_list.remove(Global.myId);
                    } else
                        mEventInfo.maybe_list.remove(Global.myId);
                }

                // The attendee strip is rebuilt from the updated list and the event is cached
                // locally.
                getAttendListTask();
                PaperUtils.setEventInfo(mEventInfo);
            }
        }, false);
    }
}
