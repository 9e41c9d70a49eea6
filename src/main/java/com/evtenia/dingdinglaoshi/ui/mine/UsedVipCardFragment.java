/*
 * Lists VIP cards that have already been used. loadData and every pull-to-refresh post request
 * 800013 with the login params plus course_status=1, and a good reply replaces the cards list with
 * the returned packages. Load-more is disabled, so each reply fully replaces the list, while a
 * failure keeps the previous cards and shows a toast.
 */
package com.evtenia.dingdinglaoshi.ui.mine;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.VipCardAdapter;
import com.evtenia.dingdinglaoshi.base.BaseFragment;
import com.evtenia.dingdinglaoshi.bean.VipCard;
import com.evtenia.dingdinglaoshi.bean.VipCardBean;
import com.evtenia.dingdinglaoshi.callback.ResultCallback;
import com.evtenia.dingdinglaoshi.network.UploadService;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 已使用的vip卡
 */
public class UsedVipCardFragment extends BaseFragment {
	private XRecyclerView recyclerView;
	private VipCardAdapter adapter;
	/**
	 * The list handed to the adapter; each successful reply clears it and refills it in place.
	 */
	private List<VipCard> cards = new ArrayList<>();

	@Override
	public void initData(Bundle savedInstanceState) {

	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_used_vip_card;
	}

	@Override
	public void initView() {
		recyclerView = (XRecyclerView) contentView.findViewById(R.id.recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new VipCardAdapter(getActivity(), cards);
		adapter.setUsed(true);
		recyclerView.setAdapter(adapter);
		// Load-more is off, so onLoadMore is never used and only onRefresh reloads.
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

	@Override
	public void loadData() {
		loadVipCards();
	}

	/**
	 * 加载vip卡
	 */
	private void loadVipCards() {
		Map<String, String> params = UserPrefs.getInstance().getLoginParams();
		// Adds course_status=1 to the map returned by getLoginParams before sending.
		params.put("course_status", "1");
		UploadService.getInstance().sendRequest(800013, params, new ResultCallback() {
			@Override
			public void onSuccess(int requestCode, String result) {
				// recyclerView.refreshComplete() is called on success and on failure alike, guarded against an
				// unset field.
				if(recyclerView != null) {
					recyclerView.refreshComplete();
				}
				VipCardBean bean = GsonUtils.fromJson(result, VipCardBean.class);
				// There are three outcomes: an unparseable reply shows connect_error, a non-zero
				// code shows the server's error_msg, and code 0 replaces the list. With code 0 and
				// null packages the list is left empty.
				if(bean == null) {
					ToastUtils.showToast(R.string.connect_error);
				} else if(bean.getCode() != 0) {
					ToastUtils.showToast(bean.getError_msg());
				} else {
					cards.clear();
					if(bean.getPackages() != null) {
						cards.addAll(bean.getPackages());
					}
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFail(int requestCode, Exception e) {
				if(recyclerView != null) {
					recyclerView.refreshComplete();
				}
				ToastUtils.showToast(R.string.connect_error);
			}
		});
	}
}
