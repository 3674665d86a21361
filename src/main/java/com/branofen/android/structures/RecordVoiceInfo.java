/*
 * One recorded voice clip file with its start and end positions.
 */
package com.branofen.android.structures;

import java.util.Comparator;

public class RecordVoiceInfo {

    public String strVoicePath = "";
    public long nStartPosition = 0;
    public long nEndPosition = 0;

    /**
     * Sorts ascending by start: the difference of the starts is cast to int, so starts of 3000 and
     * 1000 give 2000, and the clip that starts later goes after.
     */
    public static class positionComparator implements Comparator<RecordVoiceInfo> {
        @Override
        public int compare(RecordVoiceInfo Info1, RecordVoiceInfo Info2) {
            int result = 0;
            long diff = Info1.nStartPosition - Info2.nStartPosition;
            result = (int)diff;
            return result;
        }
    }

}
