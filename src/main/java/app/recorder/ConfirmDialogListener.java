/*
 * Dialog click listener that passes the click, with its dialog and button, to
 * RecordingFragment.bridgeRequestDnd for the stored fragment.
 */
package app.recorder;

import android.content.DialogInterface;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final RecordingFragment owner;

    public ConfirmDialogListener(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RecordingFragment.bridgeRequestDnd(owner, dialog, which);
    }
}
