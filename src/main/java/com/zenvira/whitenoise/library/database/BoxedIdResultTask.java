/*
 * Runnable that keeps a callback and a boxed Long id, which may be null, and on run passes both
 * unchanged to WhiteNoiseDBAsync.deliverClearUploadStatsResult.
 */
package com.zenvira.whitenoise.library.database;

public final class BoxedIdResultTask implements Runnable {
 public final Long id;
 public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
 public BoxedIdResultTask(WhiteNoiseDBAsync.DatabaseResultCallback callback, Long id) {
  this.callback = callback;
  this.id = id;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.deliverClearUploadStatsResult(this.callback, this.id);
 }
}
