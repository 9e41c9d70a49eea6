/*
 * Sells VIP packages paid through Alipay or WeChat Pay. onCreate builds the views and adapter
 * first, then initTitleBar fetches packages with request 800011 into the list shared with
 * VipPackageAdapter and shows the selected package. The pay button reads the checked radio button.
 * For Alipay, a signed order string comes from request 800016 and PayTask runs on a worker thread,
 * with its result handed to payHandler on the main thread. For WeChat, prepay data comes from
 * request 800017 and a PayReq is sent; its outcome arrives as a local broadcast to
 * wxResultReceiver. A successful payment on either path opens VipCardActivity, sets RESULT_OK and
 * finishes.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.VipPackageAdapter;
import com.evtenia.dingdinglaoshi.base.BaseActivity;
import com.evtenia.dingdinglaoshi.bean.AlipaySignInfo;
import com.evtenia.dingdinglaoshi.bean.VipPackage;
import com.evtenia.dingdinglaoshi.bean.VipPackageBean;
import com.evtenia.dingdinglaoshi.bean.WXPrepareBean;
import com.evtenia.dingdinglaoshi.callback.ItemLongClickListener;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.pay.PayResult;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 充值会员
 */
public class ChargeVipActivity extends BaseActivity {

    private RecyclerView packageList;   //会员列表
    private VipPackageAdapter packageAdapter;  ////会员列表适配器
    private RadioGroup payGroup;   //支付

    /**
     * This list is shared by reference with packageAdapter, so clearing and refilling it, then
     * calling notifyDataSetChanged, redraws the package row.
     */
    private List<VipPackage> packages = new ArrayList<>();   //会员种类的列表

    private TextView commentText;
    private TextView discountText;   //折扣
    private TextView payText;   //支付文本框
    private TextView tipText;

    private IWXAPI wxApi;


    public static void start(Activity act) {
        Intent intent = new Intent(act, ChargeVipActivity.class);
        act.startActivity(intent);
    }

