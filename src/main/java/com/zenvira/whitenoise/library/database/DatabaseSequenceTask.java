/*
 * Runnable that holds a WhiteNoiseDBAsync instance and a single-result callback, and on run calls
 * the static WhiteNoiseDBAsync.runGetUploadStats with that instance and callback.
 */
package com.zenvira.whitenoise.library.database;

public final class DatabaseSequenceTask implements Runnable {
 public final WhiteNoiseDBAsync database;
 public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
 public DatabaseSequenceTask(WhiteNoiseDBAsync database, WhiteNoiseDBAsync.DatabaseResultCallback callback) {
  this.database = database;
  this.callback = callback;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.runGetUploadStats(this.database, this.callback);
 }
}
