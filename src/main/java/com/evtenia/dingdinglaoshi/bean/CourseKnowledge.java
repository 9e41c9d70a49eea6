package com.evtenia.dingdinglaoshi.bean;

import android.text.TextUtils;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A knowledge point of the course tree (CourseKnowledgeBean.knowledge_list); each holds its children.
 * Equal when id and knowledge are the same.
 */
public class CourseKnowledge {
    private int id;
    private String knowledge;
    private int level;
    private String parent;
    @SerializedName("knowledge_list")
    private List<CourseKnowledge> knowledgeList;

    public int getId() {
        return id;
    }

    public String getKnowledge() {
        return knowledge;
    }

    public int getLevel() {
        return level;
    }

    public String getParent() {
        return parent;
    }

    public List<CourseKnowledge> getKnowledgeList() {
        return knowledgeList;
    }

    /**
     * Makes this the head of a knowledge path: id -1, named by the given grade and course.
     */
    public CourseKnowledge generateTopTitle(String title) {
        this.id = -1;
        this.knowledge = title;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CourseKnowledge)) return false;
        CourseKnowledge that = (CourseKnowledge) o;
        return id == that.id && TextUtils.equals(knowledge, that.knowledge);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
