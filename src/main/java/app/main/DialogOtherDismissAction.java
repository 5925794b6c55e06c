/*
 * Turns a dialog dismissal into a call to MainActivityBase.dispatchTimerDismissed, passing the
 * stored activity and the dismissed dialog.
 */
package app.main;

import android.content.DialogInterface;

public final class DialogOtherDismissAction implements DialogInterface.OnDismissListener {
    public final MainActivityBase dialog;

    public DialogOtherDismissAction(MainActivityBase dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivityBase.dispatchTimerDismissed(dialog, dialogInterface);
    }
}
