/*
 * Dialog click listener that holds a SceneChoiceCallback owner and a WhiteNoiseEngine, and
 * forwards each click with its dialog and index to SceneChoiceCallback.forwardStopClicked.
 */
package com.zenvira.whitenoise.app.timers;

import android.content.DialogInterface;

import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public final class EngineClickListener implements DialogInterface.OnClickListener {
    public final TimerEditFragment.SceneChoiceCallback owner;
    public final WhiteNoiseEngine engine;

    public EngineClickListener(TimerEditFragment.SceneChoiceCallback owner, WhiteNoiseEngine engine) {
        this.owner = owner;
        this.engine = engine;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TimerEditFragment.SceneChoiceCallback.forwardStopClicked(owner, engine, dialog, which);
    }
}
