/*
 * Lets the user choose up to eight of the photo paths passed in the intent and shows a rendered
 * preview for each way of splitting that selection into rows. The photo grid toggles paths in the
 * shared selection set. Each change starts a background task that lists the row splits and draws
 * their previews off the UI thread. Only the most recently started task publishes its lists to the
 * pager. Tapping a preview opens the layout editor; when it returns RESULT_OK, this screen passes
 * RESULT_OK on and closes.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.branofen.android.R;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.layoutmanager.MyGridLayoutManager;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.StoryPhotoLayoutInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.saeed.infiniteflow.lib.FinitePagerContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectStoryPhotoLayoutActivity extends BaseActivity implements MyActivityResultListener {

    /**
     * Caps how many photos can be selected, both in the initial selection and when the user adds
     * photos.
     */
    private static final int MAX_PHOTO_COUNT = 8;
    /**
     * Largest number of photos placed in one row of a generated layout.
     */
    private static final int MAX_ITEM_COUNT = 5;

    private List<String> mPhotoList;
    /**
     * Selected photo paths shared by the grid, the layout generator and the editor launch; its
     * iteration order, not mPhotoList order, decides where photos land in the previews.
     */
    private HashSet<String> mSelectedSet;
    private List<StoryPhotoLayoutInfo> mLayoutList;
    /**
     * Preview bitmaps that the pager shows; the pager's page count comes from this list, not from
     * mLayoutList.
     */
    private List<Bitmap> mBitmapList;

    private ViewPager2 mViewPager2;
    private PhotoAdapter mPhotoAdapter;
    /**
     * Set by each task in onPreExecute so that a finishing task can tell whether a newer one has
     * replaced it.
     */
    private GenerateLayoutListTask mLatestTask;

    /**
     * Collections and the grid adapter exist before initView runs, so the adapter can report a
     * count even before the intent is parsed.
     */
    public SelectStoryPhotoLayoutActivity() {
        mPhotoList = new ArrayList<>();
        mSelectedSet = new HashSet<>();
        mLayoutList = new ArrayList<>();
        mBitmapList = new ArrayList<>();

        mPhotoAdapter = new PhotoAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_select_story_photo_layout);

        commonInit();
    }

    @Override
    public void initView() {
        findViewById(R.id.btnClose).setOnClickListener(view -> activityFinish());

        FinitePagerContainer finitePagerContainer = findViewById(R.id.pagerContainer);
        finitePagerContainer.setSimpleSlider(0f, .99f, .99f);

        mViewPager2 = findViewById(R.id.viewPager2);
        // Keeps up to four pages on each side attached, so neighbouring previews stay visible
        // beside the current page.
        mViewPager2.setOffscreenPageLimit(4);

        ViewGroup.LayoutParams layoutParams = mViewPager2.getLayoutParams();
        // The pager is three quarters of the screen wide, e.g. 810 px on a 1080 px screen.
        layoutParams.width = (int) (mScreenWidth / 4.0 * 3.0);
        mViewPager2.setLayoutParams(layoutParams);

        mRecyclerView.setLayoutManager(new MyGridLayoutManager(this, 4));
        mRecyclerView.setAdapter(mPhotoAdapter);

        setMyActivityResultListener(this);

        mPhotoList = ParseUtils.parseJsonArray(getIntent(), new TypeToken<List<String>>() {}.getType());
        // With no usable photo list there is nothing to lay out, so the screen closes before any
        // task starts.
        if (mPhotoList == null || mPhotoList.isEmpty()) {
            showToast(R.string.invalid_info);
            activityFinish();
            return;
        }

        // Preselects the first photos in intent order, e.g. 8 of 12 paths, or all 3 of 3.
        for (int i = 0; i < Math.min(mPhotoList.size(), MAX_PHOTO_COUNT); i++) {
            mSelectedSet.add(mPhotoList.get(i));
        }

        new GenerateLayoutListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the layout list and preview bitmaps for a snapshot of the selection, then hands both
     * to the activity together so the pager and its click handler read matching lists.
     */
    private class GenerateLayoutListTask extends AsyncTask<Void, Void, Void> {

        /**
         * Copied when the task is created, so later taps in the grid do not change the photos this
         * task renders.
         */
        private final List<String> mTaskPhotoList = new ArrayList<>(mSelectedSet);
        private List<StoryPhotoLayoutInfo> mTaskLayoutList;
        private final List<Bitmap> mTaskBitmapList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingMore();
            // Runs on the UI thread; the activity's list is swapped out briefly because
            // generatePhotoLayoutList fills mLayoutList, and the layouts currently on screen must
            // stay in place until this task finishes.
            mLatestTask = this;
            List<StoryPhotoLayoutInfo> shownLayoutList = mLayoutList;
            mLayoutList = new ArrayList<>();
            generatePhotoLayoutList();
            mTaskLayoutList = mLayoutList;
            mLayoutList = shownLayoutList;
        }

        /**
         * Scales the source by the larger of the two ratios so it covers the target, then centres
         * it, cropping the overflow; e.g. 1000x500 into 100x100 uses scale 0.2, draws 200x100 at
         * left -50, and keeps the middle. Note the height comes before the width in the
         * parameters.
         */
        private Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {

            if (source == null) {
                return null;
            }

            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();

            // Compute the scaling factors to fit the new height and width, respectively.
            // To cover the final image, the final scaling will be the bigger
            // of these two.
            float xScale = (float) newWidth / sourceWidth;
            float yScale = (float) newHeight / sourceHeight;
            float scale = Math.max(xScale, yScale);

            // Now get the size of the source bitmap when scaled
            float scaledWidth = scale * sourceWidth;
            float scaledHeight = scale * sourceHeight;

            // Let's find out the upper left coordinates if the scaled bitmap
            // should be centered in the new size give by the parameters
            float left = (newWidth - scaledWidth) / 2;
            float top = (newHeight - scaledHeight) / 2;

            // The target rectangle for the scaled version of the source bitmap
            RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

            // Finally, we create a new bitmap of the specified size and draw our new,
            // scaled bitmap onto it.
            Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
            Canvas canvas = new Canvas(dest);
            canvas.drawBitmap(source, null, targetRect, null);

            return dest;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A layout that throws while being built adds no bitmap, so the bitmap list can end up
            // shorter than the layout list.
            for (StoryPhotoLayoutInfo layoutInfo : mTaskLayoutList) {
                // The selection snapshot is copied for each layout, so every preview places photos
                // in the same HashSet order. That order is not the order of mPhotoList.
                List<String> photoList = new ArrayList<>(mTaskPhotoList);
                LinearLayout mainLayout = new LinearLayout(mContext);
                // Each preview is drawn into a fixed 250 by 300 container.
                mainLayout.setLayoutParams(new ViewGroup.LayoutParams(250, 300));
                // Generated layouts use orientation 1, LinearLayout.VERTICAL, so each itemList
                // entry becomes a horizontal row stacked top to bottom.
                mainLayout.setOrientation(layoutInfo.nOrientation);

                // Size passed to the image loader shrinks as more photos are selected: 2 photos
                // give 440 and 8 give 260.
                int nSize = 500 - photoList.size() * 30;
                try {
                    for (int i = 0, nPos = 0; i < layoutInfo.itemList.size(); i++) {

                        LinearLayout cellLayout = new LinearLayout(mContext);
                        cellLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

                        if (layoutInfo.nOrientation == LinearLayout.HORIZONTAL) {
                            cellLayout.setOrientation(LinearLayout.VERTICAL);
                        } else {
                            cellLayout.setOrientation(LinearLayout.HORIZONTAL);
                        }

                        // nPos runs across all rows, so the photos fill the rows in order; the
                        // check against the list size stops the loop if the row counts add up to
                        // more than the number of photos.
                        for (int j = 0; j < layoutInfo.itemList.get(i) && nPos < photoList.size(); j++, nPos++) {
                            ImageView photoImgView = new ImageView(mContext);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                            layoutParams.setMargins(1, 1, 1, 1);
                            photoImgView.setLayoutParams(layoutParams);
                            photoImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            // Passes 250 divided by the row count as the height and 300 divided by
                            // that row's photo count as the width; e.g. layout [2,1] gives 125 by
                            // 150 for the first row's photos.
                            Bitmap bitmap = scaleCenterCrop(MediaUtils.getCompressedImage(photoList.get(nPos), nSize), 250 / layoutInfo.itemList.size(), 300 / layoutInfo.itemList.get(i));
                            if (bitmap != null) {
                                photoImgView.setImageBitmap(bitmap);
                            }

                            cellLayout.addView(photoImgView);
                        }

                        mainLayout.addView(cellLayout);
                    }

                    Bitmap bitmap = MediaUtils.getBitmapFromView(mainLayout);
                    if (bitmap != null) {
                        mTaskBitmapList.add(bitmap);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            // The loading indicator is hidden by every task that finishes, including one that a
            // newer task has replaced.
            hideLoadingMore();
            // A task that a newer tap has replaced throws its results away, so older and slower
            // work never overwrites a newer selection.
            if (mLatestTask == this) {
                mLayoutList = mTaskLayoutList;
                mBitmapList = mTaskBitmapList;
                refreshPage();
            }
        }
    }

    private void refreshPage() {
        // A new adapter is set on each refresh, so the pager rebinds every page from the new
        // bitmap list.
        mViewPager2.setAdapter(new LayoutAdapter());
        // The grid's check marks are redrawn only here, after the latest task finishes, not when
        // the grid is tapped.
        mPhotoAdapter.notifyDataSetChanged();
        // Attaches one untitled tab per page as an indicator; a new mediator is attached on each
        // refresh.
        new TabLayoutMediator((TabLayout) findViewById(R.id.tabLayout), mViewPager2, true, (tab, position) -> {
        }).attach();
    }

    private void generatePhotoLayoutList() {

        int photoCount = mSelectedSet.size();
        mLayoutList.clear();
        // Starts the recursion with the whole selection left to place and an empty prefix.
        getPossibleList(photoCount, photoCount, "");
    }

    /**
     * Builds every ordered split of rest into comma-joined row sizes and keeps those with at most
     * three rows; e.g. 3 photos produce [3], [2,1], [1,2] and [1,1,1], in that order.
     */
    private void getPossibleList(int rest, int partMax, String strSubList) {
        if (rest == 0) {
            // An empty prefix splits into one empty token, which is skipped here.
            String[] toks = strSubList.split(",");
            List<Integer> nTokenList = new ArrayList<>();
            for (String tok: toks) {
                if (!TextUtils.isEmpty(tok)) {
                    nTokenList.add(ParseUtils.parseIntFromString(tok));
                }
            }

            if (nTokenList.size() <= 3) {
                mLayoutList.add(new StoryPhotoLayoutInfo(1, nTokenList));
            }
        } else {
            String[] toks = strSubList.split(",");
            // Stops extending a prefix once it already has four tokens; a prefix with three tokens
            // can still get a fourth, but that split is then dropped by the three-row check.
            if (toks.length <= 3) {
                int nMax = Math.min(rest, MAX_ITEM_COUNT);
                // The lower bound keeps the remainder at five or less, e.g. rest 8 tries row sizes
                // 5, 4 and 3 only.
                int nMin = Math.max(1, rest - MAX_ITEM_COUNT);
                for (int i = nMax; i >= nMin; i--) {
                    getPossibleList(rest - i, i, TextUtils.isEmpty(strSubList) ? String.valueOf(i) : strSubList + "," + i);
                }
            }
        }
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // 3008 is the request code used when the layout editor is opened from the pager.
        if (resultCode == RESULT_OK && requestCode == 3008) {
            setResult(RESULT_OK);
            activityFinish();
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_photo, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

            String photoPath = mPhotoList.get(position);

            // Each grid cell is a third of the screen width tall.
            holder.layoutHolder.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenWidth / 3.0)));
            holder.layoutCheck.setVisibility(mSelectedSet.contains(photoPath) ? View.VISIBLE : View.GONE);

            try {
                holder.imgPhoto.setImageBitmap(MediaUtils.getCompressedImage(mPhotoList.get(position), 200));
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            holder.layoutHolder.setOnClickListener(view -> {
                if (mSelectedSet.contains(photoPath)) {
                    // Deselecting is refused at two photos, so at least two stay selected once the
                    // selection has two or more.
                    if (mSelectedSet.size() > 2) {
                        mSelectedSet.remove(photoPath);
                        // Each accepted change starts a new task, which becomes the latest one;
                        // any task still running will drop its results when it finishes.
                        new GenerateLayoutListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    if (mSelectedSet.size() < MAX_PHOTO_COUNT) {
                        mSelectedSet.add(photoPath);
                        new GenerateLayoutListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPhotoList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layoutHolder;
            ImageView imgPhoto;
            RelativeLayout layoutCheck;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                imgPhoto = itemView.findViewById(R.id.imgPhoto);
                layoutCheck = itemView.findViewById(R.id.layoutCheck);
            }
        }
    }

    private class LayoutAdapter extends RecyclerView.Adapter<LayoutAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_story_photo_layout, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.imgPhoto.setImageBitmap(mBitmapList.get(position));

            holder.imgPhoto.setOnClickListener(view -> {
                // Checks the tapped page against the layout list, since its size can differ from
                // the bitmap list that sets the page count.
                if (position < mLayoutList.size()) {
                    Intent intent = new Intent(mContext, StoryPhotoLayoutActivity.class);
                    // The editor gets the chosen layout as JSON and the selected paths in the
                    // set's iteration order, the same order the previews used.
                    intent.putExtra("EXTRA_JSON", new Gson().toJson(mLayoutList.get(position)));
                    intent.putExtra("EXTRA_PHOTO_LIST", new ArrayList<>(mSelectedSet));

                    startActivityForResult(intent, 3008);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mBitmapList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView imgPhoto;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);

                imgPhoto = itemView.findViewById(R.id.imgPhoto);
            }
        }
    }
}
