/*
 * Shows the signed-in user's own ticketed events in two tabs, live and past, each paged from the
 * Firestore "media" collection ten documents at a time. Each tab keeps its own cached list and its
 * own cursor, so switching to a tab shows its cached rows and only fetches when that tab's list is
 * empty. Loading is triggered by the tab listener, swipe-to-refresh, a tap on the empty-state text
 * and reaching the bottom of the list, and every path ends in getMyEventListTask. After a page
 * arrives, the event ids are passed to mApp.setEventTicketListener, and only its callback rebuilds
 * the adapter with ticket totals summed per event.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.UiUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.TicketInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class MyEventActivity extends BaseActivity {
    /**
     * Which tab is active: false for the live tab at position 0, true for the past tab at position
     * 1. It chooses which list and cursor the loaders read and write.
     */
    private boolean mIsPast = false;


    /**
     * Per-tab paging cursors holding the last document added. Null with an empty list means
     * nothing has been fetched yet. Null with a non-empty list means the last page was short, so
     * no more pages are requested until a reload.
     */
    private DocumentSnapshot mLiveStartAfter = null;
    private DocumentSnapshot mPastStartAfter = null;

    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Per-tab caches of fetched events. The adapter gets a new list built from them in
     * refreshList, not these lists themselves.
     */
    private List<MediaInfo> mLiveList = new ArrayList<>();
    private List<MediaInfo> mPastList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_event);

        commonInit();
    }

    @Override
    public void initView() {
        // Leaves at once when not logged in, before the list, listeners or tabs are set up, so no
        // query is started.
        if(isLoggedIn(true) == false) {
            activityFinish();
            return;
        }

        setTextOnView(R.id.txtTitle, getString(R.string.my_events));

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Fewer rows than a full page of 10 means the data already ended, so there is
                // nothing more to page in. Otherwise, reaching the bottom, with no downward scroll
                // left, asks for the next page.
                if(mAdapter.getItemCount() < 10) {
                    return;
                }

                if(recyclerView.canScrollVertically(1) == false) {
                    getMyEventListTask();
                }
            }
        });

        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);

        findViewById(R.id.txtNoData).setOnClickListener((view) -> {
            reloadData();
        });

        initTabBar();
    }

    /**
     * Resets only the active tab's cursor and cache, which lifts the early-return guard in
     * getMyEventListTask so the first page is fetched again. The other tab keeps its rows.
     */
    private void reloadData() {
        if(mIsPast) {
            mPastStartAfter = null;
            mPastList.clear();
        } else {
            mLiveStartAfter = null;
            mLiveList.clear();
        }

        getMyEventListTask();
    }

    private void initTabBar() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        TabLayout.Tab liveTab = tabLayout.newTab();
        TabLayout.Tab pastTab = tabLayout.newTab();

        liveTab.setCustomView(UiUtils.createTabTextView(this, getString(R.string.live_event)));
        pastTab.setCustomView(UiUtils.createTabTextView(this, getString(R.string.past_event)));

        // The listener is added before the tabs because adding the first tab selects it
        // automatically. That fires onTabSelected and loads the live tab's first page.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView txtTabName = (TextView) tab.getCustomView();
                if (txtTabName != null) {
                    txtTabName.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_bold));

                    // Position 1 is the past tab, which is added second below.
                    changeTab(tab.getPosition()==1);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView txtTabName = (TextView) tab.getCustomView();
                if (txtTabName != null) {
                    txtTabName.setTypeface(ResourcesCompat.getFont(mContext, R.font.montserrat_regular));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        tabLayout.addTab(liveTab);
        tabLayout.addTab(pastTab);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * Switches the active tab and fetches the first page only if that tab has nothing cached.
     * Otherwise it shows the cache again without a network call.
     */
    private void changeTab(boolean isPast) {
        mIsPast = isPast;

        if( (mIsPast==true && mPastList.isEmpty() == true) || (mIsPast==false && mLiveList.isEmpty() == true) ) {
            getMyEventListTask();
        } else {
            refreshList();
        }
    }

    /**
     * Shows the empty-state text when the active tab has no rows. Otherwise it sorts both caches,
     * past by end time and live by start time, and gives the adapter a new list of the active
     * tab's events with ticket totals recomputed.
     */
    private void refreshList() {
        if( (mIsPast==true && mPastList.isEmpty() == true) || (mIsPast==false && mLiveList.isEmpty() == true) ) {
            findViewById(R.id.txtNoData).setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            List<MediaInfo> convertList = new ArrayList<>();

            Collections.sort(mPastList, new MediaInfo.eventEndAtComparator());
            Collections.sort(mLiveList, new MediaInfo.eventStartAtComparator());

            for(MediaInfo info: mIsPast? mPastList: mLiveList) {
                info = setTicketInfo(info);

                convertList.add(info);
            }

            findViewById(R.id.txtNoData).setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.setList(convertList);
        }
    }

    /**
     * Recomputes an event's ticket counts from the ticket list stored for its event_id. Both
     * counts are reset to zero first so repeated refreshes do not add twice. For example, tickets
     * of 100 total/20 sold and 50/5 give total_tickets 150 and sold_tickets 25. The object is
     * changed in place and returned.
     */
    private MediaInfo setTicketInfo(MediaInfo info) {
        info.total_tickets = 0;
        info.sold_tickets = 0;

        List<TicketInfo> ticketList = PaperUtils.getEventTicketList(info.event_id);
        for(TicketInfo ticket: ticketList) {
            info.total_tickets += ticket.total_quantity;
            info.sold_tickets += ticket.sold_quantity;
        }

        return info;
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void getMyEventListTask() {
        // Only shows a warning when offline; the request is still attempted.
        if(Utils.isConnectingToInternet(this) == false) {
            showToast(R.string.fui_no_internet);
        }

        // The tab is captured now because the completion callback runs later, possibly after a tab
        // switch. The guard below returns when this tab has rows but no cursor, meaning its last
        // page is already loaded.
        final boolean isPast = mIsPast;
        DocumentSnapshot startAfter = mIsPast? mPastStartAfter: mLiveStartAfter;
        List<MediaInfo> list = mIsPast? mPastList: mLiveList;
        if(startAfter == null && list.size() > 0) {
            return;
        }

        // When showLoading returns false, no request is sent.
        if( showLoading(startAfter) == false ) {
            return;
        }

        // Matches only this user's media documents flagged as events with tickets. Live events end
        // after now and are ordered by ascending end time. Past events ended at or before now and
        // are ordered most recently ended first.
        Query query = mFirebaseFirestore.collection("media")
                .whereEqualTo("user_id", Global.myId)
                .whereEqualTo("is_event", true)
                .whereEqualTo("has_ticket", true);

        if(mIsPast) {
            query = query.whereLessThanOrEqualTo("event_end_at", Timestamp.now()).orderBy("event_end_at", Query.Direction.DESCENDING);
        } else {
            query = query.whereGreaterThan("event_end_at", Timestamp.now()).orderBy("event_end_at");
        }

        if(startAfter != null) {
            query = query.startAfter(startAfter);
        }

        // Pages hold 10 documents. A page shorter than that clears the tab's cursor, which marks
        // the end of the data.
        query.limit(10)
                .get()
                .addOnCompleteListener((task) -> {
                    if(task.isSuccessful()) {
                        HashSet eventIds = new HashSet<>();
                        for(DocumentSnapshot document: task.getResult().getDocuments()) {
                            try {
                                // Documents that fail to convert are logged and skipped, and the
                                // cursor only moves to documents that converted.
                                MediaInfo info = document.toObject(MediaInfo.class);
                                if(info != null) {
                                    eventIds.add(info.event_id);

                                    // The tab is taken from when the request was sent, so
                                    // switching tabs mid-request still files the page under the
                                    // tab that asked for it.
                                    if(isPast) {
                                        mPastList.add(info);
                                        mPastStartAfter = document;
                                    } else {
                                        mLiveList.add(info);
                                        mLiveStartAfter = document;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if(task.getResult().getDocuments().size() < 10) {
                            if(isPast) {
                                mPastStartAfter = null;
                            } else {
                                mLiveStartAfter = null;
                            }
                        }

                        // The list is rebuilt only inside the callback given to
                        // setEventTicketListener for this page's event ids, and only then does
                        // setTicketInfo read their ticket lists. A failed query only calls
                        // hideLoading with its error and leaves the list as it was.
                        mApp.setEventTicketListener(eventIds, () -> {
                            hideLoading(task.getException());

                            refreshList();
                        });
                    } else {
                        hideLoading(task.getException());
                    }
                });
    }


    /**
     * Displays the list last passed to setList. Each row shows the name, the start-to-end dates,
     * sold/total tickets and an image, using media_url when thumbnail_url is empty. Tapping a row
     * stores that event as the current one and opens DashboardActivity with EXTRA_SHOW_BOOM set.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>
    {
        private List<MediaInfo> list = new ArrayList<>();

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_my_event, viewGroup, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
            MediaInfo info = list.get(i);

            myViewHolder.txtEventName.setText(info.event_name);
            myViewHolder.txtEventDate.setText(String.format(Locale.ENGLISH, "%s - %s", DateUtils.convertDateTime(info.event_start_at), DateUtils.convertDateTime(info.event_end_at)));
            myViewHolder.txtTickets.setText(String.format(Locale.ENGLISH, "%s / %s", ParseUtils.getDecimalFormat(info.sold_tickets), ParseUtils.getDecimalFormat(info.total_tickets)));

            showImage(!TextUtils.isEmpty(info.thumbnail_url) ? info.thumbnail_url : info.media_url, myViewHolder.imgEvent, false);

            myViewHolder.layoutHolder.setOnClickListener((view) -> {
                PaperUtils.setCurEventInfo(info);

                Intent intent = new Intent(mContext, DashboardActivity.class);
                intent.putExtra("EXTRA_SHOW_BOOM", true);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        public void setList(List<MediaInfo> list) {
            this.list = list;

            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout layoutHolder;
            ImageView imgEvent;
            TextView txtEventName;
            TextView txtEventDate;
            TextView txtTickets;

            MyViewHolder(View itemView) {
                super(itemView);

                layoutHolder = (LinearLayout) itemView.findViewById(R.id.layoutHolder);

                imgEvent = (ImageView) itemView.findViewById(R.id.imgEvent);
                txtEventName = (TextView) itemView.findViewById(R.id.txtEventName);
                txtEventDate = (TextView) itemView.findViewById(R.id.txtEventDate);
                txtTickets = (TextView) itemView.findViewById(R.id.txtTickets);
            }
        }
    }
}
