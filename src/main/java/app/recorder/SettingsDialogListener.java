/*
 * Dialog click listener that holds an AppSettings instance and passes it, with the dialog and
 * button, to RecordingFragment.onDisableDndWarning on each click.
 */
package app.recorder;

import android.content.DialogInterface;

import com.zenvira.whitenoise.library.AppSettings;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final AppSettings settings;

    public SettingsDialogListener(AppSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RecordingFragment.onDisableDndWarning(settings, dialog, which);
    }
}
