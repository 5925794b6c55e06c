/*
 * Dialog click listener for a list of choices. It holds the owner, the event list and the engine,
 * and passes them with the clicked index to SceneChoiceCallback.forwardSceneChosen.
 */
package com.zenvira.whitenoise.app.timers;

import android.content.DialogInterface;

import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.List;

public final class ListEngineClickListener implements DialogInterface.OnClickListener {
    public final TimerEditFragment.SceneChoiceCallback owner;
    public final List events;
    public final WhiteNoiseEngine engine;

    public ListEngineClickListener(TimerEditFragment.SceneChoiceCallback owner, List events, WhiteNoiseEngine engine) {
        this.owner = owner;
        this.events = events;
        this.engine = engine;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TimerEditFragment.SceneChoiceCallback.forwardSceneChosen(owner, events, engine, dialog, which);
    }
}
