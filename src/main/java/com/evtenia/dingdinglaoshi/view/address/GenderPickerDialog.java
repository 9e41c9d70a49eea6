/*
 * Shows a wheel picker filled from the person_gender string array and reports the chosen entry to
 * a GenderSelectListener. The dialog must be shown first so that onCreate binds the views. After
 * that, showGender fills the wheel, seeds the selection from the given index and registers a
 * scroll listener that rewrites selectedText and selectedIndex each time scrolling stops. A
 * confirm tap hands those two values to the listener, and a tap on either button closes the
 * dialog.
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

public class GenderPickerDialog extends Dialog
    implements View.OnClickListener{

  private WheelView wheelView;
  private TextView sureButton;
  private TextView cancelButton;
  private TextView titleView;
  /**
   * Backing list for the wheel. The adapter keeps this same list object, so clearing and refilling
   * it in showGender changes what the adapter reads.
   */
  private ArrayList<String> items = new ArrayList<String>();
  private int maxTextSize = 16;
  private int minTextSize = 16;
  private Context context;

  /**
   * Last settled selection. It stays empty and 0 until showGender seeds it, and a confirm tap
   * before that reports these defaults.
   */
  private String selectedText = "";
  private int selectedIndex = 0;

  public GenderPickerDialog(Context context) {
    super(context, R.style.ShareDialog);
    this.context = context;
  }

  private GenderSelectListener listener;

  public void setListener(GenderSelectListener listener) {
    this.listener = listener;
  }

  private GenderWheelAdapter adapter;

  /**
   * Runs when the dialog is first shown. showGender dereferences titleView and wheelView bound
   * here, so it must be called only after show.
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
   * A confirm tap delivers the settled selection first, and every path ends in dismiss.
   */
  @Override public void onClick(View v) {
    if (v == sureButton) {
      if (listener != null) {
        listener.onSelected(selectedText, selectedIndex);
      }
    } else if (v != cancelButton) {
      this.dismiss();
    }

    this.dismiss();
  }

  /**
   * item must be a valid index into the gender array, because items.get(item) throws otherwise.
   */
  public void showGender(int item){
    titleView.setText("请选择性别");
    items.clear();
    String []period = context.getResources().getStringArray(R.array.person_gender);
    for (int i = 0; i < period.length; i++) {
      items.add(period[i]);
    }
    adapter = new GenderWheelAdapter(context, items, item, maxTextSize, minTextSize);
    wheelView.setVisibleItems(5);
    wheelView.setViewAdapter(adapter);
    selectedText = items.get(item);
    selectedIndex = item;
    wheelView.addScrollingListener(new WheelScrollListener() {
      @Override
      public void onScrollingStarted(WheelView wheel) {
      }
      @Override
      public void onScrollingFinished(WheelView wheel) {
        // Reads the adapter field at the moment scrolling ends, so it uses whichever adapter
        // showGender installed last.
        String currentText = (String) adapter.getItemText(wheel.getCurrentItem());
        selectedIndex = wheel.getCurrentItem();
        selectedText = currentText;
      }
    });
    // Moves the wheel to the seeded index so that the wheel position and selectedIndex agree
    // before any scroll.
    wheelView.setCurrentItem(item);
  }

  /**
   * The null check makes this a no-op before onCreate has bound the wheel.
   */
  public void selectItem(int item){
    if(wheelView !=null){
      wheelView.setCurrentItem(item);
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Drops the Context reference on detach. showGender reads context, so it belongs before this
    // point.
    this.context = null;
  }

  public interface GenderSelectListener {
    void onSelected(String gender, int index);
  }

  /**
   * Feeds the string list to the wheel. The row count is the list size, and each row shows the
   * string at its index in the tempValue view of item_teach_year.
   */
  private class GenderWheelAdapter extends WheelArrayAdapter {
    ArrayList<String> items;
    protected GenderWheelAdapter(Context context, ArrayList<String> items, int currentItem, int maxsize, int minsize) {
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
