// Small working replacement for PickerView's TimePickerView (com.bigkoo.pickerview, not served):
// a bottom dialog with Android's date and/or 24-hour time pickers, as the Type asks. It opens at
// the time given by setTime, keeps the date within the year range, and with setFutureOnly(true)
// offers nothing earlier than the moment it is shown. 确定 reports the chosen moment (seconds 0;
// a date-only picker gives the day's start, a time-only picker the day given by setTime).
package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public enum Type {
        ALL, YEAR_MONTH_DAY, HOURS_MINS
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final PickerDialog dialog;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final Calendar time = Calendar.getInstance();
    private int startYear = 1900;
    private int endYear = 2100;
    private boolean futureOnly;
    private boolean cyclic = true;
    private boolean adjusting;
    private OnTimeSelectListener listener;

    public TimePickerView(Context context, Type type) {
        dialog = new PickerDialog(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTimeSelect(chosen());
                }
            }
        });
        dialog.content.setOrientation(LinearLayout.VERTICAL);
        if (type != Type.HOURS_MINS) {
            datePicker = new DatePicker(context);
            dialog.content.addView(datePicker);
        } else {
            datePicker = null;
        }
        if (type != Type.YEAR_MONTH_DAY) {
            timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    keepFromNow();
                }
            });
            dialog.content.addView(timePicker);
        } else {
            timePicker = null;
        }
    }

    public void setRange(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
    }

    public void setTime(Date date) {
        time.setTime(date == null ? new Date() : date);
    }

    /** Whether the wheels wrap around; Android's pickers here always do. */
    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    /** When true, nothing earlier than the moment the picker is shown can be chosen. */
    public void setFutureOnly(boolean futureOnly) {
        this.futureOnly = futureOnly;
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        if (datePicker != null) {
            Calendar min = Calendar.getInstance();
            min.set(startYear, Calendar.JANUARY, 1, 0, 0, 0);
            Calendar max = Calendar.getInstance();
            max.set(endYear, Calendar.DECEMBER, 31, 23, 59, 59);
            long minMillis = min.getTimeInMillis();
            if (futureOnly) {
                minMillis = Math.max(minMillis, System.currentTimeMillis() - 1000);
            }
            datePicker.setMinDate(Math.min(minMillis, max.getTimeInMillis()));
            datePicker.setMaxDate(max.getTimeInMillis());
            datePicker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH),
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int month, int day) {
                            keepFromNow();
                        }
                    });
        }
        if (timePicker != null) {
            timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(time.get(Calendar.MINUTE));
        }
        keepFromNow();
        dialog.show();
    }

    @SuppressWarnings("deprecation")
    private Date chosen() {
        Calendar result = (Calendar) time.clone();
        if (datePicker != null) {
            result.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0);
        }
        if (timePicker != null) {
            result.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            result.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result.getTime();
    }

    /** With futureOnly, a time before the current minute moves up to it. */
    @SuppressWarnings("deprecation")
    private void keepFromNow() {
        if (!futureOnly || timePicker == null || adjusting) {
            return;
        }
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (chosen().before(now.getTime())) {
            adjusting = true;
            timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
            adjusting = false;
        }
    }
}
