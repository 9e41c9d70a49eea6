/*
 * Shows one recorded-lesson match: the teacher's name, the lesson length and a cover image.
 * Tapping the result opens CoachReplayActivity with the lesson audio, and tapping the cover opens
 * the image in ImagePagerActivity. The match arrives in the arguments bundle made by newInstance.
 * initData reads it, and showResult, called from initView, expects it to have been read already.
 * The camera button reads the host StartRecordActivity's image path and OCR text through its
 * getters.
 */
package com.evtenia.dingdinglaoshi.ui.record;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImageLoader;
import com.velmenex.imagesharelib.ImagePagerActivity;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.SearchQuestionResult;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.ui.replay.CoachReplayActivity;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.util.List;

public class StartRecordFragment extends BaseFragment implements View.OnClickListener{
    private ImageView coverView;
    private TextView teacherNameView;
    private TextView lengthView;
    private SearchQuestionResult searchResult;
    private View resultLayout;
    private View failureLayout;
    private ImageView thumbnailView;

    /**
     * The result is stored as a Serializable in the arguments, which Android keeps when it
     * recreates the fragment.
     */
    public static StartRecordFragment newInstance(SearchQuestionResult result) {
        StartRecordFragment fragment = new StartRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("result",result);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if(bundle != null) {
            // Stays null when there are no arguments, and showResult then shows the failure
            // layout.
            searchResult = (SearchQuestionResult) bundle.getSerializable("result");
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_start_record;
    }

    @Override
    public void initView() {
        coverView = (ImageView) contentView.findViewById(R.id.iv_image);
        teacherNameView = (TextView) contentView.findViewById(R.id.tv_teacher_name);
        lengthView = (TextView) contentView.findViewById(R.id.tv_length);
        resultLayout = contentView.findViewById(R.id.ll_result_layout);
        failureLayout = contentView.findViewById(R.id.failureLayout);
        thumbnailView = (ImageView) contentView.findViewById(R.id.image);
        contentView.findViewById(R.id.rl_result).setOnClickListener(this);
        contentView.findViewById(R.id.btn_call).setOnClickListener(this);
        contentView.findViewById(R.id.btn_camera).setOnClickListener(this);
        showResult();
    }

    private void showResult() {
        // A missing match shows the failure layout in place of the result.
        if(searchResult == null) {
            resultLayout.setVisibility(View.GONE);
            failureLayout.setVisibility(View.VISIBLE);
        } else {
            resultLayout.setVisibility(View.VISIBLE);
            failureLayout.setVisibility(View.GONE);
            teacherNameView.setText("授课老师：" + searchResult.getTeacher_name());
            lengthView.setText(DateUtils.getTimeLength(searchResult.getStart_time(), searchResult.getEnd_time()));
            List<ReplayAction> list = searchResult.getImages();
            // Only the first image is shown; a null or empty list leaves the cover and thumbnail
            // unloaded and the cover without a click listener.
            if(list != null && !list.isEmpty()) {
                ReplayAction action = list.get(0);
                String url = ApiUrls.decodeUrl(action.getImgurl());
                String sUrl = ApiUrls.decodeUrl(action.getImgsmallurl());
                // Falls back to the small image URL when the full URL decodes to empty.
                if(TextUtils.isEmpty(url)) {
                    url = sUrl;
                }
                // The same URL goes to both the cover and the thumbnail, with the same placeholder
                // for each.
                ImageLoader.getInstance().loadAutoRotate(getActivity(), url, coverView, R.mipmap.icon_velmenex);
                ImageLoader.getInstance().loadWithDefault(getActivity(),url, thumbnailView,  R.mipmap.icon_velmenex);
                // url is reassigned above, so a final copy is needed for the anonymous listener to
                // capture it.
                final String finalUrl = url;
                coverView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes one small URL and one full URL, each in a one-element array.
                        ImagePagerActivity.start(getActivity(), new String[]{sUrl}, new String[]{finalUrl}, true);
                    }
                });
            }
        }
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.rl_result) {
            // Does nothing without a match; otherwise it passes the teacher name, decoded audio
            // URL, drawing id, teacher id and 0 to the replay screen.
            if(searchResult != null) {
                CoachReplayActivity.start(getActivity(), searchResult.getTeacher_name(),
                        ApiUrls.decodeUrl(searchResult.getLessonaudio_url()), searchResult.getDrawing_id(), searchResult.getTeacher_id(), 0);
            }
        } else if(view.getId() == R.id.btn_call) {
            getActivity().finish();
        } else if(view.getId() == R.id.btn_camera) {
            // The cast expects the host to be StartRecordActivity and throws ClassCastException
            // for any other host.
            StartRecordActivity activity = (StartRecordActivity) getActivity();
            String path = activity.getImagePath();
            String ocr = activity.getOcrText();
            if(!TextUtils.isEmpty(path)) {
                // With an image but no recognised text, the user is asked to retry; without an
                // image nothing happens.
                if(TextUtils.isEmpty(ocr)) {
                    ToastUtils.showToast("未识别到题目，请重试");
                } else {
                    activity.getGrade();
                    activity.getKnowledge();
                }
            }
        }
    }
}
