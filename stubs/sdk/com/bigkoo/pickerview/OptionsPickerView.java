// Small working replacement for PickerView's OptionsPickerView (com.bigkoo.pickerview, not
// served): a bottom dialog with one wheel of the given items; 确定 reports the chosen index.
package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.ArrayList;

public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final PickerDialog dialog;
    private final NumberPicker wheel;
    private ArrayList<T> items = new ArrayList<>();
    private OnOptionsSelectListener listener;
    private boolean cyclic = true;

    public OptionsPickerView(Context context) {
        dialog = new PickerDialog(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null && !items.isEmpty()) {
                    listener.onOptionsSelect(wheel.getValue(), 0, 0);
                }
            }
        });
        wheel = new NumberPicker(context);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dialog.content.addView(wheel);
    }

    public void setPicker(ArrayList<T> options) {
        items = options == null ? new ArrayList<T>() : options;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The list may have changed since setPicker (callers fill it later), so the wheel is
        // rebuilt from it each time.
        String[] labels = new String[Math.max(1, items.size())];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        if (items.isEmpty()) {
            labels[0] = "";
        }
        int selected = Math.min(wheel.getValue(), labels.length - 1);
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setValue(selected);
        wheel.setWrapSelectorWheel(cyclic);
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
