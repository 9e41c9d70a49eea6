/*
 * Shows a two-wheel picker for province and city, with data from AreaCodeDao, and passes the
 * chosen names to an OnCityAddressListener. With needAll set, a name-only "全部" entry is put at the
 * top of the provinces and is the only city offered for it. onCreate fills both wheels starting
 * from the first province. When the province wheel stops, refreshCities rebuilds the city list for
 * the new selection. Confirm, cancel and clicks outside the content close the dialog, and confirm
 * first reports the selected names.
 */
package com.evtenia.dingdinglaoshi.view.address;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.TeacherAreaInfo;
import com.evtenia.dingdinglaoshi.database.AreaCodeDao;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.wheelview.adapters.WheelArrayAdapter;
import com.evtenia.dingdinglaoshi.view.wheelview.WheelScrollListener;
import com.evtenia.dingdinglaoshi.view.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

public class AllAddressDialog extends Dialog implements View.OnClickListener{
	private WheelView provinceWheel;
	private WheelView cityWheel;
	private AreaWheelAdapter provinceAdapter;
	private AreaWheelAdapter cityAdapter;
	private ArrayList<TeacherAreaInfo> provinces=new ArrayList<TeacherAreaInfo>();
	private ArrayList<TeacherAreaInfo> cities=new ArrayList<TeacherAreaInfo>();
	private int visibleItems=16;
	private int minSize=16;
	private Context context;
	private TeacherAreaInfo selectedProvince;
	private TeacherAreaInfo selectedCity;
	private AreaCodeDao dataManager;
	private View provinceContainer;
	private View provinceContainerChild;
	private TextView sureButton;
	private TextView cancelButton;
	private OnCityAddressListener listener;
	/**
	 * When true, both wheels start on the "all" entry instead of the first real province and its
	 * cities.
	 */
	private boolean needAll=false;
	public AllAddressDialog(Context context,boolean needAll) {
		super(context,R.style.ShareDialog);
		this.context=context;
		dataManager=AreaCodeDao.getInstance();
		this.needAll=needAll;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_city_list);
		provinceWheel=(WheelView) findViewById(R.id.wv_address_province);
		cityWheel=(WheelView) findViewById(R.id.wv_address_city);
		provinceContainer=findViewById(R.id.ly_myinfo_changeaddress);
		provinceContainerChild=findViewById(R.id.ly_myinfo_changeaddress_child);
		sureButton=(TextView) findViewById(R.id.btn_myinfo_sure);
		cancelButton=(TextView) findViewById(R.id.btn_myinfo_cancel);
		provinceContainer.setOnClickListener(this);
		provinceContainerChild.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		List<TeacherAreaInfo> provincesName=dataManager.getProvinces();
		if(provincesName!=null){
			provinces.addAll(provincesName);
		}
		// Inserted after the DAO data so it sits at row 0 and becomes the initial selection; it
		// also means the empty check below cannot trigger when needAll is set.
		if(needAll){
			provinces.add(0,createAllArea());
		}
		if(provinces.isEmpty()){
			ToastUtils.showToast("初始化省份信息失败");
			dismiss();
			return ;
		}
		selectedProvince=provinces.get(0);
		provinceAdapter=new AreaWheelAdapter(context,provinces,indexOfProvince(selectedProvince),visibleItems,minSize);
		provinceWheel.setVisibleItems(5);
		provinceWheel.setViewAdapter(provinceAdapter);
		provinceWheel.setCurrentItem(indexOfProvince(selectedProvince));
		// The initial province is the "all" entry here, so the city list is just another "all"
		// entry rather than a DAO lookup.
		if(needAll){
			cities.add(0,createAllArea());
		}else{
		List<TeacherAreaInfo> citys=dataManager.getCities(selectedProvince.getArea_id());
		if(citys!=null){
			cities.addAll(citys);
		}
		}
		if(cities.isEmpty()){
			ToastUtils.showToast("初始化城市信息失败");
			dismiss();
			return ;
		}
		selectedCity=cities.get(0);
		cityAdapter=new AreaWheelAdapter(context, cities,indexOfCity(selectedCity), visibleItems, minSize);
		cityWheel.setVisibleItems(5);
		cityWheel.setViewAdapter(cityAdapter);
		cityWheel.setCurrentItem(indexOfCity(selectedCity));
		
