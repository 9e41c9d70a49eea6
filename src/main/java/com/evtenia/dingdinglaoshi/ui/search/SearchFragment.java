/*
 * Shows a searchable, filterable list of teachers and lets the user start a session with one of
 * them. Pull-to-refresh and load-more on the XRecyclerView both go through loadTeachers, which
 * pages the FIND_TEACHER request with offset and limit and merges replies into the shared teachers
 * list behind the adapter. The filter popup edits tempScreen; confirm commits it into
 * selectedScreen and refreshes, while cancel or back hands selectedScreen back to tempScreen so
 * unconfirmed edits are dropped. Calling a teacher first checks for an unscored course, then
 * fetches the teacher's live status before opening the coach page.
 */
package com.evtenia.dingdinglaoshi.ui.search;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.RecommendTeacherAdapter;
import com.evtenia.dingdinglaoshi.adapter.SearchScreenAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryBean;
import com.evtenia.dingdinglaoshi.bean.CoachHistoryInfo;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherBean;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.bean.ScreenInfo;
import com.evtenia.dingdinglaoshi.bean.TeacherListInfo;
import com.evtenia.dingdinglaoshi.callback.ItemClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.coach.CoachActivity;
import com.evtenia.dingdinglaoshi.ui.coach.CoachEvaluateActivity;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherInfoActivity;
import com.evtenia.dingdinglaoshi.utils.ActivityNavigator;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.KeyboardUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.ClearEditText;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;
import com.evtenia.dingdinglaoshi.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 找老师
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener,
        XRecyclerView.LoadingListener, RecommendTeacherAdapter.CallTeacherListener, SearchScreenAdapter.OptionChooseListener {
    private TextView tvCoach;
    private ClearEditText etSearch;
    private ImageView ivSearch;
    private TextView tvSearch;
    private ImageView ivScreen;
    private TextView tvScreen;
    private XRecyclerView recyclerView;//适用于列表下拉刷新
    /**
     * Shows the list's state: loading type 2 is set when a load leaves the list empty, type 1 when
     * a request fails, and reset() when there are teachers to show.
     */
    private LoadingView loadingView;

    /**
     * Two filter objects are kept so the popup can be edited freely: only selectedScreen is read
     * when building requests, and tempScreen becomes it only on confirm.
     */
    private ScreenInfo selectedScreen = new ScreenInfo();
    private ScreenInfo tempScreen = new ScreenInfo();

    private SearchScreenAdapter screenAdapter;
    private RecommendTeacherAdapter teacherAdapter;
    private PopupWindow popupWindow;
    /**
     * The same list object is handed to the adapter, so it is cleared and appended in place and
     * never replaced; a new list would leave the adapter showing the old one.
     */
    private List<GuideTeacherInfo> teachers = new ArrayList<>();
    private LoadingDialog loadingDialog;
    /**
     * Start index for the next page, set to teachers.size() after each successful load and reset
     * to 0 on refresh.
     */
    private int offset = 0;
    private int limit = 8;//每次向服务器请求的老师个数
    private int requestCount = 0;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_search;
    }

    @Override
    public void initView() {
        // Pads the toolbar down by 25dp converted to pixels, so at density 3.0 the top padding is
        // 75px; below KitKat no padding is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            View view = contentView.findViewById(R.id.toolbar);
            int padding = (int)(25 * getResources().getDisplayMetrics().density);
            view.setPadding(0, padding, 0, 0);
        }

        tvCoach = contentView.findViewById(R.id.tv_coach);
        loadingView = contentView.findViewById(R.id.loading_view);
        etSearch = contentView.findViewById(R.id.et_search);
        ivSearch = contentView.findViewById(R.id.iv_search);
        ivScreen = contentView.findViewById(R.id.iv_screen);
        tvSearch = contentView.findViewById(R.id.tv_search);
        tvScreen = contentView.findViewById(R.id.tv_screen);
        ivSearch.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        tvScreen.setOnClickListener(this);
        ivScreen.setOnClickListener(this);
        // While the field has focus the search icon is shown instead of the search text; both
        // views share the same click branch, so either one searches.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    tvSearch.setVisibility(View.GONE);
                    ivSearch.setVisibility(View.VISIBLE);
                } else {
                    tvSearch.setVisibility(View.VISIBLE);
                    ivSearch.setVisibility(View.GONE);
                }
            }
        });
        // Searching waits for ACTION_UP so one Enter press, which sends both a down and an up
        // event, starts only one refresh; returning false lets the key event continue to the
        // view's own handling.
        etSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent event) {
                if (event != null && i == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        KeyboardUtils.hideKeyboard(etSearch, getActivity());
                        if (recyclerView != null) {
                            // Going through the list's refresh rather than calling loadTeachers
                            // directly also shows the pull-to-refresh header and reloads from
                            // offset 0 through onRefresh.
                            recyclerView.refresh();
                        }
                    }
                }
                return false;
            }
        });

        recyclerView = contentView.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        recyclerView.setLoadingMoreEnabled(true);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);

        teacherAdapter = new RecommendTeacherAdapter(getActivity(), teachers);
        teacherAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The click position indexes the teachers list directly, which holds because the
                // adapter was built over this same list.
                GuideTeacherInfo info = teachers.get(position);
                Bundle bundle = new Bundle();
                bundle.putString("teacher_id", info.getUser_id());
                ActivityNavigator.startActivity(getActivity(), TeacherInfoActivity.class, bundle);
            }
        });
        teacherAdapter.setCallTeacherListener(this);
        recyclerView.setAdapter(teacherAdapter);
    }

    /**
     * Builds the popup on first use, then, only when it is not already visible, rebinds the
     * adapter to tempScreen and redraws the options so the popup reflects the current unconfirmed
     * filter.
     */
    private void showScreenPopup(View view) {
        initPopup();
        if (!popupWindow.isShowing()) {
            screenAdapter.setScreenInfo(tempScreen);
            screenAdapter.refreshOptions();
            popupWindow.showAtLocation((View) contentView.findViewById(R.id.toolbar), Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Created once and reused; the local contentView shadows the fragment's field, so the cancel
     * and confirm buttons and the option list are looked up in the popup layout, not in the
     * fragment.
     */
    private void initPopup() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(getActivity());
            View contentView = View.inflate(getActivity(), R.layout.pop_layout_search, null);
            contentView.findViewById(R.id.tv_cancel).setOnClickListener(this);
            contentView.findViewById(R.id.tv_confirm).setOnClickListener(this);
            popupWindow.setContentView(contentView);

            RecyclerView recycler_view = contentView.findViewById(R.id.recycler_view);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(recycler_view.getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recycler_view.setLayoutManager(layoutManager);
            screenAdapter = new SearchScreenAdapter(getActivity(), tempScreen);
            screenAdapter.setChooseListener(this);
            recycler_view.setAdapter(screenAdapter);

            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setAnimationStyle(R.style.AnimationFade);
            // Matching the parent in both directions makes the popup cover the whole window.
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void loadData() {

    }

    /**
     * 如果筛选框弹出了，先隐藏它
     *
     * @return 如果当前有筛选框显示则隐藏之，return true
     */
    @Override
    public boolean isLazyLoad() {
        // Closing the popup here behaves like cancel: tempScreen is handed selectedScreen, so
        // options picked but not confirmed are lost.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            tempScreen.setInfo(selectedScreen);
            return true;
        }
        return false;
    }

    private void loadTeachers(final int offset) {
        // Starts from the login parameters and adds only filters that are non-empty, so unset
        // filters are left out of the request rather than sent blank.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        if (!TextUtils.isEmpty(selectedScreen.getSubject())) {
            map.put("course", selectedScreen.getSubject());
        }
        if (!TextUtils.isEmpty(selectedScreen.getGrade())) {
            // The grade text is mapped to a level number, and a result of zero or less is not
            // sent.
            int grade = GradeUtils.toGradeLevel(selectedScreen.getGrade());
            if (grade > 0) {
                map.put("grade", grade + "");
            }
        }
        if (!TextUtils.isEmpty(selectedScreen.getGender())) {
            map.put("sex", selectedScreen.getGender());
        }
        if (!TextUtils.isEmpty(selectedScreen.getArea())) {
            map.put("area", selectedScreen.getArea());
        }
        if (!TextUtils.isEmpty(selectedScreen.getTitleCode())) {
            map.put("professional_title", selectedScreen.getTitleCode());
        }
        if (!TextUtils.isEmpty(selectedScreen.getHonor())) {
            map.put("honorary_titles", selectedScreen.getHonor());
        }
        //刷新时offset为0，加载更多时offset为当前老师的列表数
        map.put("offset", offset + "");
        map.put("limit", limit + "");
        // The keyword is read when each request is built, so a load-more uses whatever text is in
        // the field now, even if it changed since the last refresh.
        String searchKey = etSearch.getText().toString().trim();
        if (!TextUtils.isEmpty(searchKey)) {
            map.put("keyword", searchKey);
        }

        UploadService.getInstance().sendRequest(ApiUrls.FIND_TEACHER, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String value) {
                // This offset is the method parameter, not the field, and picks which spinner to
                // stop: the refresh header for the first page, the footer otherwise.
                if (offset == 0) {
                    recyclerView.refreshComplete();
                } else {
                    recyclerView.loadMoreComplete();
                }
                // When the reply cannot be parsed, the result is null and the list, offset and
                // empty view stay as they were, with only the spinner stopped.
                TeacherListInfo result = GsonUtils.fromJson(value, TeacherListInfo.class);
                if (result != null) {
                    if (offset == 0) {
                        // Only the first page clears the list; later pages append. For example, a
                        // refresh returning 8 teachers sets offset to 8, and a load-more returning
                        // 3 makes the list 11 and offset 11.
                        teachers.clear();
                    }
                    if (result.getTeacher_list() != null) {
                        teachers.addAll(result.getTeacher_list());
                    }
                    // The qualified name is needed because the parameter offset shadows the field.
                    SearchFragment.this.offset = teachers.size();
                    teacherAdapter.notifyDataSetChanged();
                    updateEmptyView();
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                // On failure the error state is shown even when earlier pages are already in the
                // list.
                ToastUtils.showToast(R.string.connect_error);
                if (offset == 0) {
                    recyclerView.refreshComplete();
                } else {
                    recyclerView.loadMoreComplete();
                }
                showLoadError();
            }
        });
    }

    private void updateEmptyView() {
        if (loadingView != null) {
            if (teachers.isEmpty()) {
                // Type 2 is used only after a successful load that left no teachers.
                loadingView.setLoadingType(2);
            } else {
                loadingView.reset();
            }
        }
    }

    private void showLoadError() {
        if (loadingView != null) {
            loadingView.setLoadingType(1);
        }
    }

    @Override
    public void onOptionChosen(int parentPos, int idx, String parentName, List<String> choosedList) {
        // Option group 4 is the multi-choice group and passes the whole chosen list; every other
        // group is single choice and is stored by its index and name.
        if (parentPos != 4) {
            tempScreen.setInfo(parentPos, idx, parentName);
        } else {//多选
            tempScreen.setTitle(choosedList);
        }
    }

    @Override
    public void onClick(View view) {
        // Handles both toolbar buttons and the popup's buttons, since initPopup registers this
        // fragment on the cancel and confirm views.
        switch (view.getId()) {
            case R.id.iv_search:
            case R.id.tv_search://搜索
                KeyboardUtils.hideKeyboard(etSearch, getActivity());
                if (recyclerView != null) {
                    recyclerView.refresh();
                }
                break;
            case R.id.tv_screen:
            case R.id.iv_screen://筛选
                //先隐藏键盘
                KeyboardUtils.hideKeyboard(etSearch, getActivity());
                showScreenPopup(view);
                break;
            case R.id.tv_cancel:
                //先隐藏键盘
                KeyboardUtils.hideKeyboard(etSearch, getActivity());
                // popupWindow is non-null here because the cancel and confirm views exist only
                // inside the popup built by initPopup.
                popupWindow.dismiss();
                tempScreen.setInfo(selectedScreen);
                break;
            case R.id.tv_confirm:
                //先隐藏键盘
                KeyboardUtils.hideKeyboard(etSearch, getActivity());
                popupWindow.dismiss();
                //刷新结果
                selectedScreen.setInfo(tempScreen);
                tvScreen.setText(selectedScreen.show());
                if (recyclerView != null) {
                    recyclerView.refresh();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to 0 makes loadTeachers treat the reply as a first page: it clears the list
        // and stops the refresh header.
        offset = 0;
        loadTeachers(offset);
    }

    @Override
    public void onLoadMore() {
        // Recomputed from the list size so the next page starts right after the last teacher
        // shown.
        offset = teachers.size();
        loadTeachers(offset);
    }

    @Override
    public void onCallTeacher(final GuideTeacherInfo teacher) {
        // Status 2 is checked against the cached list entry and rejected at once; any other status
        // goes on to the server checks below.
        if (teacher.getConference_status() == 2) {
            ToastUtils.showToast(R.string.teacher_busy);
        } else {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(getActivity());
            }
            loadingDialog.show();
            // The dialog is created once and reused; every path below either dismisses it or
            // passes it on to loadTeacherDetail, which dismisses it when its reply arrives.
            loadingDialog.setLoadingText("获取数据中...");
            //存在未评分课程，单独弹出窗口评分
            UploadService.getInstance().sendRequest(ApiUrls.UNSCORED_CONFERENCE,
                    UserPrefs.getInstance().getLoginParams(), new ResultCallback() {
                        @Override
                        public void onSuccess(int requestId, String value) {
                            CoachHistoryBean historyList = GsonUtils.fromJson(value, CoachHistoryBean.class);
                            if (historyList == null) {
                                loadingDialog.dismiss();
                                ToastUtils.showToast(R.string.connect_error);
                            } else {
                                if (historyList.getCode() == 0) {
                                    List<CoachHistoryInfo> conference = historyList.getConference();
                                    // With no unscored course the dialog stays open and the flow
                                    // continues to the live status request.
                                    if (conference == null || conference.isEmpty()) {//不存在未评分情况
                                        loadTeacherDetail(teacher);
                                    } else {//存在未评分课程
                                        loadingDialog.dismiss();
                                        ToastUtils.showToast(R.string.unscored_coach);
                                        // Only the first unscored course is opened for rating, and
                                        // the teacher call does not continue.
                                        CoachHistoryInfo course = conference.get(0);
                                        if (getActivity() != null) {
                                            CoachEvaluateActivity.start(getActivity(), course.getDrawing_id(), course.getLength());
                                        }
                                    }
                                } else {
                                    loadingDialog.dismiss();
                                    ToastUtils.showToast("获取信息出错，请重试");
                                }
                            }
                        }

                        @Override
                        public void onFail(int requestId, Exception e) {
                            loadingDialog.dismiss();
                            ToastUtils.showToast(R.string.connect_error);
                        }
                    });
        }
    }

    /**
     * 请求老师信息
     */
    private void loadTeacherDetail(final GuideTeacherInfo teacher) {
        // The live status is fetched because the status held in the list may be out of date.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("teacher_id", teacher.getUser_id());
        UploadService.getInstance().sendRequest(ApiUrls.GET_TEACHER_INFO, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String value) {
                loadingDialog.dismiss();
                GuideTeacherBean result = GsonUtils.fromJson(value, GuideTeacherBean.class);
                if (result != null && result.getCode() == 0) {
                    GuideTeacherInfo teacherInfo = result.getTeacher();
                    if (teacherInfo == null) {
                        ToastUtils.showToast(R.string.connect_error);
                    } else {
                        // The list is updated before branching so the shown status matches what
                        // the server just returned, whatever the outcome.
                        updateTeacherStatus(teacherInfo);
                        if (teacherInfo.getConference_status() == 1) {
                            // Status 1 opens the coach page with the teacher object from the list,
                            // not the fresh one, and with appointment mode off.
                            openCoachPage(teacher, false);
                        } else if (teacherInfo.getConference_status() == 2) {
                            ToastUtils.showToast(R.string.teacher_busy);
                        } else {
                            ToastUtils.showToast(R.string.teacher_offline);
                        }
                    }
                } else {
                    ToastUtils.showToast(R.string.connect_error);
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * 更新列表中老师的状态
     */
    private void updateTeacherStatus(GuideTeacherInfo teacher) {
        // indexOf compares with GuideTeacherInfo.equals; when no element equals the fresh object,
        // index is -1 and the list is left unchanged.
        int index = teachers.indexOf(teacher);
        if (index >= 0 && index < teachers.size() && teachers.get(index) != null) {
            (teachers.get(index)).setConference_status(teacher.getConference_status());
            teacherAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @param isAppointment 用于预约课程时为true
     */
    private void openCoachPage(GuideTeacherInfo teacher, boolean isAppointment) {
        // getActivity returns null once the fragment is detached, which can happen before a late
        // reply arrives.
        if (getActivity() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("teacher_info", teacher);
        bundle.putBoolean("subscribe", isAppointment);
        CoachActivity.start(getActivity(), teacher.getUser_id(), bundle, 0, 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismiss the dialog so it does not outlive the fragment; a reply that comes later
        // dismisses it again, which does nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // The field is cleared so a later initPopup builds a new popup instead of reusing one tied
        // to this view.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
