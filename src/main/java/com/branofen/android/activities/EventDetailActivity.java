/*
 * Shows one event's details and its ticket prices, and offers edit, delete, invite-followers and
 * buy-ticket actions on the event held in mEventInfo. refreshTicketList loads the cached tickets
 * for mEventID, stores them on the event and drives the price adapter, which shows at most 4 rows
 * until the list is expanded. Delete and invite go through mApp.callFunctionTask. A successful
 * delete returns the event ID to the caller, and an edit result replaces mEventInfo and redraws
 * the event.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.MediaInfo;
import com.branofen.android.structures.TicketInfo;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EventDetailActivity extends BaseEventActivity implements MyActivityResultListener {
    /*****************************************************************************
     * Members
     *****************************************************************************/
    public MyAdapter mAdapter = new MyAdapter();

    /*****************************************************************************
     * Activity Overrides
     *****************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        commonInit();
    }

    /*****************************************************************************
     * BaseEventActivity Override
     *****************************************************************************/
    @Override
    public void initialize() {
        setTextOnView(R.id.txtTitle, getString(R.string.event_details));

        mRecyclerView.setAdapter(mAdapter);

        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        // Pull-to-refresh is enabled only while the scroll view is at its top, so scrolling up
        // through the content does not start a refresh.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) ->
                mWaveSwipeRefreshLayout.setEnabled(scrollY == 0));

        findViewById(R.id.btnEdit).setOnClickListener(view -> gotoEventEditActivity(mEventInfo));
        findViewById(R.id.btnDelete).setOnClickListener(view -> showConfirmDialog(R.string.confirm_delete,
                (dialog, which) -> deleteMediaTask(), null));
        findViewById(R.id.btnInviteFriends).setOnClickListener(view -> {
            // Invitations can be sent once per event; after is_invited_friend is set, the button
            // only shows an alert.
            if (mEventInfo.is_invited_friend) {
                showAlertDialog(R.string.alert_you_can_invite_followers_only_once);
            } else {
                showConfirmDialog(R.string.confirm_invite_followers, (dialog, which) -> inviteFollowersTask(), null);
            }
        });

        findViewById(R.id.btnBuyTicket).setOnClickListener(v -> {
            Intent intent = new Intent(this, BuyTicketActivity.class);
            // The whole event, including the ticketList set in refreshTicketList, is passed as
            // Gson JSON.
            intent.putExtra("EXTRA_JSON", new Gson().toJson(mEventInfo));
            startActivity(intent);
        });

        setMyActivityResultListener(this);
    }

    @Override
    public void refreshTicketList() {
        mTicketList = PaperUtils.getEventTicketList(mEventID);
        // With no cached tickets, the whole price section is hidden.
        if (mTicketList.isEmpty()) {
            findViewById(R.id.layoutTicketList).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutTicketList).setVisibility(View.VISIBLE);
            // The expand toggle is wired only when there are more than 4 tickets, matching the
            // 4-row cap in getItemCount.
            if (mTicketList.size() > 4) {
                findViewById(R.id.layoutExpandPriceList).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutExpandPriceList).setOnClickListener(v -> {
                    if (mTicketPriceExpanded) {
                        mTicketPriceExpanded = false;
                        ((ImageView)findViewById(R.id.imgExpandPriceList)).setImageResource(R.drawable.ic_arrow_down);
                    } else {
                        mTicketPriceExpanded = true;
                        ((ImageView)findViewById(R.id.imgExpandPriceList)).setImageResource(R.drawable.ic_arrow_up);
                    }

                    // Notifying makes getItemCount apply the new state; for example, 6 tickets
                    // show 4 rows collapsed and 6 rows expanded.
                    mAdapter.notifyDataSetChanged();
                });
            }

            // Stored on the event so that the buy-ticket JSON carries the current ticket list.
            mEventInfo.ticketList = mTicketList;
            mAdapter.notifyDataSetChanged();
        }
    }

    /*****************************************************************************
     * MyActivityResultListener Overrides
     *****************************************************************************/
    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3004:
                if (resultCode == RESULT_OK) {
                    // The returned intent is parsed back into a MediaInfo; a null parse is ignored
                    // and the current event stays on screen.
                    MediaInfo mediaInfo = ParseUtils.parseJsonObject(data, MediaInfo.class);

                    if (mediaInfo != null) {
                        mEventInfo = mediaInfo;
                        refreshMediaInfo();
                    }
                }
                break;
        }
    }

    /*****************************************************************************
     * Methods / FireBase Task
     *****************************************************************************/
    private void deleteMediaTask() {
        // The flag is set on the local copy before the server call.
        mEventInfo.is_deleted = true;
        showProgressDialog();

        Map<String, Object> deleteData = new HashMap<>();
        deleteData.put("media_id", mEventID);
        deleteData.put("is_event", true);
        mApp.callFunctionTask("setDeleteMedia", deleteData, (success, responseData) -> {
            hideProgressDialog();
            if (success) {
                // Only on success is the deleted event's ID handed back with RESULT_OK and the
                // screen closed; on failure the dialog is hidden and the screen stays open.
                Intent intent = new Intent();
                intent.putExtra("EXTRA_ID", mEventID);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void inviteFollowersTask() {
        Map<String, Object> postData = new HashMap<>();
        postData.put("event_id", mEventID);

        showProgressDialog();
        mApp.callFunctionTask("sendInviteToFollowers", postData, (success, result) -> {
            hideProgressDialog();
            if (success) {
                // After a successful invite, the event is marked as invited unless the current
                // user is in INVITE_EXCEPT_USERS; those users keep the ability to invite again.
                mEventInfo.is_invited_friend = !Arrays.asList(INVITE_EXCEPT_USERS).contains(Global.myId);
            }
        });
    }

    /*****************************************************************************
     * MyAdapter class
     *****************************************************************************/
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ticket_price, parent, false);
            return new MyViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            TicketInfo ticketInfo = mTicketList.get(position);
            holder.txtTicketName.setText(ticketInfo.ticket_name);
            holder.txtTicketPrice.setText(CurrencyUtils.getCurrencyFormat(ticketInfo.ticket_price, 1));
        }

        @Override
        public int getItemCount() {
            // When collapsed, at most the first 4 tickets are shown; when expanded, all of them
            // are.
            return mTicketPriceExpanded ? mTicketList.size() : Math.min(mTicketList.size(), 4);
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtTicketName;
            TextView txtTicketPrice;

            MyViewHolder(View view) {
                super(view);
                txtTicketName = view.findViewById(R.id.txtTicketName);
                txtTicketPrice = view.findViewById(R.id.txtTicketPrice);
            }
        }
    }
}
