/*
 * Shows the logged-in user's own sponsorings in a paged list that is backed by a local cache and a
 * Firestore query. initView shows the cached list first and queries Firestore only when that cache
 * is empty. Each page of 18 documents is appended to the list, and the last parsed document
 * becomes the cursor for the next page. refreshList is the single point that writes the list back
 * to the cache and switches between the list and the no-data view. New or edited entries return
 * through onMyActivityResult under request code 3011, and a delete goes through a server function
 * before the row is dropped locally.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.Global;
import com.branofen.android.global.PaperUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.global.Utils;
import com.branofen.android.layoutmanager.MyLinearLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.SponsoringInfo;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySponsoringListActivity extends BaseActivity implements MyActivityResultListener {
    /**
     * The adapter, the paging task, the result handler and the delete callback all share this
     * list. The adapter reads the field on every call, so when initView replaces it, the next bind
     * sees the new list.
     */
    private List<SponsoringInfo> mSponsoringList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_my_sponsoring_list );
        this.commonInit();
    }

    @Override
    public void initView() {
        // Finishing before any view setup means nothing below runs for a logged-out user.
        if ( !this.isLoggedIn( true ) ) {
            this.activityFinish();
            return;
        }

        this.setTextOnView( R.id.txtTitle, this.getString( R.string.sponsoring ) );
        this.mRecyclerView.setLayoutManager( new MyLinearLayoutManager( this ) );
        this.mRecyclerView.addItemDecoration( new DividerItemDecoration( this, DividerItemDecoration.VERTICAL ) );
        this.mRecyclerView.setAdapter( this.mAdapter );

        this.mRecyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled( @NonNull RecyclerView recyclerView, int dx, int dy ) {
                super.onScrolled( recyclerView, dx, dy );
                // 6 * 3 is the page size used by getSponsoringListTask. With fewer rows than one
                // full page, the first load already returned everything, so reaching the bottom
                // never starts another fetch. canScrollVertically(1) being false means the list is
                // at its bottom.
                if ( mAdapter.getItemCount() < 6 * 3 )
                    return;

                if ( !recyclerView.canScrollVertically( 1 ) )
                    getSponsoringListTask();
            }
        } );

        this.mWaveSwipeRefreshLayout.setOnRefreshListener( this::reloadData );
        this.findViewById( R.id.txtNoData ).setOnClickListener( view -> this.reloadData() );
        this.findViewById( R.id.cardViewAddSponsoring ).setOnClickListener( view -> gotoEditSponsoringActivity( null, false ) );

        this.setMyActivityResultListener( this );

        // A cached list from an earlier visit is shown at once without a network call, and only an
        // empty cache triggers the first query. Fresh data comes from pull-to-refresh or a tap on
        // the no-data text, both of which run reloadData.
        this.mSponsoringList = PaperUtils.getMySponsoringList();
        if ( this.mSponsoringList.isEmpty() ) {
            this.getSponsoringListTask();
        } else {
            this.refreshList();
        }
    }

    private void reloadData() {
        // Clearing the cursor and the list together makes getSponsoringListTask treat the next
        // call as a first-page load, because it only queries when a cursor exists or the list is
        // empty.
        this.mStartAfter = null;
        this.mSponsoringList.clear();
        this.mAdapter.notifyDataSetChanged();
        this.getSponsoringListTask();
    }

    private void refreshList() {
        // Every change to the list passes through here, so the cache always matches what is shown,
        // including an empty list after the last delete.
        PaperUtils.setMySponsoringList( this.mSponsoringList );

        if ( this.mSponsoringList.isEmpty() ) {

            this.mRecyclerView.setVisibility( View.GONE );
            this.findViewById( R.id.txtNoData ).setVisibility( View.VISIBLE );
        } else {
            this.mRecyclerView.setVisibility( View.VISIBLE );
            this.findViewById( R.id.txtNoData ).setVisibility( View.GONE );

            // Only the non-empty branch notifies the adapter, because the RecyclerView is hidden
            // when the list is empty.
            this.mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void activityFinish() {
        this.finish();
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.row_my_sponsoring_list, parent, false );
            return new MyViewHolder( itemView );
        }

        @Override
        public void onBindViewHolder( MyViewHolder holder, final int position ) {
            SponsoringInfo sponsoringInfo = mSponsoringList.get( position );

            // The default thumbnail size of 45 by 60 applies to video and sound rows; event and
            // profile rows override it below.
            int targetWidth = getResources().getDimensionPixelSize( R.dimen._45sdp );
            int targetHeight = getResources().getDimensionPixelSize( R.dimen._60sdp );

            // type: 1 = event, 2 = video, 3 = profile, 4 = sound
            if ( sponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER ) {
                targetWidth = getResources().getDimensionPixelSize( R.dimen._80sdp );
                targetHeight = getResources().getDimensionPixelSize( R.dimen._50sdp );
                holder.txtType.setText( R.string.event );
            } else if ( sponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY ) {
                holder.txtType.setText( R.string.video );
            } else if ( sponsoringInfo.type == SponsoringInfo.TYPE_PROFILE ) {
                targetWidth = getResources().getDimensionPixelSize( R.dimen._40sdp );
                targetHeight = getResources().getDimensionPixelSize( R.dimen._40sdp );
                holder.txtType.setText( R.string.profile );
            } else if ( sponsoringInfo.type == SponsoringInfo.TYPE_AUDIO ) {
                holder.txtType.setText( R.string.sound );
            }

            // check is blocked
            if ( sponsoringInfo.is_blocked ) {
                holder.txtBlocked.setVisibility( View.VISIBLE );
                holder.txtBlocked.setText( String.format( "%s : %s", getString( R.string.blocked ), sponsoringInfo.block_reason ) );
            } else {
                holder.txtBlocked.setVisibility( View.GONE );
            }

            // set size of thumb image
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( targetWidth, targetHeight );
            // -1 is RelativeLayout.TRUE, the value addRule expects for a rule without an anchor
            // such as centering.
            params.addRule( RelativeLayout.CENTER_IN_PARENT, -1 );
            holder.imgThumbnail.setLayoutParams( params );

            // The last argument is true only for profile rows.
            showImage( sponsoringInfo.thumbnail_url, holder.imgThumbnail, sponsoringInfo.type == SponsoringInfo.TYPE_PROFILE );

            // sponsoring date
            String startDate = DateUtils.convertDateTime( sponsoringInfo.sponsoring_start_at, new String[]{ "dd.MM.yyy" } );
            String endDate = DateUtils.convertDateTime( sponsoringInfo.sponsoring_end_at, new String[]{ "dd.MM.yyy" } );
            holder.txtDate.setText( String.format( "%s - %s", startDate, endDate ) );

            // check sponsoring end time
            if ( DateUtils.isFutureDate( sponsoringInfo.sponsoring_end_at ) ) {
                holder.txtDate.setVisibility( View.VISIBLE );
                holder.layoutExtend.setVisibility( View.GONE );
                holder.btnEdit.setVisibility( View.VISIBLE );

                holder.btnEdit.setOnClickListener( view -> gotoEditSponsoringActivity( sponsoringInfo, true ) );
            } else {
                holder.txtDate.setVisibility( View.GONE );
                holder.btnEdit.setVisibility( View.GONE );

                if ( sponsoringInfo.is_blocked ) {
                    holder.layoutExtend.setVisibility( View.GONE );
                } else {
                    holder.layoutExtend.setVisibility( View.VISIBLE );
                    holder.layoutExtend.setOnClickListener( view -> gotoEditSponsoringActivity( sponsoringInfo, false ) );
                }
            }

            // set delete event
            holder.btnDelete.setOnClickListener( view -> MySponsoringListActivity.this.showConfirmDialog( R.string.confirm_delete, ( dialog, which ) -> deleteSponsoringTask( position ), null ) );

            // Profile rows and unknown types have no branch here, so tapping them does nothing.
            holder.layoutHolder.setOnClickListener( view -> {
                if ( sponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER ) {
                    gotoEventDetailActivity( sponsoringInfo.target_id );
                } else if ( sponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY ) {
                    gotoUserStoryViewActivity( UserStoryViewActivity.TYPE_ONE_STORY, sponsoringInfo.target_id, null );
                } else if ( sponsoringInfo.type == SponsoringInfo.TYPE_AUDIO ) {
                    gotoAudioListActivity( Global.myId, "" );
                }
            } );
        }

        @Override
        public int getItemCount() {
            return mSponsoringList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder, layoutExtend;
            ImageView imgThumbnail;
            TextView txtType, txtDate, txtBlocked;
            AppCompatImageButton btnEdit, btnDelete;

            public MyViewHolder( View view ) {
                super( view );

                this.layoutHolder = view.findViewById( R.id.layoutHolder );
                this.layoutExtend = view.findViewById( R.id.layoutExtend );
                this.imgThumbnail = view.findViewById( R.id.imgThumbnail );
                this.txtType = view.findViewById( R.id.txtType );
                this.txtDate = view.findViewById( R.id.txtDate );
                this.txtBlocked = view.findViewById( R.id.txtBlocked );
                this.btnEdit = view.findViewById( R.id.btnEdit );
                this.btnDelete = view.findViewById( R.id.btnDelete );
            }
        }
    }

    /**
     * Passing null opens the editor without extras, for a new entry. With an entry, its JSON and
     * the isEdit flag are sent. The result comes back through onMyActivityResult under 3011.
     */
    private void gotoEditSponsoringActivity( SponsoringInfo sponsoringInfo, boolean isEdit ) {
        if ( !this.isLoggedIn( true ) )
            return;

        Intent intent = new Intent( this, EditSponsoringActivity.class );
        if ( sponsoringInfo != null ) {
            intent.putExtra( "EXTRA_IS_EDIT", isEdit );
            intent.putExtra( "EXTRA_JSON", new Gson().toJson( sponsoringInfo ) );
        }

        this.startActivityForResult( intent, 3011 );
    }

    private void setSponsoringInfo( Intent data ) {
        SponsoringInfo sponsoringInfo = ParseUtils.parseJsonObject( data, SponsoringInfo.class );

        if ( sponsoringInfo != null ) {

            // The entry is matched by sponsoring_id. A returned entry already in the list replaces
            // it in place, and an unknown id is treated as new and placed at the top, which keeps
            // the newest-first order of the query. Example: with list [A, B], a result B' gives
            // [A, B'], and a result C gives [C, A, B].
            int nReplacePos = -1;
            for ( int i = 0; i < this.mSponsoringList.size(); i++ ) {
                if ( this.mSponsoringList.get( i ).sponsoring_id.equals( sponsoringInfo.sponsoring_id ) ) {
                    nReplacePos = i;
                    break;
                }
            }

            if ( nReplacePos == -1 ) {
                this.mSponsoringList.add( 0, sponsoringInfo );
            } else {
                this.mSponsoringList.set( nReplacePos, sponsoringInfo );
            }

            this.refreshList();
        }
    }

    @Override
    public void onMyActivityResult( int requestCode, int resultCode, Intent data ) {
        // Cancelled results and other request codes are ignored, so the list stays unchanged.
        if ( requestCode == 3011 && resultCode == RESULT_OK ) {
            if ( data != null )
                this.setSponsoringInfo( data );
        }
    }

    private void getSponsoringListTask() {
        if ( !Utils.isConnectingToInternet( this ) )
            this.showToast( R.string.fui_no_internet );

        // A query runs only for the first page (empty list) or when a cursor is set. If the list
        // is non-empty and the cursor is null, the last page has been reached and the call does
        // nothing, so repeated scroll events at the bottom do not refetch.
        if ( this.mStartAfter != null || this.mSponsoringList.size() <= 0 ) {
            if ( !this.showLoading( this.mStartAfter ) )
                return;

            // The query keeps only the user's own entries that are not deleted and came from the
            // user, newest first. This order must be the same on every page for startAfter to
            // continue from the right document.
            Query firstQuery = this.mFirebaseFirestore.collection( "sponsoring" )
                .whereEqualTo( "user_id", Global.myId )
                .whereEqualTo( "is_deleted", false )
                .whereEqualTo( "is_from_user", true )
                .orderBy( "created_at", Query.Direction.DESCENDING );

            if ( this.mStartAfter != null )
                firstQuery = firstQuery.startAfter( this.mStartAfter );

            firstQuery.limit( 6 * 3 ).get().addOnCompleteListener( task -> {
                this.hideLoading( task.getException() );
                if ( task.isSuccessful() ) {
                    for ( DocumentSnapshot document : task.getResult().getDocuments() ) {
                        try {
                            final SponsoringInfo sponsoringInfo = document.toObject( SponsoringInfo.class );
                            if ( sponsoringInfo != null ) {
                                this.mSponsoringList.add( sponsoringInfo );

                                // The cursor advances only on documents that parse. A document
                                // that fails toObject is logged and skipped without stopping the
                                // rest of the page.
                                this.mStartAfter = document;
                            }
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }

                    // A short page means there is no more data. Example: with 18 results the
                    // cursor stays on the 18th document for the next fetch, while with 7 results
                    // it is cleared and later bottom scrolls stop fetching. A final page of
                    // exactly 18 leads to one more query that returns nothing and then clears the
                    // cursor.
                    if ( task.getResult().getDocuments().size() < 6 * 3 )
                        this.mStartAfter = null;

                    this.refreshList();
                }
            } );
        }
    }

    private void deleteSponsoringTask( int position ) {
        // Positions outside the current list are ignored.
        if ( position < 0 || position >= this.mSponsoringList.size() )
            return;

        if ( !this.isLoggedIn( false ) )
            return;

        if ( !Utils.isConnectingToInternet( this ) ) {
            this.showToast( R.string.fui_no_internet );
            return;
        }

        // The id is captured before the async call. On success the row is removed by this id
        // rather than by position, because paging or a reload can change the list while the call
        // runs.
        String sponsoringId = this.mSponsoringList.get( position ).sponsoring_id;
        Map<String, Object> params = new HashMap<>();
        params.put( "user_id", Global.myId );
        params.put( "sponsoring_id", sponsoringId );
        // The entry is not removed on the server; it is flagged is_deleted through the
        // editSponsoring function, and the list query filters such entries out.
        params.put( "is_deleted", true );
        this.showProgressDialog();
        this.mApp.callFunctionTask( "editSponsoring", params, ( isSuccess, data ) -> {
            this.hideProgressDialog();

            // On failure the list and the cache stay as they were.
            if ( !isSuccess )
                return;

            for ( int i = 0; i < this.mSponsoringList.size(); i++ ) {
                if ( this.mSponsoringList.get( i ).sponsoring_id.equals( sponsoringId ) ) {
                    this.mSponsoringList.remove( i );
                    break;
                }
            }
            this.refreshList();
        } );
    }
}
