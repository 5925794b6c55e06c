/*
 * Runnable that captures a single-result callback and a SceneGroup, stored by reference, and on
 * run passes both to WhiteNoiseDBAsync.deliverFavoritesGroupResult without touching either itself.
 */
package com.zenvira.whitenoise.library.database;

import com.zenvira.whitenoise.library.database.model.SceneGroup;

public final class SceneGroupResultTask implements Runnable {
 public final SceneGroup group;
 public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
 public SceneGroupResultTask(WhiteNoiseDBAsync.DatabaseResultCallback callback, SceneGroup group) {
  this.callback = callback;
  this.group = group;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.deliverFavoritesGroupResult(this.callback, this.group);
 }
}
