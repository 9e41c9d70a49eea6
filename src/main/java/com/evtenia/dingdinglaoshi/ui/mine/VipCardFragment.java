/*
 * Lists the user's unused VIP cards in a pull-to-refresh list and lets the user assign subjects to
 * a card. Long-pressing a card opens a dialog where exactly the card's course count of five
 * subject checkboxes must be ticked. Picks that overlap already-active subjects in UserPrefs first
 * go through a red-highlighted confirmation. The submit request is chosen by the card's channel,
 * its returned course list replaces the stored one, and the card list is reloaded. The vipCards
 * list is shared with the adapter and updated in place.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.VipCardAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.VipCard;
import com.evtenia.dingdinglaoshi.bean.VipCardBean;
import com.evtenia.dingdinglaoshi.bean.VipCourse;
import com.evtenia.dingdinglaoshi.bean.VipCourseBean;
import com.evtenia.dingdinglaoshi.callback.ItemLongClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.DialogUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.TextUtil;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VipCardFragment extends BaseFragment {

    private XRecyclerView recyclerView;
    private VipCardAdapter adapter;
    /**
     * This is the same list instance handed to VipCardAdapter, so loadVipCards clears and refills
     * it, then notifies the adapter instead of replacing it.
     */
    private List<VipCard> vipCards = new ArrayList<>();
    /**
     * The order must match the checkboxes rb1 to rb5 in the dialog, because checkbox index i
     * selects subjectNames.get(i).
     */
    private List<String> subjectNames = new ArrayList<>();

    @Override
    public void initData(Bundle savedInstanceState) {
        // Five names, one for each checkbox in the subject dialog.
        subjectNames.add("语文");
        subjectNames.add("数学");
        subjectNames.add("英语");
        subjectNames.add("物理");
        subjectNames.add("化学");
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_vip_card;
    }

    @Override
    public void initView() {
        recyclerView = (XRecyclerView) contentView.findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        adapter = new VipCardAdapter(getActivity(), vipCards);
        // The callback is an ItemLongClickListener registered through setOnItemClickListener, and
        // the position it reports is used to index vipCards.
        adapter.setOnItemClickListener(new ItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, int position) {
                VipCard vipCard = vipCards.get(position);
                showSubjectDialog(vipCard);
            }
        });
        recyclerView.setAdapter(adapter);
        // Load-more is off, so the only way to fetch data here is pull-to-refresh, which reloads
        // the whole list; onLoadMore is deliberately empty.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                loadVipCards();
            }

            @Override
            public void onLoadMore() {

            }
        });
    }

    private void showSubjectDialog(VipCard vipCard) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_subject, null);
        // The dialog is shown before its views are filled in, and every lookup goes through the
        // inflated view, not the fragment's content view.
        final Dialog alertDialog = new Dialog(getActivity(), R.style.dialog);
        alertDialog.setContentView(view);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        // count is the number of subjects the card allows. It is final so the confirm listener can
        // read it.
        final int count = vipCard.getCourseNumber();
        TextView messageView = (TextView) view.findViewById(R.id.content);
        // The card's course number is rendered as a Chinese numeral in the instruction text.
        messageView.setText("任选" + TextUtil.toChineseNumeral(vipCard.getCourseNumber()) + "科");
        CheckBox cb1 = (CheckBox) view.findViewById(R.id.rb1);
        CheckBox cb2 = (CheckBox) view.findViewById(R.id.rb2);
        CheckBox cb3 = (CheckBox) view.findViewById(R.id.rb3);
        CheckBox cb4 = (CheckBox) view.findViewById(R.id.rb4);
        CheckBox cb5 = (CheckBox) view.findViewById(R.id.rb5);
        final ArrayList<CheckBox> cbs = new ArrayList<>();
        cbs.add(cb1);
        cbs.add(cb2);
        cbs.add(cb3);
        cbs.add(cb4);
        cbs.add(cb5);
        TextView confirm = (TextView) view.findViewById(R.id.confirm);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the ticked boxes and collects their names in checkbox order, not in the
                // order they were clicked. For example, with rb2 and rb4 ticked, num is 2 and
                // course holds subjectNames[1] then subjectNames[3].
                int num = 0;
                List<String> course = new ArrayList<>();
                for (int i = 0; i < cbs.size(); i++) {
                    if (cbs.get(i).isChecked()) {
                        num++;
                        course.add(subjectNames.get(i));
                    }
                }
                // The number ticked must match exactly: both fewer and more show a toast and leave
                // the dialog open for correction.
                if (num != count) {
                    ToastUtils.showToast("请选择" + count + "门科目");
                } else {
                    List<String> check;
                    // For a "velmenex" card, only active subjects from channel "emos" are flagged.
                    // For every other card, any active subject is flagged.
                    if (TextUtils.equals("velmenex", vipCard.getChannel())) {
                        check = findEmosCourses(course);
                    } else {
                        check = findActiveCourses(course);
                    }
                    // With no overlap the picks go straight to submission; otherwise the user must
                    // confirm the duplicate subjects first.
                    if (check.isEmpty()) {
                        alertDialog.dismiss();
                        submitCourses(vipCard, course);
                    } else {
                        alertDialog.dismiss();//关闭上一层对话框
                        showConfirmDialog(vipCard, course, check);
                    }
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Returns each selected subject that has a non-null stored VipCourse with a non-zero status.
     * Entries come out in the stored order, not the selection order. For example, stored active
     * courses [A, C] and picks [C, D] give [C].
     */
    private List<String> findActiveCourses(List<String> course) {
        List<String> check = new ArrayList<>();
        List<VipCourse> vipCourse = UserPrefs.getInstance().getVipCourses();
        for (VipCourse vip : vipCourse) {
            if (vip != null && vip.getStatus() != 0) {
                if (course.contains(vip.getCourse())) {
                    check.add(vip.getCourse());
                }
            }
        }
        return check;
    }

    private void showConfirmDialog(final VipCard vipCard, final List<String> course, List<String> check) {
        StringBuilder sb = new StringBuilder();
        // Wraps each name in Chinese quotes and puts the enumeration comma between them but not
        // after the last. For example, [A, B] becomes “A”、“B”.
        for (int i = 0; i < check.size(); i++) {
            sb.append("“").append(check.get(i)).append("”");
            if (i != check.size() - 1) {
                sb.append("、");
            }
        }
        // The duplicate names are wrapped in a red font tag and rendered with Html.fromHtml, which
        // turns that tag into a span.
        Spanned content = Html.fromHtml("您选择的科目中，其中<font color='#FF0000'>" + sb.toString() + "</font>已从其他渠道订阅，重复设置不累加时长，您确定要设置吗？");
        DialogUtils.showConfirmDialog(getActivity(), content, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a click on the confirm view submits; any other id reaching this listener
                // does nothing here.
                if (v.getId() == R.id.confirm) {
                    submitCourses(vipCard, course);
                }
            }
        });
    }

    /**
     * Applies the same active-status test as findActiveCourses, but also requires the stored
     * course's channel to be "emos".
     */
    private List<String> findEmosCourses(List<String> course) {
        List<String> check = new ArrayList<>();
        List<VipCourse> vipCourse = UserPrefs.getInstance().getVipCourses();
        for (VipCourse vip : vipCourse) {
            if (vip != null && vip.getStatus() != 0) {
                if ("emos".equals(vip.getChannel()) && course.contains(vip.getCourse())) {
                    check.add(vip.getCourse());
                }
            }
        }
        return check;
    }

    private void submitCourses(VipCard vipCard, List<String> course) {
        // Cards from channel "emos" go through submitEmosCourses with request id 800018; every
        // other card posts to request id 800015. Both send the same two fields.
        if ("emos".equals(vipCard.getChannel())) {
            submitEmosCourses(vipCard, course);
        } else {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("package_id", vipCard.getPackageId());
            // The chosen subject names are sent as one JSON array string.
            map.put("course_list", GsonUtils.toJson(course));
            UploadService.getInstance().sendRequest(800015, map, new ResultCallback() {
                @Override
                public void onSuccess(int requestId, String json) {
                    VipCourseBean result = GsonUtils.fromJson(json, VipCourseBean.class);
                    // A null parse shows the connection error, a non-zero code shows the server's
                    // error_msg, and only code 0 updates state.
                    if (result == null) {
                        ToastUtils.showToast(R.string.connect_error);
                    } else if (result.getCode() != 0) {
                        ToastUtils.showToast(result.getError_msg());
                    } else {
                        // Saving the returned course list keeps the later overlap checks in
                        // findActiveCourses and findEmosCourses current. The card list is then
                        // reloaded from the server.
                        UserPrefs.getInstance().saveVipCourses(result.getCourseList());
                        loadVipCards();
                    }
                }

                @Override
                public void onFail(int requestId, Exception e) {
                    ToastUtils.showToast(R.string.connect_error);
                }
            });
        }
    }

    /**
     * Follows the same flow and response handling as the non-"emos" branch of submitCourses, but
     * uses request id 800018.
     */
    private void submitEmosCourses(VipCard vipCard, List<String> course) {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        map.put("package_id", vipCard.getPackageId());
        map.put("course_list", GsonUtils.toJson(course));
        UploadService.getInstance().sendRequest(800018, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String json) {
                VipCourseBean result = GsonUtils.fromJson(json, VipCourseBean.class);
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                } else {
                    UserPrefs.getInstance().saveVipCourses(result.getCourseList());
                    loadVipCards();
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }


    @Override
    public void loadData() {
        // The initial load and pull-to-refresh both go through loadVipCards.
        loadVipCards();
    }

    /**
     * 加载vip卡类型
     */
    private void loadVipCards() {
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        // course_status "0" is added to the login parameters as the query filter for this list.
        map.put("course_status", "0");
        UploadService.getInstance().sendRequest(800013, map, new ResultCallback() {
            @Override
            public void onSuccess(int requestId, String json) {
                // The refresh spinner is stopped on both success and failure. The null check
                // covers a reply that arrives before initView has bound the list.
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                VipCardBean result = GsonUtils.fromJson(json, VipCardBean.class);
                if (result == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (result.getCode() != 0) {
                    ToastUtils.showToast(result.getError_msg());
                } else {
                    // The list is cleared before the null check, so a successful reply with no
                    // packages leaves the list empty rather than keeping the old cards.
                    vipCards.clear();
                    if (result.getPackages() != null) {
                        vipCards.addAll(result.getPackages());
                    }
                    // This notification is needed because the adapter holds the same list object
                    // that was just changed in place.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFail(int requestId, Exception e) {
                if (recyclerView != null) {
                    recyclerView.refreshComplete();
                }
                // On failure the current cards are left as they were, and only the
                // connection-error toast is shown.
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }
}
