/*
 * Routes a dialog button click to WhiteNoiseFragment.handleSettingsClick, passing the stored
 * fragment, the dialog and the clicked button's identifier.
 */
package app.main;

import android.content.DialogInterface;

import com.zenvira.whitenoise.app.home.WhiteNoiseFragment;

public final class HomeDialogClickListener implements DialogInterface.OnClickListener {
    public final WhiteNoiseFragment owner;

    public HomeDialogClickListener(WhiteNoiseFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WhiteNoiseFragment.handleSettingsClick(owner, dialog, which);
    }
}
