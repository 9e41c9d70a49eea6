/*
 * Checkout screen for one of three item kinds: a membership (type 1), a book (type 2) or a course
 * (type 3). The static starters put the item and its type into the intent. onCreate binds the
 * views, creates the WeChat API, registers a local receiver for WeChat results, and then reads the
 * item and fills the labels. The pay button picks Alipay or WeChat Pay from the checked radio
 * button. Each path sends the login params plus the item id under a request id that depends on
 * both type and channel, and turns the reply into a payment. The Alipay outcome comes back through
 * payHandler and the WeChat outcome through the broadcast receiver. Both success paths set
 * RESULT_OK and finish.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.AlipaySignInfo;
import com.evtenia.dingdinglaoshi.bean.BookInfo;
import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.MemberShip;
import com.evtenia.dingdinglaoshi.bean.WXPrepareBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.pay.PayResult;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * 支付订单.此处包括购买会员/书籍/课程信息
 */
public class PayOrderActivity extends BaseActivity {
    private TextView typeText, detailText, priceText, payButton; // 类型，详情，价格，支付按钮
    private RadioGroup payTypeGroup; // 支付方式
    /**
     * Read from the "type" extra and defaulting to 0. Any value other than 1, 2 or 3 leaves every
     * item field null and the labels empty, and neither pay path sends a request.
     */
    private int payType; // 支付类型
    /**
     * Only the field that matches payType is filled, so each of these is null in the other two
     * modes.
     */
    private MemberShip memberShip; // 会员信息
    private BookInfo bookInfo; // 书籍信息
    private CourseDetailInfo courseDetail; // 课程信息
    private IWXAPI wxApi; // 微信API

    /**
     * The caller chooses the type. The "data" extra is later cast to MemberShip for type 1 and to
     * CourseDetailInfo for type 3, so a payload of another class makes that cast throw.
     */
    public static void startWithMembership(Activity activity, Serializable memberShip, int type,
                                           int requestCode) {
        Intent intent = new Intent(activity, PayOrderActivity.class);
        intent.putExtra("data", memberShip);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The type is fixed to 2. In that mode only the "book" extra is read, and the value stored
     * under "data" is not used.
     */
    public static void startWithBook(Activity activity, Serializable memberShip, BookInfo info,
                                     int requestCode) {
        Intent intent = new Intent(activity, PayOrderActivity.class);
        intent.putExtra("data", memberShip);
        intent.putExtra("book", info);
        intent.putExtra("type", 2);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_order);
        initViews();
        // Created here so it exists before any pay click can reach launchWechatPay.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

        // The action string must match both the broadcast sender and the check in
        // payResultReceiver. The registration is undone in onDestroy.
        IntentFilter filter = new IntentFilter("com.evtenia.dingdinglaoshi.wxpay.result");
        LocalBroadcastManager.getInstance(this).registerReceiver(payResultReceiver, filter);

        // Runs after initViews because fillOrderInfo writes into the text views found there.
        initTitleBar();
    }

    private void initTitleBar() {
        payType = getIntent().getIntExtra("type", 0);
        if (payType == 1) {
            memberShip = (MemberShip) getIntent().getSerializableExtra("data");
        } else if (payType == 2) {
            bookInfo = (BookInfo) getIntent().getSerializableExtra("book");
            // When book_id is 0 the generic id is copied in. For example, id 42 with book_id 0
            // becomes book_id 42, and that value is later sent as "book_id" in both pay requests.
            if (bookInfo.getBook_id() == 0) {
                bookInfo.setBook_id(bookInfo.getId());
            }
        } else if (payType == 3) {
            courseDetail = (CourseDetailInfo) getIntent().getSerializableExtra("data");
        }
        fillOrderInfo();
    }

    /**
     * 填充订单信息
     */
    private void fillOrderInfo() {
        // The empty defaults are what stays on screen when payType matches no branch.
        String typeDesc = "", detail = "", price = "";
        if (payType == 1) {
            typeDesc = "购买会员";
            detail = memberShip.getSubject();
            // Concatenating with "" turns the price into a string, so a price of 30 is shown as
            // "30".
            price = memberShip.getPrice() + "";
        } else if (payType == 2) {
            typeDesc = "购买书籍";
            detail = "《" + bookInfo.getBookname() + "》 " + bookInfo.getAuthor() + "著";
            price = bookInfo.getPrice();
        } else if (payType == 3) {
            typeDesc = "购买课程";
            detail = courseDetail.getName();
            // group_status 0 selects the live price and any other value selects the replay price.
            // The same test sets is_live in both pay requests, so the shown price and the ordered
            // variant agree.
            if (courseDetail.getGroup_status() == 0) {
                price = courseDetail.getLive_price();
            } else {
                price = courseDetail.getReplay_price();
            }
        }
        typeText.setText(typeDesc);
        detailText.setText(detail);
        priceText.setText(price);
    }

