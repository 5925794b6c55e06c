/*
 * Dismiss listener bound to one GeneratorControlView; when a dialog it is attached to is
 * dismissed, it hands the control and that dialog to the static
 * GeneratorControlView.onInputDialogDismissedFor.
 */
package app.generator;

import android.content.DialogInterface;

import com.zenvira.whitenoise.generator.GeneratorControlView;

public final class GeneratorDismissListener implements DialogInterface.OnDismissListener {
    public final GeneratorControlView control;

    public GeneratorDismissListener(GeneratorControlView control) {
        this.control = control;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        GeneratorControlView.onInputDialogDismissedFor(this.control, dialogInterface);
    }
}
