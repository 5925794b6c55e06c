/*
 * Runnable that holds a WhiteNoiseDBAsync instance and a single-result callback, and on run calls
 * the static WhiteNoiseDBAsync.runGetFavoritesGroup with both of them.
 */
package com.zenvira.whitenoise.library.database;

public final class DatabaseResultTask implements Runnable {
 public final WhiteNoiseDBAsync database;
 public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
 public DatabaseResultTask(WhiteNoiseDBAsync database, WhiteNoiseDBAsync.DatabaseResultCallback callback) {
  this.database = database;
  this.callback = callback;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.runGetFavoritesGroup(this.database, this.callback);
 }
}
