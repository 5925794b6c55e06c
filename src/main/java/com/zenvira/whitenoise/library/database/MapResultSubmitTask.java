/*
 * Runnable that keeps a single-result callback and a raw HashMap, stored by reference, and on run
 * forwards both to WhiteNoiseDBAsync.deliverTypeCountsResult.
 */
package com.zenvira.whitenoise.library.database;

import java.util.HashMap;

public final class MapResultSubmitTask implements Runnable {
 public final HashMap map;
 public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
 public MapResultSubmitTask(WhiteNoiseDBAsync.DatabaseResultCallback callback, HashMap map) {
  this.callback = callback;
  this.map = map;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.deliverTypeCountsResult(this.callback, this.map);
 }
}
