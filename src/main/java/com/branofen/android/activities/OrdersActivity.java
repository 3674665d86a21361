/*
 * Lists every ticket sale of the current event, with each sale's ticket data and buyer name, and
 * filters the list by a keyword typed by the user. initView registers loadData as the
 * application's listener for the event's ticket and sale lists. loadData rebuilds mSaleList by
 * joining each sale with its ticket, then asks the application for the buyers' user records and
 * calls refreshList when they are ready. refreshList copies buyer names onto the sales, applies
 * the keyword and hands the result to the adapter. onDestroy removes both listeners from the
 * application object.
 */
package com.branofen.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.CurrencyUtils;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MyTextWatcher;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.SaleInfo;
import com.branofen.android.structures.TicketInfo;
import com.branofen.android.structures.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrdersActivity extends BaseBoomMenuActivity {
    /**
     * Lowercased text of the keyword field; the empty default matches every sale, since any string
     * contains the empty string.
     */
    private String mStrKeyword = "";

    private MyAdapter mAdapter = new MyAdapter();
    /**
     * All sales of the event, rebuilt by loadData; refreshList filters a copy of it for display.
     */
    private List<SaleInfo> mSaleList = new ArrayList<>();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_orders );
        this.commonInit();

        this.initBoomMenu();
    }

    @Override
    protected void onDestroy() {
        // Clears the listeners set in initView so the application object stops calling loadData on
        // this finished activity.
        this.mApp.mGetEventTicketListListener = null;
        this.mApp.mGetEventSaleListListener = null;

        super.onDestroy();
    }

    @Override
    public void initView() {
        this.setTextOnView( R.id.txtTitle, this.getString( R.string.side_menu_orders ) );
        this.findViewById( R.id.btnQRScan ).setVisibility( View.VISIBLE );

        this.mRecyclerView.addItemDecoration( new DividerItemDecoration( this, DividerItemDecoration.VERTICAL ) );
        this.mRecyclerView.setAdapter( this.mAdapter );

        EditText editOrderKeyword = this.findViewById( R.id.editOrderKeyword );
        editOrderKeyword.addTextChangedListener( new MyTextWatcher() {
            @Override
            public void textWasChanged() {
                // Reading the field and refreshing run on the UI thread, because refreshList ends
                // by notifying the adapter.
                runOnUiThread( () -> {
                    mStrKeyword = getTextFromView( R.id.editOrderKeyword ).toLowerCase();
                    refreshList();
                } );
            }
        } );

        // Clearing the text fires the watcher above, which resets the keyword and refreshes the
        // list.
        this.findViewById( R.id.btnOrderKeywordClose ).setOnClickListener( view -> setTextOnView( R.id.editOrderKeyword, "" ) );

        // The event is read before the listeners are registered, since both use its event_id.
        this.mEventInfo = PaperUtils.getCurEventInfo();
        // Both listeners call loadData, so a change to either the tickets or the sales rebuilds
        // the whole list.
        this.mApp.setEventTicketListener( this.mEventInfo.event_id, this::loadData );
        this.mApp.setEventSaleListener( this.mEventInfo.event_id, this::loadData );
    }

    private void loadData() {
        this.mSaleList.clear();
        Set<String> userIdList = new HashSet<>();
        final List<TicketInfo> ticketInfoList = PaperUtils.getEventTicketList( this.mEventInfo.event_id );
        for ( SaleInfo saleInfo : PaperUtils.getEventSaleList( this.mEventInfo.event_id ) ) {
            // Linear search for the sale's ticket; the first match copies name, price and tax onto
            // the sale object itself, and a sale with no match keeps whatever those fields held.
            for ( TicketInfo ticketInfo : ticketInfoList ) {
                if ( saleInfo.ticket_id.equals( ticketInfo.ticket_id ) ) {
                    saleInfo.ticket_name = ticketInfo.ticket_name;
                    saleInfo.ticket_price = ticketInfo.ticket_price;
                    saleInfo.tax = ticketInfo.tax;
                    break;
                }
            }
            // Each sale is kept whether or not a ticket matched; the set keeps each buyer once, so
            // three sales by one buyer add one id.
            this.mSaleList.add( saleInfo );
            userIdList.add( saleInfo.buyer_id );
        }
        // fetch user info
        this.mApp.getUserInfoTask( userIdList, this::refreshList );
    }

    /**
     * Copies cached buyer names onto the sales, then keeps the sales whose ticket name or buyer
     * name contains the keyword, ignoring case. Example: keyword "ann" keeps a sale bought by
     * "Anna" whatever its ticket. A buyer with no stored record keeps the user_name already on the
     * sale.
     */
    private void refreshList() {
        final List<SaleInfo> list = new ArrayList<>();
        for ( SaleInfo saleInfo : this.mSaleList ) {
            UserInfo userInfo = PaperUtils.getUserInfo( saleInfo.buyer_id );
            if ( userInfo != null ) {
                saleInfo.user_name = userInfo.user_name;
            }

            if ( saleInfo.ticket_name.toLowerCase().contains( mStrKeyword ) || saleInfo.user_name.toLowerCase().contains( mStrKeyword ) ) {
                list.add( saleInfo );
            }
        }

        // A new list is passed each time, so the adapter never holds mSaleList itself.
        this.mAdapter.setList( list );
    }

    @Override
    public void activityFinish() {
        this.finish();
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        List<SaleInfo> list = new ArrayList<>();

        @Override
        public MyViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.row_order, parent, false );
            return new MyViewHolder( itemView );
        }

        @Override
        public void onBindViewHolder( MyViewHolder holder, int position ) {
            SaleInfo saleInfo = this.list.get( position );

            // Both branches set visibility explicitly because holders are recycled and would
            // otherwise keep the previous row's time and check image.
            if ( saleInfo.used_at == null ) {
                holder.txtTicketUsedAt.setVisibility( View.GONE );
                holder.imgCheck.setVisibility( View.GONE );
            } else {
                holder.txtTicketUsedAt.setVisibility( View.VISIBLE );
                holder.imgCheck.setVisibility( View.VISIBLE );
                holder.txtTicketUsedAt.setText( DateUtils.convertDateTime( saleInfo.used_at ) );
            }

            // Both texts are built with the same keyword the list was filtered by.
            holder.txtUserName.setText( Utils.setKeyword( saleInfo.user_name, mStrKeyword ) );
            holder.txtTicketName.setText( Utils.setKeyword( saleInfo.ticket_name, mStrKeyword ) );
            holder.txtTicketCreatedAt.setText( DateUtils.convertDateTime( saleInfo.created_at ) );
            holder.txtTicketNo.setText( String.format( getString( R.string.ticket_number ), saleInfo.ticket_number ) );

            // Coin sales show the price with tax, scaled by 100 and truncated to int: ticket_price
            // 2 with tax 0.5 gives 2 * 1.5 * 100 = 300 before formatting.
            if ( saleInfo.use_coins ) {
                holder.imgCoin.setVisibility( View.VISIBLE );
                holder.txtTicketPrice.setText( ParseUtils.getDecimalFormat( (int) ( saleInfo.ticket_price * ( saleInfo.tax + (float) 1.0 ) * 100 ) ) );

            } else {
                holder.imgCoin.setVisibility( View.GONE );
                // A zero price shows the free text; any other price is shown with tax added, so 10
                // with tax 0.5 formats 15.
                holder.txtTicketPrice.setText( saleInfo.ticket_price == 0 ? getString( R.string.free ) : CurrencyUtils.getCurrencyFormat( saleInfo.ticket_price * ( saleInfo.tax + (float) 1.0 ), -1 ) );
            }
        }

        @Override
        public int getItemCount() {
            return this.list.size();
        }

        /**
         * Swaps in the filtered list and redraws all rows, since no finer change notice is given.
         */
        public void setList( List<SaleInfo> list ) {
            this.list = list;

            this.notifyDataSetChanged();
        }

        /**
         * Looks up each row view once when the row is created, so binding only sets values.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView txtUserName, txtTicketUsedAt, txtTicketName, txtTicketCreatedAt, txtTicketNo, txtTicketPrice;
            ImageView imgCoin, imgCheck;

            MyViewHolder( View view ) {
                super( view );

                this.txtUserName = view.findViewById( R.id.txtUserName );
                this.txtTicketUsedAt = view.findViewById( R.id.txtTicketUsedAt );
                this.txtTicketName = view.findViewById( R.id.txtTicketName );
                this.txtTicketCreatedAt = view.findViewById( R.id.txtTicketCreatedAt );
                this.txtTicketNo = view.findViewById( R.id.txtTicketNo );
                this.txtTicketPrice = view.findViewById( R.id.txtTicketPrice );
                this.imgCoin = view.findViewById( R.id.imgCoin );
                this.imgCheck = view.findViewById( R.id.imgCheck );
            }
        }
    }
}
