/*
 * Runnable that captures a single-result callback and a primitive long id, and on run passes both
 * to WhiteNoiseDBAsync.deliverDelSceneResult.
 */
package com.zenvira.whitenoise.library.database;

public final class ResultIdResolveTask implements Runnable {
 public final long id;
 public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
 public ResultIdResolveTask(WhiteNoiseDBAsync.DatabaseResultCallback callback, long id) {
  this.callback = callback;
  this.id = id;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.deliverDelSceneResult(this.callback, this.id);
 }
}
