/*
 * Shows the outcome of a photo question search: the matched lesson's teacher, length and first
 * image, then a list of recommended course cards, or failure and empty panels when no result came
 * back. The result and the recommendations arrive as serialized arguments built by newInstance.
 * initData unpacks them and updateView draws them once initView has bound the views. Tapping the
 * result runs a chain of access checks (operator flag, bought, free, VIP course, grade) that ends
 * in the replay screen, a buy-or-try dialog or a VIP prompt. A purchase comes back through
 * onActivityResult, which marks the book bought and opens the replay.
 */
package com.evtenia.dingdinglaoshi.ui.recommend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenex.imagesharelib.ImagePagerActivity;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.TeacherHeadAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.ProAndCity;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.SearchQuestionResult;
import com.evtenia.dingdinglaoshi.bean.TryoutBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.ui.live.StudentCourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.live.StudentMainCourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.mine.ChargeVipActivity;
import com.evtenia.dingdinglaoshi.ui.mine.PayOrderActivity;
import com.evtenia.dingdinglaoshi.ui.replay.CoachReplayActivity;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GradeUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.view.FullClickGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OcrResultFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Null when no search result was passed; updateView and the result click both branch on it.
     */
    private SearchQuestionResult searchResult;
    private ImageView imageView;
    private ImageView thumbImageView;
    private TextView teacherNameView;
    private TextView lengthView;
    private View resultLayout;
    private View failureLayout;
    private View noRecommendLayout;
    private LinearLayout recommendContainer;

    private Dialog buyBookDialog;
    private Dialog vipDialog;
    /**
     * Created up front so initData can append into it and updateView can test isEmpty without a
     * null check.
     */
    private ArrayList<CourseDetailInfo> recommends = new ArrayList<>();

    /**
     * Stores both values with putSerializable under the keys "result" and "recommend", which
     * initData reads back; either may be null.
     */
    public static OcrResultFragment newInstance(
            SearchQuestionResult result, ArrayList<CourseDetailInfo> recommends) {
        OcrResultFragment fragment = new OcrResultFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("result", result);
        bundle.putSerializable("recommend", recommends);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            searchResult = (SearchQuestionResult) bundle.getSerializable("result");
            // Unchecked cast; a missing key yields null, which leaves recommends empty.
            ArrayList<CourseDetailInfo> recommend = (ArrayList<CourseDetailInfo>)
                    bundle.getSerializable("recommend");
            if (recommend != null) {
                recommends.addAll(recommend);
            }
            if (searchResult != null) {
                // Copies the purchase flag from the result onto its book brief, so the access
                // checks in onClick and onActivityResult only have to read or set BookInfo's
                // bought field.
                BookInfo bookInfo = searchResult.getBook_brief();
                if (bookInfo != null) {
                    bookInfo.setBought(searchResult.getBook_bought());
                }
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_ocr_result;
    }

    @Override
    public void initView() {
        imageView = (ImageView) contentView.findViewById(R.id.iv_image);
        teacherNameView = (TextView) contentView.findViewById(R.id.tv_teacher_name);
        lengthView = (TextView) contentView.findViewById(R.id.tv_length);
        resultLayout = contentView.findViewById(R.id.ll_result_layout);
        failureLayout = contentView.findViewById(R.id.failureLayout);
        noRecommendLayout = contentView.findViewById(R.id.no_recommend_layout);
        recommendContainer = (LinearLayout) contentView.findViewById(R.id.ll_recommend_container);
        thumbImageView = (ImageView) contentView.findViewById(R.id.image);

        contentView.findViewById(R.id.rl_result).setOnClickListener(this);
        contentView.findViewById(R.id.btn_call).setOnClickListener(this);
        contentView.findViewById(R.id.btn_camera).setOnClickListener(this);
        // updateView reads searchResult and recommends, so it depends on initData having filled
        // them before the views are bound.
        updateView();
    }

    private void updateView() {
        // With no result, the failure panel and the no-recommendation panel are both shown and the
        // card list is hidden, whatever recommends holds.
        if (searchResult == null) {
            recommendContainer.setVisibility(View.GONE);
            noRecommendLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
            failureLayout.setVisibility(View.VISIBLE);
        } else {
            resultLayout.setVisibility(View.VISIBLE);
            failureLayout.setVisibility(View.GONE);
            teacherNameView.setText("授课老师：" + searchResult.getTeacher_name());
            lengthView.setText(DateUtils.getTimeLength(searchResult.getStart_time(),
                    searchResult.getEnd_time()));

            // Only the first image is used; the decoded full-size URL is preferred, and the small
            // URL is the fallback when the full one is empty.
            List<ReplayAction> images = searchResult.getImages();
            if (images != null && !images.isEmpty()) {
                ReplayAction action = images.get(0);
                final String url = ApiUrls.decodeUrl(action.getImgurl());
                final String sUrl = ApiUrls.decodeUrl(action.getImgsmallurl());
                final String assistUrl = TextUtils.isEmpty(url) ? sUrl : url;
                ImageLoader.getInstance().loadAutoRotate(getActivity(), assistUrl, imageView,
                        R.mipmap.icon_practice_default);
                ImageLoader.getInstance().loadWithDefault(getActivity(), assistUrl, thumbImageView,
                        R.mipmap.icon_practice_default);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pager gets the small URL and the chosen display URL as separate
                        // one-element arrays.
                        ImagePagerActivity.start(getActivity(), new String[]{sUrl},
                                new String[]{assistUrl}, true);
                    }
                });
            }
            if (recommends.isEmpty()) {
                recommendContainer.setVisibility(View.GONE);
                noRecommendLayout.setVisibility(View.VISIBLE);
            } else {
                recommendContainer.setVisibility(View.VISIBLE);
                noRecommendLayout.setVisibility(View.GONE);
                // Clears cards from an earlier pass, so calling updateView again does not stack
                // duplicate cards.
                recommendContainer.removeAllViews();
                for (CourseDetailInfo info : recommends) {
                    addCourseItem(info);
                }
            }
        }
    }

    private void addCourseItem(final CourseDetailInfo courseDetailInfo) {
        // Null entries are skipped and add no card.
        if (courseDetailInfo != null) {
            View itemView = View.inflate(getActivity(), R.layout.item_course, null);
            FullClickGridView gridView = (FullClickGridView) itemView.findViewById(R.id.gridview);
            TextView course = (TextView) itemView.findViewById(R.id.tv_course);
            TextView title = (TextView) itemView.findViewById(R.id.tv_title);
            TextView introduce = (TextView) itemView.findViewById(R.id.tv_introduce);
            TextView teacherName = (TextView) itemView.findViewById(R.id.tv_teacher_name);
            TextView nextCourse = (TextView) itemView.findViewById(R.id.tv_next_course);
            TextView coursePrice = (TextView) itemView.findViewById(R.id.course_price);
            TextView courseRmb = (TextView) itemView.findViewById(R.id.tv_rmb);
            List<String> headImgs = new ArrayList<>();
            // Without a teacher brief the head list stays empty, so the grid shows no avatar and
            // the name is blanked.
            if (courseDetailInfo.getTeacherbrief() != null) {
                headImgs.add(courseDetailInfo.getTeacherbrief().getIco_url());
                teacherName.setText(courseDetailInfo.getTeacherbrief().getReal_name());
            } else {
                teacherName.setText("");
            }
            TeacherHeadAdapter adapter = new TeacherHeadAdapter(getActivity(), headImgs);
            gridView.setAdapter(adapter);

            String courseText = courseDetailInfo.getCourse();
            // Keeps only the first character of the course name, e.g. "数学" becomes "数"; names of
            // length 0 or 1 are left as they are.
            if (!TextUtils.isEmpty(courseText) && courseText.length() > 1) {
                courseText = courseText.substring(0, 1);
            }
            course.setText(courseText);
            title.setText(courseDetailInfo.getName());

            String time;
            List<OutlineInfo> singles = courseDetailInfo.getSingles();
            // Shows the span from the first to the last single lesson's schedule plus their count;
            // three singles give "<first date>-<last date> 共3次授课", and no singles gives a count of
            // zero.
            if (singles != null && singles.size() > 0) {
                time = DateUtils.formatDate(singles.get(0).getSchedule()) + "-"
                        + DateUtils.formatDate(singles.get(singles.size() - 1).getSchedule())
                        + " 共" + singles.size() + "次授课";
            } else {
                time = "共0次授课";
            }
            introduce.setText(time);
            nextCourse.setText("已报名：" + courseDetailInfo.getBought_count() + "人");
            courseRmb.setVisibility(View.VISIBLE);
            coursePrice.setVisibility(View.VISIBLE);
            coursePrice.setText(courseDetailInfo.getLive_price());

            // Both the card and a tap on empty grid space open the same screen: bought == 1 goes
            // to StudentCourseDetailActivity, any other value to StudentMainCourseDetailActivity.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (courseDetailInfo.getBought() == 1) {
                        StudentCourseDetailActivity.start(getActivity(), courseDetailInfo);
                    } else {
                        StudentMainCourseDetailActivity.start(getActivity(), courseDetailInfo);
                    }
                }
            });
            gridView.setOnTouchBlankPositionListener(new FullClickGridView.OnTouchBlankPositionListener() {
                @Override
                public boolean onTouchBlankPosition() {
                    if (courseDetailInfo.getBought() == 1) {
                        StudentCourseDetailActivity.start(getActivity(), courseDetailInfo);
                    } else {
                        StudentMainCourseDetailActivity.start(getActivity(), courseDetailInfo);
                    }
                    return false;
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // An 8dp bottom margin separates the stacked cards.
            params.bottomMargin = DensityUtils.dpToPx(8.0F);

            recommendContainer.addView(itemView, params);
        }
    }

    /**
     * Nothing is fetched here; all content comes from the fragment arguments.
     */
    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        // Checks run in order: no result does nothing; the operator flag opens the replay; no book
        // brief prompts for VIP; then bought, price, VIP course and grade decide the outcome.
        if (v.getId() == R.id.rl_result) {
            if (searchResult == null) {
                return;
            }
            // Operator accounts skip every purchase check.
            if (UserPrefs.getInstance().isOperation()) {
                startReplay();
                return;
            }
            BookInfo bookInfo = searchResult.getBook_brief();
            if (bookInfo != null) {
                if (bookInfo.getBought() == 1) { //已购买的书
                    startReplay();
                } else {
                    String infoPrice = bookInfo.getPrice();
                    // A null or unparsable price leaves price at 0, so the book is treated as
                    // free. For example "12.5" counts as paid, while "abc" opens the replay.
                    double price = 0;
                    try {
                        price = Double.parseDouble(infoPrice);
                    } catch (Exception e) {
                    }
                    if (price <= 0) { //免费书
                        startReplay();
                    } else { //收费书
                        // For a paid book, users without VIP for this book's course get the
                        // buy-or-try dialog.
                        if (!UserPrefs.getInstance().isVipCourse(bookInfo.getCourse())) {
                            showBuyBookDialog(bookInfo);
                        } else {
                            // A VIP user is still stopped with a toast unless their stored grade
                            // equals the book's grade.
                            if (bookInfo.getGrade() != UserPrefs.getInstance().getGradeInt()) {
                                ToastUtils.showToast(R.string.grade_not_common);
                                return;
                            }
                            startReplay();
                        }
                    }
                }
            } else {
                showVipDialog();
            }

        } else if (v.getId() == R.id.btn_call) {
            // The host must be a SearchQuestionResultActivity, because its getPath value is read
            // through this cast and forwarded to the teacher list.
            SearchQuestionResultActivity activity = (SearchQuestionResultActivity) getActivity();
            RecommendTeacherActivity.start(getActivity(), activity.getPath());

        } else if (v.getId() == R.id.btn_camera) {
            // Finishes the host activity rather than opening a camera from here.
            getActivity().finish();
        }
    }

    private void showVipDialog() {
        // Built on first use and reused afterwards; only the confirm button launches
        // ChargeVipActivity, with request code 1.
        if (vipDialog == null) {
            String content = "查看该结果需要购买vip，是否马上购买？";
            vipDialog = DialogUtils.showConfirmDialog(getActivity(), content,
                    "取消", "购买", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.confirm) {
                                ChargeVipActivity.startForResult(getActivity(), 1);
                            }
                        }
                    });
        }
        vipDialog.show();
    }

    private void showBuyBookDialog(final BookInfo bookInfo) {
        // Rebuilt on every call because its content depends on the given book and the current
        // trial count; any earlier instance is dismissed first.
        if (buyBookDialog != null) {
            buyBookDialog.dismiss();
            buyBookDialog = null;
        }
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_buy_book, null);
        buyBookDialog = new Dialog(getActivity(), R.style.dialog);
        buyBookDialog.setContentView(view);
        buyBookDialog.setCanceledOnTouchOutside(true);
        buyBookDialog.show();
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView grade = (TextView) view.findViewById(R.id.tv_grade);
        TextView name = (TextView) view.findViewById(R.id.tv_name);
        TextView press = (TextView) view.findViewById(R.id.tv_press);
        TextView tip = (TextView) view.findViewById(R.id.tv_tip);
        Button confirm = (Button) view.findViewById(R.id.confirm);
        Button cancel = (Button) view.findViewById(R.id.cancel);

        ImageLoader.getInstance().loadWithDefault(getActivity(), bookInfo.getCoverurl(),
                image, R.mipmap.icon_book_default);
        // The area label defaults to "全国" and is replaced by the first entry's city when the book
        // lists any areas.
        String area = "全国";
        List<ProAndCity> areas = bookInfo.getArea();
        if (areas != null && !areas.isEmpty()) {
            area = areas.get(0).getCity();
        }
        String course = area + " " + GradeUtils.toGradeName(bookInfo.getGrade()) + " "
                + bookInfo.getCourse();
        grade.setText(course);
        name.setText(bookInfo.getBookname());
        String pressStr = bookInfo.getAuthor() + "编著\n" + bookInfo.getPublisher();
        press.setText(pressStr);
        // Read once when the dialog opens; the tip text, the confirm label and the confirm click
        // all use this snapshot, so trial versus purchase is fixed at that moment.
        final int tryCount = UserPrefs.getInstance().getTrailCount();
        String tips = "您好，您的免费试用剩余  " + tryCount + "  次，您可以点击下方按钮"
                + (tryCount > 0 ? "试用" : "购买")
                + "购买此练习册精讲，或开通会员后免费使用所有的练习册精讲。";
        tip.setText(tips);

        // The cancel button is relabelled and opens the membership purchase instead of only
        // closing.
        cancel.setText("开通会员");
        if (tryCount > 0) {
            confirm.setText("试用");
        } else {
            confirm.setText("购买此练习册精讲");
        }
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBookDialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBookDialog.dismiss();
                if (tryCount > 0) {
                    tryOut();
                } else {
                    goPayOrder(bookInfo);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBookDialog.dismiss();
                //开通会员
                ChargeVipActivity.start(getActivity());
            }
        });
    }

    private void goPayOrder(final BookInfo bookInfo) {
        // Passes the book twice and the value 2; onActivityResult's case 2 is where a successful
        // purchase is handled.
        PayOrderActivity.startWithBook(getActivity(), bookInfo, bookInfo, 2);
    }

    /**
     * A response code of 0 means the trial was granted and the replay opens. A non-zero code shows
     * the server's error_msg, and an unparsable body or a failed request shows connect_error.
     */
    private void tryOut() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(800004, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String response) {
                TryoutBean bean = GsonUtils.fromJson(response, TryoutBean.class);
                if (bean == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else {
                    if (bean.getCode() != 0) {
                        ToastUtils.showToast(bean.getError_msg());
                    } else { //试用成功
                        startReplay();
                    }
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /**
     * Decodes the lesson audio URL with ApiUrls.decodeUrl, as updateView does for image URLs, and
     * passes it with the drawing and teacher ids; searchResult must be non-null here.
     */
    private void startReplay() {
        CoachReplayActivity.start(getActivity(), searchResult.getTeacher_name(),
                ApiUrls.decodeUrl(searchResult.getLessonaudio_url()),
                searchResult.getDrawing_id(), searchResult.getTeacher_id(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed and dropped, so neither stays on screen after the fragment is
        // destroyed.
        if (buyBookDialog != null) {
            buyBookDialog.dismiss();
            buyBookDialog = null;
        }
        if (vipDialog != null) {
            vipDialog.dismiss();
            vipDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Marks the book bought locally, so a later tap on the result goes
                        // straight to the replay, and then opens the replay at once.
                        BookInfo book = searchResult.getBook_brief();
                        if (book != null) {
                            book.setBought(1);
                            //成功购买
                            startReplay();
                        }
                    } catch (Exception e) {
                    }
                }
                break;
        }
    }
}
