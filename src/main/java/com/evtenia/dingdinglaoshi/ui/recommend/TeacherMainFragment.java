/*
 * Shows the teacher home screen and sends each tapped entry to its screen, with the coach and
 * record entries gated on the stored certificate state. Each time the fragment resumes,
 * refreshStatusView reads that state from UserPrefs into userStatus. It then sets the prompt text
 * and the certification button text, and shows either the certification block or the record block.
 * onClick relies on the userStatus value cached by the last resume, so a state change elsewhere
 * takes effect only after the fragment resumes again.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.ui.book.PublishHomeworkActivity;
import com.evtenia.dingdinglaoshi.ui.certificate.TeacherCertificationActivity;
import com.evtenia.dingdinglaoshi.ui.coach.TeacherCoachActivity;
import com.evtenia.dingdinglaoshi.ui.record.RecordFirstActivity;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

public class TeacherMainFragment extends BaseFragment implements OnClickListener {

    private TextView tvCoach, tvRecord, tvCoachHistory, tvHomework, tvCertification;

    private View llRecord, llCertification;

    private TextView tvPrompt;

    // 1: committed, 2: refused, 3: certificated
    private int userStatus;

    @Override
    public void initData(Bundle savedInstanceState) {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_teacher_main;
    }

    /**
     * Binds the entry views from contentView and registers this fragment as their click listener;
     * the prompt and layout references bound here are used by refreshStatusView, so this must run
     * before the first onResume.
     */
    @Override
    public void initView() {
        tvCoach = (TextView) contentView.findViewById(R.id.tv_coach);
        tvCoach.setOnClickListener(this);
        tvCoach.setSelected(true);
        tvRecord = (TextView) contentView.findViewById(R.id.tv_record);
        tvRecord.setOnClickListener(this);
        tvRecord.setSelected(true);
        tvCoachHistory = (TextView) contentView.findViewById(R.id.tv_coach_history);
        tvCoachHistory.setOnClickListener(this);
        tvCoachHistory.setSelected(true);
        tvHomework = (TextView) contentView.findViewById(R.id.tv_homework);
        tvHomework.setOnClickListener(this);
        tvHomework.setSelected(true);
        tvCertification = (TextView) contentView.findViewById(R.id.tv_certification);
        tvCertification.setOnClickListener(this);
        llCertification = contentView.findViewById(R.id.ll_certification);
        llRecord = contentView.findViewById(R.id.ll_record);
        tvPrompt = (TextView) contentView.findViewById(R.id.prompt2);
    }

    @Override
    public void loadData() {
    }

    /**
     * The coach and record entries open their screens only when userStatus is 3 and otherwise open
     * certification; before the first onResume userStatus is still 0, which also routes to
     * certification. Coach history and homework open regardless of state.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_coach) {
            if (userStatus == 3) {
                TeacherCoachActivity.start(getActivity());
            } else {
                TeacherCertificationActivity.start(getActivity());
            }

        } else if (v.getId() == R.id.tv_coach_history) {
            Intent intent = new Intent(getActivity(), TeacherCoachHistoryActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tv_record) {
            if (userStatus == 3) {
                RecordFirstActivity.start(getActivity());
            } else {
                TeacherCertificationActivity.start(getActivity());
            }

        } else if (v.getId() == R.id.tv_certification) {
        	TeacherCertificationActivity.start(getActivity());
        } else if (v.getId() == R.id.tv_homework) {
        	PublishHomeworkActivity.start(getActivity());
        }
    }

    /**
     * Re-reading the state on every resume lets the screen pick up a certification change made on
     * another screen, such as after returning from TeacherCertificationActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshStatusView();
    }

    /**
     * Starts from the texts for an unknown or missing state and overrides them per state; for
     * example state 2 shows the refused prompt, the look-certification button, and hides the
     * record block.
     */
    private void refreshStatusView() {
        userStatus = UserPrefs.getInstance().getCertificateState();

        int promptRes = R.string.need_certificate;
        int btnRes = R.string.go_certification;

        if (userStatus == 1) {
            promptRes = R.string.certificate_commit;
            btnRes = R.string.look_certification;
            llCertification.setVisibility(View.VISIBLE);
            llRecord.setVisibility(View.GONE);
        } else if (userStatus == 2) {
            promptRes = R.string.certificate_refused;
            btnRes = R.string.look_certification;
            llCertification.setVisibility(View.VISIBLE);
            llRecord.setVisibility(View.GONE);
        } else if (userStatus == 3) {
            promptRes = R.string.certificate_success;
            llCertification.setVisibility(View.GONE);
            llRecord.setVisibility(View.VISIBLE);
        } else {
            llCertification.setVisibility(View.VISIBLE);
            llRecord.setVisibility(View.GONE);
        }
        tvPrompt.setText(promptRes);
        tvCertification.setText(btnRes);
    }
}
