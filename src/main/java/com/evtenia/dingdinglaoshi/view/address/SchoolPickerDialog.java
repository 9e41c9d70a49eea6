/*
 * Picks a school by filtering a wheel with a search field, or takes a name typed into a separate
 * field, and reports it to a SchoolSelectListener. onCreate binds the views and registers a single
 * scroll listener. setSchools then loads the full list, and every text change in the search field
 * rebuilds filteredSchools and resets the wheel to its first row through refreshList. A confirm
 * tap prefers the typed name over the wheel choice and stays open with a toast if neither gives a
 * name.
 */
package com.evtenia.dingdinglaoshi.view.address;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.SchoolInfo;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.wheelview.WheelScrollListener;
import com.evtenia.dingdinglaoshi.view.wheelview.WheelView;
import com.evtenia.dingdinglaoshi.view.wheelview.adapters.WheelArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SchoolPickerDialog extends Dialog
    implements TextWatcher, View.OnClickListener {

  private WheelView wheelView;
  private TextView sureButton;
  private TextView cancelButton;
  private AppCompatEditText searchInput;
  private EditText nameInput;

  /**
   * allSchools is the full set from setSchools. filteredSchools is the subset whose names contain
   * the search key, and it is the list the adapter shows.
   */
  private List<SchoolInfo> allSchools = new ArrayList<>();
  private List<SchoolInfo> filteredSchools = new ArrayList<>();
  private int maxTextSize = 16;
  private int minTextSize = 16;
  private Context context;

  /**
   * Name and position reported on confirm. The wheel, refreshList and a typed name all overwrite
   * them.
   */
  private String selectedName = "";
  private int selectedIndex = 0;

  public SchoolPickerDialog(Context context) {
    super(context, R.style.ShareDialog);
    this.context = context;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  /**
   * Rebuilds the filter from the trimmed search text. It starts from a copy of all schools and
   * removes each whose name lacks the key. An empty key matches every name, because contains of an
   * empty string is true. For example, the key "一中" keeps only names containing that text.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    String key = searchInput.getText().toString().trim();
    filteredSchools.clear();
    filteredSchools.addAll(allSchools);
    for (SchoolInfo item : allSchools) {
      if (item.getName().contains(key)) {
        continue;
      } else {
        filteredSchools.remove(item);
      }
    }
    refreshList();
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  private SchoolSelectListener listener;

  public void setListener(SchoolSelectListener listener) {
    this.listener = listener;
  }

  private SchoolWheelAdapter adapter;

  /**
   * Must run, by showing the dialog, before setSchools, because setSchools touches nameInput bound
   * here.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_school_list);
    nameInput = (EditText) this.findViewById(R.id.et_school_name);
    wheelView = (WheelView) this.findViewById(R.id.stringWheelView);
    sureButton = (TextView) this.findViewById(R.id.btn_myinfo_sure);
    cancelButton = (TextView) this.findViewById(R.id.btn_myinfo_cancel);
    sureButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    searchInput = (AppCompatEditText) this.findViewById(R.id.tv_share_title);
    searchInput.addTextChangedListener(this);
    setCanceledOnTouchOutside(true);
    // Registered once here. It reads the adapter field when scrolling ends, so it follows each
    // adapter that refreshList installs later.
    wheelView.addScrollingListener(new WheelScrollListener() {
      @Override
      public void onScrollingStarted(WheelView wheel) {
      }
      @Override
      public void onScrollingFinished(WheelView wheel) {
        String currentText = (String) adapter.getItemText(wheel.getCurrentItem());
        selectedIndex = wheel.getCurrentItem();
        selectedName = currentText;
      }
    });
    wheelView.setCurrentItem(0);
  }

  /**
   * A non-empty typed name replaces the wheel choice. If a listener is set and the name is still
   * empty, the method returns before dismiss. Without a listener the dialog simply closes.
   */
  @Override public void onClick(View v) {
    if (v == sureButton) {
      String name = nameInput.getText().toString().trim();
      if (TextUtils.isEmpty(name) == false) {
        selectedName = name;
      }

      if (listener != null) {
        if (TextUtils.isEmpty(selectedName)) {
          // keep the dialog open until a school is chosen or typed in
          ToastUtils.showToast("您还未选择或填写任职学校");
          return;
        } else {
          listener.onSelected(selectedName, selectedIndex);
        }

      }
    } else if (v != cancelButton) {
      this.dismiss();
    }

    this.dismiss();
  }

  /**
   * Installs a new adapter over filteredSchools at row 0 and resets the selection to that row's
   * name. If the filter leaves no rows, the name becomes empty. With no schools loaded at all,
   * only the selection is reset and the wheel's current adapter stays in place.
   */
  public void refreshList() {
    if (allSchools.isEmpty()) {
      selectedName = "";
      selectedIndex = 0;
    } else {
      adapter = new SchoolWheelAdapter(context, filteredSchools, 0, maxTextSize, minTextSize);
      wheelView.setVisibleItems(5);
      wheelView.setViewAdapter(adapter);
      if (filteredSchools.size() > 0) {
        selectedName = filteredSchools.get(0).getName();
      } else {
        selectedName = "";
      }

      selectedIndex = 0;

    }
  }

  /**
   * Replaces both lists with copies of the given schools (null counts as none) and clears the
   * typed name. It does not clear the search text, so the wheel shows all loaded schools until the
   * search field next changes.
   */
  public void setSchools(List<SchoolInfo> schools) {
    allSchools.clear();
    filteredSchools.clear();
    if (schools != null) {
      allSchools.addAll(schools);
      filteredSchools.addAll(schools);
    }

    nameInput.setText("");
    refreshList();
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The Context is dropped on detach, while refreshList reads context when it builds an adapter.
    this.context = null;
  }

  public interface SchoolSelectListener {
    void onSelected(String school, int index);
  }

  private class SchoolWheelAdapter extends WheelArrayAdapter {
    List<SchoolInfo> items;

    protected SchoolWheelAdapter(Context context, List<SchoolInfo> items, int currentItem, int maxsize, int minsize) {
      super(context, R.layout.item_teach_year, 0, currentItem, maxsize, minsize);
      this.items = items;
      setItemTextResource(R.id.tempValue);
    }

    @Override public View getItemView(int index, View convertView, ViewGroup parent) {
      View view = super.getItemView(index, convertView, parent);
      return view;
    }

    @Override public int getItemsCount() {
      return this.items.size();
    }

    /**
     * Prefixing the empty string turns a null name into the text "null" instead of passing null to
     * the row view.
     */
    @Override protected CharSequence getItemText(int index) {
      return "" + items.get(index).getName();
    }
  }
}
