/*
 * Sets a TimePicker's minute through setMinute on API 23 and later and through setCurrentMinute on
 * older versions.
 */
package com.zenvira.library.views;

import android.os.Build;
import android.widget.TimePicker;

public abstract class TimePickerUtils {
    public static void setPickerMinute(TimePicker picker, int minute){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.setMinute(minute);
        } else {
            picker.setCurrentMinute(minute);
        }
    }
}
