/*
 * Describes one media file on the device, built either from a File with a TYPE_ code or from an
 * AudioInfo, and ordered by modification time with dateComparator.
 */
package com.branofen.android.structures;

import android.net.Uri;

import java.io.File;
import java.util.Comparator;

public class MyMediaInfo {

    public String strPath = "";
    public long lastModified = 0;
    public String title = "";
    public String artist = "";
    public long duration = 0;
    public byte[] data = null;
    public transient Uri uri;
    public transient File file;
    public int type;

    /**
     * Takes the absolute path and last-modified time from the file; title, artist, duration and
     * data keep their defaults.
     */
    public MyMediaInfo(File file, int type) {
        this.file = file;
        uri = Uri.fromFile(file);
        this.type = type;
        if (file != null) {
            strPath = file.getAbsolutePath();
            lastModified = file.lastModified();
        }
    }

    /**
     * Copies only uri, title and path from the audio; file stays null, lastModified stays 0, and
     * type stays 0, which matches none of the TYPE_ constants.
     */
    public MyMediaInfo(AudioInfo audioInfo) {
        uri = audioInfo.uri;
        title = audioInfo.title;
        strPath = audioInfo.strPath;
    }

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;

    public static class dateComparator implements Comparator<MyMediaInfo> {
        @Override
        public int compare(MyMediaInfo Info1, MyMediaInfo Info2) {
            int result = 0;
            try {
                // Files modified within the same whole second give 0; otherwise the newer file
                // comes first.
                result = Long.compare(Info2.lastModified / 1000, Info1.lastModified / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

}
