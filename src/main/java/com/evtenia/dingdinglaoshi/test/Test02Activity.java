/*
 * Fetches the pages of a fixed chapter and book and lays out page 0 and page 1 in two homework
 * views for testing. onCreate finds the two views, then loadBookPages sends the request with the
 * login parameters; a parsed, successful response goes to layoutExams. layoutExams moves page 0's
 * exam boxes up and copies the first cross-page exam onto page 1 before both views get their data.
 */
package com.evtenia.dingdinglaoshi.test;

import android.os.Bundle;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BookPageBean;
import com.evtenia.dingdinglaoshi.bean.BookPageInfo;
import com.evtenia.dingdinglaoshi.bean.ExamInfo;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.HomeWorkFrameLayout;
import com.evtenia.dingdinglaoshi.view.HomeWorkFrameLayoutTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Test02Activity extends BaseActivity {
    private HomeWorkFrameLayout homeWorkLayout;
    private HomeWorkFrameLayoutTest testHomeWorkLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test02);
        initTitleBar();
        loadBookPages();
    }

    private void initTitleBar() {
        // fl_01 later shows page 0 and fl_02 shows page 1.
        testHomeWorkLayout = (HomeWorkFrameLayoutTest) findViewById(R.id.fl_01);
        homeWorkLayout = (HomeWorkFrameLayout) findViewById(R.id.fl_02);

    }

    private void loadBookPages() {
        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("chapter_id", "6");
        params.put("book_id", "1");
        UploadService.getInstance().sendRequest(ApiUrls.GET_PAGES_BY_CHAPTER, params, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                BookPageBean bookPageBean = GsonUtils.fromJson(response, BookPageBean.class);
                // An unparseable response shows the connection error, a non-zero code shows the
                // server's error message, and only code 0 lays out the pages.
                if (bookPageBean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else {
                    if (bookPageBean.getCode() != 0) {
                        ToastUtils.showToast(bookPageBean.getError_msg());
                    } else {
                        layoutExams(bookPageBean.getPage_list());
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {

            }
        });
    }

    private void layoutExams(List<BookPageInfo> pageInfos) {


        // At least two pages are needed; with none or one page neither view gets data.
        if (pageInfos != null && pageInfos.size() > 1) {
            BookPageInfo page0 = pageInfos.get(0);
            List<ExamInfo> examInfos = page0.getExam_list();
            // Each exam's top-left y, the second coordinate, is moved up by 100; the loop stops
            // after the first cross-page exam, so exams after it keep their original y.
            for (int i = 0; i < examInfos.size(); i++) {
                ExamInfo examInfo = examInfos.get(i);
                List<Integer> upleft = examInfo.getUpleft();
                upleft.set(1, upleft.get(1) - 100);
                if (examInfo.getCrosspage() == 1) {

                    // The copy is moved into page 1's coordinates by subtracting page 0's height,
                    // and its top edge loses another 100. Example: with a page height of 1000, a
                    // bottom-right y of 1200 becomes 200 on page 1.
                    ExamInfo examInfo1 = new ExamInfo(examInfo);
                    List<Integer> upleft1 = examInfo1.getUpleft();
                    upleft1.set(1, upleft1.get(1) - page0.getHeight() - 100);
                    List<Integer> downright = examInfo1.getDownright();
                    downright.set(1, downright.get(1) - page0.getHeight());
                    pageInfos.get(1).getExam_list().add(examInfo1);
                    break;
                }
            }
            testHomeWorkLayout.setData(page0);
            homeWorkLayout.setData(pageInfos.get(1), new ArrayList<>(), false);
        }

    }
}
