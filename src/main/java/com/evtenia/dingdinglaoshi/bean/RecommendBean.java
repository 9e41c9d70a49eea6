/*
 * Holds three GuideTeacherInfo lists, guidance_item, collection_item and items, plus an int total.
 * Unlike the other result beans here, it does not extend BaseResult.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class RecommendBean {
    private List<GuideTeacherInfo> guidance_item;
    /**
     * total is stored on its own; nothing ties it to the size of any list.
     */
    private int total;
    private List<GuideTeacherInfo> collection_item;
    private List<GuideTeacherInfo> items;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<GuideTeacherInfo> getGuidance_item() {
        return guidance_item;
    }

    public void setGuidance_item(List<GuideTeacherInfo> guidance_item) {
        this.guidance_item = guidance_item;
    }

    public List<GuideTeacherInfo> getCollection_item() {
        return collection_item;
    }

    public void setCollection_item(List<GuideTeacherInfo> collection_item) {
        this.collection_item = collection_item;
    }

    public List<GuideTeacherInfo> getItems() {
        return items;
    }

    public void setItems(List<GuideTeacherInfo> items) {
        this.items = items;
    }
}
