/*
 * Lets a teacher set a course price and a replay price and returns both to the caller as doubles.
 * start() passes the current prices, and onCreate shows the positive ones without grouping
 * separators. Both fields are capped at 8 characters and two decimal places by input filters.
 * submit() requires both fields to be non-empty, rounds decimal input to two places and returns
 * the values under the same keys with RESULT_OK.
 */
package com.evtenia.dingdinglaoshi.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * 直播课程价格设置
 */

public class CoursePriceActivity extends BaseActivity {

    private EditText coursePriceEdit;
    private EditText replayPriceEdit;

    private double coursePrice = 0;
    private double replayPrice = 0;

    public static void start(Activity activity, double coursePrice, double replayPrice,
                             int requestCode) {
        Intent intent = new Intent(activity, CoursePriceActivity.class);
        intent.putExtra("course_price", coursePrice);
        intent.putExtra("replay_price", replayPrice);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_price);

        coursePrice = getIntent().getDoubleExtra("course_price", 0);
        replayPrice = getIntent().getDoubleExtra("replay_price", 0);

        initTitleBar();

        // A zero or negative price leaves the field empty instead of showing it.
        if(coursePrice > 0){
            NumberFormat fm = NumberFormat.getInstance();
            // Grouping is turned off so 12345 appears as "12345", not "12,345", which could not be
            // parsed back or re-edited under the filters.
            fm.setGroupingUsed(false);
            coursePriceEdit.setText(fm.format(coursePrice));
        }

        if(replayPrice > 0){
            NumberFormat fm = NumberFormat.getInstance();
            fm.setGroupingUsed(false);
            replayPriceEdit.setText(fm.format(replayPrice));
        }
    }

    private void initTitleBar() {
        // 添加标题栏
        setTitleRes(R.string.course_price_set);
        setRightTitleRes(R.string.confirm);
        showRightTitle();

        setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        coursePriceEdit = (EditText) findViewById(R.id.edit);
        replayPriceEdit = (EditText) findViewById(R.id.edit_replay);

        // 只允许输入2位小数
        InputFilter filter = new InputFilter() {

            // The maximum number of digits allowed after the decimal point.
            int decimalDigits = 2;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // dest is the text before the edit. If it already has a dot and the edit lands
                // after it, the edit is rejected once two decimals exist: "12.34" gives 5 - 2 = 3
                // >= 3, so it is rejected, while "12.3" gives 4 - 2 = 2, so it is accepted.
                String lastInputContent = dest.toString();
                if (lastInputContent.contains(".")) {
                    int length = lastInputContent.length();
                    int index = lastInputContent.indexOf(".");
                    if (dend > index) {
                        if (length - index >= decimalDigits + 1) {
                            return "";
                        }
                    }
                } else {
                    // With no dot yet, typing "." is rejected if more than two characters would
                    // follow it. For "12345" with the cursor after "12", dend = 2 and 5 - 2 = 3,
                    // which would make three decimals.
                    if (".".equals(source)) {
                        if (dest.length() - dend >= decimalDigits + 1) {
                            return "";
                        }
                    }
                }
                // Returning null accepts the typed text unchanged.
                return null;
            }
        };

        // The same filter instance serves both fields because it keeps no per-field state.
        // LengthFilter(8) counts the dot as one of the 8 characters.
        coursePriceEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8), filter});
        replayPriceEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8), filter});

        coursePriceEdit.requestFocus();
    }

    private void submit(){
        String priceStr = coursePriceEdit.getText().toString().trim();
        String replayPriceStr = replayPriceEdit.getText().toString().trim();

        if(TextUtils.isEmpty(priceStr)){
            ToastUtils.showToast(R.string.need_course_price);
            coursePriceEdit.requestFocus();
            return;
        }

        if(TextUtils.isEmpty(replayPriceStr)){
            ToastUtils.showToast(R.string.need_course_price);
            replayPriceEdit.requestFocus();
            return;
        }

        try{
            // Input with a dot is rounded half-up to two places through BigDecimal; "9.995"
            // becomes 10.00 and is returned as 10.0. Whole numbers are parsed directly.
            if(priceStr.contains(".")){
                BigDecimal b = new BigDecimal(priceStr);
                coursePrice = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            } else {
                coursePrice = Double.parseDouble(priceStr);
            }
        } catch (Exception e){
            // Input that cannot be parsed, such as a lone ".", becomes 0 instead of blocking
            // submission.
            coursePrice = 0f;
        }

        try{
            if(replayPriceStr.contains(".")){
                BigDecimal b = new BigDecimal(replayPriceStr);
                replayPrice = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            } else {
                replayPrice = Double.parseDouble(replayPriceStr);
            }
        } catch (Exception e){
            replayPrice = 0f;
        }

        // The result reuses the launching intent, so the prices passed in are overwritten under
        // the same keys.
        getIntent().putExtra("course_price", coursePrice);
        getIntent().putExtra("replay_price", replayPrice);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
