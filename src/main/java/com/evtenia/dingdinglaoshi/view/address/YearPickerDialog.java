/*
 * Picks a number of years from a generated wheel of entries and reports the chosen text and index
 * to a YearSelectListener. The dialog must be shown first so that onCreate binds the views.
 * showYear then builds the entries, seeds selectedYear and selectedIndex, and registers a scroll
 * listener that keeps them in step with the wheel. A confirm tap reports them, and a tap on either
 * button closes the dialog.
 */
package com.evtenia.dingdinglaoshi.view.address;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.view.wheelview.WheelScrollListener;
import com.evtenia.dingdinglaoshi.view.wheelview.WheelView;
import com.evtenia.dingdinglaoshi.view.wheelview.adapters.WheelArrayAdapter;

import java.util.ArrayList;

public class YearPickerDialog extends Dialog
    implements View.OnClickListener{

  private WheelView wheelView;
  private TextView sureButton;
  private TextView cancelButton;
  private TextView titleView;
  private ArrayList<String> items = new ArrayList<String>();
  private int maxTextSize = 16;
  private int minTextSize = 16;
  private Context context;

  /**
   * Empty and 0 until showYear seeds it from the given index.
   */
  private String selectedYear = "";
  private int selectedIndex = 0;

  public YearPickerDialog(Context context) {
    super(context, R.style.ShareDialog);
    this.context = context;
  }

  private YearSelectListener listener;

  public void setListener(YearSelectListener listener) {
    this.listener = listener;
  }

  private YearWheelAdapter adapter;

  /**
   * Binds the views that showYear dereferences, so show must come first.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_teacher_years);
    wheelView = (WheelView) this.findViewById(R.id.stringWheelView);
    sureButton = (TextView) this.findViewById(R.id.btn_myinfo_sure);
    cancelButton = (TextView) this.findViewById(R.id.btn_myinfo_cancel);
    sureButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    titleView = (TextView) this.findViewById(R.id.tv_share_title);
    setCanceledOnTouchOutside(true);
  }

  /**
   * The confirm button reports the current year and index if a listener is set. Every click then
   * dismisses.
   */
  @Override public void onClick(View v) {
    if (v == sureButton) {
      if (listener != null) {
        listener.onSelected(selectedYear, selectedIndex);
      }
    } else if (v != cancelButton) {
      this.dismiss();
    }

    this.dismiss();
  }

  /**
   * item must be between 0 and 98, since there are 99 entries and items.get(item) throws
   * otherwise.
   */
  public void showYear(int item){
    titleView.setText("请选择年限");
    items.clear();
    // Builds 99 entries from "1年" to "99年", so index n maps to n+1 years. For example, index 4 is
    // "5年".
    for (int i = 1; i < 100; i++) {
      items.add(i+"年");
    }
    adapter = new YearWheelAdapter(context, items, item, maxTextSize, minTextSize);
    wheelView.setVisibleItems(5);
    wheelView.setViewAdapter(adapter);
    selectedYear = items.get(item);
    selectedIndex = item;
    wheelView.addScrollingListener(new WheelScrollListener() {
      @Override
      public void onScrollingStarted(WheelView wheel) {
      }
      @Override
      public void onScrollingFinished(WheelView wheel) {
        // Reads the adapter field when scrolling ends, so it follows the adapter built by the
        // latest showYear.
        String currentText = (String) adapter.getItemText(wheel.getCurrentItem());
        selectedIndex = wheel.getCurrentItem();
        selectedYear = currentText;
      }
    });
    // Goes through selectItem, which skips the call when wheelView is null. Here wheelView has
    // already been used above, so it is set.
    selectItem(item);
  }

  /**
   * Can also be called from outside to move the wheel. It does nothing before onCreate. It does
   * not itself update selectedYear, which the scroll listener sets when scrolling finishes.
   */
  public void selectItem(int item){
    if(wheelView !=null){
      wheelView.setCurrentItem(item);
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Clears the Context on detach. showYear passes context to the adapter, so it belongs before
    // this point.
    this.context = null;
  }

  public interface YearSelectListener {
    void onSelected(String year, int index);
  }

  /**
   * Row count is the list size, and each row shows that index's string in the tempValue view of
   * item_teach_year.
   */
  private class YearWheelAdapter extends WheelArrayAdapter {
    ArrayList<String> items;
    protected YearWheelAdapter(Context context, ArrayList<String> items, int currentItem, int maxsize, int minsize) {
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

    @Override protected CharSequence getItemText(int index) {
      return ""+ items.get(index);
    }
  }
}
