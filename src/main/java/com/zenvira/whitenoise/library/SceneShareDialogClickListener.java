/*
 * A dialog click listener that stores a context and a sound scene. On any click, it forwards both,
 * with the dialog and the pressed button index, to WhiteNoiseShare.shareSceneToMarketFromDialog
 * for that specific scene.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.DialogInterface;

import com.zenvira.whitenoise.library.database.model.SoundScene;

public final class SceneShareDialogClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final SoundScene scene;

    public SceneShareDialogClickListener(Context context, SoundScene soundScene) {
        this.context = context;
        this.scene = soundScene;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WhiteNoiseShare.shareSceneToMarketFromDialog(this.context, this.scene, dialog, which);
    }
}
