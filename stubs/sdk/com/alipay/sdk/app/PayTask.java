// Stand-in for the Alipay SDK's PayTask (billing): there is no Alipay here, so every payment
// answers unpaid (resultStatus "4000", payment failed). Only a test's own call to setPaidForTest
// makes the following payments answer paid ("9000").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /** Test entry point only: whether the following payments answer paid. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        boolean paid = paidForTest && orderInfo != null && !orderInfo.isEmpty();
        result.put("resultStatus", paid ? "9000" : "4000");
        result.put("memo", paid ? "" : "支付未完成");
        result.put("result", "");
        return result;
    }
}
