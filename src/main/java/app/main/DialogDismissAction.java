/*
 * Turns a dialog dismissal into a call to MainActivityBase.dispatchEventResetDismissed, passing
 * the stored activity and the dismissed dialog.
 */
package app.main;

import android.content.DialogInterface;

public final class DialogDismissAction implements DialogInterface.OnDismissListener {
    public final MainActivityBase dialog;

    public DialogDismissAction(MainActivityBase dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivityBase.dispatchEventResetDismissed(dialog, dialogInterface);
    }
}
