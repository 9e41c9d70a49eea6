/*
 * Lets the user pick one Knowledge from a list supplied at construction and hands the object
 * itself, not just its text, to a KnowledgeSelectListener. Once the dialog is shown and onCreate
 * has bound the views, showKnowledge locates the preselected entry, builds the adapter and seeds
 * selectedKnowledge and selectedIndex. A scroll listener then replaces both each time scrolling
 * stops. A confirm tap reports them, and a tap on either button closes the dialog.
 */
package com.evtenia.dingdinglaoshi.view.address;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.Knowledge;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.wheelview.WheelScrollListener;
import com.evtenia.dingdinglaoshi.view.wheelview.WheelView;
import com.evtenia.dingdinglaoshi.view.wheelview.adapters.WheelArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class KnowledgePickerDialog extends Dialog
    implements View.OnClickListener{

  private WheelView wheelView;
  private TextView sureButton;
  private TextView cancelButton;
  private TextView titleView;
  private List<Knowledge> items = new ArrayList<Knowledge>();
  private int maxTextSize = 16;
  private int minTextSize = 16;
  private Context context;

  /**
   * Stays null until showKnowledge runs on a non-empty list. A confirm tap before then reports
   * null with index 0.
   */
  private Knowledge selectedKnowledge;
  private int selectedIndex = 0;

  /**
   * Stores the caller's list itself, so later changes the caller makes to it are seen by the
   * wheel. A null list becomes an empty list, so the later isEmpty and indexOf calls need no null
   * check.
   */
  public KnowledgePickerDialog(Context context, List<Knowledge> items){
    super(context, R.style.ShareDialog);
    this.context = context;
    this.items = items;
    if(this.items == null){
      this.items = new ArrayList<>();
    }
  }

  private KnowledgeSelectListener listener;

  public void setListener(KnowledgeSelectListener listener) {
    this.listener = listener;
  }

  private KnowledgeWheelAdapter adapter;

  /**
   * Binds the views that showKnowledge uses, so the dialog must be shown before showKnowledge is
   * called.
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
   * For the confirm button the listener gets the Knowledge object and its index. Any click then
   * closes the dialog.
   */
  @Override public void onClick(View v) {
    if (v == sureButton) {
      if (listener != null) {
        listener.onSelected(selectedKnowledge, selectedIndex);
      }
    } else if (v != cancelButton) {
      this.dismiss();
    }

    this.dismiss();
  }

  /**
   * With an empty list it only sets the title and shows a toast. No adapter is installed, and the
   * selection keeps its earlier value.
   */
  public void showKnowledge(Knowledge item, int region){
    titleView.setText("请选择知识点");
    if(items.isEmpty()){
      ToastUtils.showToast("暂无可选知识点");
      return;
    }
    // indexOf matches by Knowledge.equals. When the item is missing or null the result is -1,
    // which falls back to the first entry, so the wheel always starts on a valid row.
    int i = items.indexOf(item);
    if(i<0){
      i =0;
    }
    adapter = new KnowledgeWheelAdapter(context, items, i, maxTextSize, minTextSize);
    wheelView.setVisibleItems(5);
    wheelView.setViewAdapter(adapter);
    selectedKnowledge = items.get(i);
    selectedIndex = i;
    wheelView.addScrollingListener(new WheelScrollListener() {
      @Override
      public void onScrollingStarted(WheelView wheel) {
      }
      @Override
      public void onScrollingFinished(WheelView wheel) {
        // Fetches the whole object through the adapter, so the listener gets the Knowledge rather
        // than its display text.
        Knowledge currentText = adapter.getItem(wheel.getCurrentItem());
        selectedIndex = wheel.getCurrentItem();
        selectedKnowledge = currentText;
      }
    });
    // Aligns the wheel with the index computed above.
    wheelView.setCurrentItem(i);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The Context is cleared on detach, and showKnowledge reads it, so it must run while the
    // dialog is attached.
    this.context = null;
  }

  public interface KnowledgeSelectListener {
    void onSelected(Knowledge knowledge, int index);
  }

  private class KnowledgeWheelAdapter extends WheelArrayAdapter {
    List<Knowledge> items;
    protected KnowledgeWheelAdapter(Context context, List<Knowledge> items, int currentItem, int maxsize, int minsize) {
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
     * Shows each entry's getKnowledge() text in the tempValue view of item_teach_year.
     */
    @Override protected CharSequence getItemText(int index) {
      return items.get(index).getKnowledge();
    }

    /**
     * Gives typed access to the backing Knowledge at an index, which the scroll listener uses to
     * obtain the object.
     */
    public Knowledge getItem(int index){
      return items.get(index);
    }
  }
}
