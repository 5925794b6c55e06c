/*
 * Lets a directory listing keep only the files that WhiteNoiseEngine.acceptSceneFile approves for
 * the scene given at construction; each accept call passes that scene, the directory and the name
 * on to it.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.io.File;
import java.io.FilenameFilter;

public final class SceneFileFilter implements FilenameFilter
{

  public final SoundScene scene;

  public SceneFileFilter(SoundScene scene)
  {
    this.scene = scene;
  }

  @Override
  public final boolean accept(File file, String s)
  {
    return WhiteNoiseEngine.acceptSceneFile(scene, file, s);
  }
}
