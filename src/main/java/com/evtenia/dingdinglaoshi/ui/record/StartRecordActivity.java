/*
 * Recognises the text of a photographed question and shows up to four matching recorded lessons as
 * numbered tabs over a ViewPager. onCreate reads the image path, grade and knowledge extras and
 * starts an async OCR task. The returned JSON is joined into one line, stripped of whitespace and
 * sent with the login parameters to a search endpoint. A successful reply fills the results list
 * that backs the pager adapter; any failure shows the no-result view. Fragments read imagePath and
 * ocrText back through the getters, and NIM observers send the user to the splash screen when the
 * login is lost or another client signs in.
 */
package com.evtenia.dingdinglaoshi.ui.record;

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
import com.netease.nimlib.sdk.auth.ClientType;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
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
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StartRecordActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView backButton;
    private RadioGroup tabGroup;
    private ViewPager viewPager;
    private RecordPagerAdapter pagerAdapter;
    private TextView titleView;
    private View noResultView;
    /**
     * Fixed ids for at most four tabs. Index i is both the tab for page i and the page for tab i,
     * which is why showResults caps the count at four.
     */
    private final int[] radioIds = {R.id.radio_id1, R.id.radio_id2, R.id.radio_id3, R.id.radio_id4};
    /**
     * Backing list of the pager adapter; it changes only in showResults, followed by
     * notifyDataSetChanged.
     */
    private List<SearchQuestionResult> results = new ArrayList<>();
    private LoadingDialog loadingDialog;
    private String imagePath;
    private String ocrText;
    private int grade;
    private String knowledge;

    /**
     * The extra keys "path", "grade" and "knowledge" must match the ones onCreate reads.
     */
    public static void startRecord(Activity activity, String path, int grade, String knowledge) {
        Intent i = new Intent(activity, StartRecordActivity.class);
        i.putExtra("path", path);
        i.putExtra("grade", grade);
        i.putExtra("knowledge", knowledge);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_record);
        // Registered with true here and removed with false in onDestroy; the two calls must stay
        // paired or the observers outlive the activity.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientsObserver, true);
        // Views are set up before recognition starts because recognizeImage shows loadingDialog,
        // which initViews creates.
        initViews();
        imagePath = getIntent().getStringExtra("path");
        grade = getIntent().getIntExtra("grade", 0);
        knowledge = getIntent().getStringExtra("knowledge");
        // With no path, nothing is searched and the pager stays empty.
        if(!TextUtils.isEmpty(imagePath)) {
            recognizeImage(imagePath);
        }
    }

    private void initViews() {
        // 适配沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View appBarLayout = findViewById(R.id.toolbar);
            // Pads the toolbar below the status bar by 25 dp converted to pixels, e.g. 75 px at
            // density 3.0.
            appBarLayout.setPadding(0, (int) (getResources().getDisplayMetrics().density * 25.0F), 0, 0);
        }
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        backButton = (ImageView) findViewById(R.id.left_image);
        tabGroup = (RadioGroup) findViewById(R.id.rg_tab);
        titleView = (TextView) findViewById(R.id.tv_title);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        noResultView = findViewById(R.id.no_result_layout);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_call).setOnClickListener(this);
        pagerAdapter = new RecordPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabGroup.setOnCheckedChangeListener(checkedChangeListener);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void recognizeImage(String path) {
        // The dialog stays up across both network steps; every outcome in the callbacks below
        // dismisses it.
        loadingDialog.show();
        loadingDialog.setLoadingText("正在处理...");
        new TextRequestTask(path, new TextRequestTask.ResultListener() {
            @Override
            public void onResult(String result, String imgPath) {
                // An empty OCR reply ends here, and the search request is not sent.
                if(TextUtils.isEmpty(result)) {
                    loadingDialog.dismiss();
                    ToastUtils.showToast("未识别到题目，请重试");
                    showNoResult();
                } else {
                    parseOcrResult(result,imgPath);
                }
            }
        }).execute();
    }

    private void parseOcrResult(String result, String imgPath) {
        OcrBean bean = GsonUtils.fromJson(result, OcrBean.class);
        // A reply that does not parse into OcrBean is treated like an empty one.
        if(bean == null) {
            loadingDialog.dismiss();
            ToastUtils.showToast("未识别到题目，请重试");
            showNoResult();
            return;
        }
        List<String> linesText = bean.getLinesText();
        StringBuilder builder = new StringBuilder("");
        // With no lines, ocrText becomes "" and the search is still sent.
        if(linesText != null) {
            for (String line : linesText) {
                builder.append(line);
            }
        }
        ocrText = builder.toString();
        Logger.logError("TAG","before = " + ocrText);
        // 去除所有空白字符
        Pattern p1 = Pattern.compile("\\s*|\t|\r|\n");
        ocrText = p1.matcher(ocrText).replaceAll("");


        // 用ocr结果搜索题目
        Map<String,String> map = UserPrefs.getInstance().getLoginParams();
        // Adds the encoded OCR text under "ocr" to the login parameters returned by UserPrefs.
        map.put("ocr", NetworkUtils.encodeParam(ocrText));
        UploadService.getInstance().sendRequest(ApiUrls.FIND_RECORD_CONFERNECE_URL_V2, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String msg) {
                loadingDialog.dismiss();
                SearchQuestionResultBean bean = GsonUtils.fromJson(msg, SearchQuestionResultBean.class);
                // Only a parsed reply with code 0 counts as success; a null bean or any other code
                // shows the no-result view.
                if(bean != null && bean.getCode() == 0) {
                    showResults(bean);
                } else {
                    showNoResult();
                }

            }

            @Override
            public void onFail(int requestId, Exception e) {
                loadingDialog.dismiss();
                showNoResult();
            }
        });
    }

    private void showResults(SearchQuestionResultBean bean) {
        // Old tabs and results are cleared first, so showing results again does not add
        // duplicates.
        tabGroup.removeAllViews();
        results.clear();
        List<SearchQuestionResult> list = bean.getFound_record_conferences();
        if(list == null || list.isEmpty()) {
            showNoResult();
            return;
        }
        int count = list.size();
        // Extra matches are dropped; e.g. seven results give four tabs labelled 1 to 4, which
        // keeps radioIds[i] in bounds.
        if(count > 4) {
            count = 4;
        }
        for(int i =0;i<count;i++) {
            results.add(list.get(i));
            RadioButton button = (RadioButton) View.inflate(this, R.layout.item_radio_button, null);
            button.setText((i+1) + "");
            button.setChecked(false);
            button.setId(radioIds[i]);
            // Width 0 with weight 1 shares the row equally among the tabs, with 15 dp after each
            // one.
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            lp.rightMargin = DensityUtils.dpToPx(15.0F);
            button.setLayoutParams(lp);
            tabGroup.addView(button);
        }
        // The adapter is notified only after results is filled, so getCount sees the new size.
        // Checking tab 0 then fires checkedChangeListener, which selects page 0 again.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);
        tabGroup.check(radioIds[0]);
    }

    /**
     * Shows the title and the no-result layout and hides the pager.
     */
    private void showNoResult() {
        titleView.setVisibility(View.VISIBLE);
        noResultView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing, e.g. when the screen closes while OCR or the
        // search is running, before the window goes away.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientsObserver, false);
        if(viewPager != null) {
            // Any exception from removing the listener is ignored.
            try{viewPager.removeOnPageChangeListener(pageChangeListener);} catch (Exception e) {}
        }
    }

    /**
     * Builds one StartRecordFragment per entry in results. FragmentPagerAdapter keeps fragments it
     * has already made by position, so getItem runs only for positions that have none.
     */
    class RecordPagerAdapter extends FragmentPagerAdapter {
        public RecordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return StartRecordFragment.newInstance(results.get(position));
        }

        @Override
        public int getCount() {
            return results.size();
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab row in step with swipes; position is below four because at most four
            // pages exist.
            tabGroup.check(radioIds[position]);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Maps a tab id back to its page. Any other id, such as -1 for no selection, is
            // ignored.
            if (i == radioIds[0]) {
                viewPager.setCurrentItem(0);
            } else if (i == radioIds[1]) {
                viewPager.setCurrentItem(1);
            } else if (i == radioIds[2]) {
                viewPager.setCurrentItem(2);
            } else if (i == radioIds[3]) {
                viewPager.setCurrentItem(3);
            }
        }
    };

    /**
     * When the SDK reports a status that will not log in again, the user is sent to the splash
     * screen with true.
     */
    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {

        @Override
        public void onEvent(StatusCode status) {
                    /*
                     * 1.被踢,在其它端登录
                     * */
            if (status.wontAutoLogin()) {
                // kickout, goto login
                SplashActivity.start(StartRecordActivity.this, true);
            }
        }
    };
    private Observer<List<OnlineClient>> otherClientsObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> clients) {
            // Only the first client in the list is used; a null or empty list is ignored.
            if (clients == null || clients.isEmpty()) {
                return;
            }
            OnlineClient client = clients.get(0);
            String clientStr = "其他端";
            // Turns the client type into a label for the splash screen. Windows and MAC share one
            // label, and unknown types keep the default.
            switch (client.getClientType()) {
                case ClientType.Windows:
                    clientStr = "电脑端";
                    break;
                case ClientType.MAC:
                    clientStr = "电脑端";
                    break;
                case ClientType.Web:
                    clientStr = "网页端";
                    break;
                case ClientType.iOS:
                    clientStr = "苹果端";
                    break;
                case ClientType.Android:
                    clientStr = "安卓端";
                    break;
                default:
                    break;
            }
            SplashActivity.startWithKickOther(StartRecordActivity.this, true, clientStr);
        }
    };

    /**
     * StartRecordFragment reads these getters. ocrText stays null until an OCR reply has been
     * parsed.
     */
    public String getImagePath() {
        return imagePath;
    }

    public String getOcrText() {
        return ocrText;
    }

    public int getGrade() {
        return grade;
    }

    public String getKnowledge() {
        return knowledge;
    }

    @Override
    public void onClick(View view) {
        // btn_call only closes the screen. btn_camera only shows a retry toast when an image was
        // given but no text was recognised; otherwise it does nothing.
        if(view.getId() == R.id.btn_call) {
            finish();
        } else if(view.getId() == R.id.btn_camera) {
            if(!TextUtils.isEmpty(imagePath)) {
                if(TextUtils.isEmpty(ocrText)) {
                    ToastUtils.showToast("未识别到题目，请重试");
                }
            }
        }
    }

}
