/*
 * Dialog click listener that passes the click, with its dialog and button, to
 * RecordingFragment.bridgeFinishActivity for the stored fragment.
 */
package app.recorder;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public final RecordingFragment owner;

    public CancelDialogListener(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RecordingFragment.bridgeFinishActivity(owner, dialog, which);
    }
}
