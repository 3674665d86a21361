/*
 * Builds a photo collage from a list of photo paths and a row layout description, saves it as a
 * JPEG and opens the story editor with that file. refreshPage nests split views. The outer one
 * uses layoutInfo.nOrientation, and each row is an inner split view in the opposite orientation
 * that holds one cell per photo, with handle views placed between siblings. mHandleViewList and
 * mPhotoViewList are filled while the grid is built, so doSave can hide the handles and reset the
 * photo cells before capturing the holder view. The editor's result code is passed back to this
 * activity's caller through onMyActivityResult, and then this screen closes.
 */
package com.branofen.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.branofen.android.R;
import com.branofen.android.global.DateUtils;
import com.branofen.android.global.MediaUtils;
import com.branofen.android.global.ParseUtils;
import com.branofen.android.listeners.MyActivityResultListener;
import com.branofen.android.structures.DragLayoutInfo;
import com.branofen.android.structures.StoryPhotoLayoutInfo;
import com.branofen.android.views.MyDragLinearLayout;
import com.branofen.android.views.MySplitView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoryPhotoLayoutActivity extends BaseActivity implements MyActivityResultListener {

    /**
     * Holds every splitter image made by createHandleView, so doSave can switch them all to a
     * transparent image before the snapshot.
     */
    private List<ImageView> mHandleViewList = new ArrayList<>();
    /**
     * Holds every photo cell image view in creation order; doSave resets their layout params
     * before capture.
     */
    private List<ImageView> mPhotoViewList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_story_photo_layout);
        commonInit();
    }

    @Override
    public void initView() {
        findViewById(R.id.btnClose).setOnClickListener(v -> activityFinish());
        findViewById(R.id.btnSave).setOnClickListener(view -> doSave());

        // Registering this activity as the listener routes the editor's result for request code
        // 3008 to onMyActivityResult.
        setMyActivityResultListener(this);

        // The layout description comes from JSON in the launching intent; refreshPage reads its
        // nOrientation and itemList directly.
        StoryPhotoLayoutInfo layoutInfo = ParseUtils.parseJsonObject(getIntent(), StoryPhotoLayoutInfo.class);
        ArrayList<String> strPhotoList = getIntent().getStringArrayListExtra("EXTRA_PHOTO_LIST");
        // An absent or empty photo list ends the activity before any view is built; refreshPage
        // needs element 0 for the background image.
        if (strPhotoList == null || strPhotoList.isEmpty()){
            showToast("Invalid info");
            activityFinish();
            return;
        }

        refreshPage(layoutInfo, strPhotoList);
    }

    private void refreshPage(StoryPhotoLayoutInfo layoutInfo, ArrayList<String> strPhotoList){
        MySplitView splitView1 = createMySplitView(layoutInfo.nOrientation);
        // The target size is shared by image compression and the drag holder, and it shrinks by 50
        // per photo. For example, 4 photos give 800 - 4 * 50 = 600.
        int nCellSize = 800 - strPhotoList.size() * 50;

        // photoIndex runs across all rows, so photos are used in list order, row by row. Once the
        // list runs out, the remaining cells of that row are skipped.
        int photoIndex = 0;
        List<DragLayoutInfo> dragInfoList = new ArrayList<>();

        // Each itemList entry is one row and its value is that row's cell count. For itemList [2,
        // 1] with 3 photos: row 0 gets photos 0 and 1 with a handle between them, a handle goes
        // between the rows, and row 1 gets photo 2.
        for (int i = 0; i < layoutInfo.itemList.size(); i++) {
            // 1 - nOrientation swaps LinearLayout HORIZONTAL (0) and VERTICAL (1), so rows run
            // across the outer orientation.
            MySplitView splitView2 = createMySplitView(1 - layoutInfo.nOrientation);
            for (int j = 0; j < layoutInfo.itemList.get(i); j++) {
                if (photoIndex >= strPhotoList.size())
                    break;
                // Each photo sits in its own split view with the control background color, which
                // shows wherever the image leaves space.
                MySplitView splitView3 = createMySplitView(1 - layoutInfo.nOrientation);
                splitView3.setBackgroundColor(ContextCompat.getColor(this, R.color.normal_control_color));

                ImageView imgView = new ImageView(mContext);
                LinearLayout.LayoutParams imgParam1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                imgParam1.weight = 1f;
                imgView.setLayoutParams(imgParam1);
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The drag entry is added before decoding, so if compression throws, the entry
                // remains and the cell just stays blank.
                try {
                    DragLayoutInfo dragLayoutInfo = new DragLayoutInfo();
                    dragLayoutInfo.nIndex = photoIndex;
                    dragLayoutInfo.strPath = strPhotoList.get(photoIndex);
                    dragLayoutInfo.imgView = imgView;
                    dragInfoList.add(dragLayoutInfo);

                    imgView.setImageBitmap(MediaUtils.getCompressedImage(strPhotoList.get(photoIndex), nCellSize));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                splitView3.addView(imgView);
                // The view is added even when its bitmap failed to load, which keeps the list
                // aligned with the cells.
                mPhotoViewList.add(imgView);

                photoIndex++;
                splitView2.addContentView(j, splitView3);

                // Handles go only between cells, so a row of n cells gets n - 1 handles.
                if(j < layoutInfo.itemList.get(i) - 1) {
                    ImageView imgSplitter = createHandleView(1 - layoutInfo.nOrientation);
                    splitView2.addHandleView(j, imgSplitter);
                }
            }
            splitView1.addContentView(i, splitView2);

            // Rows follow the same rule, with n - 1 handles in the outer orientation.
            if(i < layoutInfo.itemList.size() - 1) {
                ImageView handleView = createHandleView(layoutInfo.nOrientation);
                splitView1.addHandleView(i, handleView);
            }
        }

        MyDragLinearLayout myLayoutHolder = findViewById(R.id.layoutHolder);
        // Earlier content is cleared so the holder contains only the background image and the
        // grid.
        myLayoutHolder.removeAllViews();

        // A full-size background of the first photo is added before the grid. It is loaded with
        // getBitmapFromFile instead of the compressed loader.
        ImageView imgView = new ImageView(mContext);
        LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imgViewParams.weight = 1f;
        imgView.setLayoutParams(imgViewParams);
        imgView.setImageBitmap(MediaUtils.getBitmapFromFile(strPhotoList.get(0)));
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        myLayoutHolder.addView(imgView);
        myLayoutHolder.addView(splitView1);
        // initialize runs after both children are attached, using the drag list and the same cell
        // size used for compression.
        myLayoutHolder.initialize(dragInfoList, nCellSize);
    }

    /**
     * Creates a split view that fills its parent and shares space equally through weight 1.
     */
    private MySplitView createMySplitView(int orientation) {
        MySplitView splitView = new MySplitView(this);
        LinearLayout.LayoutParams mySplitViewParam1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mySplitViewParam1.weight = 1f;
        splitView.setLayoutParams(mySplitViewParam1);
        splitView.setOrientation(orientation);
        return splitView;
    }


    /**
     * The handle is 30dp thick with -15dp margins on both sides, so it overlaps each neighbour by
     * half and adds no net space. At density 2 this gives a 60px handle with -30px margins. Every
     * handle is also recorded in mHandleViewList.
     */
    private ImageView createHandleView(int orientation) {
        ImageView imgSplitter = new ImageView(mContext);
        LinearLayout.LayoutParams param;
        int nHandleSize = (int) (30 * getResources().getDisplayMetrics().density);
        int nMargin = (int) (-15 * getResources().getDisplayMetrics().density);
        if (orientation == LinearLayout.VERTICAL) {
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nHandleSize);
            param.topMargin = nMargin;
            param.bottomMargin = nMargin;
            imgSplitter.setImageResource(R.drawable.ic_splitter_horizontal);
        } else {
            param = new LinearLayout.LayoutParams(nHandleSize, LinearLayout.LayoutParams.MATCH_PARENT);
            param.leftMargin = nMargin;
            param.rightMargin = nMargin;
            imgSplitter.setImageResource(R.drawable.ic_splitter_vertical);
        }
        imgSplitter.setLayoutParams(param);
        mHandleViewList.add(imgSplitter);
        return imgSplitter;
    }


    /**
     * Handles become transparent and photo cells get fresh weight-1, zero-margin params, so the
     * capture shows only the photos.
     */
    private void doSave() {
        for (ImageView imgView : mHandleViewList) {
            imgView.setImageResource(R.drawable.img_transparent);
        }

        for (ImageView imgView : mPhotoViewList) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1f;
            layoutParams.setMargins(0, 0, 0, 0);
            imgView.setLayoutParams(layoutParams);
            imgView.requestLayout();
        }

        // The 500 ms delay lets the requested layout pass apply these changes before the holder
        // view is turned into a bitmap.
        new Handler().postDelayed(() -> {
            Bitmap bitmap = MediaUtils.getBitmapFromView(findViewById(R.id.layoutHolder));

            // The file name joins the Story directory path with DateUtils.getCurDate();
            // Locale.ENGLISH keeps the formatting independent of the device locale.
            String strPath = String.format(Locale.ENGLISH, "%sphoto_layout_%s.jpg",
                    MediaUtils.getDirectoryPath(StoryPhotoLayoutActivity.this, "Story/"), DateUtils.getCurDate());

            MediaUtils.saveBitmapToFile(bitmap, strPath);

            Intent intent = new Intent(mContext, EditStoryActivity.class);

            intent.putExtra("EXTRA_PATH", strPath);
            intent.putExtra("EXTRA_IS_VIDEO", false);
            // Request code 3008 is the one onMyActivityResult matches.
            startActivityForResult(intent, 3008);

        }, 500);
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // The editor's result code goes unchanged to this activity's caller and the screen closes;
        // other request codes are ignored.
        if (requestCode == 3008){
            setResult(resultCode);
            activityFinish();
        }
    }
}
