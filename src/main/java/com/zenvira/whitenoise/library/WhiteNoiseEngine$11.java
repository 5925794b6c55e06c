/*
 * Runs when a background task completes during a crossfade. It sets the play item to its own entry
 * at pos and saves that entry's group both locally and through the async database. It then starts
 * playback and a fade-in at fadeStep. invokeFadeInComplete is the closing step, which ends the
 * crossfade and tells the app to refresh its views.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.ScenePlay;

class WhiteNoiseEngine$11 extends BackgroundTask.Callback {

    final WhiteNoiseEngine engine;
    final int pos;
    final float fadeStep;

    WhiteNoiseEngine$11(WhiteNoiseEngine owner, int pos, float fadeStep) {
        this.engine = owner;
        this.pos = pos;
        this.fadeStep = fadeStep;
    }

    public static void invokeFadeInComplete(WhiteNoiseEngine$11 task) {
        Log.d("WhiteNoiseEngine", "CrossFade: Fade in complete.");
        WhiteNoiseEngine.finishCrossFade(task.engine);
        task.engine.notifyApp("REFRESH_VIEWS", null);
    }

    @Override
    public void onTaskCompleted() {
        Log.d("WhiteNoiseEngine", "CrossFade: Switching sounds complete.");
        ScenePlay play = this.engine.getPlayItem();
        // pos is used as an index into the play item, so it must be a valid position for play.get.
        play.set(play.get(this.pos));

        play.group().save();
        // No result of this database write is used here.
        WhiteNoiseDBAsync.sharedInstance().putGroup(play.group(), new WhiteNoiseDBAsync.DatabaseResultCallback<>());

        Log.d("WhiteNoiseEngine", "CrossFade: Starting fade in.");
        this.engine.playSound();
        WhiteNoiseEngine.startFadeIn(this.engine, this.fadeStep, new CrossFadeCompleteListener(this));
    }
}
