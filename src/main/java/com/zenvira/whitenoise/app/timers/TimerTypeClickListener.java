/*
 * Dialog click listener that holds a SourceChoiceCallback owner and the choice labels shown; each
 * click forwards the dialog, the chosen index and those labels to
 * SourceChoiceCallback.forwardChoice.
 */
package com.zenvira.whitenoise.app.timers;

import android.content.DialogInterface;

public final class TimerTypeClickListener implements DialogInterface.OnClickListener {
    public final TimerEditFragment.SourceChoiceCallback owner;
    public final String[] choices;

    public TimerTypeClickListener(TimerEditFragment.SourceChoiceCallback owner, String[] choices) {
        this.owner = owner;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TimerEditFragment.SourceChoiceCallback.forwardChoice(owner, choices, dialog, which);
    }
}
