/*
 * A dialog click listener that stores an activity, a sound scene and a file when it is built. On
 * any click, it passes all three, with the dialog and the button index, to
 * WhiteNoiseShare.sendEmailFromDialog, so the file chosen beforehand is the one used.
 */
package com.zenvira.whitenoise.library;

import android.app.Activity;
import android.content.DialogInterface;

import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.io.File;

public final class SceneFileDialogClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final SoundScene scene;
    public final File file;

    public SceneFileDialogClickListener(Activity activity, SoundScene soundScene, File file) {
        this.activity = activity;
        this.scene = soundScene;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WhiteNoiseShare.sendEmailFromDialog(this.activity, this.scene, this.file, dialog, which);
    }
}