		provinceWheel.addScrollingListener(new WheelScrollListener() {			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				selectedProvince=provinceAdapter.getArea(wheel.getCurrentItem());
				refreshCities();
			}			
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}
		});
		cityWheel.addScrollingListener(new WheelScrollListener() {
			@Override
			public void onScrollingFinished(WheelView wheel) {
				selectedCity=cityAdapter.getArea(wheel.getCurrentItem());
			}
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}
		});
	}
	
	private void refreshCities() {
		cities.clear();
		// the "all" province only offers the "all" city
		if("全部".equals(selectedProvince.getArea_name())){
			cities.add(0,createAllArea());
		}else{
		List<TeacherAreaInfo> citys=dataManager.getCities(selectedProvince.getArea_id());
		if(citys!=null){
			cities.addAll(citys);
		}
		}
		if(!cities.isEmpty()){
			selectedCity=cities.get(0);
		}else{
			selectedCity=null;
		}
		// The new adapter takes the same cities list, and the wheel is reset to row 0 to match
		// selectedCity.
		cityAdapter=new AreaWheelAdapter(context, cities, 0, visibleItems, minSize);
		cityWheel.setVisibleItems(5);
		cityWheel.setViewAdapter(cityAdapter);
		cityWheel.setCurrentItem(0);
	}
	
	/**
	 * Builds a placeholder area whose only field set is the name "全部".
	 */
	private TeacherAreaInfo createAllArea(){
		TeacherAreaInfo all=new TeacherAreaInfo();
		all.setArea_name("全部");
		return all;
	}
	public void setOnAddressListener(OnCityAddressListener listener){
		this.listener=listener;
	}
	
	@Override
	public void onClick(View v) {
		if(v==sureButton){
			if(listener!=null){
				// A null city, left by a province with no cities, is reported as an empty string;
				// choosing "all" reports "全部" for both.
				listener.onAddressSelected(selectedProvince.getArea_name(),selectedCity==null?"":selectedCity.getArea_name());
			}
		}else if(v==cancelButton){
		
		}else if(v==provinceContainerChild){
			// clicks inside the content area keep the dialog open
			return;
		}else{
			dismiss();
		}
		// Confirm and cancel both end here, so both close the dialog.
		dismiss();
	}
	
	/**
	 * Falls back to row 0 when the area is absent, which keeps the initial wheel position valid.
	 */
	public int indexOfProvince(TeacherAreaInfo province){
		int index=provinces.indexOf(province);
		if(index<0){
			index=0;
		}
		return index;
	}
	
	public int indexOfCity(TeacherAreaInfo city){
		int index=cities.indexOf(city);
		if(index<0){
			index=0;
		}
		return index;
	}
	
	/**
	 * Shows each area name in the tempValue view of item_teach_year and reads the list it was
	 * given directly, so clearing that list also changes what this adapter reports.
	 */
	private class AreaWheelAdapter extends WheelArrayAdapter {
		ArrayList<TeacherAreaInfo> areas;
		protected AreaWheelAdapter(Context context,ArrayList<TeacherAreaInfo> list,int currentItem,int maxsize,int minsize) {
			super(context, R.layout.item_teach_year,0,currentItem,maxsize,minsize);
			this.areas=list;
			setItemTextResource(R.id.tempValue);
		}
		@Override
		public View getItemView(int index, View cachedView,
				ViewGroup parent) {
			View view=super.getItemView(index, cachedView, parent);
			return view;
		}
		@Override
		public int getItemsCount() {
			return areas.size();
		}
		@Override
		protected CharSequence getItemText(int index) {
			return areas.get(index).getArea_name();
		}
		public TeacherAreaInfo getArea(int index){
			return areas.get(index);
		}
	}
	
	/**
	 * Receives the chosen province and city names when confirm is clicked.
	 */
	public interface OnCityAddressListener{
		public void onAddressSelected(String province,String city);
	}
}
