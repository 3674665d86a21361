/*
 * Lists the signed-in user's events that have purchased tickets, fetching them from Firestore ten
 * at a time and loading the next page when the list is scrolled to the bottom. Each page of
 * fetched events is added to mEventList, and the event ids are passed to
 * mApp.setPurchasedEventTicketListener. When that call invokes its callback, refreshList rebuilds
 * the adapter's rows from the tickets PaperUtils holds for each event. The Firestore cursor
 * mStartAfter carries the paging state between calls: reloadData clears it to start over, and a
 * short page clears it to mark the end. Tapping a row opens PurchasedTicketActivity with that row
 * serialized as JSON.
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

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.PurchasedEventInfo;
import com.branofen.android.structures.PurchasedTicketInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PurchasedEventActivity extends BaseActivity {

    /**
     * The adapter has no list of its own and reads mPurchasedEventList directly, so that list must
     * be rebuilt before it is notified.
     */
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Raw events from every page fetched so far, in fetch order; refreshList sorts it in place.
     */
    private List<MediaInfo> mEventList = new ArrayList<>();
    /**
     * Rows shown by the adapter, derived from mEventList by keeping only events with stored
     * tickets.
     */
    private List<PurchasedEventInfo> mPurchasedEventList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchased_event);
        commonInit();
    }

    @Override
    public void initView() {
        if (!isLoggedIn(true)) {
            activityFinish();
            return;
        }

        setTextOnView(R.id.txtTitle, getString(R.string.ticket));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging only starts once a full first page is loaded; with fewer than ten events
                // loaded there can be no next page to fetch.
                if (mEventList.size() >= 10) {
                    if (!recyclerView.canScrollVertically(1)) {
                        getPurchasedEventListTask();
                    }
                }
            }
        });
        mWaveSwipeRefreshLayout.setOnRefreshListener(this::reloadData);
        findViewById(R.id.txtNoData).setOnClickListener(v -> reloadData());

        reloadData();
    }

    private void reloadData() {
        // Clearing both the cursor and the list is what lets the guard in
        // getPurchasedEventListTask through for the first page.
        mStartAfter = null;
        mEventList.clear();
        getPurchasedEventListTask();
    }

    private void refreshList() {
        mPurchasedEventList.clear();
        // The list is re-sorted on every refresh because pages are appended as they arrive.
        Collections.sort(mEventList, new MediaInfo.eventStartAtComparator());
        for (MediaInfo eventInfo : mEventList) {
            PurchasedEventInfo purchasedEventInfo = new PurchasedEventInfo();
            purchasedEventInfo.purchasedTicketList = PaperUtils.getPurchasedTicketList(eventInfo.event_id);
            // An event fetched from Firestore is still skipped when PaperUtils holds no tickets
            // for it.
            if (purchasedEventInfo.purchasedTicketList.size() > 0) {
                purchasedEventInfo.eventInfo = eventInfo;
                mPurchasedEventList.add(purchasedEventInfo);
            }
        }
        if (mPurchasedEventList.isEmpty()) {
            // With no ticketed events, the screen closes and opens AsymmetricActivity with the
            // no-ticket alert flag, unless it was started with EXTRA_FROM_BUY_TICKET; in that case
            // it stays open and the adapter is not notified.
            if (!getIntent().getBooleanExtra("EXTRA_FROM_BUY_TICKET", false)) {
                finish();
                Intent intent = new Intent(this, AsymmetricActivity.class);
                intent.putExtra("EXTRA_SHOW_NO_TICKET_ALERT", true);
                startActivity(intent);
            }
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    private void getPurchasedEventListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
            // continue
        }
        // A null cursor with events already loaded means the last page has arrived, so no further
        // request is made; after reloadData the list is empty and the request goes ahead.
        if (mStartAfter == null && mEventList.size() > 0) return;

        // If showLoading returns false for this cursor, the request is abandoned before any query
        // is built.
        if (!showLoading(mStartAfter)) return;

        // Matches event media documents whose buyer_list contains the current user, ordered by
        // event_start_at so that startAfter continues from the last document of the previous page.
        Query query = mFirebaseFirestore.collection("media").whereEqualTo("is_event", true)
                .whereArrayContains("buyer_list", Global.myId).orderBy("event_start_at");
        if (mStartAfter != null) {
            query = query.startAfter(mStartAfter);
        }
        query.limit(10).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Set<String> eventIds = new HashSet<>();
                for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                    try {
                        MediaInfo eventInfo = documentSnapshot.toObject(MediaInfo.class);
                        if (eventInfo != null) {
                            eventIds.add(eventInfo.event_id);
                            mEventList.add(eventInfo);
                            // The cursor moves to the last document that parsed; a document that
                            // fails conversion is skipped and does not advance it.
                            mStartAfter = documentSnapshot;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A page of fewer than ten documents is the last one. For example, 7 results clear
                // the cursor, and the guard above then stops further scroll-triggered fetches.
                if (task.getResult().getDocuments().size() < 10) {
                    mStartAfter = null;
                }
                // Only this page's event ids are passed in; the loading indicator is hidden and
                // the rows rebuilt inside the callback rather than straight after the query.
                mApp.setPurchasedEventTicketListener(eventIds, () -> {
                    hideLoading(task.getException());

                    refreshList();
                });
            } else {
                hideLoading(task.getException());
            }
        });
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchased_event, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            PurchasedEventInfo info = mPurchasedEventList.get(position);
            // The thumbnail is preferred; media_url is used when thumbnail_url is null or empty.
            String imgUrl = !TextUtils.isEmpty(info.eventInfo.thumbnail_url) ? info.eventInfo.thumbnail_url : info.eventInfo.media_url;
            PurchasedEventActivity.this.showImage(imgUrl, holder.imgEvent, false);
            holder.txtEventName.setText(info.eventInfo.event_name);
            holder.txtEventStartDate.setText(DateUtils.convertDateTime(info.eventInfo.event_start_at));
            List<String> nameList = new ArrayList<>();
            List<String> quantityList = new ArrayList<>();
            for (PurchasedTicketInfo purchasedTicketInfo : info.purchasedTicketList) {
                nameList.add(Utils.mySubString(purchasedTicketInfo.ticket_name));
                // The shown count is what remains after deletions: 5 bought and 2 deleted shows
                // "3".
                quantityList.add(String.valueOf(purchasedTicketInfo.buy_quantity - purchasedTicketInfo.deleted_quantity));
            }
            if (nameList.size() > 0) {
                // Names and quantities are joined with newlines in the same order, so line n of
                // each text view describes the same ticket.
                holder.txtTicketName.setText(TextUtils.join("\n", nameList));
            }
            if (quantityList.size() > 0) {
                holder.txtBuyQuantity.setText(TextUtils.join("\n", quantityList));
            }
            holder.layoutHolder.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, PurchasedTicketActivity.class);
                // The whole row, including the event and its ticket list, travels to
                // PurchasedTicketActivity as one Gson JSON string.
                intent.putExtra("EXTRA_JSON", new Gson().toJson(info));
                startActivityForResult(intent, 3005);
            });
        }

        @Override
        public int getItemCount() {
            return mPurchasedEventList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            ImageView imgEvent;
            TextView txtEventName, txtEventStartDate, txtTicketName, txtBuyQuantity;

            MyViewHolder(View view) {
                super(view);
                layoutHolder = view.findViewById(R.id.layoutHolder);
                imgEvent = view.findViewById(R.id.imgEvent);
                txtEventName = view.findViewById(R.id.txtEventName);
                txtEventStartDate = view.findViewById(R.id.txtEventStartDate);
                txtTicketName = view.findViewById(R.id.txtTicketName);
                txtBuyQuantity = view.findViewById(R.id.txtBuyQuantity);
            }
        }
    }
}
