/*
 * Loads a mix into a MixPadFragment once a background task completes, using the fragment and scene
 * uid held by its MixCreatedCallback owner.
 */
package com.zenvira.whitenoise.app.mixes;

import com.zenvira.library.BackgroundTask;

class MixLoadCallback extends BackgroundTask.Callback {
    final MixCreatedCallback owner;

    MixLoadCallback(MixCreatedCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onTaskCompleted() {
        MixPadFragment.loadMix(owner.fragment, owner.scene.uid);
    }
}
