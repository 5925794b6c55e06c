/*
 * Second step of the scene load chain. It records how many missing sounds the database reported
 * for the scene and how many imports could supply them. It then asks for the scene's stats and
 * hands on to StatsLoadCallback.
 */
package details;

import com.google.gson.JsonObject;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;

import java.util.List;

class MissingSoundsCallback extends WhiteNoiseDBAsync.DatabaseResultsCallback {

    final SceneLoadCallback sceneLoad;

    MissingSoundsCallback(SceneLoadCallback inSceneLoad) {
        sceneLoad = inSceneLoad;
    }

    @Override
    public void onCompleted(List objects) {
        sceneLoad.dialog.sceneCount = objects.size();
        List<JsonObject> imports = SoundInfoUtils.findImportsForMissingSounds( sceneLoad.dialog.getContext(), sceneLoad.dialog.scene );
        sceneLoad.dialog.missingImportCount = imports.size();
        // Passing this callback lets the stats step reach the dialog through sceneLoad.
        sceneLoad.async.getStatsById( sceneLoad.dialog.scene.uid, new StatsLoadCallback( this ) );
    }
}
