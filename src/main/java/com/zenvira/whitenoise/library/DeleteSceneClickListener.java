package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Dialog button handler that forwards the click, with the scene captured at creation, to
 * WhiteNoiseEngine$17.confirmDelete.
 */
public final class DeleteSceneClickListener implements DialogInterface.OnClickListener {
    public final WhiteNoiseEngine$17 owner;
    public final SoundScene scene;

    public DeleteSceneClickListener(WhiteNoiseEngine$17 owner, SoundScene scene) {
        this.owner = owner;
        this.scene = scene;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        WhiteNoiseEngine$17.confirmDelete(this.owner, this.scene, dialog, id);
    }
}
