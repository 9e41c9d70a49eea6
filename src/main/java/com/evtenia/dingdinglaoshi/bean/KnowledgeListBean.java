package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

/**
 * Reply of 900007 GET_KNOWLEDGE_DATA: the knowledge points of a grade and course.
 */
public class KnowledgeListBean extends BaseResult {
    private List<Knowledge> knowledge;

    public List<Knowledge> getKnowledge() {
        return knowledge;
    }
}
