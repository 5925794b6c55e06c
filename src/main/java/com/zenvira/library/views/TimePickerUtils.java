package com.zenvira.library.views;

import android.widget.TimePicker;

public abstract class TimePickerUtils {
    /**
     * TimePicker.setMinute exists from API level 23 onward.
     */
    public static void setPickerMinute(TimePicker picker, int minute){
        picker.setMinute(minute);
    }
}
