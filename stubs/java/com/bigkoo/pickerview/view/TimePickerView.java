// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView 4.1.x), which no registry here serves.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker in a dialog, built from the platform's DatePicker; the picked day comes back at 0:00, kept within
 * the range.
 */
public class TimePickerView {
    private Dialog dialog;
    private LinearLayout containerLayout;
    private DatePicker datePicker;
    private OnTimeSelectListener selectListener;
    private OnTimeSelectChangeListener changeListener;
    private Calendar startDate;
    private Calendar endDate;
    private View clickView;
    private boolean settingDate;

    public TimePickerView(Context context, OnTimeSelectListener selectListener,
                          OnTimeSelectChangeListener changeListener, Calendar startDate, Calendar endDate) {
        this.selectListener = selectListener;
        this.changeListener = changeListener;
        this.startDate = startDate;
        this.endDate = endDate;

        containerLayout = new LinearLayout(context);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setBackgroundColor(Color.WHITE);

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelBtn = new Button(context);
        cancelBtn.setText("取消");
        Button submitBtn = new Button(context);
        submitBtn.setText("确定");
        buttonBar.addView(cancelBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonBar.addView(submitBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        containerLayout.addView(buttonBar);

        Calendar now = Calendar.getInstance();
        // The real Android-PickerView draws its own wheel views; this stub uses the platform
        // DatePicker instead, so no hour, minute or second can ever be picked.
        datePicker = new DatePicker(context);
        if (startDate != null) {
            datePicker.setMinDate(startDate.getTimeInMillis());
        }
        if (endDate != null) {
            datePicker.setMaxDate(endDate.getTimeInMillis());
        }
        datePicker.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        notifyChanged();
                    }
                });
        containerLayout.addView(datePicker);

        FrameLayout rootLayout = new FrameLayout(context);
        rootLayout.addView(containerLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootLayout);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TimePickerView.this.selectListener != null) {
                    TimePickerView.this.selectListener.onTimeSelect(getSelectedDate(), clickView);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The view is handed back to onTimeSelect.
     */
    public void show(View v) {
        clickView = v;
        dialog.show();
    }

    public void setDate(Calendar date) {
        settingDate = true;
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        settingDate = false;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public ViewGroup getDialogContainerLayout() {
        return containerLayout;
    }

    private void notifyChanged() {
        if (!settingDate && changeListener != null) {
            changeListener.onTimeSelectChanged(getSelectedDate());
        }
    }

    private Date getSelectedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (startDate != null && calendar.before(startDate)) {
            return startDate.getTime();
        }
        if (endDate != null && calendar.after(endDate)) {
            return endDate.getTime();
        }
        return calendar.getTime();
    }
}
