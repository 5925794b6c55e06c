package com.zenvira.whitenoise.app.mixes;

import com.zenvira.library.BackgroundTask;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundScene;

/**
 * Runs once the sounds of a new mix are saved: installs the mix into the "mixes" group and plays
 * it, then MixLoadCallback loads it into the pad.
 */
class MixCreatedCallback extends BackgroundTask.Callback {
    final MixPadFragment fragment;
    final WhiteNoiseEngine engine;
    final SoundScene scene;

    MixCreatedCallback(MixPadFragment fragment, WhiteNoiseEngine engine, SoundScene scene) {
        this.fragment = fragment;
        this.engine = engine;
        this.scene = scene;
    }

    @Override
    public void onTaskCompleted() {
        engine.installSceneAsync(scene, true, new MixLoadCallback(this));
    }
}
