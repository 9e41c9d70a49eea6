/*
 * Shows the chat messages for one lesson of a course in a vertical list. The lesson and course
 * arrive as serialized arguments through newInstance. loadData requests the full chat list with
 * the fragment itself as the callback. Ticking the checkbox switches the adapter to teacher-only
 * mode and, the first time the teacher list is needed, requests it separately. Both lists are
 * owned here and handed by reference to the adapter, so the display updates by refilling them in
 * place and calling notifyDataSetChanged.
 */
package com.evtenia.dingdinglaoshi.ui.coach;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.LiveChatAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.LiveChatBean;
import com.evtenia.dingdinglaoshi.bean.LiveChatInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CourseDiscussFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
                                                                    ResultCallback {

    private RecyclerView recyclerView;
    private CheckBox checkBox;

    private OutlineInfo lessonInfo;
    private CourseDetailInfo courseDetail;

    private LiveChatAdapter adapter;

    /**
     * The adapter holds these exact list objects, so they must be cleared and refilled rather than
     * replaced; a new list assigned here would never reach the screen.
     */
    private List<LiveChatInfo> chatList = new ArrayList<>();
    private List<LiveChatInfo> teacherChatList = new ArrayList<>();

    /**
     * The keys must match the ones initData reads back.
     */
    public static CourseDiscussFragment newInstance(OutlineInfo lesson, CourseDetailInfo detailInfo) {
        CourseDiscussFragment fragment = new CourseDiscussFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("lesson", lesson);
        bundle.putSerializable("detail_info", detailInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Missing arguments leave both fields null, which loadData reports with a toast instead of
        // sending a request.
        if (getArguments() != null) {
            courseDetail = (CourseDetailInfo) getArguments().getSerializable("detail_info");
            lessonInfo = (OutlineInfo) getArguments().getSerializable("lesson");
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_course_discuss;
    }

    @Override
    public void initView() {
        checkBox = (CheckBox) contentView.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(this);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        adapter = new LiveChatAdapter(getActivity(), chatList, teacherChatList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void loadData() {
        if (lessonInfo == null || courseDetail == null) {
            ToastUtils.showToast("课程信息为空");
            return;
        }

        requestChatList();
    }

    /**
     * The request carries the course id and lesson id alongside the login parameters; it differs
     * from requestTeacherChats only by lacking the only_teacher flag.
     */
    private void requestChatList() {  // 请求所有聊天数据
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("lesson_group_id", "" + courseDetail.getId());
        map.put("single_id", "" + lessonInfo.getId());
        map.put("chat_id", "0");
        map.put("show_all", "1");
        UploadService.getInstance().sendRequest(ApiUrls.CHAT_LIST, map, this);
    }

    private void requestTeacherChats() {   // 请求老师聊天数据
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("lesson_group_id", "" + courseDetail.getId());
        map.put("single_id", "" + lessonInfo.getId());
        map.put("chat_id", "0");
        map.put("show_all", "1");
        map.put("only_teacher", "1");

        // On success the teacher list is cleared and refilled. A null or empty chat_list leaves it
        // empty, so the next tick of the checkbox sends the request again.
        UploadService.getInstance().sendRequest(ApiUrls.CHAT_LIST, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                LiveChatBean liveChatBean = GsonUtils.fromJson(response, LiveChatBean.class);
                if (liveChatBean != null) {
                    teacherChatList.clear();
                    List<LiveChatInfo> list = liveChatBean.getChat_list();
                    if (list != null && !list.isEmpty()) {
                        teacherChatList.addAll(list);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            // A failure leaves teacherChatList empty, so unticking and ticking the box again
            // retries the request.
            @Override
            public void onFail(int requestId, Exception e) {

            }
        });
    }

    /**
     * The mode is set before the emptiness check, and notifyDataSetChanged runs right away. Until
     * the first teacher response arrives, teacher-only mode shows whatever the empty list holds,
     * and the request callback refreshes the adapter again later.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.setOnlyLookTeacher(isChecked);
        if (isChecked && teacherChatList.isEmpty()) {
            requestTeacherChats();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles the full chat list requested in requestChatList. A response that does not parse
     * keeps the previous messages; a parsed response with no messages empties the list.
     */
    @Override
    public void onSuccess(int requestId, String response) {
        LiveChatBean liveChatBean = GsonUtils.fromJson(response, LiveChatBean.class);
        if (liveChatBean != null) {
            chatList.clear();
            List<LiveChatInfo> list = liveChatBean.getChat_list();
            if (list != null && !list.isEmpty()) {
                chatList.addAll(list);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A failed full-list request is silent and leaves the list as it was.
     */
    @Override
    public void onFail(int requestId, Exception e) {

    }

}
