/*
 * Bundles an engine, four scene groups and a callback into one Runnable that can be handed to a
 * thread or executor. run passes all six values, in constructor order, to
 * WhiteNoiseEngine.runSceneGroupsTask. The fields are final, so every run uses the values fixed
 * when the runnable was built.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.BackgroundTask;
import com.zenvira.whitenoise.library.database.model.SceneGroup;

public final class SceneGroupsRunnable implements Runnable
{
  public final WhiteNoiseEngine engine;
  public final SceneGroup groupOne;
  public final SceneGroup groupTwo;
  public final SceneGroup groupThree;
  public final SceneGroup groupFour;
  public final BackgroundTask.Callback callback;

  public SceneGroupsRunnable(WhiteNoiseEngine engine, SceneGroup groupOne, SceneGroup groupTwo, SceneGroup groupThree, SceneGroup groupFour, BackgroundTask.Callback callback)
  {
    this.engine = engine;
    this.groupOne = groupOne;
    this.groupTwo = groupTwo;
    this.groupThree = groupThree;
    this.groupFour = groupFour;
    this.callback = callback;
  }

  @Override
  public final void run()
  {
    // The argument order must match runSceneGroupsTask's parameters; swapping two groups would
    // hand them to the wrong slots.
    WhiteNoiseEngine.runSceneGroupsTask(engine, groupOne, groupTwo, groupThree, groupFour, callback);
  }
}
