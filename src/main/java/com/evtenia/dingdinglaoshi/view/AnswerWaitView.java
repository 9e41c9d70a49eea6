package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CallingStudentInfo;
import com.evtenia.dingdinglaoshi.bean.KnowledgeHistory;
import com.evtenia.dingdinglaoshi.bean.SimpleUserInfo;
import com.evtenia.dingdinglaoshi.bean.StudentInfoBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.List;
import java.util.Map;

/**
 * Incoming call panel showing the caller and a one-minute countdown; when the countdown ends it
 * reports a timeout through OnTimeoutListener.
 */
public class AnswerWaitView extends FrameLayout {
    private Context context;

    private TextView answerTipView;
    private TextView abilityView;
    private TextView gradeView;
    private TextView answerButton;
    private TextView refuseButton;
    private ImageView headImage;
    private ImageView imageView;
    private LinearLayout knowledgeContainer;
    private TextView connectingView;

    private CountDownTimer countDownTimer;
    private OnTimeoutListener timeoutListener;

    public AnswerWaitView(Context context) {
        super(context);
        init(context);
    }

    public AnswerWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnswerWaitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AnswerWaitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        View view = View.inflate(context, R.layout.view_calling_answer, null);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(view, layoutParams);
        bindViews(view);
        // The timer runs 60,000 ms and ticks every 1,000 ms. A tick with 45,300 ms left shows
        // "45s后自动拒绝", because the division drops the fraction.
        countDownTimer = new CountDownTimer(1 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (answerTipView != null) {
                    answerTipView.setText((int) (millisUntilFinished / 1000) + "s后自动拒绝");
                }
            }

            @Override
            public void onFinish() {
                if (timeoutListener != null) {
                    timeoutListener.onTimeout();
                }
            }
        };
    }

    private void bindViews(View view) {
        abilityView = (TextView) view.findViewById(R.id.tv_ability);
        answerTipView = (TextView) view.findViewById(R.id.answer_tip);
        gradeView = (TextView) view.findViewById(R.id.tv_grade);
        answerButton = (TextView) view.findViewById(R.id.answer);
        refuseButton = (TextView) view.findViewById(R.id.answer_refuse);
        imageView = (ImageView) view.findViewById(R.id.image);
        headImage = (ImageView) view.findViewById(R.id.head_img);
        knowledgeContainer = (LinearLayout) view.findViewById(R.id.knowledge_container);
        connectingView = (TextView) view.findViewById(R.id.connecting);

        // This runs during construction, so the placeholder head image and grade stay visible
        // until setData(SimpleUserInfo) replaces them.
        setData();
    }

    public void setData() {
        String url = "http://cdn.images.example/contentimg/740f9113538ad75ed2b10b5d9515b2f5/1492155961.1731_0.jpg";
        ImageLoader.getInstance().loadCircleSimple(context, url, headImage);
        String gradeData = "张三 七年级";
        gradeView.setText(gradeData);
    }

    public void setData(SimpleUserInfo info) {
        if (info != null) {
            ImageLoader.getInstance().loadCircleWithDefault(context, info.getHeadImg(), R.mipmap.icon_head_portrait_no1, headImage);

            String gradeData = info.getName() + " " + info.getGrade() + "年级";
            gradeView.setText(gradeData);
            // Child 0 is kept and rows added by earlier calls are removed, so calling this again
            // for a new caller does not stack old rows.
            if (knowledgeContainer.getChildCount() > 1) {
                knowledgeContainer.removeViews(1, knowledgeContainer.getChildCount() - 1);
            }
            loadStudentInfo(info.getId());
        }
    }

    private void loadStudentInfo(String id) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("student_id", id);
        // onFail does nothing: the old rows are already removed, and abilityView keeps its
        // previous text.
        UploadService.getInstance().sendRequest(ApiUrls.STUDENT_INFO, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                StudentInfoBean bean = GsonUtils.fromJson(response, StudentInfoBean.class);
                // A response that fails to parse, or has no student_info, leaves the panel without
                // rows.
                if (bean != null && bean.getStudent_info() != null) {
                    showStudentInfo(bean.getStudent_info());
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {

            }
        });
    }

    private void showStudentInfo(CallingStudentInfo student) {
        if (abilityView != null) {
            abilityView.setText("" + student.getAvg_score());
        }
        List<KnowledgeHistory> conferenceHistory = student.getConference_history();
        if (conferenceHistory == null || conferenceHistory.isEmpty()) {
            // A null or empty history shows a single "无" row.
            addKnowledgeView("无");
        } else {
            // 最多显示5条知识点记录
            int count = 0;
            // Only entries with a non-empty knowledge point count toward the limit of 5, so
            // skipped entries do not use a slot.
            for (int i = 0; i < conferenceHistory.size() && count < 5; i++) {
                KnowledgeHistory knowledge = conferenceHistory.get(i);
                if (knowledge != null && !TextUtils.isEmpty(knowledge.getKnowledge_point())) {
                    count++;
                    addKnowledgeView(knowledge.getEndtime() + " " + knowledge.getKnowledge_point());
                }
            }
        }
    }

    /**
     * The answer and refuse buttons share one listener, so the listener has to tell them apart by
     * view id.
     */
    public void setAnswerClickListener(OnClickListener listener) {
        if (answerButton != null) {
            answerButton.setOnClickListener(listener);
        }
        if (refuseButton != null) {
            refuseButton.setOnClickListener(listener);
        }
    }


    private void addKnowledgeView(String text) {
        TextView textView = new TextView(context);
        int padding = DensityUtils.dpToPx(3);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        textView.setMaxLines(1);
        textView.setGravity(Gravity.CENTER);
        // Weight 1 on every row splits the container's space evenly among the rows.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        knowledgeContainer.addView(textView, params);
    }

    /**
     * @param type 0 需要答复 ， 1 正在连接
     */
    public void setState(int type) {
        // Any type other than 1 is handled as 0.
        setVisibility(VISIBLE);
        switch (type) {
            case 1:
                connectingView.setVisibility(VISIBLE);
                answerButton.setVisibility(GONE);
                answerTipView.setVisibility(GONE);
                refuseButton.setVisibility(GONE);
                // Stopping the countdown here keeps onFinish from reporting a timeout once the
                // call is connecting.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                break;
            default:
                connectingView.setVisibility(GONE);
                answerButton.setVisibility(VISIBLE);
                answerTipView.setVisibility(VISIBLE);
                refuseButton.setVisibility(VISIBLE);
                // start() restarts the full 60 seconds. The timer must still exist, so this state
                // cannot be used after cancelTimer().
                countDownTimer.start();
                break;
        }
    }

    /**
     * Only cancels the countdown; the timer object is kept so setState(0) can start it again.
     */
    public void hide() {
        setVisibility(GONE);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Drops the timer for good, unlike hide(), which keeps it.
     */
    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setListener(OnTimeoutListener listener) {
        this.timeoutListener = listener;
    }

    public interface OnTimeoutListener {
        void onTimeout();
    }
}
