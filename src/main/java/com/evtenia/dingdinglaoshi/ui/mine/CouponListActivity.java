package com.evtenia.dingdinglaoshi.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;

/**
 * The user's coupons (优惠券). The backend offers no coupon request, so the list shows as empty.
 */
public class CouponListActivity extends BaseActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, CouponListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_list);
        setTitle("优惠券");
    }
}