    /**
     * For callers that need RESULT_OK back after a successful payment.
     */
    public static void startForResult(Activity act, int requestCode) {
        Intent intent = new Intent(act, ChargeVipActivity.class);
        act.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_vip);
        // initViews must run first, because the package callback uses packageAdapter and payText,
        // which it creates.
        initViews();
        initTitleBar();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        IntentFilter filter = new IntentFilter("com.evtenia.dingdinglaoshi.wxpay.result");
        // Only intents with this action reach wxResultReceiver; it stays registered until
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(wxResultReceiver, filter);
    }



    /*
加载会员套餐
 */
    private void initTitleBar() {
        // Fetches the package list using the login params as the request body.
        Map<String, String> map = UserPrefs.getInstance().getLoginParams();
        UploadService.getInstance().sendRequest(800011, map, new ResultCallback() {
            @Override
            public void onSuccess(int i, String s) {
                VipPackageBean packagesInfo = GsonUtils.fromJson(s, VipPackageBean.class);
                if (packagesInfo == null) {
                    ToastUtils.showToast(R.string.connect_error);
                } else if (packagesInfo.getCode() != 0) {
                    ToastUtils.showToast(packagesInfo.getError_msg());
                } else {
                    packages.clear();
                    if (packagesInfo.getPackages() != null) {
                        packages.addAll(packagesInfo.getPackages());
                    }
                    packageAdapter.notifyDataSetChanged();

                    // The adapter's selection is checked against the new size. With 3 packages
                    // only positions 0 to 2 are shown; -1 or an empty list shows nothing, and
                    // payText keeps its previous text.
                    int position = packageAdapter.getSelectedPosition();
                    if (position >= 0 && position <= packages.size() - 1) {
                        VipPackage pack = packages.get(position);
                        showPackage(pack);
                    }
                }
            }

            @Override
            public void onFail(int i, Exception e) {
                ToastUtils.showToast(R.string.connect_error);
            }
        });
    }

    /*
    初始化视图
     */
    private void initViews() {
        setTitleRes(R.string.vip_center);
        commentText = (TextView) findViewById(R.id.tv_buy_tip);
        discountText = (TextView) findViewById(R.id.tv_discount);
        payText = (TextView) findViewById(R.id.tv_pay);
        tipText = (TextView) findViewById(R.id.tv_tip);

        payGroup = (RadioGroup) findViewById(R.id.rg_pay);

        packageList = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        packageList.setLayoutManager(lm);

        packageAdapter = new VipPackageAdapter(this, packages);
        packageAdapter.setOnItemClickListener(new ItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                // Shows the price and note for the package at the position the adapter reports.
                VipPackage pkg = packages.get(position);
                showPackage(pkg);
            }
        });
        packageList.setAdapter(packageAdapter);

        discountText.setText("暂无可用");

        payText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();

            }
        });
    }

    /**
     * 支付
     */
    private void pay() {
        // If neither radio button is checked, tapping pay does nothing.
        int id = payGroup.getCheckedRadioButtonId();
        if (id == R.id.alipay) {
            payWithAlipay();
        } else if (id == R.id.wechat_pay) {
            payWithWechat();
        }
    }

    /*
    微信支付
     */
    private void payWithWechat() {
        int position = packageAdapter.getSelectedPosition();
        // A selection out of range, such as -1 or an index beyond a shrunken list, skips the order
        // request without a message.
        if (position < 0 || position > packages.size() - 1) {
            return;
        }
        VipPackage pkg = packages.get(position);

        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("package_id", "" + pkg.getId());

        UploadService.getInstance().sendRequest(800017, params, new ResultCallback() {
            @Override
            public void onSuccess(int i, String s) {
                WXPrepareBean pre_entity = GsonUtils.fromJson(s, WXPrepareBean.class);
                if (pre_entity == null) {
                    ToastUtils.showToast(R.string.get_order_fail);
                } else if (pre_entity.getCode() != 0) {
                    ToastUtils.showToast(pre_entity.getError_msg());
                } else {
                    // Only code 0 leads to the WeChat request; a missing reply or an error code
                    // only shows a toast.
                    startWechatPay(pre_entity);
                }
            }

            @Override
            public void onFail(int i, Exception e) {
                ToastUtils.showToast(R.string.get_order_fail);
            }
        });
    }

    /*
    支付宝支付
     */
    private void payWithAlipay() {

        int position = packageAdapter.getSelectedPosition();

        if (position < 0 || position > packages.size() - 1) {
            return;
        }
        VipPackage pkg = packages.get(position);

        Map<String, String> params = UserPrefs.getInstance().getLoginParams();
        params.put("package_id", "" + pkg.getId());

        UploadService.getInstance().sendRequest(800016, params, new ResultCallback() {
            @Override
            public void onSuccess(int i, String s) {
                AlipaySignInfo info = GsonUtils.fromJson(s, AlipaySignInfo.class);
                if (info == null) {
                    ToastUtils.showToast(R.string.get_order_fail);
                } else if (info.getCode() != 0) {
                    ToastUtils.showToast(info.getError_msg());
                } else {
                    // The URL-encoded order string from the server is passed on unchanged as the
                    // Alipay order info.
                    startAlipay(info.getContent_urlencode());
                }
            }

            @Override
            public void onFail(int i, Exception e) {
                ToastUtils.showToast(R.string.get_order_fail);
            }
        });
    }

    /*
    开始支付宝支付，(body是支付宝的信息
     */
    private void startAlipay(final String body) {

        // payV2 returns only when the payment flow ends, so it runs off the main thread. Its
        // result map travels back through payHandler.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(ChargeVipActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(body, true);

                Message msg = new Message();
                // 1 is the only message code payHandler acts on.
                msg.what = 1;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        // 在子线程中调用支付接口
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 支付成功
                        ToastUtils.showToast("支付成功");
                        // After the success toast, opening VipCardActivity, setting the result and
                        // finishing wait 100 ms. Removing the pending callbacks in onDestroy
                        // cancels this step.
                        payHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                VipCardActivity.start(ChargeVipActivity.this);
                                setResult(RESULT_OK);
                                finish();
                            }
                        }, 100);
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        if (TextUtils.equals(resultStatus, "6001")) {
                            ToastUtils.showToast("支付取消");
                        } else {
                            ToastUtils.showToast("支付中");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        ;
    };


    /*
    开始微信支付
     */
    private void startWechatPay(WXPrepareBean pre_entity) {

        // Timestamp, nonce, signature, prepay ID and package come from the server's prepare reply;
        // the app and partner IDs are fixed strings.
        String pack = pre_entity.getPack();

        PayReq req = new PayReq();
        req.appId = "YOUR_WX_APP_ID";
        req.partnerId = "YOUR_WX_PARTNER_ID";
        req.timeStamp = pre_entity.getTimeStamp();
        req.nonceStr = pre_entity.getNonceStr();
        req.sign = pre_entity.getPaySign();
        req.prepayId = pre_entity.getPrepay_id();
        req.packageValue = pack;

        // The app is registered just before sending. The payment outcome comes back later through
        // wxResultReceiver, not from sendReq.
        wxApi.registerApp("YOUR_WX_APP_ID");
        wxApi.sendReq(req);
    }

    private void showPackage(VipPackage pack) {

        // A null package leaves the price and note unchanged.
        if (pack == null) {
            return;
        }

        payText.setText("立即支付" + pack.getRealPrice() + "元");

        // An empty note hides the comment line, while a non-empty one is shown and made visible.
        if (TextUtils.isEmpty(pack.getComment())) {
            commentText.setVisibility(View.GONE);
        } else {
            commentText.setText(pack.getComment());
            commentText.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver wxResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.evtenia.dingdinglaoshi.wxpay.result".equals(intent.getAction())) {
                // A missing "code" extra reads as -1 and falls into the failure toast. 0 means
                // success and -2 shows the cancel toast.
                int errCode = intent.getIntExtra("code", -1);
                if (errCode == 0) {
                    VipCardActivity.start(ChargeVipActivity.this);
                    ChargeVipActivity.this.setResult(RESULT_OK);
                    finish();
                } else if (errCode == -2) {
                    ToastUtils.showToast("取消支付");
                } else {
                    ToastUtils.showToast("支付失败");
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and clears payHandler's pending work, including the delayed
        // success step, before the activity is torn down.
        if (wxResultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wxResultReceiver);
            wxResultReceiver = null;
        }

        if (payHandler != null) {
            payHandler.removeCallbacksAndMessages(null);
            payHandler = null;
        }

        super.onDestroy();
    }


}
