package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

/**
 * Reply of the OCR upload (500007): the text read from the image, one entry per line.
 */
public class OcrBean {
    private List<String> linesText;

    public List<String> getLinesText() {
        return linesText;
    }
}
