/*
 * Fixes the order of the subclass hooks: initData runs in onCreate, and the getLayoutResId layout
 * is inflated and initView runs in onCreateView. loadData runs last, in onActivityCreated. The
 * inflated view is cached in contentView and reused whenever the view is recreated.
 */
package com.evtenia.dingdinglaoshi.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    public View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId = getLayoutResId();
        // A layout id of 0 skips inflation and returns whatever contentView already holds.
        if (resId != 0) {
            // Because the view is inflated only once, initView runs once per fragment instance,
            // not once per view recreation.
            if (contentView == null) {
                contentView = inflater.inflate(resId, container, false);
                initView();
            }
        }
        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    @Override
    public void onDestroyView() {
        // Detaching the cached view from its old parent lets the next onCreateView hand it to a
        // new container.
        if (contentView != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        super.onDestroyView();
    }

    /**
     * 子类要实现的复写的方法
     */
    public abstract void initData(Bundle savedInstanceState);

    public abstract int getLayoutResId();

    public abstract void initView();

    public abstract void loadData();

    public boolean isLazyLoad() {
        return false;
    }
}
