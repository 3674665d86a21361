/*
 * Lists users with their name, profile image and private badge, plus an optional follow button
 * styled from the shared follow lists in Global.myFollowInfo. The setters only store values and do
 * not refresh, so the caller must call notifyDataSetChanged after setList, setKeyWord or setDark.
 * A row tap goes to the select listener when one is set and otherwise opens that user's profile
 * through the activity. The follow button appears only when a follow listener is set, and it hands
 * the tapped user to that listener.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.global.Global;
import com.branofen.android.global.Utils;
import com.branofen.android.structures.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.MyViewHolder> {

    public static interface OnUserSelectListener{
        public void onSelected(UserInfo info);
    }

    public static interface OnFollowClickListener{
        public void onClicked(UserInfo info);
    }

    private BaseActivity activity;
    private List<UserInfo> list = new ArrayList<>();
    private String strKeyword = "";
    private boolean mIsDark = false;
    private OnUserSelectListener mOnUserSelectListener = null;
    private OnFollowClickListener mOnFollowClickListener = null;

    public UserAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    public void setList(List<UserInfo> list){
        // Stores the given list itself. The default is an empty list, so getItemCount works before
        // any list is set.
        this.list = list;
    }

    public void setKeyWord(String keyword){
        strKeyword = keyword;
    }

    public void setDark(boolean dark){
        mIsDark = dark;
    }

    public void setOnUserSelectListener(OnUserSelectListener listener){

        mOnUserSelectListener = listener;
    }

    public void setOnFollowClickListener(OnFollowClickListener listener){
        mOnFollowClickListener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        final UserInfo info = list.get(position);

        holder.txtUserName.setText(Utils.setKeyword(info.user_name, strKeyword));
        // Uses thumbnail_url and falls back to profile_photo_url when the thumbnail is null or
        // empty.
        activity.showImage(!TextUtils.isEmpty(info.thumbnail_url) ? info.thumbnail_url : info.profile_photo_url, holder.imgProfile, true);
        holder.imgPrivate.setVisibility(info.is_private ? View.VISIBLE : View.GONE);
        // Set on every bind so that switching dark mode also recolors recycled rows.
        holder.txtUserName.setTextColor(ContextCompat.getColor(activity, mIsDark ? R.color.white_color : R.color.main_font_color));

        holder.layoutHolder.setOnClickListener(view -> {

            if(mOnUserSelectListener == null){
                activity.gotoProfileActivity(info.user_id);
            }

            else{
                mOnUserSelectListener.onSelected(info);
            }
        });

        // Hidden first on every bind because holders are recycled. It is shown again only for
        // other users, and only when a follow listener exists.
        holder.layoutFollow.setVisibility(View.GONE);

        if(!activity.isMe(info.user_id) && mOnFollowClickListener != null){
            holder.layoutFollow.setVisibility(View.VISIBLE);

            // A pending request takes precedence, so a user in both requested_list and
            // following_list shows the gray check with the requested label. Global.myFollowInfo
            // must be set whenever a follow listener is given.
            if(Global.myFollowInfo.requested_list.contains(info.user_id)){
                holder.layoutFollow.setBackgroundTintList(ContextCompat.getColorStateList(activity, R.color.gray_dark_color));
                holder.imgFollow.setImageResource(R.drawable.ic_check);
                holder.txtFollow.setText(activity.getString(R.string.requested));
            }

            else{
                // Followed users get a gray check and others a purple plus. Both keep the follow
                // label, so only the color and icon tell them apart.
                final boolean isFollowed = Global.myFollowInfo.following_list.contains(info.user_id);
                holder.layoutFollow.setBackgroundTintList(ContextCompat.getColorStateList(activity, isFollowed ? R.color.gray_dark_color : R.color.purple_color));
                holder.imgFollow.setImageResource(isFollowed ? R.drawable.ic_check : R.drawable.ic_plus_white);
                holder.txtFollow.setText(activity.getString(R.string.follow));
            }

            // The adapter itself neither changes follow state nor rebinds the row; it only passes
            // the user to the listener.
            holder.layoutFollow.setOnClickListener(view -> {
                mOnFollowClickListener.onClicked(info);
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{

        LinearLayout layoutHolder, layoutFollow;
        ImageView imgProfile, imgPrivate;
        ImageView imgFollow;
        TextView txtUserName, txtFollow;

        public MyViewHolder(View itemView) {
            super(itemView);
            layoutHolder = (LinearLayout)itemView.findViewById(R.id.layoutHolder);
            layoutFollow = (LinearLayout)itemView.findViewById(R.id.layoutFollow);
            imgProfile = (ImageView)itemView.findViewById(R.id.imgProfile);
            imgPrivate = (ImageView)itemView.findViewById(R.id.imgPrivate);
            imgFollow = (ImageView)itemView.findViewById(R.id.imgFollow);
            txtUserName = (TextView)itemView.findViewById(R.id.txtUserName);
            txtFollow = (TextView) itemView.findViewById(R.id.txtFollow);
        }
    }
}
