/*
 * Shows one or more photos full screen in a swipeable pager with a tab-strip indicator. initView
 * collects image sources from the launching intent into mPhotoList and closes the screen if none
 * were found. Otherwise it binds PhotoListAdapter, which reads mPhotoList directly, so the list
 * must be filled before the adapter is attached.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.branofen.android.R;
import com.branofen.android.global.ParseUtils;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.reflect.TypeToken;
import com.saeed.infiniteflow.lib.FinitePagerContainer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PhotoViewerActivity extends BaseActivity {
    /**
     * Holds every image source shown by the pager; the adapter indexes into it by page position.
     */
    private List<String> mPhotoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_photo_viewer);

        commonInit();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void initView() {
        Intent intent = getIntent();
        // A single EXTRA_URL entry is placed first, ahead of any EXTRA_JSON list, and an empty URL
        // is skipped.
        if (intent.hasExtra("EXTRA_URL")) {
            String url = intent.getStringExtra("EXTRA_URL");
            if (!TextUtils.isEmpty(url)) {
                mPhotoList.add(url);
            }
        }
        int position = 0;
        if (intent.hasExtra("EXTRA_JSON")) {
            Type type = new TypeToken<List<String>>(){}.getType();
            List<String> list = ParseUtils.parseJsonArray(intent, type);
            if (list != null) {
                // EXTRA_POSITION is read only when the JSON list parses, and it indexes the
                // combined list: with EXTRA_URL plus a three-item list and position 1, the pager
                // opens on the list's first item, since index 0 holds the URL.
                position = intent.getIntExtra("EXTRA_POSITION", 0);
                mPhotoList.addAll(list);
            }
        }
        // With no usable source the screen closes rather than showing an empty pager.
        if (mPhotoList.isEmpty()) {
            showToast("Invalid info!");
            activityFinish();
        } else {
            FinitePagerContainer pagerContainer = findViewById(R.id.pagerContainer);
            pagerContainer.setOverlapSlider(30f, 0f, 0.2f, 10f);

            // setup ViewPager2
            ViewPager2 viewPager2 = findViewById(R.id.viewPager2);
            // Keeps up to four pages on each side of the current one built, so nearby photos are
            // ready when swiped to.
            viewPager2.setOffscreenPageLimit(4);
            PhotoListAdapter adapter = new PhotoListAdapter();
            viewPager2.setAdapter(adapter);
            // Passing false jumps straight to the start page without animating through the pages
            // before it.
            viewPager2.setCurrentItem(position, false);

            // set TabLayoutMediator to make indicator for viewpager2
            TabLayout tabLayoutIndicator = findViewById(R.id.tabLayoutIndicator);
            // The empty configure callback leaves each tab blank, so the tab strip serves only as
            // a page indicator; autoRefresh true rebuilds the tabs when the adapter's data
            // changes.
            new TabLayoutMediator(tabLayoutIndicator, viewPager2, true, (tab, position1) -> {

            }).attach();
        }
    }

    private class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_photo_viewer, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Entries are handed to showImage as plain objects, unchanged from the strings in
            // mPhotoList.
            Object object = mPhotoList.get(position);
            showImage(object, holder.imgPhoto, false);
        }

        @Override
        public int getItemCount() {
            return mPhotoList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            PhotoView imgPhoto;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                imgPhoto = itemView.findViewById(R.id.imgPhoto);
            }
        }
    }
}