    private void initViews() {
        setTitle("订单详情");
        typeText = findViewById(R.id.tv_type);
        detailText = findViewById(R.id.tv_detail);
        priceText = findViewById(R.id.tv_price);
        payButton = findViewById(R.id.tv_pay);
        payTypeGroup = findViewById(R.id.rp_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no radio button is checked, the id matches neither branch and the click does
                // nothing.
                int checkId = payTypeGroup.getCheckedRadioButtonId();
                if (checkId == R.id.alipay) {
                    payByAlipay();
                } else if (checkId == R.id.wechat_pay) {
                    payByWechat();
                }
            }
        });
    }

    /**
     * 通过支付宝支付
     */
    private void payByAlipay() {
        // Each branch adds its item key to the login params map and sends it under its own request
        // id: 800005 for membership, 800006 for book, 800007 for course. Every callback parses an
        // AlipaySignInfo. A failed parse gives a generic failure toast, a non-zero code shows the
        // server's message, and code 0 passes the encoded order string to startAlipay.
        if (payType == 1) {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("membership_id", memberShip.getId() + "");
            UploadService.getInstance()
                    .sendRequest(800005, map, new ResultCallback() {
                        @Override
                        public void onSuccess(int requestId, String response) {
                            AlipaySignInfo info = GsonUtils.fromJson(response, AlipaySignInfo.class);
                            if (info == null) {
                                ToastUtils.showToast(R.string.get_order_fail);
                            } else if (info.getCode() != 0) {
                                ToastUtils.showToast(info.getError_msg());
                            } else {
                                startAlipay(info.getContent_urlencode());
                            }
                        }

                        @Override
                        public void onFail(int requestId, Exception e) {
                            ToastUtils.showToast(R.string.connect_error);
                        }
                    });
        } else if (payType == 2) {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("book_id", bookInfo.getBook_id() + "");
            UploadService.getInstance()
                    .sendRequest(800006, map, new ResultCallback() {
                        @Override
                        public void onSuccess(int requestId, String response) {
                            AlipaySignInfo info = GsonUtils.fromJson(response, AlipaySignInfo.class);
                            if (info == null) {
                                ToastUtils.showToast(R.string.get_order_fail);
                            } else if (info.getCode() != 0) {
                                ToastUtils.showToast(info.getError_msg());
                            } else {
                                startAlipay(info.getContent_urlencode());
                            }
                        }

                        @Override
                        public void onFail(int requestId, Exception e) {
                            ToastUtils.showToast(R.string.connect_error);
                        }
                    });
        } else if (payType == 3) {
            // Maps group_status to the server flag: 0 gives is_live=1, and any other status gives
            // is_live=0.
            int isLive = courseDetail.getGroup_status() == 0 ? 1 : 0;
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("lesson_group_id", courseDetail.getId() + "");
            map.put("is_live", isLive + "");
            UploadService.getInstance()
                    .sendRequest(800007, map, new ResultCallback() {
                        @Override
                        public void onSuccess(int requestId, String response) {
                            AlipaySignInfo info = GsonUtils.fromJson(response, AlipaySignInfo.class);
                            if (info == null) {
                                ToastUtils.showToast(R.string.get_order_fail);
                            } else if (info.getCode() != 0) {
                                ToastUtils.showToast(info.getError_msg());
                            } else {
                                startAlipay(info.getContent_urlencode());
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
     * 通过微信支付
     */
    private void payByWechat() {
        // Mirrors payByAlipay with request ids 800009 (membership), 800008 (book) and 800010
        // (course). Replies are parsed as WXPrepareBean, and a success hands it to
        // launchWechatPay.
        if (payType == 1) {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("membership_id", memberShip.getId() + "");
            UploadService.getInstance().sendRequest(800009, map,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int requestId, String response) {
                            WXPrepareBean info = GsonUtils.fromJson(response, WXPrepareBean.class);
                            if (info == null) {
                                ToastUtils.showToast(R.string.get_order_fail);
                            } else if (info.getCode() != 0) {
                                ToastUtils.showToast(info.getError_msg());
                            } else {
                                launchWechatPay(info);
                            }
                        }

                        @Override
                        public void onFail(int requestId, Exception e) {
                            ToastUtils.showToast(R.string.connect_error);
                        }
                    });
        } else if (payType == 2) {
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("book_id", bookInfo.getBook_id() + "");
            UploadService.getInstance().sendRequest(800008, map,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int requestId, String response) {
                            WXPrepareBean info = GsonUtils.fromJson(response, WXPrepareBean.class);
                            if (info == null) {
                                ToastUtils.showToast(R.string.get_order_fail);
                            } else if (info.getCode() != 0) {
                                ToastUtils.showToast(info.getError_msg());
                            } else {
                                launchWechatPay(info);
                            }
                        }

                        @Override
                        public void onFail(int requestId, Exception e) {
                            ToastUtils.showToast(R.string.connect_error);
                        }
                    });
        } else if (payType == 3) {
            // Same live/replay mapping as the Alipay course branch, so both channels order the
            // same variant.
            int isLive = courseDetail.getGroup_status() == 0 ? 1 : 0;
            Map<String, String> map = UserPrefs.getInstance().getLoginParams();
            map.put("lesson_group_id", courseDetail.getId() + "");
            map.put("is_live", isLive + "");
            UploadService.getInstance().sendRequest(800010, map,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int requestId, String response) {
                            WXPrepareBean info = GsonUtils.fromJson(response, WXPrepareBean.class);
                            if (info == null) {
                                ToastUtils.showToast(R.string.get_order_fail);
                            } else if (info.getCode() != 0) {
                                ToastUtils.showToast(info.getError_msg());
                            } else {
                                launchWechatPay(info);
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
     * Copies the server's prepay fields (timestamp, nonce, signature, prepay id, package) into a
     * PayReq. It registers the app id and then sends the request. The outcome is not returned
     * here; it arrives later through payResultReceiver.
     */
    private void launchWechatPay(WXPrepareBean info) {
        String pack = info.getPack();
        PayReq req = new PayReq();
        req.appId = "YOUR_WX_APP_ID";
        req.partnerId = "YOUR_WX_PARTNER_ID";
        req.timeStamp = info.getTimeStamp();
        req.nonceStr = info.getNonceStr();
        req.sign = info.getPaySign();
        req.prepayId = info.getPrepay_id();
        req.packageValue = pack;

        wxApi.registerApp("YOUR_WX_APP_ID");
        wxApi.sendReq(req);
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its result is handed
     * back to the main thread through payHandler.
     */
    private void startAlipay(String body) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayOrderActivity.this);
                // body is the URL-encoded order string taken from the server's sign response.
                Map<String, String> result = alipay.payV2(body, true);
                Message msg = new Message();
                // what = 1 is the only value payHandler acts on; messages with any other value are
                // ignored.
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.getResult(); //支付结果详情
                    String resultStatus = payResult.getResultStatus(); //支付结果标识
                    // Status "9000" returns RESULT_OK with the launching intent and closes the
                    // screen. "6001" shows a cancel toast, and any other status shows "支付中". In
                    // both of those cases the screen stays open so the user can retry.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.showToast("支付成功");
                        PayOrderActivity.this.setResult(RESULT_OK, getIntent());
                        finish();
                    } else {
                        if (TextUtils.equals(resultStatus, "6001")) {
                            ToastUtils.showToast("支付取消");
                        } else {
                            ToastUtils.showToast("支付中");
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Reads the "code" extra, which defaults to -1 when absent. 0 sets RESULT_OK and finishes, -2
     * shows a cancel toast, and every other value, including a missing code, shows a failure
     * toast.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtenia.dingdinglaoshi.wxpay.result".equals(action)) {
                int code = intent.getIntExtra("code", -1);
                if (code == 0) {
                    PayOrderActivity.this.setResult(RESULT_OK, getIntent());
                    finish();
                } else if (code == -2) {
                    ToastUtils.showToast("取消支付");
                } else {
                    ToastUtils.showToast("支付失败");
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Nulling the field after unregistering means a second pass through this method skips the
        // unregister call.
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }
        super.onDestroy();
    }

}
