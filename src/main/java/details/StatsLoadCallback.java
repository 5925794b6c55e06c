/*
 * Last step of the scene load chain. It stores the first stats row on the dialog, or null when
 * there is none, clears the loading flag, and lets the dialog build its views if they exist.
 */
package details;

import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;

import java.util.List;

class StatsLoadCallback extends WhiteNoiseDBAsync.DatabaseResultsCallback {

    final MissingSoundsCallback missingSounds;

    StatsLoadCallback(MissingSoundsCallback inMissingSounds) {
        missingSounds = inMissingSounds;
    }

    @Override
    public void onCompleted(List objects) {
        missingSounds.sceneLoad.dialog.stats = objects.size() > 0 ? (WNStatsData)objects.get( 0 ) : null;
        missingSounds.sceneLoad.dialog.dataLoaded = false;
        missingSounds.sceneLoad.dialog.setupViewsIfReady();
    }
}
