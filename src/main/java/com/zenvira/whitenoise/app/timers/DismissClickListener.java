/*
 * Dialog click listener that hands each click, with its dialog and button index, to
 * SoundChoiceCallback.forwardStopClicked for the stored owner.
 */
package com.zenvira.whitenoise.app.timers;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final TimerEditFragment.SoundChoiceCallback owner;

    public DismissClickListener(TimerEditFragment.SoundChoiceCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TimerEditFragment.SoundChoiceCallback.forwardStopClicked(owner, dialog, which);
    }
}
