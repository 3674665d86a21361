/*
 * Shows SponsoringInfo items as thumbnails whose size and form depend on each item's type and on
 * the detail flag fixed at construction. Story, post and audio items get a 3:4 card, profile items
 * a square profile image with an optional name, and top banners a stretched image on a card that
 * is not resized. Each bind first resets the views that a recycled holder may carry over from
 * another type. It then sizes them, loads the image through the activity's showImage, and sends
 * taps on the visible image to the click listener. The keyword from setKeyword is applied to
 * profile names through Utils.setKeyword.
 */
package com.branofen.android.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.SponsoringInfo;

import java.util.ArrayList;
import java.util.List;

public class SponsoringAdapter extends RecyclerView.Adapter<SponsoringAdapter.MyViewHolder> {

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layoutHolder;
        CardView layoutThumbnail;
        ImageView imgThumbnail, imgProfile;
        TextView txtUserName;

        public MyViewHolder(View itemView) {
            super(itemView);

            layoutHolder = (LinearLayout)itemView.findViewById(R.id.layoutHolder);
            layoutThumbnail = (CardView) itemView.findViewById(R.id.layoutThumbnail);
            imgThumbnail = (ImageView)itemView.findViewById(R.id.imgThumbnail);
            imgProfile = (ImageView)itemView.findViewById(R.id.imgProfile);
            txtUserName = (TextView)itemView.findViewById(R.id.txtUserName);
        }
    }

    public interface OnSponsoringClickedListener{
        void onSponsoringClicked(SponsoringInfo sponsoringInfo);
    }

    private BaseActivity mActivity;
    private boolean mIsDetail;
    private List<SponsoringInfo> mList = new ArrayList<>();
    private OnSponsoringClickedListener mOnSponsoringClickedListener = null;
    private String mKeyword = "";

    public SponsoringAdapter(BaseActivity activity, boolean isDetail) {
        mActivity = activity;
        mIsDetail = isDetail;
    }

    public void setKeyword(String keyword) {
        // Does not refresh any rows; the keyword takes effect when rows are next bound, for
        // example after setList.
        this.mKeyword = keyword;
    }

    public void setOnSponsoringClickedListener(OnSponsoringClickedListener listener) {
        mOnSponsoringClickedListener = listener;
    }

    public void setList(List<SponsoringInfo> list) {
        // Keeps the given list itself and rebinds all rows.
        mList = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_simple_sponsoring, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        final SponsoringInfo sponsoringInfo = mList.get(position);

        // Top-banner rows leave the holder's layout params as they are. Other rows fill the width
        // with wrapped height in detail mode, and otherwise wrap their width and fill the height.
        if(sponsoringInfo.type != SponsoringInfo.TYPE_TOP_BANNER){

            if(mIsDetail){
                holder.layoutHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            else{
                holder.layoutHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        int itemWidth = mActivity.getResources().getDimensionPixelSize(R.dimen._15sdp);
        // Usable row width is the screen width minus a _15sdp inset, and the detail sizes below
        // are fractions of it: a 1080 px screen with a 45 px inset gives 1035, so a third is 345
        // and a quarter is 258.
        itemWidth = mActivity.mScreenWidth - itemWidth;
        int iconWidth = mActivity.getResources().getDimensionPixelSize(R.dimen._60sdp);    //default thumbnail width
        int itemHeight         = mActivity.getResources().getDimensionPixelSize(R.dimen._60sdp);

        // Resets the views that only the profile type changes, because a holder recycled from a
        // profile row would otherwise keep the card hidden and the name shown.
        holder.layoutThumbnail.setVisibility(View.VISIBLE);
        holder.imgProfile.setVisibility(View.GONE);
        holder.txtUserName.setVisibility(View.GONE);

        if(sponsoringInfo.type == SponsoringInfo.TYPE_ORGANIZER_STORY || sponsoringInfo.type == SponsoringInfo.TYPE_USER_STORY || sponsoringInfo.type == SponsoringInfo.TYPE_POST){

            iconWidth = mIsDetail ? (itemWidth / 3) : mActivity.getResources().getDimensionPixelSize(R.dimen._75sdp);
            // Height is width times 4/3, computed in float and truncated, so a 345 px width gives
            // a 460 px height.
            itemHeight = (int)((float)iconWidth / 3 * 4);
        }

        else if(sponsoringInfo.type == SponsoringInfo.TYPE_PROFILE){
            holder.layoutThumbnail.setVisibility(View.GONE);
            holder.imgProfile.setVisibility(View.VISIBLE);

            int iconWH;
            LinearLayout.LayoutParams layoutParams;

            // A named profile uses a small 30sdp image beside its name. Its layout params are
            // built fresh here with no margins, so none carry over from another row.
            if(!TextUtils.isEmpty(sponsoringInfo.user_name)){
                holder.txtUserName.setVisibility(View.VISIBLE);
                holder.txtUserName.setText(Utils.setKeyword(sponsoringInfo.user_name, mKeyword));
                holder.txtUserName.setSelected(true);

                iconWH = mActivity.getResources().getDimensionPixelSize(R.dimen._30sdp);
                layoutParams = new LinearLayout.LayoutParams(iconWH, iconWH);
            }

            else{
                // In detail mode the image takes a quarter of the usable width and its tint shows
                // whether the item was visited. Outside detail mode it is a fixed 50sdp with the
                // blue tint.
                if(mIsDetail){
                    iconWH = itemWidth / 4;
                    layoutParams = new LinearLayout.LayoutParams(iconWH, iconWH);
                    holder.imgProfile.setBackgroundTintList(ContextCompat.getColorStateList(mActivity,
                    sponsoringInfo.is_visited ? R.color.blue_color : R.color.gray_dark_color));
                }

                else{
                    holder.imgProfile.setBackgroundTintList(ContextCompat.getColorStateList(mActivity, R.color.blue_color));
                    iconWH = mActivity.getResources().getDimensionPixelSize(R.dimen._50sdp);
                    layoutParams = new LinearLayout.LayoutParams(iconWH, iconWH);
                }

                // Both unnamed cases get an equal 5sdp margin on all sides.
                int margin = mActivity.getResources().getDimensionPixelSize(R.dimen._5sdp);
                layoutParams.setMargins(margin, margin, margin, margin);
            }

            iconWidth = mIsDetail ? itemWidth / 4 : iconWidth;
            itemHeight = iconWidth;

            holder.imgProfile.setLayoutParams(layoutParams);
        }

        else if(sponsoringInfo.type == SponsoringInfo.TYPE_AUDIO){
            iconWidth = mIsDetail ? (itemWidth / 3) : mActivity.getResources().getDimensionPixelSize(R.dimen._75sdp);
            itemHeight = (int)((float)iconWidth / 3 * 4);
        }

        // Set on every bind because the top-banner branch switches a recycled holder to FIT_XY.
        holder.imgThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if(sponsoringInfo.type == SponsoringInfo.TYPE_PROFILE){
            // Profile taps are caught on the profile image, since the thumbnail card is hidden for
            // this type.
            mActivity.showImage(sponsoringInfo.thumbnail_url, holder.imgProfile, true, 300);
            holder.imgProfile.setOnClickListener(view -> {
                if(mOnSponsoringClickedListener != null){
                    mOnSponsoringClickedListener.onSponsoringClicked(sponsoringInfo);
                }
            });
        }

        else{
            if(sponsoringInfo.type == SponsoringInfo.TYPE_TOP_BANNER){
                holder.imgThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
                mActivity.showImage(sponsoringInfo.thumbnail_url, holder.imgThumbnail, false, 1000);
            }

            else{
                // Edits the card's existing params in place. The cast requires the card's parent
                // in row_simple_sponsoring to be a LinearLayout; otherwise it throws.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.layoutThumbnail.getLayoutParams();
                layoutParams.width = iconWidth;
                layoutParams.height = itemHeight;

                 // Outside detail mode the margins are left as the params already hold them.
                 if(mIsDetail){
                     int margin = mActivity.getResources().getDimensionPixelSize(R.dimen._5sdp);
                     layoutParams.setMargins(margin, margin, margin, margin);
                 }

                holder.layoutThumbnail.setLayoutParams(layoutParams);
                mActivity.showImage(sponsoringInfo.thumbnail_url, holder.imgThumbnail, false, 500);
            }

            // Banner and card rows both take taps on the thumbnail card.
            holder.layoutThumbnail.setOnClickListener(view -> {
                if(mOnSponsoringClickedListener != null){
                    mOnSponsoringClickedListener.onSponsoringClicked(sponsoringInfo);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

}
