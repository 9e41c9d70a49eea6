/*
 * Full-size overlay that shows a no-network or no-data message and swallows touches aimed at the
 * views beneath it. setLoadingType switches between states, with 10 meaning hidden, and showState
 * fills in the picture and text for states 1 and 2.
 */
package com.evtenia.dingdinglaoshi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;

public class LoadingView extends LinearLayout {
    private ImageView loadingImage;
    private TextView emptyText;
    private OnClickListener failureClickListener;
    private View failureLayout;
    /* 当前显示的状态 */
    int currentType = 10;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated with no parent, so the layout root's own params are dropped; addView below
        // supplies MATCH_PARENT.
        View view = LayoutInflater.from(context).inflate(R.layout.loading_layout, null);
        failureLayout = view.findViewById(R.id.failureLayout);
        loadingImage = (ImageView) view.findViewById(R.id.loadingView_Img);
        emptyText = (TextView) view.findViewById(R.id.emptyText);

        // A tap goes to whatever listener is set at tap time; with none set, nothing happens.
        failureLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (failureClickListener != null)
                    failureClickListener.onClick(v);
            }
        });

        // 拦截触摸事件，避免传到下层
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        addView(view, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFailureOnClickListener(OnClickListener failureClickListener) {
        this.failureClickListener = failureClickListener;
    }

    public void reset() {
        setVisibility(GONE);
        currentType = 10;
    }

    /**
     * Type 10 hides the view; 1 shows the no-network picture and text; 2 shows the no-data icon
     * and text; any other type shows the view with the failure layout hidden.
     */
    public void setLoadingType(int type) {
        if (type == 10)
            reset();
        else if (currentType != type) {
            if (getVisibility() != VISIBLE)
                setVisibility(VISIBLE);
            switch (type) {
                case 1:
                    showState(1, R.string.no_network,0);
                    break;
                case 2:
                    showState(2, R.string.no_data, R.mipmap.icon_empty_data);
                    break;
                default:
                    failureLayout.setVisibility(GONE);
            }
            currentType = type;
        }
    }

    /**
     * For type 1, imgId is ignored and the no-network picture is used; any type other than 1 or 2
     * changes nothing.
     */
    public void showState(int type, int text, int imgId) {
        if (type == 1) {
            failureLayout.setVisibility(VISIBLE);
            loadingImage
                    .setImageResource(R.mipmap.pic_network_not_loaded);
            emptyText.setText(text);
        } else if (type == 2) {
            failureLayout.setVisibility(VISIBLE);
            loadingImage.setImageResource(imgId);
            emptyText.setText(text);
        }
    }

    public int getCurrentType() {
        return currentType;
    }

    /**
     * Colors the inflated child, which fills this view, instead of this view itself.
     */
    @Override
    public void setBackgroundColor(int color) {
        View view = getChildAt(0);
        view.setBackgroundColor(color);
    }
}
