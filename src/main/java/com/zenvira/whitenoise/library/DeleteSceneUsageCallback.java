/*
 * Decides how to delete a scene once an asynchronous database query returns a count. Small counts
 * delete at once, while larger ones ask the user first through an alert dialog. The dialog's two
 * button listeners call back into the static confirm methods here, and both of those methods end
 * in WhiteNoiseEngine.performDeleteScene. The ignore variant first stores a settings flag.
 */
package com.zenvira.whitenoise.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvira.library.helpers.AppContext;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.localization.Localization;
import com.zenvira.whitenoise.pro.R;

class DeleteSceneUsageCallback extends WhiteNoiseDBAsync.DatabaseResultCallback<Long> {

    final WhiteNoiseEngine engine;
    final SoundScene scene;
    final AppSettings settings;

    DeleteSceneUsageCallback(WhiteNoiseEngine engine, SoundScene scene, AppSettings settings) {
        this.engine = engine;
        this.scene = scene;
        this.settings = settings;
    }

    public static void confirmDelete(DeleteSceneUsageCallback owner, SoundScene scene, DialogInterface dialog, int id) {
        WhiteNoiseEngine.performDeleteScene(owner.engine, scene);
    }

    public static void confirmDeleteAndIgnore(DeleteSceneUsageCallback owner, AppSettings settings, SoundScene scene, DialogInterface dialog, int id) {
        // The flag is written before the delete runs.
        settings.setBooleanForKey("engine_ignore_delete_confirm", true);
        WhiteNoiseEngine.performDeleteScene(owner.engine, scene);
    }

    @Override
    public void onCompleted(Long result) {
        // A result of 0 or 1 deletes immediately with no dialog, and a result of 2 or more goes on
        // to the confirmation dialog.
        if (result.longValue() <= 1) {
            WhiteNoiseEngine.performDeleteScene(this.engine, this.scene);
            return;
        }

        Activity activity = AppContext.getTopActivity();
        // With no top activity, no dialog is shown and the scene is left undeleted.
        if (activity != null) {
            String msgF = Localization.str("delete_confirm", "%1$s is being used in a playlist. Are you sure you want to delete?");
            if (this.scene.isMix()) {
                msgF = Localization.str("delete_confirm_playlist", "%1$s is being used in a playlist. Are you sure you want to delete?");
            }
            // The scene's localized name fills the %1$s slot of whichever message was chosen.
            String message = String.format(msgF, new Object[] { this.scene.localizedName() });

            // Cancel has no listener, so choosing it deletes nothing.
            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.delete, new DeleteSceneClickListener(this, this.scene)).setNegativeButton(R.string.delete_and_ignore, new DeleteAndIgnoreClickListener(this, this.settings, this.scene)).setNeutralButton(R.string.cancel, null).create().show();
        }
    }
}
