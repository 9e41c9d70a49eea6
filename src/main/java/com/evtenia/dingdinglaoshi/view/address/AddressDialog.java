/*
 * Shows a three-wheel picker for province, city and district, with data from AreaCodeDao, and
 * reports the chosen names to an OnAddressSelectedListener. onCreate loads the provinces, then the
 * cities of the first province, then the districts of the first city, and gives each list its own
 * wheel adapter. If any level comes back empty, it shows a toast and closes the dialog. When a
 * wheel stops scrolling, its selection field is updated and every lower level is reloaded and
 * reset to its first entry. The scroll listeners write the selected* fields, and the confirm click
 * reads them.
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

public class AddressDialog extends Dialog implements android.view.View.OnClickListener{
	private WheelView provinceWheel;
	private WheelView cityWheel;
	private WheelView districtWheel;
	private ProvinceCityAdapter provinceAdapter;
	private ProvinceCityAdapter cityAdapter;
	private ProvinceCityAdapter districtAdapter;
	/**
	 * These lists are handed to the adapters by reference, so a refresh clears and refills the
	 * same list object rather than replacing it.
	 */
	private ArrayList<TeacherAreaInfo> provinces=new ArrayList<TeacherAreaInfo>();
	private ArrayList<TeacherAreaInfo> cities=new ArrayList<TeacherAreaInfo>();
	private ArrayList<TeacherAreaInfo> districts=new ArrayList<TeacherAreaInfo>();
	/**
	 * Passed to each adapter as its max and min size arguments; the number of rows shown is set
	 * separately with setVisibleItems(5).
	 */
	private int visibleItems=16;
	private int minSize=16;
	private Context context;
	/**
	 * Current choice at each level; set to the first entry on load and on every refresh, and city
	 * or district become null when their refreshed list is empty.
	 */
	private TeacherAreaInfo selectedProvince;
	private TeacherAreaInfo selectedCity;
	private TeacherAreaInfo selectedDistrict;
	private AreaCodeDao dataManager;
	private View provinceContainer;
	private View provinceContainerChild;
	private TextView sureButton;
	private TextView cancelButton;
	private OnAddressSelectedListener listener;
	public AddressDialog(Context context) {
		super(context,R.style.ShareDialog);
		this.context=context;
		dataManager=AreaCodeDao.getInstance();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_city_list);
		provinceWheel=(WheelView) findViewById(R.id.wv_address_province);
		cityWheel=(WheelView) findViewById(R.id.wv_address_city);
		districtWheel=(WheelView) findViewById(R.id.wv_address_district);
		provinceContainer=findViewById(R.id.ly_myinfo_changeaddress);
		provinceContainerChild=findViewById(R.id.ly_myinfo_changeaddress_child);
		sureButton=(TextView) findViewById(R.id.btn_myinfo_sure);
		cancelButton=(TextView) findViewById(R.id.btn_myinfo_cancel);
		provinceContainer.setOnClickListener(this);
		provinceContainerChild.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// A null result is treated like an empty one: nothing is added and the empty check below
		// closes the dialog.
		List<TeacherAreaInfo> provincesName=dataManager.getProvinces();
		if(provincesName!=null){
			provinces.addAll(provincesName);
		}
		if(provinces.isEmpty()){
			ToastUtils.showToast("初始化省份信息失败");
			// Returning here leaves the later wheels without adapters and attaches no scroll
			// listeners.
			dismiss();
			return ;
		}
		selectedProvince=provinces.get(0);
		// The index resolves to 0 here, because selectedProvince was just taken from row 0.
		provinceAdapter=new ProvinceCityAdapter(context,provinces,indexOfProvince(selectedProvince),visibleItems,minSize);
		provinceWheel.setVisibleItems(5);
		provinceWheel.setViewAdapter(provinceAdapter);
		provinceWheel.setCurrentItem(indexOfProvince(selectedProvince));
		
		List<TeacherAreaInfo> citys=dataManager.getCities(selectedProvince.getArea_id());
		if(citys!=null){
			cities.addAll(citys);
		}
		if(cities.isEmpty()){
			ToastUtils.showToast("初始化城市信息失败");
			dismiss();
			return ;
		}
		selectedCity=cities.get(0);
		cityAdapter=new ProvinceCityAdapter(context, cities,indexOfCity(selectedCity), visibleItems, minSize);
		cityWheel.setVisibleItems(5);
		cityWheel.setViewAdapter(cityAdapter);
		cityWheel.setCurrentItem(indexOfCity(selectedCity));
		
		// This local list hides the districts field, hence the this. prefix on the field below.
		List<TeacherAreaInfo> districts=dataManager.getDistricts(selectedCity.getArea_id());
		if(districts!=null){
			this.districts.addAll(districts);
		}
		if(this.districts.isEmpty()){
			ToastUtils.showToast("初始化地区信息失败");
			dismiss();
			return ;
		}
		selectedDistrict=this.districts.get(0);
		districtAdapter=new ProvinceCityAdapter(context, this.districts,indexOfDistrict(selectedDistrict), visibleItems, minSize);
		districtWheel.setVisibleItems(5);
		districtWheel.setViewAdapter(districtAdapter);
		districtWheel.setCurrentItem(indexOfDistrict(selectedDistrict));
		
		// A province change must reload cities before districts, since refreshDistricts looks up
		// districts by the freshly reset selectedCity.
		provinceWheel.addScrollingListener(new WheelScrollListener() {			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				selectedProvince=provinceAdapter.getArea(wheel.getCurrentItem());
				refreshCities();
				refreshDistricts();
			}			
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}
		});
		
		cityWheel.addScrollingListener(new WheelScrollListener() {
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Only districts depend on the city, so the province wheel is left as it is.
				selectedCity=cityAdapter.getArea(wheel.getCurrentItem());
				refreshDistricts();
			}
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}
		});
		districtWheel.addScrollingListener(new WheelScrollListener() {
			@Override
			public void onScrollingFinished(WheelView wheel) {
				selectedDistrict=districtAdapter.getArea(wheel.getCurrentItem());
			}
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
				
			}
		});
	}
	
	/**
	 * Rebuilds the city wheel for selectedProvince: it clears and refills cities, resets
	 * selectedCity to the first entry (or null if the DAO returned null or nothing) and installs a
	 * new adapter scrolled to row 0.
	 */
	private void refreshCities() {
		cities.clear();
		List<TeacherAreaInfo> citys=dataManager.getCities(selectedProvince.getArea_id());
		if(citys!=null){
			cities.addAll(citys);
		}
		selectedCity=null;
		if(!cities.isEmpty()){
			selectedCity=cities.get(0);
		}
		cityAdapter=new ProvinceCityAdapter(context, cities, 0, visibleItems, minSize);
		cityWheel.setVisibleItems(5);
		cityWheel.setViewAdapter(cityAdapter);
		cityWheel.setCurrentItem(0);
	}
	

	private void refreshDistricts() {
		this.districts.clear();
		// With no selected city the lookup is skipped, so the district wheel ends up empty and
		// selectedDistrict null.
		List<TeacherAreaInfo> dis=selectedCity==null?null:dataManager.getDistricts(selectedCity.getArea_id());
		if(dis!=null){
			this.districts.addAll(dis);
		}
		selectedDistrict=null;
		if(!districts.isEmpty()){
			selectedDistrict=districts.get(0);
		}
		districtAdapter=new ProvinceCityAdapter(context, this.districts, 0, visibleItems, minSize);
		districtWheel.setVisibleItems(5);
		districtWheel.setViewAdapter(districtAdapter);
		districtWheel.setCurrentItem(0);
	}

	public void setOnAddressListener(OnAddressSelectedListener listener){
		this.listener=listener;
	}
	
	@Override
	public void onClick(View v) {
		// City and district can be null after a refresh found no entries; empty strings are sent
		// in their place.
		if(v==sureButton){
			if(listener!=null){
				listener.onAddressSelected(selectedProvince.getArea_name(),selectedCity==null?"":selectedCity.getArea_name(),selectedDistrict==null?"":selectedDistrict.getArea_name());
			}
		}else if(v==cancelButton){
		
		}else if(v==provinceContainerChild){
			// clicks inside the content area keep the dialog open
			return;
		}else{
			// A click on the outer container, around the content area, closes the dialog.
			dismiss();
		}
		// Confirm and cancel both reach this line, so both close the dialog; cancel just skips the
		// callback.
		dismiss();
	}
	
	/**
	 * List.indexOf matches by equals; an area missing from the list maps to row 0 instead of -1,
	 * so the wheel gets a valid index whenever the list is non-empty.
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
	
	
	private int indexOfDistrict(TeacherAreaInfo district) {
		int index=districts.indexOf(district);
		if(index<0){
			index=0;
		}
		return index;
	}


	/**
	 * Wheel adapter that shows each area's name in the tempValue view of the item_teach_year
	 * layout; it reads the list it was given directly, so its count and texts follow later changes
	 * to that list.
	 */
	private class ProvinceCityAdapter extends WheelArrayAdapter {
		ArrayList<TeacherAreaInfo> areas;
		protected ProvinceCityAdapter(Context context,ArrayList<TeacherAreaInfo> list,int currentItem,int maxsize,int minsize) {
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
		/**
		 * Gives the area at a wheel row; the scroll listeners use it to update the selection.
		 */
		public TeacherAreaInfo getArea(int index){
			return areas.get(index);
		}
	}
	/**
	 * Receives the names of the chosen province, city and district when confirm is clicked.
	 */
	public interface OnAddressSelectedListener{
		public void onAddressSelected(String province,String city,String area);
	}
}
