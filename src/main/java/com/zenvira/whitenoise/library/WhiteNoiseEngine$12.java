/*
 * Runs when a background task completes during a crossfade. It sets the play item to its entry at
 * pos, saves that group locally and through the async database, then plays and fades in at
 * fadeStep. The FadeCompleteListener passed to startFadeIn calls invokeFadeInComplete, which ends
 * the crossfade and sends REFRESH_VIEWS.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.ScenePlay;

class WhiteNoiseEngine$12 extends BackgroundTask.Callback {

    final WhiteNoiseEngine engine;
    final int pos;
    final float fadeStep;

    WhiteNoiseEngine$12(WhiteNoiseEngine owner, int pos, float fadeStep) {
        this.engine = owner;
        this.pos = pos;
        this.fadeStep = fadeStep;
    }

    public static void invokeFadeInComplete(WhiteNoiseEngine$12 task) {
        Log.d("WhiteNoiseEngine", "CrossFade: Fade in complete.");
        WhiteNoiseEngine.finishCrossFade(task.engine);
        task.engine.notifyApp("REFRESH_VIEWS", null);
    }

    @Override
    public void onTaskCompleted() {
        Log.d("WhiteNoiseEngine", "CrossFade: Switching sounds.");
        ScenePlay play = this.engine.getPlayItem();
        // pos must be a valid index for play.get.
        play.set(play.get(this.pos));

        play.group().save();
        WhiteNoiseDBAsync.sharedInstance().putGroup(play.group(), new WhiteNoiseDBAsync.DatabaseResultCallback<>());

        Log.d("WhiteNoiseEngine", "CrossFade: Starting fade in.");
        this.engine.playSound();
        WhiteNoiseEngine.startFadeIn(this.engine, this.fadeStep, new FadeCompleteListener(this));
    }
}
