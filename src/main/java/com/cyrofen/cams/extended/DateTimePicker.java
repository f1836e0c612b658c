/*
 * Shows a dialog with a date picker and a 24-hour time picker, and returns the choice as text in
 * the fixed pattern. The bounds arrive as text and are parsed once in the constructor. They feed
 * both the date picker's day limits and limit, which clamps the starting value and the confirmed
 * value. Options must be set before show, because show reads them while it builds the dialog.
 */
package com.cyrofen.cams.extended;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.cyrofen.cams.R;
import com.cyrofen.cams.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择框，时间格式 "yyyy-MM-dd HH:mm"，选中的时间限定在 [最早时间, 最晚时间] 内
 */
@SuppressWarnings("deprecation")
public class DateTimePicker {

    public interface OnDateSelectedListener {
        void onDateSelected(String dateText);
    }

    private static final String PATTERN = "yyyy-MM-dd HH:mm";

    private Context context;
    private OnDateSelectedListener listener;
    /**
     * Null when the text does not parse; limit and show then skip that bound.
     */
    private Date minDate;
    private Date maxDate;
    // false 时只选到小时，分钟为 00
    private boolean showMinutes;
    private boolean cancelable = true;

    public DateTimePicker(Context context, OnDateSelectedListener listener, String minDateText, String maxDateText) {
        this.context = context;
        this.listener = listener;
        this.minDate = DateUtil.parseDate(minDateText, PATTERN);
        this.maxDate = DateUtil.parseDate(maxDateText, PATTERN);
    }

    public void setShowMinutes(boolean showMinutes) {
        this.showMinutes = showMinutes;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show(String currentText) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_date_time_picker, null);
        final DatePicker datePicker = view.findViewById(R.id.date_picker);
        final TimePicker timePicker = view.findViewById(R.id.time_picker);

        // Starts from now when currentText yields no date, then clamps so the pickers never open
        // outside the bounds.
        Calendar current = Calendar.getInstance();
        Date currentDate = DateUtil.parseDate(currentText, PATTERN);
        if (currentDate != null) {
            current.setTime(currentDate);
        }
        limit(current);

        // These limits only restrict the day. Times on the first or last day stay free, which is
        // why the confirmed value is clamped again.
        if (minDate != null) {
            datePicker.setMinDate(minDate.getTime());
        }
        if (maxDate != null) {
            datePicker.setMaxDate(maxDate.getTime());
        }
        datePicker.updateDate(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(current.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(showMinutes ? current.get(Calendar.MINUTE) : 0);

        new AlertDialog.Builder(context)
                .setTitle(showMinutes ? "选择日期时间" : "选择日期和小时")
                .setView(view)
                .setCancelable(cancelable)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar selected = Calendar.getInstance();
                        // clear zeroes the seconds and milliseconds, so the value compares exactly
                        // against bounds parsed from minute-precision text.
                        selected.clear();
                        selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), showMinutes ? timePicker.getCurrentMinute() : 0);
                        // If the earliest time is 09:30 and the user confirms 09:00 on that day,
                        // the result becomes 09:30. So even with minutes hidden, the output can
                        // carry non-zero minutes.
                        limit(selected);
                        listener.onDateSelected(DateUtil.format(selected.getTimeInMillis(), PATTERN));
                    }
                })
                .show();
    }

    /**
     * 早于最早时间取最早时间，晚于最晚时间取最晚时间
     */
    private void limit(Calendar calendar) {
        if (minDate != null && calendar.getTime().before(minDate)) {
            calendar.setTime(minDate);
        }
        if (maxDate != null && calendar.getTime().after(maxDate)) {
            calendar.setTime(maxDate);
        }
    }
}
