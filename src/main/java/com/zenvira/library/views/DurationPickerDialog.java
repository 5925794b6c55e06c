package com.zenvira.library.views;

import android.app.TimePickerDialog;
import android.content.Context;

import com.zenvira.library.AppResources;

/**
 * A TimePickerDialog used to pick a duration: hours and minutes are turned on wheels rather than
 * on a clock face, and the listener gets the hours and minutes of the duration.
 */
public class DurationPickerDialog extends TimePickerDialog {

    public DurationPickerDialog(Context context, OnTimeSetListener listener, int hours, int minutes, boolean is24HourView) {
        super(context, AppResources.style.durationPickerDialog, listener, hours, minutes, is24HourView);
    }
}
