/*
 * Pairs an index and a file path with the ImageView that shows it.
 */
package com.branofen.android.structures;

import android.widget.ImageView;

public class DragLayoutInfo {

    public int nIndex;
    public ImageView imgView;
    public String strPath;
}
