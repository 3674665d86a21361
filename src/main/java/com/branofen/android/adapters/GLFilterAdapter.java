/*
 * Lists every camera filter from FilterType.createFilterList in one of two row layouts, chosen
 * once at construction. The compact layout shows each filter's name, a preview image loaded from
 * the app's assets by that name, and a check mark on the row at mCurPosition. The large layout
 * shows only the name. Tapping a compact row only reports its position to the listener; the check
 * mark moves when the caller passes that position to setCurPosition.
 */
package com.branofen.android.adapters;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branofen.android.R;
import com.branofen.android.activities.BaseActivity;
import com.branofen.android.glfilter.FilterType;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class GLFilterAdapter extends RecyclerView.Adapter<GLFilterAdapter.MyViewHolder> {

    /**
     * Row views. The image and holder views are looked up only in compact mode, so in large mode
     * they stay null and onBindViewHolder must not touch them.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView txtFilter;
        ImageView imgFilter, imgSelected;
        RelativeLayout layoutHolder;

        public MyViewHolder(View itemView) {
            super(itemView);
            txtFilter = (TextView)itemView.findViewById(R.id.txtFilter);

            if(!mIsLarge){
                layoutHolder = (RelativeLayout)itemView.findViewById(R.id.layoutHolder);
                imgFilter = (ImageView)itemView.findViewById(R.id.imgFilter);
                imgSelected = (ImageView)itemView.findViewById(R.id.imgSelected);
            }
        }
    }

    public interface OnFilterSelectedListener{
        void onSelected(int pos);
    }

    private BaseActivity mActivity;
    private List<FilterType> mList = FilterType.createFilterList();
    private int mCurPosition = 0;

    private OnFilterSelectedListener mListener;
    private boolean mIsLarge;

    /**
     * Large mode depends only on whether any extra argument is passed, not on its value, so new
     * GLFilterAdapter(activity, false) also selects the large layout.
     */
    public GLFilterAdapter(BaseActivity activity, boolean... opts) {

        mActivity = activity;
        mIsLarge = opts.length > 0;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(
                mIsLarge ? R.layout.row_camera_filter_large : R.layout.row_camera_filter, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        FilterType filterType = getFilter(position);
        String strName = FilterType.getFilterName(filterType);
        holder.txtFilter.setText(FilterType.getFilterName(filterType));

        if(!mIsLarge){
            Bitmap bmp = getFilterBitmap(strName);
            // Set on every bind because holders are recycled, so a reused row cannot keep another
            // row's mark.
            holder.imgSelected.setVisibility(mCurPosition == position ? View.VISIBLE : View.GONE);

            if(bmp != null){
                holder.imgFilter.setImageBitmap(bmp);
            }

            holder.layoutHolder.setOnClickListener(view -> {
                if(mListener != null){
                    mListener.onSelected(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private Bitmap getFilterBitmap(String strFilterName){

        // The path comes from the display name, lower-cased with spaces turned into underscores; a
        // name like "Warm Tone" maps to camera_filters/img_filter_warm_tone.jpg.
        String strPath = String.format(Locale.ENGLISH, "camera_filters/img_filter_%s.jpg", strFilterName.toLowerCase().replaceAll(" ", "_"));

        AssetManager assetManager = mActivity.getAssets();
        InputStream inputStream = null;
        Bitmap bitmap = null;

        // A failure to open or decode is printed and yields null, and the finally block closes the
        // stream either way.
        try {
            inputStream = assetManager.open(strPath);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        return bitmap;
    }

    public FilterType getFilter(int pos){

        // Out-of-range positions fall back to the current selection: with 10 filters and
        // mCurPosition 3, getFilter(-1) and getFilter(10) both return the fourth filter.
        if(pos < 0 || pos >= mList.size()){
            pos = mCurPosition;
        }

        return mList.get(pos);
    }

    public void setCurPosition(int pos){

        mCurPosition = pos;
        // Rebinds every row so both the old and the new row redraw their check marks.
        notifyDataSetChanged();
    }

    public int getCurPosition(){
        return mCurPosition;
    }

    public void setListener(OnFilterSelectedListener listener){
        mListener = listener;
    }
}
