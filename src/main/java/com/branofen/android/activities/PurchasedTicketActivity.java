/*
 * Shows the signed-in user's tickets for one purchased event, which is passed in the launching
 * intent. A live Firestore query on the "sale" collection loads the user's undeleted sales for
 * that event into mSaleList. A RecyclerView adapter then lists them, reading from that same list.
 * The snapshot listener clears and refills the list, while the adapter reads it by position on
 * every bind. Tapping a row that is not refunded opens a QR code dialog with the event details.
 * The delete button calls a backend function, but only once a day has passed after the event ends.
 */
package com.branofen.android.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.LocationUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.listeners.OnGetAddressListener;
import com.branofen.android.structures.PurchasedEventInfo;
import com.branofen.android.structures.PurchasedTicketInfo;
import com.branofen.android.structures.SaleInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.glxn.qrgen.android.QRCode;

public class PurchasedTicketActivity extends BaseActivity {
    /**
     * Parsed from the intent in initView; if parsing yields null, the activity closes before any
     * query or row can read it.
     */
    private PurchasedEventInfo mPurchasedEventInfo = null;
    /**
     * Written only by the snapshot listener in getSaleListTask, which notifies the adapter
     * afterwards; the adapter indexes into it directly.
     */
    private List<SaleInfo> mSaleList = new ArrayList<>();

