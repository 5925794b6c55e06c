/*
 * Captures the owning callback, the settings and the scene when the delete-confirmation dialog is
 * built, because a dialog click supplies only the dialog and the button id.
 */
package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Forwards the click to DeleteSceneUsageCallback.confirmDeleteAndIgnore, which stores the setting and
 * then deletes the scene.
 */
public final class DeleteAndIgnoreClickListener implements DialogInterface.OnClickListener {
    public final DeleteSceneUsageCallback owner;
    public final AppSettings settings;
    public final SoundScene scene;

    public DeleteAndIgnoreClickListener(DeleteSceneUsageCallback owner, AppSettings settings, SoundScene scene) {
        this.owner = owner;
        this.settings = settings;
        this.scene = scene;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // The dialog and id are passed along but confirmDeleteAndIgnore does not use them; the
        // scene captured here is the one deleted.
        DeleteSceneUsageCallback.confirmDeleteAndIgnore(this.owner, this.settings, this.scene, dialog, id);
    }
}
