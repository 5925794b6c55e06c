/*
 * Lets the static MainActivityBase.callNavDestinationChanged act as a NavController listener by
 * passing it the activity stored at construction, plus the controller, destination and arguments
 * of each change.
 */
package app.main;

import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

public final class DialogShowCallback implements NavController.OnDestinationChangedListener {
    public final MainActivityBase dialog;

    public DialogShowCallback(MainActivityBase dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        MainActivityBase.callNavDestinationChanged(dialog, controller, destination, arguments);
    }
}
