/*
 * Lists membership plans from the server and lets the user pick one to buy. loadMemberships sends
 * request 800001 with the login params and parses the reply into MemberShipBean. Only on code 0
 * does it refill memberships and rebuild the rows. itemViews and imageViews are indexed in step
 * with memberships, so updateSelection can mark the row at selectedIndex and show only that row's
 * image. buyVip passes the chosen plan to PayOrderActivity. A RESULT_OK for request code 1 is
 * relayed to this screen's caller after the member flag is stored.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.MemberShip;
import com.evtenia.dingdinglaoshi.bean.MemberShipBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.DensityUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
购买VIP
 */
public class BuyVipActivity extends BaseActivity {

    private LinearLayout container;    //容器
    private Button nextButton;   // 下一步

    private List<MemberShip> memberships = new ArrayList<>();  //会员
    private List<View> itemViews = new ArrayList<>();  //条目视图
    private List<View> imageViews = new ArrayList<>();    //图片
    /**
     * -1 means nothing is chosen, and buyVip refuses to continue until showMemberships or a row
     * click sets an index.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_buy_vip);

        initTitleBar();
        loadMemberships();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {

        setTitleRes(R.string.open_up_vip);
        container = (LinearLayout) findViewById(R.id.ll_container);   //容器

       nextButton = (Button) findViewById(R.id.next_step);    //下一步
       // When the stored user already has VIP, the title and button read "续费" (renew) instead of
       // the default text.
       if(UserPrefs.getInstance().hasVip()){
           setTitle("续费");
           nextButton.setText("续费");
       }

    }

    /**
     * 加载会员
     */

    private void loadMemberships(){
        Map<String,String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(800001, map, new ResultCallback() {
            @Override
            public void onSuccess(int i, String s) {
                MemberShipBean memberShipBean = GsonUtils.fromJson(s,MemberShipBean.class);

                // A reply that fails to parse gives a connection-error toast, and a nonzero code
                // shows the server's message; only code 0 replaces the list. A null plan list
                // leaves it empty, so showMemberships clears the rows and leaves selectedIndex as
                // it was.
                if(memberShipBean ==null){
                    ToastUtils.showToast(R.string.connect_error);
                }else if(memberShipBean.getCode()!=0){
                    ToastUtils.showToast(memberShipBean.getError_msg());
                }else{
                    memberships.clear();

                    if(memberShipBean.getMembership_list()!=null){
                        memberships.addAll(memberShipBean.getMembership_list());
                    }
                    showMemberships();
                }
            }

            @Override
            public void onFail(int i, Exception e) {

            }
        });
    }

    /*
    显示会员
     */
    private void showMemberships() {
        container.removeAllViews();
        itemViews.clear();
        // With at least one plan, the first one is preselected: three plans give rows 0 to 2, with
        // selectedIndex 0.
        if (!memberships.isEmpty()) {
            int cursor = 0;
            for (MemberShip memberShip : memberships) {
                addMembershipItem(memberShip, cursor);
                cursor++;
            }

            selectedIndex = 0;
            updateSelection();
        }
    }

    /*
  添加会员条目
   */
    private void addMembershipItem(MemberShip membership, final int position) {

        View itemView = View.inflate(this, R.layout.item_membership, null);
        TextView title = (TextView) itemView.findViewById(R.id.title);
        TextView content = (TextView) itemView.findViewById(R.id.content);
        ImageView image = (ImageView) itemView.findViewById(R.id.image);
        title.setText(membership.getSubject());
        content.setText("￥" + membership.getPrice());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured per row when the row is built, so tapping the third row
                // sets selectedIndex to 2 and refreshes every row.
                selectedIndex =  position;
                updateSelection();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 1dp gap is converted to pixels for the current screen density.
        params.topMargin = DensityUtils.dpToPx(1.0F);
        container.addView(itemView, params);
        itemViews.add(itemView);
        imageViews.add(image);
    }

    /**
     * 更新选中
     */

    private void updateSelection() {
        int cursor = 0;
        int count = memberships.size();
        for (; cursor < count; cursor++) {

            // This relies on itemViews and imageViews holding at least memberships.size() entries,
            // in the same order as memberships.
            itemViews.get(cursor).setSelected(cursor == selectedIndex);
            imageViews.get(cursor).setVisibility(cursor == selectedIndex ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 购买会员
     */
    public void buyVip(View view) {

        if (selectedIndex < 0) {
            ToastUtils.showToast("请选择购买的种类");
            return;
        }
        MemberShip membership = memberships.get(selectedIndex);
        // onActivityResult only reacts to request code 1 coming back from this launch.
        PayOrderActivity.startWithMembership(this, membership, 1,1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for code 1 is forwarded, with the same data. The membership
        // flag is stored before this screen closes.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            UserPrefs.getInstance().setHasMembership(true);
            finish();
        }
    }


}
