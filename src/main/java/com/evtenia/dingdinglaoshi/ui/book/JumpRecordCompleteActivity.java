/*
 * Shows one already-recorded exam of a book and decides whether the user may open its replay. It
 * loads the exam detail first, then the book from inside that request's success callback; the exam
 * appears in the list only after both succeed. Tapping record checks VIP status, purchase, VIP
 * course and grade, and then opens the replay, shows a buy dialog or shows a toast. The buy dialog
 * leads to a free-trial request, a pay-order screen or a VIP charge screen. Results from the last
 * two come back through onActivityResult and open the replay of the stored exam.
 */
package com.evtenia.dingdinglaoshi.ui.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.ExamDetailAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.ExamDetailBean;
import com.evtenia.dingdinglaoshi.bean.ExamDetailInfo;
import com.evtenia.dingdinglaoshi.bean.ProAndCity;
import com.evtenia.dingdinglaoshi.bean.SimpleBookBean;
import com.evtenia.dingdinglaoshi.bean.TryoutBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.mine.ChargeVipActivity;
import com.evtenia.dingdinglaoshi.ui.mine.PayOrderActivity;
import com.evtenia.dingdinglaoshi.ui.replay.CoachReplayActivity;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 已经录制过的，跳转到的界面
 */
public class JumpRecordCompleteActivity extends BaseActivity implements
        ExamDetailAdapter.StartRecordListener {

    private XRecyclerView recyclerView;
    private ExamDetailAdapter adapter;
    private List<ExamDetailInfo> examList = new ArrayList<>();
    private LoadingDialog loadingDialog;
    private int examId;
    private int bookId;
    /**
     * exam comes from the detail request and book from the book request. onRecordStart,
     * showBuyDialog and onActivityResult read them after both have loaded.
     */
    private ExamDetailInfo exam;
    private BookInfo book;
    /**
     * Kept so an open dialog can be dismissed before a new one is built, and again in onDestroy.
     */
    private Dialog buyDialog;

    public static void start(Context context, int examId, int bookId) {
        Intent intent = new Intent(context, JumpRecordCompleteActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("exam_id", examId);
        intent.putExtra("book_id", bookId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jump_record_complete);
        examId = getIntent().getIntExtra("exam_id", 0);
        bookId = getIntent().getIntExtra("book_id", 0);
        // Creates loadingDialog, which loadExamDetail shows right away, so this call must come
        // first.
        initTitleBar();
        loadExamDetail();
    }

    private void initTitleBar() {
        loadingDialog = new LoadingDialog(this);
        // Tapping outside does not close the loading dialog while the requests run.
        loadingDialog.setCanceledOnTouchOutside(false);
        recyclerView = (XRecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        // Refresh and load-more are both off because the list only ever holds the one exam.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setLoadingMoreEnabled(false);
        adapter = new ExamDetailAdapter(this, examList);
        adapter.setStartRecordListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadExamDetail() {
        // The dialog stays up across both chained requests. The error branches here close it, and
        // loadBook's callbacks close it otherwise.
        loadingDialog.show();
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("exam_id", examId + "");
        UploadService.getInstance().sendRequest(ApiUrls.GET_EXAM, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                ExamDetailBean bean = GsonUtils.fromJson(response, ExamDetailBean.class);
                if (bean == null) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }
                if (bean.getCode() != 0) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    ToastUtils.showToast(bean.getError_msg());
                    return;
                }
                // The exam is only stored here; loadBook adds it to the list once the book has
                // arrived.
                exam = bean.getExam();
                loadBook();
            }

            @Override
            public void onFail(int requestId, Exception e) {
                if (loadingDialog != null) loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    private void loadBook() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("book_id", bookId + "");
        UploadService.getInstance().sendRequest(ApiUrls.GET_BOOK, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                // Dismissed before parsing so that every branch below leaves the dialog closed.
                if (loadingDialog != null) loadingDialog.dismiss();
                SimpleBookBean bean = GsonUtils.fromJson(response, SimpleBookBean.class);
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }
                if (bean.getCode() != 0) {
                    ToastUtils.showToast(bean.getError_msg());
                    return;
                }
                book = bean.getBook();
                examList.clear();
                // The list holds at most one item, and none if the detail response carried no
                // exam.
                if (exam != null) examList.add(exam);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(int requestId, Exception e) {
                if (loadingDialog != null) loadingDialog.dismiss();
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }


    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Closes an open buy dialog so that no dialog window outlives the activity.
        if (buyDialog != null) buyDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRecordStart(ExamDetailInfo info) {
        // The checks run in order, and the first match wins. For example, for a non-VIP user with
        // an unbought book whose course is a VIP course: if the book grade and the user grade are
        // both 5 the replay opens, and if the user is in grade 4 a toast appears instead.
        if (UserPrefs.getInstance().hasVip()) {
            // VIP直接进入
            openReplay(info);
        } else if (book.getBought() == 1) {
            //已购买这本书，直接进入
            openReplay(info);
        } else if (!UserPrefs.getInstance().isVipCourse(book.getCourse())) {
            // 弹出购买对话框
            showBuyDialog(info);
        } else if (book.getGrade() != UserPrefs.getInstance().getGradeInt()) {
            // 不同年级
            ToastUtils.showToast(R.string.grade_not_common);
        } else {
            // 同年级可以直接进入
            openReplay(info);
        }
    }

    private void showBuyDialog(final ExamDetailInfo examInfo) {
        // Only one buy dialog exists at a time; a previous one is closed and dropped.
        if (buyDialog != null) {
            buyDialog.dismiss();
            buyDialog = null;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_buy_book, null);
        buyDialog = new Dialog(this, R.style.dialog);
        buyDialog.setContentView(view);
        buyDialog.setCanceledOnTouchOutside(true);
        buyDialog.show();
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView grade = (TextView) view.findViewById(R.id.tv_grade);
        TextView name = (TextView) view.findViewById(R.id.tv_name);
        TextView press = (TextView) view.findViewById(R.id.tv_press);
        TextView tip = (TextView) view.findViewById(R.id.tv_tip);
        Button confirm = (Button) view.findViewById(R.id.confirm);
        Button cancel = (Button) view.findViewById(R.id.cancel);

        ImageLoader.getInstance().loadWithDefault(this, book.getCoverurl(), image, R.mipmap
                .icon_book_default);
        // 广州 五年级 数学
        String area = "全国";
        // The first area's city is used, or "全国" when the book lists no areas.
        List<ProAndCity> areas = book.getArea();
        if (areas != null && !areas.isEmpty()) {
            area = areas.get(0).getCity();
        }
        // Area, grade name and course are joined with single spaces to form the heading line.
        String course = area + " " + GradeUtils.toGradeName(book.getGrade())
                + " " + book.getCourse();
        grade.setText(course);
        name.setText(book.getBookname());
        // The author is followed by "编著", then a line break and the publisher.
        String pressStr = book.getAuthor() + "编著\n" + book.getPublisher();
        press.setText(pressStr);
        // The trial count is read once when the dialog opens. Both the tip text and the confirm
        // action use that value, even if the stored count changes later.
        final int tryCount = UserPrefs.getInstance().getTrailCount();
        // The wording switches between "试用" and "购买" with the remaining count; a count of 0 reads
        // as 购买.
        String tips = "您好，您的免费试用剩余  "
                + tryCount
                + "  次，您可以点击下方按钮"
                + (tryCount > 0 ? "试用" : "购买")
                + "购买此练习册精讲，或开通会员后免费使用所有的练习册精讲。";
        tip.setText(tips);
        // The cancel button is relabelled to open membership, and its click starts the VIP charge
        // screen.
        cancel.setText(R.string.open_up_membership);
        if (tryCount > 0) {
            confirm.setText(R.string.tryout);
        } else {
            confirm.setText(R.string.buy_the_book);
        }
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyDialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyDialog.dismiss();
                // With trials left, confirm spends one through tryOutExam; otherwise it opens the
                // pay-order screen.
                if (tryCount > 0) {
                    tryOutExam(examInfo);
                } else {
                    openPayOrder(examInfo);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyDialog.dismiss();
                // Request code 2 is handled in onActivityResult and opens the replay when the
                // result is RESULT_OK.
                ChargeVipActivity.startForResult(JumpRecordCompleteActivity.this, 2);
            }
        });
    }

    /**
     * 试用
     *
     * @param examInfo 试讲信息
     */
    private void tryOutExam(final ExamDetailInfo examInfo) {
        // Only the login params are sent; no exam or book id is added to the trial request.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(800004, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                TryoutBean bean = GsonUtils.fromJson(response, TryoutBean.class);
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                    return;
                }
                if (bean.getCode() != 0) {
                    // On a non-zero code, the toast shows the server's message.
                    ToastUtils.showToast(bean.getError_msg());
                    return;
                }
                // A successful trial opens the replay of the exam that was tapped.
                openReplay(examInfo);
            }

            @Override
            public void onFail(int requestId, Exception e) {
                // No loading dialog is shown for the trial request, so only a toast reports a
                // failure.
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    private void openReplay(ExamDetailInfo examInfo) {
        // The replay needs the uploader name, the decoded lesson-audio URL, the drawing id, the
        // uploader and the exam id.
        CoachReplayActivity.start(this, examInfo.getUploader_name(), ApiUrls.decodeUrl
                (examInfo.getLessonaudio_url()), examInfo.getDrawing_id(), examInfo.getUploader(),
                examInfo.getId());
    }

    private void openPayOrder(ExamDetailInfo examInfo) {
        // The final argument 1 is the same value checked as requestCode 1 in onActivityResult.
        PayOrderActivity.startWithBook(this, examInfo, book, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After payment the book is marked bought locally, so later taps skip the buy dialog. The
        // replay opens for the stored exam, which is the list's only item.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            book.setBought(1);
            openReplay(exam);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // A VIP charge that succeeds opens the replay without changing the book's bought flag.
            openReplay(exam);
        }
    }
}
