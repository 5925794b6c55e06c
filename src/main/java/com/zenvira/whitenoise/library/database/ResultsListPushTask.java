/*
 * Runnable that keeps a list-result callback and a raw List, stored by reference rather than
 * copied, and on run hands both to WhiteNoiseDBAsync.deliverTimersByWhereResult.
 */
package com.zenvira.whitenoise.library.database;

import java.util.List;

public final class ResultsListPushTask implements Runnable {
 public final List results;
 public final WhiteNoiseDBAsync.DatabaseResultsCallback callback;
 public ResultsListPushTask(WhiteNoiseDBAsync.DatabaseResultsCallback callback, List results) {
  this.callback = callback;
  this.results = results;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.deliverTimersByWhereResult(this.callback, this.results);
 }
}
