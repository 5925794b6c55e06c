/*
 * First step of loading a scene for SoundDetailsDialog. It takes the first row of the scene query
 * as the dialog's scene and then starts the missing-sounds query; an empty result instead shows a
 * not-found toast and closes the dialog.
 */
package details;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.List;

import app.res.PanelIds;

class SceneLoadCallback extends WhiteNoiseDBAsync.DatabaseResultsCallback {

    final SoundDetailsDialog dialog;
    final WhiteNoiseDBAsync async;

    SceneLoadCallback(SoundDetailsDialog inDialog, WhiteNoiseDBAsync inAsync) {
        dialog = inDialog;
        async = inAsync;
    }

    @Override
    public void onCompleted(List objects) {
        super.onCompleted(objects);
        dialog.scene = objects.size() > 0 ? (SoundScene)objects.get( 0 ) : null;
        if (dialog.scene == null) {
            Utils.showShortToast( dialog.getActivity(), dialog.getString( PanelIds.idPanelNotFound ) );
            // Clearing the flag ends the loading state before the dialog is closed.
            dialog.dataLoaded = false;
            dialog.dismiss();
        } else {
            async.getMissingSounds( dialog.scene, new MissingSoundsCallback( this ) );
        }
    }
}
