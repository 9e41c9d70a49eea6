/*
 * Member page that shows the user's profile and a per-subject VIP list. onCreate seeds five
 * default subjects, binds the views and user info, and draws the list once with hasVip false, so
 * the buy prompt shows first. Each onStart requests VIP data from the server. On success the data
 * is saved to UserPrefs, its active courses are merged into vipCourses, and the list is redrawn.
 * Buy, renew and back buttons route to ChargeVipActivity or to the other member screens.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.VipCourse;
import com.evtenia.dingdinglaoshi.bean.VipCourseBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户会员信息
 */
public class PersonVipActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView headImage, leftButton, vipIcon; // 头像，返回按钮,会员图标
    private TextView nameText, periodText, gradeText, buyText, buyVipText, tipText; // 姓名，学段，年级，续费，立即开通,
                                                                                    // 提示
    private TextView discountText, cardText; // 优惠券, 奖学金卡
    private LinearLayout courseContainer; // 课程容器

    /**
     * Set true in mergeCourses when any returned course has a non-zero status. It is reset to
     * false only when the server list is null or empty; a non-empty list with all statuses 0 keeps
     * the previous value.
     */
    private boolean hasVip = false; // 是否是vip
    /**
     * Keeps the five default subjects first in a fixed order. Server courses that are equal to an
     * entry update it in place, and other active ones are appended after the defaults.
     */
    private List<VipCourse> vipCourses = new ArrayList<>(); // 用来显示的vip课程

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PersonVipActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        setContentView(R.layout.activity_person_vip);
        initVipCourses();
        initViews();
        bindUserInfo();
    }

    /**
     * 初始化vipCourse
     */
    private void initVipCourses() {
        // Clearing first means the list always starts from exactly the five defaults.
        vipCourses.clear();
        vipCourses.add(new VipCourse("语文"));
        vipCourses.add(new VipCourse("数学"));
        vipCourses.add(new VipCourse("英语"));
        vipCourses.add(new VipCourse("物理"));
        vipCourses.add(new VipCourse("化学"));
    }

    /**
     * Called from onStart, so returning to this screen, for example from ChargeVipActivity,
     * fetches and redraws again.
     */
    private void loadVipInfo() {
        UploadService.getInstance().sendRequest(800014, UserPrefs.getInstance().getLoginParams(),
                new ResultCallback() {
                    @Override
                    public void onSuccess(int requestId, String response) {
                        VipCourseBean bean = GsonUtils.fromJson(response, VipCourseBean.class);
                        if (bean == null) {
                            ToastUtils.showToast(R.string.connect_error);
                        } else if (bean.getCode() != 0) {
                            ToastUtils.showToast(bean.getError_msg());
                        } else {
                            // 此处合并vip课程
                            UserPrefs.getInstance().saveVipCourses(bean.getCourseList());
                            mergeCourses(bean.getCourseList());
                            refreshCourseList();
                        }
                    }

                    @Override
                    public void onFail(int requestId, Exception e) {
                        ToastUtils.showToast(R.string.connect_error);
                    }
                });
    }

    /**
     * Courses with status 0 are skipped. Matching uses VipCourse.equals through contains and
     * indexOf. For example, a returned course equal to the default "数学" entry with status 1 has
     * its fields copied into that entry, and a non-matching active course is appended. Because
     * vipCourses is not reset between fetches, an appended course is found by contains on the next
     * fetch and updated rather than added twice.
     */
    private void mergeCourses(List<VipCourse> courseList) {
        if (courseList == null || courseList.isEmpty()) {
            hasVip = false;
        } else {
            for (VipCourse course : courseList) {
                if (course.getStatus() != 0) {
                    hasVip = true;
                    if (vipCourses.contains(course)) {
                        VipCourse vipCourse = vipCourses.get(vipCourses.indexOf(course));
                        vipCourse.copy(course);
                    } else {
                        vipCourses.add(course);
                    }
                }
            }
        }
    }

    private void bindUserInfo() {
        ImageLoader.getInstance().loadCircleSimple(this, UserPrefs.getInstance().getHeadImg(), headImage);
        nameText.setText(UserPrefs.getInstance().getRealName());
        // The same grade integer is mapped twice: once to the school period label and once to the
        // grade label.
        periodText.setText(GradeUtils.getSchoolPeriod(UserPrefs.getInstance().getGradeInt()));
        gradeText.setText(GradeUtils.toGradeLabel(UserPrefs.getInstance().getGradeInt()));
        refreshCourseList();
    }

    private void refreshCourseList() {
        // Without VIP, the rows are hidden and the tip and open-VIP button are shown. With VIP,
        // the reverse applies.
        vipIcon.setImageResource(hasVip ? R.mipmap.icon_vip : R.mipmap.icon_no_vip);
        if (!hasVip) {
            courseContainer.setVisibility(View.GONE);
            tipText.setVisibility(View.VISIBLE);
            buyVipText.setVisibility(View.VISIBLE);
        } else {
            courseContainer.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
            buyVipText.setVisibility(View.GONE);
            // Clears the old rows first so that repeated refreshes from onStart do not stack
            // duplicate rows.
            courseContainer.removeAllViews();
            for (VipCourse course : vipCourses) {
                View view = View.inflate(this, R.layout.item_vip_course, null);
                TextView tvCourse = view.findViewById(R.id.tv_course), tvDate = view.findViewById(R.id.tv_date),
                        tvBuy = view.findViewById(R.id.tv_buy);
                tvCourse.setText(course.getCourse());
                // No date means the subject is not owned, so it shows a "购买" button. A date with
                // channel "emos" shows a fixed subscription label and no button. Any other dated
                // entry shows "至" plus the date and a "续费" button.
                if (TextUtils.isEmpty(course.getDate())) {
                    tvDate.setText("");
                    tvBuy.setText("购买");
                    tvBuy.setVisibility(View.VISIBLE);
                } else {
                    if (TextUtils.equals("emos", course.getChannel())) {
                        tvDate.setText("移动渠道订阅");
                        tvBuy.setVisibility(View.GONE);
                    } else {
                        tvDate.setText("至" + course.getDate()); // 到期时间
                        tvBuy.setText("续费");
                        tvBuy.setVisibility(View.VISIBLE);
                    }
                }
                // Every visible row button, whether buy or renew, opens the same ChargeVipActivity
                // screen.
                tvBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChargeVipActivity.start(PersonVipActivity.this);
                    }
                });
                courseContainer.addView(view);
            }
        }
    }

    private void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View appBarLayout = findViewById(R.id.toolbar);
            // Pads the toolbar by 25dp to clear the translucent status bar set in onCreate. At
            // density 3 that is 25 × 3 = 75 pixels.
            appBarLayout.setPadding(0, (int) (25 * getResources().getDisplayMetrics().density), 0, 0);
        }
        courseContainer = findViewById(R.id.ll_container);
        headImage = findViewById(R.id.iv_head);
        leftButton = findViewById(R.id.iv_left);
        vipIcon = findViewById(R.id.iv_vip);
        nameText = findViewById(R.id.name);
        periodText = findViewById(R.id.tv_period);
        gradeText = findViewById(R.id.tv_grade);
        buyText = findViewById(R.id.tv_buy);
        buyVipText = findViewById(R.id.tv_buy_vip);
        discountText = findViewById(R.id.tv_discount);
        cardText = findViewById(R.id.tv_card);
        tipText = findViewById(R.id.tv_tip);

        leftButton.setOnClickListener(this);
        buyVipText.setOnClickListener(this);
        buyText.setOnClickListener(this);
        discountText.setOnClickListener(this);
        cardText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_left) {
            finish();
        } else if (id == R.id.tv_discount) {
            CouponListActivity.start(this);
        } else if (id == R.id.tv_card) {
            VipCardActivity.start(this);
        } else if (id == R.id.tv_buy || id == R.id.tv_buy_vip) { // 去购买会员
            ChargeVipActivity.start(PersonVipActivity.this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadVipInfo();
        Logger.logError("onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logError("onResume");
    }

}
