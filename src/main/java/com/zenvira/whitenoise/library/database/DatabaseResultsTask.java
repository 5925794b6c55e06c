/*
 * Runnable that holds a WhiteNoiseDBAsync instance and a list-result callback, and on run calls
 * the static WhiteNoiseDBAsync.runGetFavorites with both of them.
 */
package com.zenvira.whitenoise.library.database;

public final class DatabaseResultsTask implements Runnable {
 public final WhiteNoiseDBAsync database;
 public final WhiteNoiseDBAsync.DatabaseResultsCallback callback;
 public DatabaseResultsTask(WhiteNoiseDBAsync database, WhiteNoiseDBAsync.DatabaseResultsCallback callback) {
  this.database = database;
  this.callback = callback;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.runGetFavorites(this.database, this.callback);
 }
}
