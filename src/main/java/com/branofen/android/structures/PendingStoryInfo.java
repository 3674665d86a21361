/*
 * Collects everything for a story that is still being prepared. It holds the fields the posted
 * story will carry, and local paths for the video, audio, thumbnail, background, watermark and
 * suffix image. It also holds the crop, size, bitrate and speed settings, the volumes, a filter
 * and recorded voice clips, plus paths for intermediate and final outputs.
 */
package com.branofen.android.structures;

import com.branofen.android.glfilter.FilterType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PendingStoryInfo {

    public String story_id = "";
    public String event_id = "";
    public String organizer_id = "";
    public String highlight_id = "";
    public String story_url = "";
    public String download_url = "";
    public float video_y = 0;
    public String location = "";
    public String description = "";
    public List<String> tag_list = new ArrayList<>();
    public List<String> user_list = new ArrayList<>();
    public Map<String, String> audio_info = null;

    public String strVideoPath = "";
    public String strAudioPath = "";
    public String strThumbnailPath = "";
    public String strBackgroundPath = "";
    public String strWatermarkPath = "";
    public String strSuffixImagePath = "";
    public int nVideoLengthType = 0;
    public long nVideoMaxLength = 0;
    public long nStartCrop = 0;
    public long nDurationCrop = 0;
    public int nResultWidth = 0;
    public int nResultHeight = 0;
    public String strBitRate = "";

    public String strMiddleResultPath = "";
    public String strStoryVideoPath = "";
    public String strDownloadVideoPath = "";

    /**
     * Both volumes start at 0.5 and the speed at 1.0.
     */
    public float nOriginalVolume = 0.5f;
    public float nAudioVolume = 0.5f;
    public float nSpeed = 1.0f;
    public int nAudioCutFrom = 0;

    public boolean bHasOriginalAudio = false;
    public boolean bNeedShareToOther = false;
    /**
     * Both filter fields default to null; the boxed Integer lets the progress be null as well.
     */
    public FilterType filterType = null;
    public Integer filterAdjustProgress = null;
    /**
     * Voice clips with start and end positions; RecordVoiceInfo.positionComparator orders them by
     * start.
     */
    public List<RecordVoiceInfo> voiceList = new ArrayList<>();

    public transient String strVoicePath = "";
    public transient MyMediaInfo myMediaInfo = null;
    public transient AudioInfo audioInfo = null;

}
