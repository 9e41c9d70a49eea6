/*
 * Turns a photographed question into search results. The image path is sent to text recognition;
 * the returned OCR JSON is joined into one string with whitespace removed. That string goes to the
 * search endpoint with the login parameters and, when given, knowledge and course. Up to four
 * matches fill the results list, which backs both the pager and a row of numbered radio tabs. The
 * two listeners keep tabs and pages in step, while any failure or empty answer shows the no-result
 * layout. Throughout the activity's life, observers watch the messaging login state and logins
 * from other clients, and send the user to the splash screen.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OcrBean;
import com.evtenia.dingdinglaoshi.bean.SearchQuestionResult;
import com.evtenia.dingdinglaoshi.bean.SearchQuestionResultBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.TextRequestTask;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.NetworkUtils;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SearchQuestionResultActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backImage;
    private RadioGroup tabGroup;
    /**
     * Tab i uses radioIds[i] and shows page i. The four entries cap the result pages at four.
     */
    final private int[] radioIds = new int[]{R.id.radio_id1, R.id.radio_id2, R.id.radio_id3, R.id.radio_id4};
    private TextView titleText;

    /**
     * Both lists are cleared and refilled by showResults and read by ResultPagerAdapter; every
     * page receives the same courseDetails list.
     */
    private List<SearchQuestionResult> results = new ArrayList<SearchQuestionResult>();
    private ArrayList<CourseDetailInfo> courseDetails = new ArrayList<CourseDetailInfo>();

    private ViewPager viewPager;
    private ResultPagerAdapter pagerAdapter;
    private View noResultLayout;

    private String path;
    private String knowledge;
    private String subject;

    /**
     * Only the image path is put in the intent; subject and knowledge are read from extras too,
     * and are added to the request only when not empty.
     */
    public static void start(Activity activity, String imagePath) {
        Intent intent = new Intent(activity, SearchQuestionResultActivity.class);
        intent.putExtra("path", imagePath);
        activity.startActivity(intent);
    }

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_search_question_result);
        // Registered with true here and removed with false in onDestroy; clientObserver is paired
        // the same way.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, true);

        initViews();
        path = getIntent().getStringExtra("path");
        subject = getIntent().getStringExtra("subject");
        knowledge = getIntent().getStringExtra("knowledge");

        // Recognition starts only when a path was passed; otherwise nothing is requested and no
        // result view is shown.
        if (!TextUtils.isEmpty(path)) {
            recognizeQuestion(path);
        }

        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientObserver, true);
    }

    private Observer<StatusCode> statusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            // When the SDK says it won't log in again by itself, the user is sent back to the
            // splash screen.
            if (statusCode.wontAutoLogin()) {
                SplashActivity.start(SearchQuestionResultActivity.this, true);
            }
        }
    };

    private Observer<List<OnlineClient>> clientObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(final List<OnlineClient> onlineClients) {
            // Only the first reported client is used. Its type code picks a label string, and any
            // unlisted code keeps the default label, which is passed to the splash screen.
            if (onlineClients != null && onlineClients.isEmpty() == false) {
                OnlineClient onlineClient = onlineClients.get(0);
                String clientType = "其他端";
                switch (onlineClient.getClientType()) {
                    case 16:
                        clientType = "网页端";
                        break;
                    case 4:
                        clientType = "电脑端";
                        break;
                    case 64:
                        clientType = "电脑端";
                        break;
                    case 2:
                        clientType = "苹果端";
                        break;
                    case 1:
                        clientType = "安卓端";
                        break;
                }
                SplashActivity.startWithKickOther(SearchQuestionResultActivity.this, true, clientType);
            }
        }
    };

    private void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View appBarLayout = findViewById(R.id.toolbar);
            // On KitKat and later the status bar is made translucent in onCreate, so the toolbar
            // is padded 25dp down; at density 3 that is 75px.
            appBarLayout.setPadding(0, (int) (25 * getResources().getDisplayMetrics().density), 0, 0);
        }
        loadingDialog = new LoadingDialog(this);
        // The dialog can't be closed by an outside touch; it is dismissed only on an empty OCR
        // result or in a search callback.
        loadingDialog.setCanceledOnTouchOutside(false);
        backImage = (ImageView) findViewById(R.id.left_image);
        tabGroup = (RadioGroup) findViewById(R.id.rg_tab);
        titleText = (TextView) findViewById(R.id.tv_title);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        noResultLayout = findViewById(R.id.no_result_layout);
        findViewById(R.id.btn_call).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        pagerAdapter = new ResultPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabGroup.setOnCheckedChangeListener(checkedChangeListener);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void recognizeQuestion(String path) {
        loadingDialog.show();
        loadingDialog.setLoadingText("正在处理...");
        TextRequestTask task = new TextRequestTask(path, new TextRequestTask.ResultListener() {

            @Override
            public void onResult(String data, String path) {
                // An empty recognition result ends the flow here. Otherwise searchQuestion takes
                // over and its callbacks dismiss the dialog.
                if (TextUtils.isEmpty(data)) {
                    loadingDialog.dismiss();
                    ToastUtils.showToast("未识别到题目，请重试");
                    showNoResult();
                } else {
                    searchQuestion(data, path);
                }
            }
        });
        task.execute();
    }

    private void searchQuestion(String data, String path) {

        // A null bean or null line list leaves an empty string, which is still sent. Lines are
        // joined with no separator: ["1 + 1", "= ?"] becomes "1 + 1= ?", then "1+1=?" after
        // stripping.
        OcrBean bean = GsonUtils.fromJson(data, OcrBean.class);
        List<String> lines = bean == null ? null : bean.getLinesText();
        StringBuilder sb = new StringBuilder("");
        if (lines != null) {
            for (String line : lines) {
                sb.append(line);
            }
        }
        data = sb.toString();
        Logger.logError("TAG", "before = " + data);
        // Strip all whitespace from the recognised text
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        java.util.regex.Matcher m = p.matcher(data);
        data = m.replaceAll("");

        // The returned login parameters map is filled with the encoded text, and with knowledge
        // and course only when they are not empty.
        Map<String, String> param = UserPrefs.getInstance().getLoginParams();
        param.put("ocr", NetworkUtils.encodeParam(data));
        if (!TextUtils.isEmpty(knowledge)) {
            param.put("knowledge", knowledge);
        }
        if (!TextUtils.isEmpty(subject)) {
            param.put("course", subject);
        }
        UploadService.getInstance().sendRequest(ApiUrls.FIND_RECORD_CONFERNECE_URL_V2, param, new ResultCallback() {
            @Override
            public void onSuccess(int requestCode, String response) {
                loadingDialog.dismiss();
                SearchQuestionResultBean bean = GsonUtils.fromJson(response, SearchQuestionResultBean.class);
                // Only a parsed body with code 0 counts as a hit; a parse failure or any other
                // code shows the no-result view.
                if (bean != null && bean.getCode() == 0) {
                    showResults(bean);
                } else {
                    showNoResult();
                }
            }

            @Override
            public void onFail(int requestCode, Exception exception) {
                loadingDialog.dismiss();
                showNoResult();
            }
        });
    }

    private void showResults(SearchQuestionResultBean bean) {
        // Old tabs and lists are cleared first, so a repeated call does not pile up on earlier
        // results.
        tabGroup.removeAllViews();
        results.clear();
        courseDetails.clear();
        List<SearchQuestionResult> recordResults = bean.getFound_record_conferences();
        if (recordResults == null || recordResults.isEmpty()) {
            showNoResult();
            return;
        }
        List<CourseDetailInfo> others = bean.getRecommended_lesson_group_list();
        if (others != null) {
            courseDetails.addAll(others);
        }
        // At most four results, one per radio tab
        int size = recordResults.size();
        // The cap keeps every page index inside radioIds, so onPageSelected can't index past it.
        if (size > 4) {
            size = 4;
        }
        for (int i = 0; i < size; i++) {
            results.add(recordResults.get(i));
            RadioButton button = (RadioButton) View.inflate(this, R.layout.item_radio_button, null);
            button.setText("" + (i + 1));
            button.setChecked(false);
            button.setId(radioIds[i]);

            // Zero width with weight 1 splits the row evenly among the tabs, each with a 15dp
            // right margin.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
            params.rightMargin = DensityUtils.dpToPx(15.0F);
            button.setLayoutParams(params);
            tabGroup.addView(button);
        }
        // Notified only after results is filled, so getCount now matches the number of tabs.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
        // Checking the first tab also runs checkedChangeListener, which selects page 0 again.
        tabGroup.check(radioIds[0]);
    }

    /**
     * The title and no-result layout are shown and the pager hidden; nothing here shows the pager
     * again.
     */
    private void showNoResult() {
        titleText.setVisibility(View.VISIBLE);
        noResultLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed only if showing, as a request may still be running when the
        // activity ends.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(clientObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statusObserver, false);
        if (viewPager != null) {
            try {
                viewPager.removeOnPageChangeListener(pageChangeListener);
            } catch (Exception e) {

            }
        }

    }

    public String getPath() {
        return path;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_call) {
            // The call button passes the same image path to the teacher recommendation screen; the
            // camera button just closes this screen.
            RecommendTeacherActivity.start(this, path);
        } else if (v.getId() == R.id.btn_camera) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The result goes to the fragment on the current page, found through instantiateItem.
            // A failed cast or lookup is only printed.
            OcrResultFragment fragment = (OcrResultFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            fragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swiping checks the matching tab. Position stays at most 3 because results holds at
            // most four entries.
            tabGroup.check(radioIds[position]);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the checked tab id back to its page; any other id, such as none checked, leaves
            // the page as it is.
            if (checkedId == radioIds[0]) {
                viewPager.setCurrentItem(0);
            } else if (checkedId == radioIds[1]) {
                viewPager.setCurrentItem(1);
            } else if (checkedId == radioIds[2]) {
                viewPager.setCurrentItem(2);
            } else if (checkedId == radioIds[3]) {
                viewPager.setCurrentItem(3);
            }
        }
    };

    class ResultPagerAdapter extends FragmentPagerAdapter {

        public ResultPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own result plus the shared recommended-course list.
            return OcrResultFragment.newInstance(results.get(position), courseDetails);
        }

        @Override
        public int getCount() {
            return results.size();
        }
    }
}
