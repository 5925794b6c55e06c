/*
 * Runnable that keeps a single-result callback and a raw HashMap, stored by reference, and on run
 * forwards both to WhiteNoiseDBAsync.deliverDailyEventsResult.
 */
package com.zenvira.whitenoise.library.database;

import java.util.HashMap;

public final class MapResultRelayTask implements Runnable {
 public final HashMap map;
 public final WhiteNoiseDBAsync.DatabaseResultCallback callback;
 public MapResultRelayTask(WhiteNoiseDBAsync.DatabaseResultCallback callback, HashMap map) {
  this.callback = callback;
  this.map = map;
 }
 @Override
 public final void run() {
  WhiteNoiseDBAsync.deliverDailyEventsResult(this.callback, this.map);
 }
}
