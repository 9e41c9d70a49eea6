/*
 * Lets the user walk down a tree of knowledge points, fetched for a grade and subject, and return
 * the name of the point chosen last. selectedKnowledge is a breadcrumb path that TitleAdapter
 * shows in a horizontal row. The path starts with a generated top entry, so confirming requires at
 * least one more entry. displayedKnowledge is the level currently listed by ContentAdapter, and
 * allKnowledge keeps the root level from the server so it can be restored. Tapping a row selects
 * it and opens its children. Tapping a breadcrumb cuts the path after it and lists that entry's
 * children. Both adapters read the activity's lists directly, so every change to a list is
 * followed by a notify call.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.CourseKnowledge;
import com.evtenia.dingdinglaoshi.bean.CourseKnowledgeBean;
import com.evtenia.dingdinglaoshi.callback.ItemLongClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseKnowledgeActivity extends BaseActivity {

    private RecyclerView titleList;
    private RecyclerView contentList;
    private TitleAdapter titleAdapter;
    private ContentAdapter contentAdapter;
    // 已选的知识点
    private List<CourseKnowledge> selectedKnowledge = new ArrayList<>();
    // 当前列表展示的知识点
    private List<CourseKnowledge> displayedKnowledge = new ArrayList<>();
    // 所有可选的知识点
    private List<CourseKnowledge> allKnowledge = new ArrayList<>();

    /**
     * The caller gets the chosen point's text back under "knowledge" with RESULT_OK.
     */
    public static void start(Activity activity, String grade, String subject, int requestCode) {
        Intent intent = new Intent(activity, ChooseKnowledgeActivity.class);
        intent.putExtra("grade", grade);
        intent.putExtra("subject", subject);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_knowledge);
        String grade = getIntent().getStringExtra("grade");
        String course = getIntent().getStringExtra("subject");
        setTitle(grade + course + "知识点");
        // This generated entry is always index 0 of the path, which is why confirming needs more
        // than one entry.
        selectedKnowledge.add(new CourseKnowledge().generateTopTitle(grade + course));
        // initTitleBar creates both adapters, and the load callback calls contentAdapter, so it
        // has to run before loadKnowledge.
        initTitleBar();
        loadKnowledge(grade, course);
    }

    private void loadKnowledge(String grade, String course) {
        // With an empty grade or course no request is made, and the content list stays empty.
        if (TextUtils.isEmpty(grade) || TextUtils.isEmpty(course)) {
            ToastUtils.showToast(R.string.choose_grade_and_subject);
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("grade", grade);
        map.put("course", course);
        // On failure a message is shown and both lists keep their previous contents.
        UploadService.getInstance().sendRequest(ApiUrls.GET_KNOWLEDGE_POINT, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                CourseKnowledgeBean bean = GsonUtils.fromJson(response, CourseKnowledgeBean.class);
                // Only code 0 replaces the lists; a null knowledge list from the server leaves
                // both lists empty rather than failing.
                if (bean != null && bean.getCode() == 0) {
                    allKnowledge.clear();
                    displayedKnowledge.clear();
                    List<CourseKnowledge> list = bean.getKnowledgeList();
                    if (list != null) {
                        allKnowledge.addAll(list);
                    }
                    // After loading, the content list shows the root level, and nothing beyond the
                    // top entry is selected.
                    displayedKnowledge.addAll(allKnowledge);
                    contentAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(R.string.get_course_knowledge_fail);
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.get_course_knowledge_fail);
            }
        });
    }

    private void initTitleBar() {
        showRightTitle();
        setRightTitle("确定");
        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不能只选了一个顶级科目
                if (selectedKnowledge.size() <= 1) {
                    ToastUtils.showToast(R.string.choose_course_knowledge);
                } else {
                    Intent intent=new Intent();
                    // The last path entry is the most recently chosen, deepest point, and only its
                    // text is returned.
                    intent.putExtra("knowledge",selectedKnowledge.get(selectedKnowledge.size()-1).getKnowledge());
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });

        titleList = findViewById(R.id.rv_title);
        contentList = findViewById(R.id.rv_content);
        // Breadcrumbs scroll sideways, while the content list below scrolls vertically.
        LinearLayoutManager titleManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        titleList.setLayoutManager(titleManager);
        LinearLayoutManager contentManager = new LinearLayoutManager(this);
        contentList.setLayoutManager(contentManager);

        titleAdapter = new TitleAdapter();
        titleAdapter.setItemClickListener(new ItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                // The tapped entry and its children are read before the path is cut, so the lookup
                // still refers to the entry that was clicked.
                CourseKnowledge courseKnowledge = selectedKnowledge.get(position);
                List<CourseKnowledge> knowledgeList = courseKnowledge.getKnowledgeList();
                // 删除点击项之后的所有层级
                for (int i = position + 1; i < selectedKnowledge.size(); ) {
                    selectedKnowledge.remove(i);
                }
                titleAdapter.notifyDataSetChanged();
                // A tapped entry without children leaves the content list as it is, unless its id
                // is -1, in which case the root list from the server is shown again.
                if (knowledgeList == null || knowledgeList.isEmpty()) {
                    if (courseKnowledge.getId() == -1) {
                        displayedKnowledge.clear();
                        displayedKnowledge.addAll(allKnowledge);
                    }
                } else {
                    displayedKnowledge.clear();
                    displayedKnowledge.addAll(knowledgeList);
                }
                contentAdapter.notifyDataSetChanged();
            }
        });
        titleList.setAdapter(titleAdapter);

        contentAdapter = new ContentAdapter();
        contentAdapter.setItemClickListener(new ItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                // The row is selected first; its children are then listed only if it has any. For
                // a leaf, the same level stays in view and only its check mark changes.
                CourseKnowledge courseKnowledge = displayedKnowledge.get(position);
                List<CourseKnowledge> knowledgeList = courseKnowledge.getKnowledgeList();
                selectKnowledge(courseKnowledge);
                if (knowledgeList != null && !knowledgeList.isEmpty()) {
                    displayedKnowledge.clear();
                    displayedKnowledge.addAll(knowledgeList);
                }
                contentAdapter.notifyDataSetChanged();
            }
        });
        contentList.setAdapter(contentAdapter);
    }

    private void selectKnowledge(CourseKnowledge courseKnowledge) {
        // Membership is decided by CourseKnowledge's equality; picking an entry already in the
        // path changes nothing.
        if (!selectedKnowledge.contains(courseKnowledge)) {
            // 如果本次选的知识点和上一个知识点是同级且来自同一个父知识点
            // 删除上一个知识点
            if (!selectedKnowledge.isEmpty()) {
                CourseKnowledge lastKnowledge = selectedKnowledge.get(selectedKnowledge.size() - 1);
                // Only the last path entry is compared. Example: with the path [top, A, A1],
                // picking A2, which has the same level and parent as A1, gives [top, A, A2].
                // Picking a child of A1 instead appends, giving [top, A, A1, child].
                if (lastKnowledge.getLevel() == courseKnowledge.getLevel()
                        && TextUtils.equals(lastKnowledge.getParent(), courseKnowledge.getParent())) {
                    selectedKnowledge.remove(lastKnowledge);
                }
            }
            selectedKnowledge.add(courseKnowledge);
            titleAdapter.notifyDataSetChanged();
            // Keeps the newest breadcrumb visible when the row grows past the screen width.
            titleList.scrollToPosition(selectedKnowledge.size()-1);
        }
    }

    class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.TitleViewHolder> {

        private ItemLongClickListener titleClickListener;

        public void setItemClickListener(ItemLongClickListener listener) {
            this.titleClickListener = listener;
        }

        @NonNull
        @Override
        public TitleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int view_type) {
            return new TitleViewHolder(LayoutInflater.from(ChooseKnowledgeActivity.this).inflate(R.layout.item_choose_knowledge_title, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TitleViewHolder holder, int position) {
            // The arrow separates breadcrumbs, so it is hidden on the last one.
            holder.rightArrow.setVisibility(position+1==selectedKnowledge.size()?View.GONE:View.VISIBLE);
            holder.titleText.setText(selectedKnowledge.get(position).getKnowledge());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (titleClickListener != null) {
                        // A plain tap is passed on through the ItemLongClickListener interface; no
                        // long-press handler is set here.
                        titleClickListener.onItemLongClick(v, position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return selectedKnowledge.size();
        }

        class TitleViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;
            ImageView rightArrow;

            public TitleViewHolder(@NonNull View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.title);
                rightArrow = itemView.findViewById(R.id.iv_right);
            }
        }
    }

    class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder> {

        private ItemLongClickListener itemClickListener;

        public void setItemClickListener(ItemLongClickListener listener) {
            this.itemClickListener = listener;
        }

        @NonNull
        @Override
        public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int view_type) {
            return new ContentViewHolder(LayoutInflater.from(ChooseKnowledgeActivity.this).inflate(R.layout.item_choose_knowledge_content, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ContentViewHolder holder, int position) {
            CourseKnowledge knowledge = displayedKnowledge.get(position);
            // The arrow marks rows that have children to open.
            holder.rightArrow.setVisibility(knowledge.getKnowledgeList()==null||knowledge.getKnowledgeList().isEmpty() ? View.GONE : View.VISIBLE);
            // The check mark shows whether this row is part of the current path.
            holder.checkIcon.setImageResource(selectedKnowledge.contains(knowledge) ? R.mipmap.btn_checked : R.mipmap.btn_normal);
            holder.contentText.setText(knowledge.getKnowledge());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemLongClick(v, position);
                    }
                }
            });
            // Tapping the check icon selects the row without opening its children, unlike a tap on
            // the rest of the row.
            holder.checkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectKnowledge(knowledge);
                    // selectKnowledge already refreshes the breadcrumbs; this call redraws the
                    // check marks in the content list.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return displayedKnowledge.size();
        }


        class ContentViewHolder extends RecyclerView.ViewHolder {

            TextView contentText;
            ImageView rightArrow;
            ImageView checkIcon;

            public ContentViewHolder(@NonNull View itemView) {
                super(itemView);
                contentText = itemView.findViewById(R.id.tv_content);
                rightArrow = itemView.findViewById(R.id.iv_right);
                checkIcon = itemView.findViewById(R.id.iv_check);
            }
        }
    }
}
