/*
 * Runnable that keeps a list-result callback and a raw List, stored by reference rather than
 * copied, and on run hands both to WhiteNoiseDBAsync.deliverGroupsResult.
 */
package com.zenvira.whitenoise.library.database;

import java.util.List;

public final class ResultsListForwardTask implements Runnable {
 public final List results;
 public final WhiteNoiseDBAsync.DatabaseResultsCallback callback;
 public ResultsListForwardTask(WhiteNoiseDBAsync.DatabaseResultsCallback callback, List results) {
  this.callback = callback;
  this.results = results;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.deliverGroupsResult(this.callback, this.results);
 }
}
