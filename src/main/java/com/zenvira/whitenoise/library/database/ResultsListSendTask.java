/*
 * Runnable that keeps a list-result callback and a raw List, stored by reference, not copied, and
 * on run hands both to WhiteNoiseDBAsync.deliverFavoritesResult.
 */
package com.zenvira.whitenoise.library.database;

import java.util.List;

public final class ResultsListSendTask implements Runnable {
 public final List results;
 public final WhiteNoiseDBAsync.DatabaseResultsCallback callback;
 public ResultsListSendTask(WhiteNoiseDBAsync.DatabaseResultsCallback callback, List results) {
  this.callback = callback;
  this.results = results;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.deliverFavoritesResult(this.callback, this.results);
 }
}
