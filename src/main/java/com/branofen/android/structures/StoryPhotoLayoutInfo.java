/*
 * Pairs an orientation value with a list of integer size IDs for sub-photos.
 */
package com.branofen.android.structures;

import java.util.ArrayList;
import java.util.List;

public class StoryPhotoLayoutInfo {

    public int nOrientation = 0;                                    // orientation
    public List<Integer> itemList = new ArrayList<>();              // subphoto size ID

    public StoryPhotoLayoutInfo() {

    }

    public StoryPhotoLayoutInfo(int nOrientation, List<Integer> itemList) {
        this.nOrientation = nOrientation;
        // Keeps the caller's list itself, not a copy, so the caller's later changes show here.
        this.itemList = itemList;
    }
}
