/*
 * Hosts the three-tab home screen shown after login and watches the chat session while it is
 * alive. onCreate first picks the teacher or student fragment, title and icon arrays from the
 * stored role, then builds the tabs and marks the user logged in. It then starts an update check,
 * registers the NIM online-status and other-client observers, and opens the middle tab. Two
 * background jobs follow: dismissing a teacher's NIM teams and caching VIP courses. Finally it
 * asks for storage permission, and the share scene stored in UserPrefs is launched once permission
 * is held or the rationale is declined. The back key is offered first to the current tab's
 * fragment; otherwise it takes two presses within two seconds to exit.
 */
package com.evtenia.dingdinglaoshi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.VipCourseBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.live.StudentCourseListFragment;
import com.evtenia.dingdinglaoshi.ui.live.TeacherCourseListFragment;
import com.evtenia.dingdinglaoshi.ui.mine.StudentMineFragment;
import com.evtenia.dingdinglaoshi.ui.mine.TeacherMineFragment;
import com.evtenia.dingdinglaoshi.ui.recommend.StudentMainFragment;
import com.evtenia.dingdinglaoshi.ui.recommend.TeacherMainFragment;
import com.evtenia.dingdinglaoshi.update.UpdateInfo;
import com.evtenia.dingdinglaoshi.update.UpdateManager;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ShareSceneResolver;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements TabHost.OnTabChangeListener,
        EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {
    private FragmentTabHost tabHost;
    /**
     * The arrays are read by matching index, one tab each: fragment class, title string and icon.
     * onCreate swaps in the teacher arrays as a whole, and initTabs loops over the fragment
     * array's length while indexing the title and icon arrays, so all three must keep the same
     * length.
     */
    private Class studentFragments[] = {
            StudentCourseListFragment.class,
            StudentMainFragment.class,
            StudentMineFragment.class
    };
    private Class teacherFragments[] = {
            TeacherCourseListFragment.class,
            TeacherMainFragment.class,
            TeacherMineFragment.class
    };
    /**
     * Resolved titles double as tab tags. initTabs uses them as tab spec tags, and
     * onActivityResult, onBackPressed and onKeyDown find fragments by that same tag, so each title
     * must resolve to a distinct string for those lookups to hit the right fragment.
     */
    private int tabTitles[] = {
            R.string.main_course,
            R.string.empty,
			R.string.main_mine
    };

    private int teacherTitles[] = {
            R.string.main_course,
            R.string.empty,
            R.string.main_mine
    };

    private int tabIcons[] = {
            R.drawable.nav_button_livetv_selector,
            R.drawable.nav_button_search_selector,
            R.drawable.nav_button_my_selector,
    };

    private int teacherIcons[] = {
            R.drawable.nav_button_livetv_selector,
            R.drawable.nav_button_record_selector,
            R.drawable.nav_button_my_selector
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_main);
        // The role must equal the exact text "TEACHER"; any other value, including null, keeps the
        // student arrays. This swap has to come before initTabs because the tabs are built from
        // these fields.
        if ("TEACHER".equals(UserPrefs.getInstance().getRole())){
            studentFragments = teacherFragments;
            tabTitles = teacherTitles;
            tabIcons = teacherIcons;
        }
        initTabs();
        UserPrefs.getInstance().setUserLogin(true);
        UserPrefs.getInstance().setStudentState(1);
        checkUpdate();
        // Both observers are registered with true here and unregistered with false in onDestroy,
        // keeping the pair balanced.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientObserver, true);
        // Index 1 is the middle tab, so the home screen opens on the second fragment rather than
        // the first.
        tabHost.setCurrentTab(1);


        dismissOldTeams();
        loadVipCourses();


        methodRequiresTwoPermission();
    }

    private void launchScene() {
        // Looks up the activity class mapped to the stored scene path and starts it only when a
        // class is returned; a null result launches nothing.
        String scene = UserPrefs.getInstance().getScenePath();
        Class<?> activity = ShareSceneResolver.resolveShareActivity(scene);
        if (activity != null){
            startActivity(new Intent(this, activity));
        }
    }

    private void loadVipCourses() {
        // Request code 800014 identifies this call to UploadService. The course list is saved only
        // when the response parses and its code is 0. Failures are ignored, so nothing is saved on
        // that path.
        UploadService.getInstance().sendRequest(800014, UserPrefs.getInstance().getLoginParams(),
                new ResultCallback() {
                    @Override
                    public void onSuccess(int requestCode, String response) {
                        VipCourseBean vipCourseBean = GsonUtils.fromJson(response, VipCourseBean.class);
                        if (vipCourseBean != null && vipCourseBean.getCode() == 0){
                            UserPrefs.getInstance().saveVipCourses(vipCourseBean.getCourseList());
                        }
                    }

                    @Override
                    public void onFail(int requestCode, Exception e) {

                    }
                });
    }

    private void dismissOldTeams() {
        // Runs only for teachers, and only when isQuitTeamExpired reports true. The team query is
        // asynchronous, and the quit time is recorded only in the success callback, so a failed
        // query leaves the check due again on the next launch.
        if (UserPrefs.getInstance().isTeacher() && UserPrefs.getInstance().isQuitTeamExpired()){
            NIMClient.getService(TeamService.class).queryTeamList()
                    .setCallback(new RequestCallback() {
                        @Override
                        public void onSuccess(Object param) {
                            dismissTeams((List<Team>) param);
                        }

                        @Override
                        public void onFailed(int code) {

                        }

                        @Override
                        public void onException(Throwable exception) {

                        }

                        private void dismissTeams(List<Team> teams) {
                            // Qualified with MainActivity.this because this inner helper has the
                            // same name, and an unqualified call would recurse into itself. After
                            // delegating, it records the quit time.
                            MainActivity.this.dismissTeams(teams);
                            UserPrefs.getInstance().recordQuitTeamTime();
                        }
 });
        }
    }

    private void dismissTeams(List<Team> teams) {
        // A null or empty list returns early. Otherwise each team is dismissed by id, without
        // waiting for any result.
        if (teams == null || teams.isEmpty()){
            return;
        }

        Logger.logError("team count is " + teams.size());

        for (Team team : teams) {
            NIMClient.getService(TeamService.class).dismissTeam(team.getId());
        }
    }

    private void checkUpdate() {
        // The update request reuses the login parameters and targets the version-check URL;
        // UpdateManager carries it out from there.
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        UpdateInfo info = new UpdateInfo();
        info.setParams(params);
        info.setUrl(ApiUrls.getUrl(ApiUrls.PRI_CHECK_VERSION));
        UpdateManager.getInstance().checkUpdate(info);
    }

    private void initTabs() {
        tabHost = (FragmentTabHost) findViewById(R.id.tab_host);
        // setup must come before any addTab, and fragments are placed into the realtabcontent
        // container.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        for (int i = 0; i < studentFragments.length; i++) {
            // The tab tag is the resolved title string, and the indicator is a custom view built
            // from the same index.
            tabHost.addTab(tabHost.newTabSpec(getTabTitle(tabTitles[i])).setIndicator(createTabView(i)), studentFragments[i], null);
        }
        //隐藏tabhost中间的分割线
        try {
            // Any exception while hiding the divider is swallowed, so tab setup still completes.
            tabHost.getTabWidget().setDividerDrawable(android.R.color.transparent);
        } catch (Exception ignore) {
        }
        tabHost.setOnTabChangedListener(this);
    }

    /**
     * 初始化TabItem的View
     *
     * @param i
     * @return
     */
    private View createTabView(int i) {
        // Builds one tab indicator from the title and icon at index i of whichever arrays onCreate
        // left in place.
        View view = getLayoutInflater().inflate(R.layout.item_main_tab, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        ImageView iv_image = (ImageView) view.findViewById(R.id.iv_image);
        tv_title.setText(tabTitles[i]);
        iv_image.setImageResource(tabIcons[i]);
        return view;
    }

    public String getTabTitle(int tabTitle) {
        return getResources().getString(tabTitle);
    }

    @Override
    public void onTabChanged(String s) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 16061 stop here and are not forwarded to the tab fragment.
        if (requestCode == 16061) {
            return;
        }

        try {
            // Other results go to the current tab's fragment, found by its title tag. A failed
            // lookup is caught and only printed.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(getTabTitle(tabTitles[tabHost
                    .getCurrentTab()]));
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(getTabTitle
                    (tabTitles[tabHost.getCurrentTab()]));
            // When isLazyLoad returns true, the fragment claims the back press and the activity
            // does nothing more. If the fragment is missing or is not a BaseFragment, the
            // exception is printed and the default back handling runs.
            boolean consumed = fragment.isLazyLoad();
            if (consumed) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending message 7 is removed so it is not delivered after the activity is destroyed.
        if (exitHandler != null) {
            exitHandler.removeCallbacksAndMessages(null);
            exitHandler = null;
        }
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientObserver, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same fragment check as onBackPressed. If the fragment does not consume the key, the
        // first press shows a toast and posts message 7 with a 2000 ms delay. A press before that
        // message arrives finds exitPending true and falls through to the default handling. For
        // example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms just show
        // the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(getTabTitle
                        (tabTitles[tabHost.getCurrentTab()]));
                boolean consumed = fragment.isLazyLoad();
                if (consumed) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!exitPending) {
                exitHandler.sendEmptyMessageDelayed(7, 2000);
                ToastUtils.showToast("再按一次退出程序");
                exitPending = true;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True only during the two-second window after the first back press; the handler clears it
     * when message 7 arrives.
     */
    private boolean exitPending = false;
    private Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7:
                    exitPending = false;
                    break;
            }
        }
    };

    private Observer<List<OnlineClient>> clientObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            // Only the first reported client is inspected. Its type code picks a display label:
            // codes 4 and 64 share one label, and unknown codes keep the generic one. The splash
            // screen is then started with that label.
            if (onlineClients == null || onlineClients.isEmpty()) {
                return;
            }
            OnlineClient client = onlineClients.get(0);
            String clientName = "其他端";
            switch (client.getClientType()) {
                case 4:
                    clientName = "电脑端";
                    break;
                case 16:
                    clientName = "网页端";
                    break;
                case 1:
                    clientName = "安卓端";
                    break;
                case 2:
                    clientName = "苹果端";
                    break;
                case 64:
                    clientName = "电脑端";
                    break;
                default:
                    break;
            }
            SplashActivity.startWithKickOther(MainActivity.this, true, clientName);
        }
    };

    private Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            // Only a status for which wontAutoLogin() is true sends the user to splash; any other
            // status is ignored.
            if (statusCode.wontAutoLogin()) {
                SplashActivity.start(MainActivity.this, true);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions drives the callbacks below, and after a grant it calls the
        // method annotated with @AfterPermissionGranted(1) again.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Request code 1 ties this method to the annotation. After a grant, EasyPermissions calls it
     * again, and the hasPermissions branch then launches the scene.
     */
    @AfterPermissionGranted(1)
    private void methodRequiresTwoPermission() {
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        if (EasyPermissions.hasPermissions(this, perms)) {
            launchScene();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask),
                    1, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        Logger.logError("onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
        Logger.logError("onPermissionsDenied");
        // A denial opens the app-settings dialog, and the scene is not launched on this path.
        new AppSettingsDialog.Builder(this).build().show();
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Logger.logError("onRationaleAccepted");
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Logger.logError("onRationaleDenied");
        // Declining the rationale still launches the scene, even though the permission was not
        // granted.
        launchScene();
    }
}