    private MyAdapter mAdapter = new MyAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchased_ticket);

        commonInit();
    }

    @Override
    public void initView() {
        setTextOnView(R.id.txtTitle, getString(R.string.ticket));

        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        // A missing or unparsable event shows a toast and finishes the activity instead of
        // querying.
        mPurchasedEventInfo = ParseUtils.parseJsonObject(getIntent(), PurchasedEventInfo.class);

        if (mPurchasedEventInfo == null) {
            showToast(R.string.invalid_info);

            activityFinish();
        } else {
            getSaleListTask();
        }
    }

    /**
     * Builds a cancelable card for one ticket: saleInfo.qrcode is rendered as a 1000x1000 bitmap,
     * and the address, ticket number, event name, category and start time are filled in. The
     * address comes from the event when present; otherwise it is looked up from the event's geo
     * point, and the field shows "---" until the lookup completes.
     */
    private void showQRCodeDialog(SaleInfo saleInfo) {
        View view = getLayoutInflater().inflate(R.layout.dialog_qr_code, null);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // Clearing the window background leaves only the inflated layout's own background
            // visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        dialog.setCancelable(true);
        dialog.setContentView(view);

        Bitmap qrCodeBitmap = QRCode.from(saleInfo.qrcode)
                .withSize(1000, 1000)
                .bitmap();
        ImageView imgQRCode = view.findViewById(R.id.imgQRCode);
        imgQRCode.setImageBitmap(qrCodeBitmap);

        if (TextUtils.isEmpty(mPurchasedEventInfo.eventInfo.event_address)) {
            LocationUtils.getAddressFromGeoPointTask(this, mPurchasedEventInfo.eventInfo.event_location, new OnGetAddressListener() {
                @Override
                public void onStart() {
                    ((TextView) view.findViewById(R.id.txtQREventAddress)).setText("---");
                }

                @Override
                public void onComplete(String address) {
                    ((TextView) view.findViewById(R.id.txtQREventAddress)).setText(address);
                }
            });
        } else {
            setTextOnView(view.findViewById(R.id.txtQREventAddress), mPurchasedEventInfo.eventInfo.event_address);
        }
        setTextOnView(view.findViewById(R.id.txtTicketNumber), String.format(getString(R.string.ticket_number), saleInfo.ticket_number));
        setTextOnView(view.findViewById(R.id.txtQREventName), mPurchasedEventInfo.eventInfo.event_name);
        setTextOnView(view.findViewById(R.id.txtQRCategory), saleInfo.ticket_name);
        setTextOnView(view.findViewById(R.id.txtQREventDate), DateUtils.convertDateTime(mPurchasedEventInfo.eventInfo.event_start_at));

        view.findViewById(R.id.btnCloseQr).setOnClickListener((v) -> dialog.dismiss());

        dialog.show();

        // Raises the official-ticket image above its sibling views so it is drawn over them.
        dialog.findViewById(R.id.imgQROfficialTicket).bringToFront();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    /**
     * The listener is tied to this activity, so Firestore detaches it when the activity stops.
     * Lacking internet only shows a toast; the query is still issued. The early return stops a
     * repeat call from attaching a second listener once results exist.
     */
    private void getSaleListTask() {
        if (!Utils.isConnectingToInternet(this)) {
            showToast(R.string.fui_no_internet);
        }

        if (mSaleList.size() > 0) {
            return;
        }

        showProgressDialog();

        mFirebaseFirestore.collection("sale")
                .whereEqualTo("is_deleted", false)
                .whereEqualTo("event_id", mPurchasedEventInfo.eventInfo.event_id)
                .whereEqualTo("buyer_id", Global.myId)
                .orderBy("ticket_number")
                .addSnapshotListener(this, (documentSnapshots, e) -> {
                    // The loading indicator is cleared on every callback, before error or null
                    // results are checked.
                    hideLoading(e);

                    if (e != null || documentSnapshots == null) {
                        return;
                    }

                    // Each snapshot carries the full result set, so the list is rebuilt from
                    // scratch rather than merged.
                    mSaleList.clear();
                    if (documentSnapshots.getDocuments().size() > 0) {
                        for (DocumentSnapshot docMain : documentSnapshots.getDocuments()) {
                            try {
                                SaleInfo saleInfo = docMain.toObject(SaleInfo.class);
                                if (saleInfo != null) {
                                    // The display name is copied from the intent's
                                    // purchased-ticket entry with the same ticket_id. If no entry
                                    // matches, ticket_name keeps its mapped value; if several
                                    // match, the last one wins.
                                    for (PurchasedTicketInfo purchasedTicketInfo : mPurchasedEventInfo.purchasedTicketList) {
                                        if (purchasedTicketInfo.ticket_id.equals(saleInfo.ticket_id)) {
                                            saleInfo.ticket_name = purchasedTicketInfo.ticket_name;
                                        }
                                    }

                                    mSaleList.add(saleInfo);
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                });
    }

    /**
     * Sends the sale's four ids to the "setDeleteSale" callable and hides the progress dialog on
     * any reply, success or not. This method never edits mSaleList, so a deleted row can only
     * disappear through a later snapshot.
     */
    private void deleteTicketTask(SaleInfo saleInfo) {
        Map<String, Object> parameters = new HashMap<>();

        parameters.put("sale_id", saleInfo.sale_id);
        parameters.put("event_id", saleInfo.event_id);
        parameters.put("ticket_id", saleInfo.ticket_id);
        parameters.put("buyer_id", saleInfo.buyer_id);

        showProgressDialog();

        mApp.callFunctionTask("setDeleteSale", parameters, (isSuccess, object) -> hideProgressDialog());
    }

    /**
     * Row count always equals mSaleList's size, so every change to the list must be followed by a
     * notify call.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purchased_ticket, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            SaleInfo saleInfo = mSaleList.get(position);

            holder.txtTicketNumber.setText(String.format(getString(R.string.ticket_number), saleInfo.ticket_number));
            // Reset on every bind because holders are recycled; refunded rows never show the check
            // mark.
            holder.imgCheck.setVisibility(View.GONE);
            if (saleInfo.is_refunded) {
                holder.txtTicketName.setText(String.format(Locale.ENGLISH, "%s (%s)", saleInfo.ticket_name, getString(R.string.refunded)));

                holder.txtTicketName.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));
                holder.txtTicketNumber.setTextColor(ContextCompat.getColor(mContext, R.color.gray_dark_color));

                // The refund icon distinguishes sales paid with coins from sales paid with money.
                holder.imgRefund.setImageResource(saleInfo.use_coins ? R.drawable.ic_refund_coin : R.drawable.ic_refund_money);
                holder.imgRefund.setVisibility(View.VISIBLE);
            } else {
                holder.txtTicketName.setText(saleInfo.ticket_name);
                // The check mark appears only when the sale has a used_at value.
                holder.imgCheck.setVisibility(saleInfo.used_at == null ? View.GONE : View.VISIBLE);

                holder.txtTicketName.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));
                holder.txtTicketNumber.setTextColor(ContextCompat.getColor(mContext, R.color.main_font_color));

                holder.imgRefund.setVisibility(View.GONE);
            }

            // Refunded tickets only show a toast; they never open the QR dialog.
            holder.layoutHolder.setOnClickListener((v) -> {
                if (saleInfo.is_refunded) {
                    showToast(R.string.refunded);
                } else {
                    showQRCodeDialog(saleInfo);
                }
            });

            holder.btnDelete.setOnClickListener((v) -> {
                // 24 * 60 * 60 * 1000L is 86,400,000 ms, one day. Deletion is offered only once
                // the event end plus that day is past; an event ending at 20:00 becomes deletable
                // at 20:00 the next day.
                if (DateUtils.isPastDate(mPurchasedEventInfo.eventInfo.event_end_at, 24 * 60 * 60 * 1000L)) {
                    showConfirmDialog(R.string.confirm_delete, (dialog, which) -> {
                        deleteTicketTask(saleInfo);
                    }, null);
                } else {
                    try {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));

                        long eventEndAt = mPurchasedEventInfo.eventInfo.event_end_at.toDate().getTime();
                        // The alert shows the same end-plus-one-day instant used in the check
                        // above, formatted by DateUtils.
                        String dateString = DateUtils.convertDateTime(new Timestamp(new Date(eventEndAt + 24 * 60 * 60 * 1000L)));

                        showAlertDialog(String.format(getString(R.string.alert_you_can_delete_this_ticket_after_), dateString));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mSaleList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            TextView txtTicketName;
            TextView txtTicketNumber;
            ImageView imgCheck;
            ImageView imgRefund;
            AppCompatImageButton btnDelete;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                txtTicketName = itemView.findViewById(R.id.txtTicketName);
                txtTicketNumber = itemView.findViewById(R.id.txtTicketNumber);
                imgCheck = itemView.findViewById(R.id.imgCheck);
                imgRefund = itemView.findViewById(R.id.imgRefund);
                btnDelete = itemView.findViewById(R.id.btnDelete);
            }
        }
    }
}
