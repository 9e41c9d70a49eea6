package com.evtenia.dingdinglaoshi.bean;

/**
 * The uploaded lesson audio (LessonAudioBean.lessonaudio).
 */
public class AudioInfo {
    private String url;

    public String getUrl() {
        return url;
    }
}
