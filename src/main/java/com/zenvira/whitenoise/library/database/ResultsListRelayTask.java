/*
 * Runnable that keeps a list-result callback and a raw List, stored by reference rather than
 * copied, and on run hands both to WhiteNoiseDBAsync.deliverEventsByWhereResult.
 */
package com.zenvira.whitenoise.library.database;

import java.util.List;

public final class ResultsListRelayTask implements Runnable {
 public final List results;
 public final WhiteNoiseDBAsync.DatabaseResultsCallback callback;
 public ResultsListRelayTask(WhiteNoiseDBAsync.DatabaseResultsCallback callback, List results) {
  this.callback = callback;
  this.results = results;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.deliverEventsByWhereResult(this.callback, this.results);
 }
}
