/*
 * Hands the list given at construction to WhiteNoiseEngine.runSceneListTask each time the runnable
 * runs.
 */
package com.zenvira.whitenoise.library;

import java.util.List;

public final class SceneListRunnable implements Runnable
{
  public final List scenes;

  public SceneListRunnable(List scenes)
  {
    this.scenes = scenes;
  }

  @Override
  public final void run()
  {
    WhiteNoiseEngine.runSceneListTask(scenes);
  }
}
