/*
 * Response type that adds a list of ChapterInfo entries, held in childer_chapters, to what
 * BaseResult carries.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class ChapterListBean extends BaseResult {

    private List<ChapterInfo> childer_chapters;

    public List<ChapterInfo> getChilder_chapters() {
        return childer_chapters;
    }

    public void setChilder_chapters(List<ChapterInfo> childer_chapters) {
        this.childer_chapters = childer_chapters;
    }
}
