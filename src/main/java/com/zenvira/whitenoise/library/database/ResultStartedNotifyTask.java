/*
 * Runnable that calls onStarted on its stored single-result callback when run; a null callback
 * throws NullPointerException at that call.
 */
package com.zenvira.whitenoise.library.database;

public final class ResultStartedNotifyTask implements Runnable {
 public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
 public ResultStartedNotifyTask(WhiteNoiseDBAsync.DatabaseResultCallback callback) {
  this.callback = callback;
 }
 @Override
 public final void run() {
  this.callback.onStarted();
 }
}
