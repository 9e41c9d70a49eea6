/*
 * Shows one recommended teacher's profile card and lets the user follow that teacher. The teacher
 * id arrives through the fragment arguments and is read in initData, while initView binds the
 * views and then requests the teacher's details. A successful reply fills the avatar, name, grade
 * line, certificate image and honours text, and sets the follow button from the returned follow
 * flag. Tapping the certificate opens it in an image pager once details are loaded. Tapping follow
 * sends a follow request, and its success locks the button in the followed state.
 */
package com.evtenia.dingdinglaoshi.ui.replay;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.velmenex.imagesharelib.ImagePagerActivity;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.BaseResult;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherBean;
import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.bean.OtherHonor;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.List;
import java.util.Map;

public class RecommendTeacherFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Raw id from the arguments; it may be a short numeric id or a longer teacher id, and
     * loadTeacher tells them apart by length.
     */
    private String teacherId;
    private ImageView headImage;
    private ImageView authImage;
    private TextView nameText;
    private TextView gradeText;
    private TextView followButton;
    private TextView honorText;
    /**
     * Set only by showTeacher after a successful load and null until then, which onClick and
     * followTeacher both check before using it.
     */
    private GuideTeacherInfo teacher;
    /**
     * Mirrors the server's follow flag after loading and becomes true after a successful follow;
     * updateFollowButton renders it.
     */
    private boolean followed = false;

    /**
     * Stores the id under the "teacher_id" argument key, which initData reads back.
     */
    public static RecommendTeacherFragment newInstance(String teacherId) {
        RecommendTeacherFragment fragment = new RecommendTeacherFragment();
        Bundle bundle = new Bundle();
        bundle.putString("teacher_id", teacherId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            teacherId = bundle.getString("teacher_id");
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_recommend_teacher;
    }

    @Override
    public void initView() {
        headImage = (ImageView) contentView.findViewById(R.id.iv_head);
        authImage = (ImageView) contentView.findViewById(R.id.iv_auth);
        nameText = (TextView) contentView.findViewById(R.id.tv_name);
        followButton = (TextView) contentView.findViewById(R.id.tv_follow);
        gradeText = (TextView) contentView.findViewById(R.id.tv_grade);
        honorText = (TextView) contentView.findViewById(R.id.tv_honor_content);
        authImage.setOnClickListener(this);
        followButton.setOnClickListener(this);
        // The request starts only after every view field is bound, because the reply callback
        // writes straight into these views.
        loadTeacher();
    }

    @Override
    public void loadData() {

    }

    /**
     * Builds the request from the login parameters plus one id key; with an empty or null id
     * nothing is sent and the card stays blank.
     */
    private void loadTeacher() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        if (!TextUtils.isEmpty(teacherId)) {
            // short values are numeric ids, longer ones are teacher ids
            if (teacherId.length() < 10) {
                // For example, "12345" (5 characters) is sent as id, while a value of 10 or more
                // characters is sent as teacher_id.
                map.put("id", teacherId);
            } else {
                map.put("teacher_id", teacherId);
            }
            UploadService.getInstance().sendRequest(ApiUrls.GET_TEACHER_INFO, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String response) {
                    GuideTeacherBean bean = GsonUtils.fromJson(response, GuideTeacherBean.class);
                    // Unparseable JSON and a reply without a teacher object each get their own
                    // error toast and leave the views untouched.
                    if (bean == null) {
                        ToastUtils.showToast("获取数据失败");
                    } else if (bean.getTeacher() == null) {
                        ToastUtils.showToast("获取老师信息失败");
                    } else {
                        showTeacher(bean.getTeacher());
                        //更新关注按钮
                        followed = bean.getTeacher().isIf_followed();
                        updateFollowButton();
                    }
                }

                @Override
                public void onFail(int requestId, Exception e) {
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }
    }

    private void showTeacher(GuideTeacherInfo teacher) {
        this.teacher = teacher;
        // The icon URL passes through ApiUrls.decodeUrl before loading, and the man-portrait
        // mipmap is the default image.
        String url = ApiUrls.decodeUrl(teacher.getIco_url());
        ImageLoader.getInstance().loadCircleWithDefault(getActivity(), url, R.mipmap.icon_head_portrait_man, headImage);
        nameText.setText(teacher.getReal_name());
        String course = teacher.getCourse();
        // A null course becomes empty so the grade line does not read "null".
        if (TextUtils.isEmpty(course)) {
            course = "";
        }
        StringBuilder sb = new StringBuilder();
        // The grade name and course make the first line, and the total taught minutes make the
        // second.
        sb.append(GradeUtils.toGradeName(teacher.getGrade()))
                .append(course).append("\n")
                .append("已经授课时长：").append(teacher.getTotal_length()).append("分钟");
        gradeText.setText(sb.toString());

        ImageLoader.getInstance().loadWithDefault(getActivity(), teacher.getCertsmallurl(), authImage, R.mipmap.pic_default_picture);

        //其他荣誉
        if (teacher.getAuth_l2_status() != 3) {
            honorText.setText("暂无其他荣誉");
        } else {
            StringBuilder honor = new StringBuilder();
            // The title, gugan and xueke entries each count only when the object exists and has a
            // non-empty name.
            if (teacher.getTitle() != null && !TextUtils.isEmpty(teacher.getTitle().getName())) {
                honor.append(teacher.getTitle().getName()).append("\n");
            }
            if (teacher.getGugan() != null && !TextUtils.isEmpty(teacher.getGugan().getName())) {
                honor.append(teacher.getGugan().getName()).append("\n");
            }
            if (teacher.getXueke() != null && !TextUtils.isEmpty(teacher.getXueke().getName())) {
                honor.append(teacher.getXueke().getName()).append("\n");
            }
            // Graduating-class years appear only when they are positive.
            if (teacher.getByb_jiao_ling() > 0) {
                honor.append("毕业班教龄已达").append(teacher.getByb_jiao_ling()).append("年").append("\n");
            }
            List<OtherHonor> other = teacher.getOther();
            if (other != null && !other.isEmpty()) {
                for (int i = 0; i < other.size(); i++) {
                    honor.append(other.get(i).getName()).append("\n");
                }
            }

            // Every appended line ends with a newline, so the text has a trailing one; if nothing
            // was appended, the text is empty.
            honorText.setText(honor.toString());
        }
    }

    /**
     * When followed, the button shows the followed label and is disabled so the request can't be
     * repeated; otherwise it is enabled with the follow label.
     */
    private void updateFollowButton() {
        if (followed) {
            followButton.setText("已关注");
            followButton.setEnabled(false);
        } else {
            followButton.setEnabled(true);
            followButton.setText("关注");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_auth) {
            // The pager opens only when the small certificate URL is present; it gets the small
            // and full URLs as one-entry arrays, in landscape, with the last flag false.
            if (teacher != null && !TextUtils.isEmpty(teacher.getCertsmallurl())) {
                ImagePagerActivity.startLandscape(getActivity(), new String[]{teacher.getCertsmallurl()}, new String[]{teacher.getCerturl()}, false);
            }
        } else if (v.getId() == R.id.tv_follow) {
            followTeacher();
        }
    }

    private void followTeacher() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        // A short id only finds the teacher; once loaded, the teacher's user id is the one sent.
        map.put("teacher_id", teacher != null ? teacher.getUser_id() : teacherId);
        UploadService.getInstance().sendRequest(ApiUrls.FOLLOW_TEACHER, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                BaseResult result = GsonUtils.fromJson(response, BaseResult.class);
                // Only a parsed result with code 0 marks the teacher followed; any other code
                // changes nothing and shows no message.
                if (result != null && result.getCode() == 0) {
                    followed = true;
                    followButton.setText("已关注");
                    followButton.setEnabled(false);
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }
}
