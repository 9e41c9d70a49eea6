/*
 * Looks up teachers by an ID typed by the user, lists the matches, and lets the user follow or
 * unfollow each one from its row. The search button works as a toggle: onClick either issues
 * searchTeacher and flips the `searching` flag, or clears the input when a search is already
 * active. The text watcher drops back to search mode whenever the input is edited. Results replace
 * the contents of teacherList, which the adapter shares, and the LoadingView then shows the empty,
 * failure or reset state. Follow and unfollow requests edit the tapped teacher's follower list in
 * place and refresh the adapter so the row matches the new membership.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.TeacherFollowAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.bean.TeacherListInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.KeyboardUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchTeacherActivity extends BaseActivity implements View.OnClickListener, TeacherFollowAdapter.OnFollowListener {

    private EditText searchInput;
    private TextView searchButton;
    private XRecyclerView recyclerView;
    private LoadingView loadingView;

    private TeacherFollowAdapter adapter;
    private List<GuideTeacherInfo> teacherList = new ArrayList<>();
    /**
     * True from the moment a search is issued until the user cancels or edits the input; it
     * decides whether the next button click searches or clears.
     */
    private boolean searching = false;
    /**
     * Read once, when the activity instance is constructed; onFollow and both follow callbacks
     * test and edit follower lists with this value.
     */
    private String userId = UserPrefs.getInstance().getUserId();

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Any edit made while a search is active resets the flag and the button label, so the next
        // click runs a new query instead of clearing the input.
        @Override
        public void afterTextChanged(Editable s) {
            if (searching) {
                searching = false;
                searchButton.setText("查找");
            }
        }
    };

    /**
     * Only needs a launching activity; no extras are passed, and the screen starts with an empty
     * list.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SearchTeacherActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_teacher);
        // Despite its name, this sets up the whole screen: views, list, adapter and listeners.
        initTitleBar();
    }

    private void initTitleBar() {
        setTitleRes(R.string.add_follow_teacher);
        searchInput = (EditText) findViewById(R.id.et_search);
        searchButton = (TextView) findViewById(R.id.tv_search);
        loadingView = (LoadingView) findViewById(R.id.loading_view);

        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Pull-to-refresh and load-more are both off, so the list changes only through
        // searchTeacher.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);

        // The adapter holds the same teacherList instance, which is why searchTeacher clears and
        // refills that list rather than assigning a new one.
        adapter = new TeacherFollowAdapter(this, teacherList);
        adapter.setOnFollowListener(this);
        recyclerView.setAdapter(adapter);

        searchButton.setOnClickListener(this);
        searchInput.addTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_search) {
            // The keyboard is hidden on both the search and cancel paths.
            KeyboardUtils.hideKeyboard(searchInput, SearchTeacherActivity.this);
            // In cancel mode the input is cleared; setText also fires the watcher while
            // `searching` is still true, and it resets the flag and label too. Results already
            // shown stay in the list.
            if (searching) {
                searchInput.setText("");
                searching = false;
                searchButton.setText("查找");
            } else {
                // The input is trimmed, so whitespace-only input counts as empty: only a toast
                // appears and the screen stays in search mode.
                String content = searchInput.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showToast("请输入老师ID");
                } else {
                    // The request is asynchronous, so the label and flag switch to cancel mode
                    // immediately, before any response arrives.
                    searchTeacher(content);
                    searchButton.setText("取消");
                    searching = true;
                }
            }

        }
    }

    private void searchTeacher(String content) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        // The typed ID goes under the "user_id" key, next to the login parameters.
        params.put("user_id", content);
        UploadService.getInstance().sendRequest(ApiUrls.FIND_TEACHER, params, new ResultCallback() {
            @Override
            public void onSuccess(int command, String result) {
                TeacherListInfo info = GsonUtils.fromJson(result, TeacherListInfo.class);
                // An unparsable body or a non-zero code leaves the list and the loading view
                // untouched.
                if (info != null && info.getCode() == 0) {
                    // Results replace the old list rather than appending to it; a null
                    // teacher_list leaves the list empty, which then shows the empty state.
                    teacherList.clear();
                    if (info.getTeacher_list() != null) {
                        teacherList.addAll(info.getTeacher_list());
                    }
                    adapter.notifyDataSetChanged();
                    updateLoadingState();
                }
            }

            @Override
            public void onFail(int command, Exception e) {
                // On network failure only the failure state is shown, with no toast, and the
                // previous results are kept.
                showLoadFailure();
            }
        });
    }

    private void updateLoadingState() {
        if (loadingView != null) {
            if (teacherList.isEmpty()) {
                // empty state
                loadingView.setLoadingType(2);
            } else {
                loadingView.reset();
            }
        }
    }

    private void showLoadFailure() {
        if (loadingView != null) {
            // failure state
            loadingView.setLoadingType(1);
        }
    }

    @Override
    public void onFollow(final GuideTeacherInfo info) {
        if (info != null) {
            List<String> followerList = info.getFollower();
            if (followerList == null) {
                followerList = new ArrayList<>();
                info.setFollower(followerList);
            }
            if (followerList.contains(userId)) {
                // 取消关注
                cancelFollow(info, followerList);
            } else {
                // 添加关注
                follow(info, followerList);
            }
        }
    }

    private void cancelFollow(final GuideTeacherInfo info, final List<String> followerList) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("teacher_id", info.getUser_id());
        // Only a parsed response with code 0 removes the user. Any other code is ignored silently,
        // and a network failure shows the connect-error toast.
        UploadService.getInstance().sendRequest(ApiUrls.UNFOLLOW_TEACHER, params, new ResultCallback() {
            @Override
            public void onSuccess(int command, String result) {
                BaseResult r = GsonUtils.fromJson(result, BaseResult.class);
                if (r != null && r.getCode() == 0) {
                    ToastUtils.showToast("取消关注成功");
                    // remove(Object) drops the first matching entry, which flips the row back to
                    // the follow state on refresh.
                    followerList.remove(userId);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int command, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    private void follow(final GuideTeacherInfo info, final List<String> followerList) {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("teacher_id", info.getUser_id());
        UploadService.getInstance().sendRequest(ApiUrls.FOLLOW_TEACHER, params, new ResultCallback() {
            @Override
            public void onSuccess(int command, String result) {
                // There are three outcomes here: an unparsable body gives the generic connect
                // error, a non-zero code shows the server's error message, and code 0 records the
                // follow.
                BaseResult r = GsonUtils.fromJson(result, BaseResult.class);
                if (r == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (r.getCode() != 0) {
                    ToastUtils.showToast(r.getError_msg());
                } else {
                    // On success userId is appended to the same list onFollow checked, so the next
                    // tap on this row goes to cancelFollow.
                    ToastUtils.showToast("关注成功");
                    // 更新界面
                    followerList.add(userId);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int command, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The watcher is detached here; it was registered in initTitleBar.
        if (searchInput != null && searchTextWatcher != null) {
            searchInput.removeTextChangedListener(searchTextWatcher);
        }
    }
}
