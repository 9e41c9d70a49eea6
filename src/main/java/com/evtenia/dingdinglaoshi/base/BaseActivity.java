/*
 * Gives subclasses a shared title bar and reactions to login changes. onCreate makes the status
 * bar translucent and wraps the window content in a vertical LinearLayout that holds
 * activity_base. It then pads the app bar and wires the title views, and the setContentView
 * overrides append subclass layouts below that base. Two NIM observers are registered in onCreate
 * and removed in onDestroy, and either one can send the user to SplashActivity.
 */
package com.evtenia.dingdinglaoshi.base;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.SplashActivity;
import com.evtenia.dingdinglaoshi.utils.StatusBarHelper;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    protected TextView titleText;
    protected TextView rightTitleText;
    protected ImageView leftImage;
    protected ImageView shareImage;

    private View titleBar;
    private ImageView tipsImage;

    private LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTranslucentStatus(getWindow());
        // Must run before any setContentView call, because contentLayout stays null until this
        // builds it; subclasses therefore call super.onCreate first.
        onPositionClicked(R.layout.activity_base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppBarLayout mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar);
            // Converts 25 dp to pixels and truncates: density 2.0 gives 50, and density 1.5 gives
            // 37.5, which the cast makes 37.
            int statusBarHeight = (int) (getResources().getDisplayMetrics().density * 25f);
            // The top padding keeps the app bar's children out of the area under the translucent
            // status bar set above.
            mAppBarLayout.setPadding(0, statusBarHeight, 0, 0);
        }
        // Finds views inflated from activity_base, so it has to follow onPositionClicked.
        initTitleBar();

        // Passing true registers the observer; onDestroy passes false with the same instances to
        // unregister. The observer fields are set by field initializers, which run before
        // onCreate, so they are non-null here.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientObserver, true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOtherClients(otherClientObserver, false);
    }

    private void initTitleBar() {
        titleBar = findViewById(R.id.title_bar);
        titleText = (TextView) findViewById(R.id.title);
        rightTitleText = (TextView) findViewById(R.id.title_right);
        leftImage = (ImageView) findViewById(R.id.left_image);
        tipsImage = (ImageView) findViewById(R.id.tips_image);
        shareImage = (ImageView) findViewById(R.id.iv_share);
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected void showShareImage() {
        shareImage.setVisibility(View.VISIBLE);
    }

    protected void setShareClickListener(View.OnClickListener onClickListener) {
        if (shareImage != null) {
            shareImage.setOnClickListener(onClickListener);
        }
    }

    /**
     * For String arguments Java picks this overload over Activity.setTitle(CharSequence), so the
     * text goes to the custom title view.
     */
    protected void setTitle(String title) {
        titleText.setText(title);
    }

    protected void setTitleRes(int title) {
        titleText.setText(title);
    }

    protected void setRightTitle(String title) {
        rightTitleText.setText(title);
    }

    protected void setRightTitleRes(int title) {
        rightTitleText.setText(title);
    }

    protected void hideRightTitle() {
        rightTitleText.setVisibility(View.GONE);
    }

    protected void showRightTitle() {
        rightTitleText.setVisibility(View.VISIBLE);
    }

    protected void setRightClickListener(View.OnClickListener onRightTitleClickListener) {
        rightTitleText.setOnClickListener(onRightTitleClickListener);
    }

    // Replaces the window content with a vertical container that holds the base layout and later content views
    private void onPositionClicked(int id) {
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // Drops whatever the window content held, leaving the new container as its only child.
        contentView.removeAllViews();
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(contentLayout);
        // The base layout is inflated first, so subclass content added later sits below it.
        LayoutInflater.from(this).inflate(id, contentLayout, true);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Appends rather than replaces, so a second call stacks another layout under the first.
        LayoutInflater.from(this).inflate(layoutResID, contentLayout, true);
    }

    @Override
    public void setContentView(View view) {
        contentLayout.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentLayout.addView(view, params);
    }

    /**
     * Reads only the first client in the list; a null or empty list does nothing.
     */
    private Observer<List<OnlineClient>> otherClientObserver = new Observer<List<OnlineClient>>() {
        @Override
        public void onEvent(List<OnlineClient> onlineClients) {
            if (onlineClients != null && !onlineClients.isEmpty()) {
                OnlineClient client = onlineClients.get(0);
                // This label is kept for any client type not matched below; types 4 and 64 both
                // yield the same label.
                String clientName = "其他端";
                switch (client.getClientType()) {
                    case 16:
                        clientName = "网页端";
                        break;
                    case 4:
                        clientName = "电脑端";
                        break;
                    case 64:
                        clientName = "电脑端";
                        break;
                    case 1:
                        clientName = "安卓端";
                        break;
                    case 2:
                        clientName = "苹果端";
                        break;
                }
                SplashActivity.startWithKickOther(BaseActivity.this, true, clientName);
            }
        }
    };

    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            // Only statuses for which wontAutoLogin() holds restart from SplashActivity; all other
            // statuses are ignored.
            if (statusCode.wontAutoLogin()) {
                SplashActivity.start(BaseActivity.this,true);
            }
        }
    };

}
