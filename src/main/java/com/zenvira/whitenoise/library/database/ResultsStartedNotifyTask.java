/*
 * Runnable that calls onStarted on its stored list-result callback when run; a null callback
 * throws NullPointerException at that call.
 */
package com.zenvira.whitenoise.library.database;

public final class ResultsStartedNotifyTask implements Runnable {
 public final WhiteNoiseDBAsync.DatabaseResultsCallback callback;
 public ResultsStartedNotifyTask(WhiteNoiseDBAsync.DatabaseResultsCallback callback) {
  this.callback = callback;
 }
 @Override
 public final void run() {
  this.callback.onStarted();
 }
}
