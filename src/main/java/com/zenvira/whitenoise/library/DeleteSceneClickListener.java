package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Dialog button handler that forwards the click, with the scene captured at creation, to
 * DeleteSceneUsageCallback.confirmDelete.
 */
public final class DeleteSceneClickListener implements DialogInterface.OnClickListener {
    public final DeleteSceneUsageCallback owner;
    public final SoundScene scene;

    public DeleteSceneClickListener(DeleteSceneUsageCallback owner, SoundScene scene) {
        this.owner = owner;
        this.scene = scene;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        DeleteSceneUsageCallback.confirmDelete(this.owner, this.scene, dialog, id);
    }
}
