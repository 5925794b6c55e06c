package com.zenvira.whitenoise.library;

import android.content.DialogInterface;

import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Forwards the click to WhiteNoiseEngine$17.confirmDeleteAndIgnore, which stores the setting and
 * then deletes the scene.
 */
public final class DeleteAndIgnoreClickListener implements DialogInterface.OnClickListener {
    public final WhiteNoiseEngine$17 owner;
    public final AppSettings settings;
    public final SoundScene scene;

    public DeleteAndIgnoreClickListener(WhiteNoiseEngine$17 owner, AppSettings settings, SoundScene scene) {
        this.owner = owner;
        this.settings = settings;
        this.scene = scene;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        WhiteNoiseEngine$17.confirmDeleteAndIgnore(this.owner, this.settings, this.scene, dialog, id);
    }
}
