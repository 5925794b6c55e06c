/*
 * Runs WhiteNoiseDB reads and writes off the main thread and hands each result back on the main
 * thread; the data covers stats, timers, logs, scenes, groups and sounds. Each public method packs
 * its arguments into a small Runnable task and submits it to an executor. The task's run calls the
 * matching run method on the shared instance, which opens the database through tryOpen, posts
 * onStarted, makes the WhiteNoiseDB calls on the worker thread, and posts onCompleted through a
 * static complete method. putLog alone goes to a single-thread executor, so log writes run one at
 * a time in submission order. All other calls share a five-thread pool, so they may overlap and
 * finish in any order. The date helpers at the end build the day and month ranges that the daily
 * and monthly queries read.
 */
package com.zenvira.whitenoise.library.database;

import android.os.Handler;
import android.os.Looper;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WhiteNoiseDBAsync {
    /**
     * Log tag used by tryOpen for its open-failure messages.
     */
    public static final String TAG = "WhiteNoiseDBAsync";

    /**
     * Lazily created singleton. sharedInstance reads and writes it only while holding the class
     * lock.
     */
    private static WhiteNoiseDBAsync _whiteNoiseDBAsync;

    /**
     * Used only by putLog. Its one thread makes log writes run strictly in the order they were
     * submitted, and no two of them overlap.
     */
    private final Executor _singleExecutor;
    /**
     * Shared by every call except putLog. Up to five tasks run at once and the rest wait in the
     * pool's queue, so two calls made back to back may complete in either order.
     */
    private final Executor _multiExecutor;
    /**
     * Bound to the main looper. Posts from one task run on the main thread in the order they were
     * posted, so a task's onStarted always runs before its own onCompleted.
     */
    private final Handler _mainThread;

    /**
     * Takes the class lock on every call, not only the first. Concurrent first callers therefore
     * cannot build two instances, each with its own pair of executors.
     */
    public static WhiteNoiseDBAsync sharedInstance() {
        synchronized (WhiteNoiseDBAsync.class) {
            if(_whiteNoiseDBAsync == null) {
                _whiteNoiseDBAsync = new WhiteNoiseDBAsync();
            }
            return _whiteNoiseDBAsync;
        }
    }

    /**
     * Private, so sharedInstance is the only way to obtain an instance, and the two executors and
     * the main-thread Handler exist once per process.
     */
    private WhiteNoiseDBAsync() {
        _singleExecutor = Executors.newSingleThreadExecutor();
        _multiExecutor = Executors.newFixedThreadPool(5);
        _mainThread = new Handler(Looper.getMainLooper());
    }

    /**
     * Called first by every run method on a worker thread. It returns true when the shared
     * database is already open or opens now with the application context. A refused open or any
     * exception is logged and gives false, and the calling run method then returns before posting
     * anything, so none of the callback's methods are called for that request.
     */
    private boolean tryOpen() {
        try {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();

            if (db.isOpen()) {
                return true;
            }

            // Reached only when isOpen reported false. An exception thrown here or by
            // sharedInstance is caught below and becomes a false result rather than escaping the
            // task.
            if (db.open(AppContext.getApp())) {
                return true;
            } else {
                Log.e(TAG, "Unable to query while database is closed.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open database: " + e.getMessage());
        }
        return false;
    }

    /**
     * Base class which supplies callbacks for starting, completed, and failure results.
     * @param <T> The expected result data.
     */
    public static class DatabaseResultCallback<T> {

        /**
         * Called when the query is started.
         */
        public void onStarted() { }

        /**
         * Called when the query is completed successfully.
         * @param result return the result data
         */
        public void onCompleted(T result) { }

        /**
         * Called when the query fails.
         * @param error the reason for the error
         */
        public void onFailed(String error) { }
    }

    /**
     * Base class which supplies callbacks for starting, completed, and failure results.
     * @param <T> The expected generic result data.
     */
    public static class DatabaseResultsCallback<T> {

        /**
         * Called when the query is started.
         */
        public void onStarted() { }

        /**
         * Called when the query is completed successfully.
         * @param results return the list of results.
         */
        public void onCompleted(List<T> results) { }

        /**
         * Called when the query fails.
         * @param error the reason for the error
         */
        public void onFailed(String error) { }
    }


    /**
     * Static task that carries putStat's arguments to a pool thread. Because the class is static,
     * it holds the shared instance in its own field to call runPutStat.
     */
    private final static class PutStatTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final WNStatsData stats;

        public PutStatTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, WNStatsData stats) {
            this.task = task;
            this.callback = callback;
            this.stats = stats;
        }

        @Override
        public void run() {
            // Runs on a pool thread. Everything in runPutStat, including the database write,
            // happens off the main thread.
            task.runPutStat(callback, stats);
        }
    }

    /**
     * Writes one stats row and reports 1 if putStat returned true, or 0 otherwise. This mapping
     * lets the result arrive as a Long, like the other write calls.
     */
    private void runPutStat(final DatabaseResultCallback callback, final WNStatsData stats) {
        if(!tryOpen()) {
           return;
        }

        // The method reference is evaluated on this line, so a null callback throws
        // NullPointerException here on the worker thread. By that point the database has been
        // opened but nothing has been written.
        _mainThread.post(callback::onStarted);
        // If putStat throws, the task ends here with onStarted already posted and onCompleted
        // never posted.
        final long result = WhiteNoiseDB.sharedInstance().putStat(stats) ? 1 : 0;
        // The result is captured as a final long so the lambda can carry it to the main thread,
        // where it is boxed to Long.
        _mainThread.post(() -> completePutStat(callback, result));
    }

    /**
     * Runs on the main thread. The callback is a raw type, so the boxed long is handed over
     * without a type check and matches the Long that putStat's signature promises.
     */
    private static void completePutStat(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * Returns at once. The callback's methods run later on the main thread, and only if the
     * database could be opened.
     */
    public void putStat(WNStatsData stats, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new PutStatTask(this, callback, stats));
    }


    /**
     * Carries the list given to putStats. The task keeps a reference to the same list object, so
     * changes to that list before the task runs are what get written.
     */
    private final static class PutStatsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final List<WNStatsData> stats;

        public PutStatsTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, List<WNStatsData> stats) {
            this.task = task;
            this.callback = callback;
            this.stats = stats;
        }

        @Override
        public void run() {
            task.runPutStats(callback, stats);
        }
    }

    /**
     * Unlike runPutStat, the long returned by putStats is passed through unchanged rather than
     * reduced to 1 or 0.
     */
    private void runPutStats(final DatabaseResultCallback callback, final List<WNStatsData> events) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        // The whole list goes to WhiteNoiseDB in a single call. Any per-row handling happens
        // there.
        final long result = WhiteNoiseDB.sharedInstance().putStats(events);
        _mainThread.post(() -> completePutStats(callback, result));
    }

    private static void completePutStats(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * Submits to the shared pool, so two putStats calls made one after the other are not
     * guaranteed to write in that order.
     */
    public void putStats(List<WNStatsData> stats, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new PutStatsTask(this, callback, stats));
    }


    /**
     * Carries a where string and a row limit for getEventsByWhere.
     */
    private final static class GetEventsByWhereTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final String where;
        private final int limit;

        public GetEventsByWhereTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, String where, int limit) {
            this.task = task;
            this.callback = callback;
            this.where = where;
            this.limit = limit;
        }

        @Override
        public void run() {
            task.runGetEventsByWhere(callback, where, limit);
        }
    }

    /**
     * The where string and limit are forwarded as given. The list that comes back is delivered to
     * onCompleted as it is, with no copying or filtering here.
     */
    private void runGetEventsByWhere(final DatabaseResultsCallback callback, final String where, final int limit) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        // Runs on the worker thread. The list is handed to the main thread only afterwards,
        // through the post below.
        final List<WNStatsData> result = WhiteNoiseDB.sharedInstance().getEventsByWhere(where, limit);
        _mainThread.post(() -> completeEventsByWhere(callback, result));
    }

    private static void completeEventsByWhere(final DatabaseResultsCallback callback, final List<WNStatsData> result) {
        callback.onCompleted(result);
    }

    /**
     * The callback is typed for WNStatsData rows, which is the element type getEventsByWhere
     * returns.
     */
    public void getEventsByWhere(String where, int limit, DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(new GetEventsByWhereTask(this, callback, where, limit));
    }


    /**
     * Holds references to the caller's Date objects. Date is mutable, so changing either one after
     * calling getEventsBetweenDates but before the task runs changes the range that is queried.
     */
    private final static class GetEventsBetweenDatesTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final Date startDate;
        private final Date endDate;

        public GetEventsBetweenDatesTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, Date startDate, Date endDate) {
            this.task = task;
            this.callback = callback;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        @Override
        public void run() {
            task.runGetEventsBetweenDates(callback, startDate, endDate);
        }
    }

    /**
     * Forwards the two bounds to WhiteNoiseDB unchanged. The daily and monthly runs below call the
     * same getEventsBetweenDates with ranges built by the date helpers.
     */
    private void runGetEventsBetweenDates(final DatabaseResultsCallback callback, final Date startDate, final Date endDate) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<WNStatsData> result = WhiteNoiseDB.sharedInstance().getEventsBetweenDates(startDate, endDate);
        _mainThread.post(() -> completeEventsBetweenDates(callback, result));
    }

    private static void completeEventsBetweenDates(final DatabaseResultsCallback callback, final List<WNStatsData> result) {
        callback.onCompleted(result);
    }

    /**
     * Takes ready-made bounds. Callers that want whole days or months can build them with the
     * public date helpers at the end of the class.
     */
    public void getEventsBetweenDates(Date startDate, Date endDate, DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(new GetEventsBetweenDatesTask(this, callback, startDate, endDate));
    }


    /**
     * Carries the week offset used to pick which Sunday-to-Saturday week runDailyEvents reads.
     */
    private final static class GetDailyEventsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final int weekOffset;

        public GetDailyEventsTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, int weekOffset) {
            this.task = task;
            this.callback = callback;
            this.weekOffset = weekOffset;
        }

        @Override
        public void run() {
            task.runGetDailyEvents(callback, weekOffset);
        }
    }

    /**
     * Makes seven separate range queries, one for each day of the chosen week, and collects them
     * in one map keyed 1 to 7. These keys are the Calendar DAY_OF_WEEK values, so 1 is Sunday and
     * 7 is Saturday. A weekOffset of 0 reads the current week and -1 the week before.
     */
    private void runGetDailyEvents(final DatabaseResultCallback callback, final int weekOffset) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final HashMap<Integer, List<WNStatsData>> map = new HashMap<>(7);
        // Both helpers get the same day and weekOffset, so each pair spans one whole day from
        // 00:00:00.000 to 23:59:59.999.
        for(int day = 1; day <= 7; day++) {
            Date startDate = getStartDateWithDay(day, weekOffset);
            Date endDate = getEndDateWithDay(day, weekOffset);
            // Queries run one after another on this worker thread. A week therefore costs seven
            // database round trips before onCompleted is posted.
            List<WNStatsData> events = WhiteNoiseDB.sharedInstance().getEventsBetweenDates(startDate, endDate);
            map.put(day, events);
        }
        // The map is not touched on the worker thread after this post, so the main thread receives
        // it fully built.
        _mainThread.post(() -> completeDailyEvents(callback, map));
    }

    private static void completeDailyEvents(final DatabaseResultCallback callback, final HashMap<Integer, List<WNStatsData>> result) {
        callback.onCompleted(result);
    }

    /**
     * The result type is HashMap<Integer, List<WNStatsData>>, delivered through the single-result
     * callback rather than the list callback.
     */
    public void getDailyEvents(int weekOffset, DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>> callback) {
        _multiExecutor.execute(new GetDailyEventsTask(this, callback, weekOffset));
    }


    /**
     * Carries the year offset used by runGetMonthlyEvents. An offset of 0 means the current year
     * and -1 the previous year.
     */
    private final static class GetMonthlyEventsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final int yearOffset;

        public GetMonthlyEventsTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, int yearOffset) {
            this.task = task;
            this.callback = callback;
            this.yearOffset = yearOffset;
        }

        @Override
        public void run() {
            task.runGetMonthlyEvents(callback, yearOffset);
        }
    }

    /**
     * Makes twelve range queries, one per month of the chosen year. The map keys are the
     * zero-based Calendar month constants, so January is key 0 and December is key 11, not 1 to
     * 12.
     */
    private void runGetMonthlyEvents(final DatabaseResultCallback callback, final int yearOffset) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final HashMap<Integer, List<WNStatsData>> map = new HashMap<>(12);
        // Calendar.JANUARY through Calendar.DECEMBER are consecutive ints, so the loop visits all
        // twelve months once each.
        for (int month = Calendar.JANUARY; month <= Calendar.DECEMBER; month++) {
            // Start is the first day of the month at midnight and end is the last day at
            // 23:59:59.999. For month 1 in a non-leap year, that runs from the 1st to the 28th.
            Date startDate = getStartDateWithMonth(month, yearOffset);
            Date endDate = getEndDateWithMonth(month, yearOffset);
            List<WNStatsData> events = WhiteNoiseDB.sharedInstance().getEventsBetweenDates(startDate, endDate);
            map.put(month, events);
        }
        _mainThread.post(() -> completeMonthlyEvents(callback, map));
    }

    private static void completeMonthlyEvents(final DatabaseResultCallback callback, final HashMap<Integer,List<WNStatsData>> result) {
        callback.onCompleted(result);
    }

    /**
     * Like getDailyEvents, this returns one map for the whole period instead of a list.
     */
    public void getMonthlyEvents(int yearOffset, DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>> callback) {
        _multiExecutor.execute(new GetMonthlyEventsTask(this, callback, yearOffset));
    }


    /**
     * Carries the uid passed to getStatsById.
     */
    private final static class GetStatsByIdTask implements Runnable {
        private final WhiteNoiseDBAsync task;

        private final DatabaseResultsCallback callback;
        private final String uid;

        public GetStatsByIdTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, String uid) {
            this.task = task;
            this.callback = callback;
            this.uid = uid;
        }

        @Override
        public void run() {
            task.runGetStatsById(callback, uid);
        }
    }

    /**
     * Looks up the stats rows for one uid. The list is delivered as WhiteNoiseDB returns it.
     */
    private void runGetStatsById(final DatabaseResultsCallback callback, final String uid) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<WNStatsData> result = WhiteNoiseDB.sharedInstance().getStatsById(uid);
        _mainThread.post(() -> completeStatsById(callback, result));
    }

    private static void completeStatsById(final DatabaseResultsCallback callback, final List<WNStatsData> result) {
        callback.onCompleted(result);
    }

    /**
     * Runs on the shared pool. Results for two different uids can arrive in either order.
     */
    public void getStatsById(String uid, DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(new GetStatsByIdTask(this, callback, uid));
    }


    /**
     * Carries the where string for getTotalMinutes.
     */
    private final static class GetTotalMinutesTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final String where;

        public GetTotalMinutesTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, String where) {
            this.task = task;
            this.callback = callback;
            this.where = where;
        }

        @Override
        public void run() {
            task.runGetTotalMinutes(callback, where);
        }
    }

    /**
     * Gets a single long total for the where filter, which WhiteNoiseDB computes. It is delivered
     * boxed as a Long.
     */
    private void runGetTotalMinutes(final DatabaseResultCallback callback, final String where) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().getTotalMinutes(where);
        _mainThread.post(() -> completeTotalMinutes(callback, result));
    }

    private static void completeTotalMinutes(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * The where string is passed through as is. Building a valid filter is the caller's job.
     */
    public void getTotalMinutes(String where, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new GetTotalMinutesTask(this, callback, where));
    }


    /**
     * Carries the where string for getTimersByWhere.
     */
    private final static class GetTimersByWhereTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final String where;

        public GetTimersByWhereTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, String where) {
            this.task = task;
            this.callback = callback;
            this.where = where;
        }

        @Override
        public void run() {
            task.runGetTimersByWhere(callback, where);
        }
    }

    /**
     * Same flow as the stats queries, but the list holds WNTimerData, and the callback's element
     * type must match.
     */
    private void runGetTimersByWhere(final DatabaseResultsCallback callback, final String where) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<WNTimerData> result = WhiteNoiseDB.sharedInstance().getTimersByWhere(where);
        _mainThread.post(() -> completeTimersByWhere(callback, result));
    }

    private static void completeTimersByWhere(final DatabaseResultsCallback callback, final List<WNTimerData> result) {
        callback.onCompleted(result);
    }

    /**
     * The where text goes straight to WhiteNoiseDB, as in the other ByWhere calls.
     */
    public void getTimersByWhere(String where, DatabaseResultsCallback<WNTimerData> callback) {
        _multiExecutor.execute(new GetTimersByWhereTask(this, callback, where));
    }


    /**
     * Carries the uid passed to getTimers.
     */
    private final static class GetTimersTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final String uid;

        public GetTimersTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, String uid) {
            this.task = task;
            this.callback = callback;
            this.uid = uid;
        }

        @Override
        public void run() {
            task.runGetTimers(callback, uid);
        }
    }

    /**
     * Reads timers for one uid and delivers the list unchanged.
     */
    private void runGetTimers(final DatabaseResultsCallback callback, final String uid) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<WNTimerData> result = WhiteNoiseDB.sharedInstance().getTimers(uid);
        _mainThread.post(() -> completeTimers(callback, result));
    }

    private static void completeTimers(final DatabaseResultsCallback callback, final List<WNTimerData> result) {
        callback.onCompleted(result);
    }

    /**
     * A null uid is not rejected here. It is forwarded to WhiteNoiseDB as it is.
     */
    public void getTimers(String uid, DatabaseResultsCallback<WNTimerData> callback) {
        _multiExecutor.execute(new GetTimersTask(this, callback, uid));
    }


    /**
     * Carries the level, type and message for one log row.
     */
    private final static class PutLogTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final int level;
        private final String type;
        private final String message;

        public PutLogTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, int level, String type, String message) {
            this.task = task;
            this.callback = callback;
            this.level = level;
            this.type = type;
            this.message = message;
        }

        @Override
        public void run() {
            task.runPutLog(callback, level, type, message);
        }
    }

    /**
     * Writes one log row. The long that putLog returns goes to onCompleted unchanged.
     */
    private void runPutLog(final DatabaseResultCallback callback, final int level, final String type, final String message) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        // The fourth argument is fixed at 20000 for every log write made through this class.
        // Callers of putLog cannot change it.
        final long result = WhiteNoiseDB.sharedInstance().putLog(level, type, message, 20000);
        _mainThread.post(() -> completePutLog(callback, result));
    }

    private static void completePutLog(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * The only method that uses the single-thread executor. Its writes never overlap each other,
     * but they can overlap with tasks on the shared pool.
     */
    public void putLog(int level, String type, String message, DatabaseResultCallback<Long> callback) {
        _singleExecutor.execute(new PutLogTask(this, callback, level, type, message));
    }


    /**
     * Takes no arguments besides the callback, because getFavorites needs no filter.
     */
    private final static class GetFavoritesTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;

        public GetFavoritesTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback) {
            this.task = task;
            this.callback = callback;
        }

        @Override
        public void run() {
            task.runGetFavorites(callback);
        }
    }

    /**
     * Returns the favourite scenes as a list of SoundScene, as WhiteNoiseDB produces them.
     */
    private void runGetFavorites(final DatabaseResultsCallback callback) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<SoundScene> result = WhiteNoiseDB.sharedInstance().getFavorites();
        _mainThread.post(() -> completeFavorites(callback, result));
    }

    private static void completeFavorites(final DatabaseResultsCallback callback, final List<SoundScene> result) {
        callback.onCompleted(result);
    }

    /**
     * Runs on the shared pool like the other scene reads.
     */
    public void getFavorites(DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(new GetFavoritesTask(this, callback));
    }


    /**
     * Uses the single-result callback because the favourites group is one SceneGroup, not a list.
     */
    private final static class GetFavoritesGroupTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;

        public GetFavoritesGroupTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback) {
            this.task = task;
            this.callback = callback;
        }

        @Override
        public void run() {
            task.runGetFavoritesGroup(callback);
        }
    }

    /**
     * Delivers one SceneGroup. Whatever getFavoritesGroup returns, including no group, is passed
     * on as it is.
     */
    private void runGetFavoritesGroup(final DatabaseResultCallback callback) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final SceneGroup result = WhiteNoiseDB.sharedInstance().getFavoritesGroup();
        _mainThread.post(() -> completeFavoritesGroup(callback, result));
    }

    private static void completeFavoritesGroup(final DatabaseResultCallback callback, final SceneGroup result) {
        callback.onCompleted(result);
    }

    /**
     * The callback is typed for SceneGroup and receives the group object directly.
     */
    public void getFavoritesGroup(DatabaseResultCallback<SceneGroup> callback) {
        _multiExecutor.execute(new GetFavoritesGroupTask(this, callback));
    }


    /**
     * Carries the integer group type for getGroupsByType.
     */
    private final static class GetGroupsByTypeTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final int type;

        public GetGroupsByTypeTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, int type) {
            this.task = task;
            this.callback = callback;
            this.type = type;
        }

        @Override
        public void run() {
            task.runGetGroupsByType(callback, type);
        }
    }

    /**
     * The type is forwarded unchanged. Its meaning is defined by WhiteNoiseDB.
     */
    private void runGetGroupsByType(final DatabaseResultsCallback callback, final int type) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<SceneGroup> result = WhiteNoiseDB.sharedInstance().getGroupsByType(type);
        _mainThread.post(() -> completeGroupsByType(callback, result));
    }

    private static void completeGroupsByType(final DatabaseResultsCallback callback, final List<SceneGroup> result) {
        callback.onCompleted(result);
    }

    /**
     * Results for different types can arrive in any order, because each call is a separate pool
     * task.
     */
    public void getGroupsByType(int type, DatabaseResultsCallback<SceneGroup> callback) {
        _multiExecutor.execute(new GetGroupsByTypeTask(this, callback, type));
    }


    /**
     * Carries the where string for getGroupsByWhere.
     */
    private final static class GetGroupsByWhereTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final String where;

        public GetGroupsByWhereTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, String where) {
            this.task = task;
            this.callback = callback;
            this.where = where;
        }

        @Override
        public void run() {
            task.runGetGroupsByWhere(callback, where);
        }
    }

    /**
     * Forwards the filter and delivers the group list unchanged.
     */
    private void runGetGroupsByWhere(final DatabaseResultsCallback callback, final String where) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<SceneGroup> result = WhiteNoiseDB.sharedInstance().getGroupsByWhere(where);
        _mainThread.post(() -> completeGroupsByWhere(callback, result));
    }

    private static void completeGroupsByWhere(final DatabaseResultsCallback callback, final List<SceneGroup> result) {
        callback.onCompleted(result);
    }

    public void getGroupsByWhere(String where, DatabaseResultsCallback<SceneGroup> callback) {
        _multiExecutor.execute(new GetGroupsByWhereTask(this, callback, where));
    }


    /**
     * Carries the uid passed to getGroups.
     */
    private final static class GetGroupsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final String uid;

        public GetGroupsTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, String uid) {
            this.task = task;
            this.callback = callback;
            this.uid = uid;
        }

        @Override
        public void run() {
            task.runGetGroups(callback, uid);
        }
    }

    /**
     * Reads the groups for one uid in a single WhiteNoiseDB call.
     */
    private void runGetGroups(final DatabaseResultsCallback callback, final String uid) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<SceneGroup> result = WhiteNoiseDB.sharedInstance().getGroups(uid);
        _mainThread.post(() -> completeGroups(callback, result));
    }

    private static void completeGroups(final DatabaseResultsCallback callback, final List<SceneGroup> result) {
        callback.onCompleted(result);
    }

    public void getGroups(String uid, DatabaseResultsCallback<SceneGroup> callback) {
        _multiExecutor.execute(new GetGroupsTask(this, callback, uid));
    }


    /**
     * Holds a reference to the caller's SoundScene. Changes to that scene before the task runs are
     * what getMissingSounds sees.
     */
    private final static class GetMissingSoundsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final SoundScene scene;

        public GetMissingSoundsTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, SoundScene scene) {
            this.task = task;
            this.callback = callback;
            this.scene = scene;
        }

        @Override
        public void run() {
            task.runGetMissingSounds(callback, scene);
        }
    }

    /**
     * Returns a list of SoundInfo for the given scene, as computed by WhiteNoiseDB's
     * getMissingSounds.
     */
    private void runGetMissingSounds(final DatabaseResultsCallback callback, final SoundScene scene) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<SoundInfo> result = WhiteNoiseDB.sharedInstance().getMissingSounds(scene);
        _mainThread.post(() -> completeMissingSounds(callback, result));
    }

    private static void completeMissingSounds(final DatabaseResultsCallback callback, final List<SoundInfo> result) {
        callback.onCompleted(result);
    }

    /**
     * The callback's element type is SoundInfo, unlike the other scene calls, which deliver
     * SoundScene.
     */
    public void getMissingSounds(SoundScene scene, DatabaseResultsCallback<SoundInfo> callback) {
        _multiExecutor.execute(new GetMissingSoundsTask(this, callback, scene));
    }


    /**
     * Carries the where string for getScenesByWhere.
     */
    private final static class GetScenesByWhereTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final String where;

        public GetScenesByWhereTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, String where) {
            this.task = task;
            this.callback = callback;
            this.where = where;
        }

        @Override
        public void run() {
            task.runGetScenesByWhere(callback, where);
        }
    }

    /**
     * Forwards the filter and delivers the scene list unchanged.
     */
    private void runGetScenesByWhere(final DatabaseResultsCallback callback, final String where) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<SoundScene> result = WhiteNoiseDB.sharedInstance().getScenesByWhere(where);
        _mainThread.post(() -> completeScenesByWhere(callback, result));
    }

    private static void completeScenesByWhere(final DatabaseResultsCallback callback, final List<SoundScene> result) {
        callback.onCompleted(result);
    }

    public void getScenesByWhere(String where, DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(new GetScenesByWhereTask(this, callback, where));
    }


    /**
     * Carries the integer scene type for getScenesByType.
     */
    private final static class GetScenesByTypeTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final int type;

        public GetScenesByTypeTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, int type) {
            this.task = task;
            this.callback = callback;
            this.type = type;
        }

        @Override
        public void run() {
            task.runGetScenesByType(callback, type);
        }
    }

    /**
     * Same flow as runGetGroupsByType, but for scenes.
     */
    private void runGetScenesByType(final DatabaseResultsCallback callback, final int type) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<SoundScene> result = WhiteNoiseDB.sharedInstance().getScenesByType(type);
        _mainThread.post(() -> completeScenesByType(callback, result));
    }

    private static void completeScenesByType(final DatabaseResultsCallback callback, final List<SoundScene> result) {
        callback.onCompleted(result);
    }

    public void getScenesByType(int type, DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(new GetScenesByTypeTask(this, callback, type));
    }


    /**
     * Carries the uid passed to getScenes.
     */
    private final static class GetScenesTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final String uid;

        public GetScenesTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, String uid) {
            this.task = task;
            this.callback = callback;
            this.uid = uid;
        }

        @Override
        public void run() {
            task.runGetScenes(callback, uid);
        }
    }

    /**
     * Reads the scenes for one uid in one call.
     */
    private void runGetScenes(final DatabaseResultsCallback callback, final String uid) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<SoundScene> result = WhiteNoiseDB.sharedInstance().getScenes(uid);
        _mainThread.post(() -> completeScenes(callback, result));
    }

    private static void completeScenes(final DatabaseResultsCallback callback, final List<SoundScene> result) {
        callback.onCompleted(result);
    }

    public void getScenes(String uid, DatabaseResultsCallback<SoundScene> callback) {
        _multiExecutor.execute(new GetScenesTask(this, callback, uid));
    }


    /**
     * Holds the scene whose sounds are read. It is kept by reference until the task runs.
     */
    private final static class GetSoundsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final SoundScene scene;

        public GetSoundsTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, SoundScene scene) {
            this.task = task;
            this.callback = callback;
            this.scene = scene;
        }

        @Override
        public void run() {
            task.runGetSounds(callback, scene);
        }
    }

    /**
     * Delivers the scene's SoundInfo list as getSounds returns it.
     */
    private void runGetSounds(final DatabaseResultsCallback callback, final SoundScene scene) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<SoundInfo> result = WhiteNoiseDB.sharedInstance().getSounds(scene);
        _mainThread.post(() -> completeSounds(callback, result));
    }

    private static void completeSounds(final DatabaseResultsCallback callback, final List<SoundInfo> result) {
        callback.onCompleted(result);
    }

    public void getSounds(SoundScene scene, DatabaseResultsCallback<SoundInfo> callback) {
        _multiExecutor.execute(new GetSoundsTask(this, callback, scene));
    }


    /**
     * Carries the row limit for getTopEventSounds.
     */
    private final static class GetTopEventSoundsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultsCallback callback;
        private final int limit;

        public GetTopEventSoundsTask(WhiteNoiseDBAsync task, DatabaseResultsCallback callback, int limit) {
            this.task = task;
            this.callback = callback;
            this.limit = limit;
        }

        @Override
        public void run() {
            task.runGetTopEventSounds(callback, limit);
        }
    }

    /**
     * The limit is forwarded as given. How zero or a negative limit is treated depends on
     * WhiteNoiseDB.
     */
    private void runGetTopEventSounds(final DatabaseResultsCallback callback, final int limit) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final List<WNStatsData> result = WhiteNoiseDB.sharedInstance().getTopEventSounds(limit);
        _mainThread.post(() -> completeTopEventSounds(callback, result));
    }

    private static void completeTopEventSounds(final DatabaseResultsCallback callback, final List<WNStatsData> result) {
        callback.onCompleted(result);
    }

    public void getTopEventSounds(int limit, DatabaseResultsCallback<WNStatsData> callback) {
        _multiExecutor.execute(new GetTopEventSoundsTask(this, callback, limit));
    }


    /**
     * Takes no query arguments, because the type filters are fixed in runGetTypeCounts.
     */
    private final static class GetTypeCountsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;

        public GetTypeCountsTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback) {
            this.task = task;
            this.callback = callback;
        }

        @Override
        public void run() {
            task.runGetTypeCounts(callback);
        }
    }

    /**
     * Counts rows of the sounds table for each type value from 0 through 4 with five separate
     * getCount calls. Key n in the map holds the count for the filter type=n, so rows with any
     * other type value are not counted. For example, three rows with type 2 give result.get(2)
     * equal to 3.
     */
    private void runGetTypeCounts(final DatabaseResultCallback callback) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);

        // Filled on the worker thread and not touched there after the post below, so the main
        // thread sees all five entries.
        final HashMap<Integer, Long> result = new HashMap<>();
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        long count;

        // The table name and filter strings are literals, so these counts do not depend on any
        // caller input.
        count = db.getCount("sounds", "type=0");
        result.put(0, count);

        count = db.getCount("sounds", "type=1");
        result.put(1, count);

        count = db.getCount("sounds", "type=2");
        result.put(2, count);

        count = db.getCount("sounds", "type=3");
        result.put(3, count);

        count = db.getCount("sounds", "type=4");
        result.put(4, count);

        // The five counts come from separate queries. A write that lands between them can be
        // reflected in some counts and not others.
        _mainThread.post(() -> completeTypeCounts(callback, result));
    }

    private static void completeTypeCounts(final DatabaseResultCallback callback, final HashMap<Integer,Long> result) {
        callback.onCompleted(result);
    }

    /**
     * The map's keys are Integer type values and its values are Long counts.
     */
    public void getTypeCounts(DatabaseResultCallback<HashMap<Integer, Long>> callback) {
        _multiExecutor.execute(new GetTypeCountsTask(this, callback));
    }


    /**
     * Takes no arguments. The upload stats come entirely from WhiteNoiseDB.
     */
    private final static class GetUploadStatsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;

        public GetUploadStatsTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback) {
            this.task = task;
            this.callback = callback;
        }

        @Override
        public void run() {
            task.runGetUploadStats(callback);
        }
    }

    /**
     * Delivers the Map<String, Long> that getUploadStats returns, with no copying here.
     */
    private void runGetUploadStats(final DatabaseResultCallback callback) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final Map<String, Long> result = WhiteNoiseDB.sharedInstance().getUploadStats();
        _mainThread.post(() -> completeUploadStats(callback, result));
    }

    private static void completeUploadStats(final DatabaseResultCallback callback, final Map<String, Long> result) {
        callback.onCompleted(result);
    }

    public void getUploadStats(DatabaseResultCallback<Map<String, Long>> callback) {
        _multiExecutor.execute(new GetUploadStatsTask(this, callback));
    }


    /**
     * Carries the uid whose usage is counted.
     */
    private final static class CountUsageTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final String uid;

        public CountUsageTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, String uid) {
            this.task = task;
            this.callback = callback;
            this.uid = uid;
        }

        @Override
        public void run() {
            task.runCountUsage(callback, uid);
        }
    }

    /**
     * Forwards the uid and passes the returned long count to onCompleted unchanged.
     */
    private void runCountUsage(final DatabaseResultCallback callback, final String uid) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().countUsage(uid);
        _mainThread.post(() -> completeCountUsage(callback, result));
    }

    private static void completeCountUsage(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    public void countUsage(String uid, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new CountUsageTask(this, callback, uid));
    }


    /**
     * Holds a reference to the caller's map. Entries added or removed before the task runs change
     * what clearUploadStats receives.
     */
    private final static class ClearUploadStatsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final Map<String, Long> newValues;

        public ClearUploadStatsTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, Map<String, Long> newValues) {
            this.task = task;
            this.callback = callback;
            this.newValues = newValues;
        }

        @Override
        public void run() {
            task.runClearUploadStats(callback, newValues);
        }
    }

    /**
     * The result is kept as a boxed Long, not a primitive, so it reaches onCompleted exactly as
     * clearUploadStats returns it, including null if that call returns one.
     */
    private void runClearUploadStats(final DatabaseResultCallback callback, final Map<String, Long> newValues) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final Long result = WhiteNoiseDB.sharedInstance().clearUploadStats(newValues);
        _mainThread.post(() -> completeClearUploadStats(callback, result));
    }

    private static void completeClearUploadStats(final DatabaseResultCallback callback, final Long result) {
        callback.onCompleted(result);
    }

    /**
     * Runs on the shared pool, so it can overlap with a getUploadStats call made just before or
     * after it.
     */
    public void clearUploadStats(Map<String, Long> newValues, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new ClearUploadStatsTask(this, callback, newValues));
    }


    /**
     * Carries the timer uid. The overload that takes a WNTimerData resolves it to this string
     * before the task is built.
     */
    private final static class DelTimerTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final String uid;

        public DelTimerTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, String uid) {
            this.task = task;
            this.callback = callback;
            this.uid = uid;
        }

        @Override
        public void run() {
            task.runDelTimerById(callback, uid);
        }
    }

    /**
     * Deletes the timer and reports 1 if delTimerById returned true, or 0 otherwise.
     */
    private void runDelTimerById(final DatabaseResultCallback callback, final String uid) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().delTimerById(uid) ? 1 : 0;
        _mainThread.post(() -> completeDelTimerById(callback, result));
    }

    private static void completeDelTimerById(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * A null timerData returns at once without submitting a task. No callback method is called in
     * that case.
     */
    public void delTimerById(final WNTimerData timerData, DatabaseResultCallback<Long> callback) {
        if(timerData == null) {
            return;
        }
        // Only the uid field is read, so the rest of the timer object has no effect on which row
        // is deleted.
        delTimerById(timerData.uid, callback);
    }

    /**
     * Takes the uid directly. A null uid is forwarded as it is, unlike the null check in the
     * WNTimerData overload.
     */
    public void delTimerById(final String uid, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new DelTimerTask(this, callback, uid));
    }


    /**
     * Holds the scene to delete by reference until the task runs.
     */
    private final static class DelSceneTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final SoundScene scene;

        public DelSceneTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, SoundScene scene) {
            this.task = task;
            this.callback = callback;
            this.scene = scene;
        }

        @Override
        public void run() {
            task.runDelScene(callback, scene);
        }
    }

    /**
     * Reports 1 if delScene returned true, or 0 otherwise. Deciding which rows go is left to
     * WhiteNoiseDB.
     */
    private void runDelScene(final DatabaseResultCallback callback, final SoundScene scene) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().delScene(scene) ? 1 : 0;
        _mainThread.post(() -> completeDelScene(callback, result));
    }

    private static void completeDelScene(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    public void delScene(SoundScene scene, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new DelSceneTask(this, callback, scene));
    }


    /**
     * Holds the group to delete by reference until the task runs.
     */
    private final static class DelGroupTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final SceneGroup group;

        public DelGroupTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, SceneGroup group) {
            this.task = task;
            this.callback = callback;
            this.group = group;
        }

        @Override
        public void run() {
            task.runDelGroup(callback, group);
        }
    }

    /**
     * Same 1-or-0 mapping as runDelScene, applied to delGroup's boolean.
     */
    private void runDelGroup(final DatabaseResultCallback callback, final SceneGroup group) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().delGroup(group) ? 1 : 0;
        _mainThread.post(() -> completeDelGroup(callback, result));
    }

    private static void completeDelGroup(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    public void delGroup(SceneGroup group, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new DelGroupTask(this, callback, group));
    }


    /**
     * Carries one timer entry for putTimer.
     */
    private final static class PutTimerTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final WNTimerData entry;

        public PutTimerTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, WNTimerData entry) {
            this.task = task;
            this.callback = callback;
            this.entry = entry;
        }

        @Override
        public void run() {
            task.runPutTimer(callback, entry);
        }
    }

    /**
     * Passes the long from putTimer straight through, without the boolean mapping used by the
     * delete calls.
     */
    private void runPutTimer(final DatabaseResultCallback callback, final WNTimerData entry) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().putTimer(entry);
        _mainThread.post(() -> completePutTimer(callback, result));
    }

    private static void completePutTimer(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    public void putTimer(WNTimerData entry, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new PutTimerTask(this, callback, entry));
    }


    /**
     * Shared by putGroup and putGroups. A single group arrives here as a one-element list.
     */
    private final static class PutGroupsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final List<SceneGroup> groups;

        public PutGroupsTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, List<SceneGroup> groups) {
            this.task = task;
            this.callback = callback;
            this.groups = groups;
        }

        @Override
        public void run() {
            task.runPutGroups(callback, groups);
        }
    }

    /**
     * Writes the whole list in one putGroups call and delivers the long it returns.
     */
    private void runPutGroups(final DatabaseResultCallback callback, final List<SceneGroup> groups) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().putGroups(groups);
        _mainThread.post(() -> completePutGroups(callback, result));
    }

    private static void completePutGroups(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * Wraps the group in a new one-element list so a single write takes the same path as a batch.
     * A null group is still added, because ArrayList accepts null.
     */
    public void putGroup(SceneGroup group, DatabaseResultCallback<Long> callback) {
        List<SceneGroup> groups = new ArrayList<>(1);
        groups.add(group);
        putGroups(groups, callback);
    }

    /**
     * The list reference is kept until the task runs, so the caller should not change it in the
     * meantime.
     */
    public void putGroups(List<SceneGroup> groups, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new PutGroupsTask(this, callback, groups));
    }


    /**
     * Shared by putScene and putScenes. A single scene arrives here as a one-element list.
     */
    private final static class PutScenesTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final List<SoundScene> scenes;

        public PutScenesTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, List<SoundScene> scenes) {
            this.task = task;
            this.callback = callback;
            this.scenes = scenes;
        }

        @Override
        public void run() {
            task.runPutScenes(callback, scenes);
        }
    }

    /**
     * Writes the scenes in one putScenes call and delivers the long it returns.
     */
    private void runPutScenes(final DatabaseResultCallback callback, final List<SoundScene> scenes) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().putScenes(scenes);
        _mainThread.post(() -> completePutScenes(callback, result));
    }

    private static void completePutScenes(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * Builds a new one-element list, so the caller's scene is the only entry passed to putScenes.
     */
    public void putScene(SoundScene scene, DatabaseResultCallback<Long> callback) {
        List<SoundScene> scenes = new ArrayList<>(1);
        scenes.add(scene);
        putScenes(scenes, callback);
    }

    public void putScenes(List<SoundScene> scenes, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new PutScenesTask(this, callback, scenes));
    }


    /**
     * Shared by mergeTimer and mergeTimers. The list goes to WhiteNoiseDB's mergeTimers as it is.
     */
    private final static class MergeTimersTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final List<WNTimerData> timers;

        public MergeTimersTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, List<WNTimerData> timers) {
            this.task = task;
            this.callback = callback;
            this.timers = timers;
        }

        @Override
        public void run() {
            task.runMergeTimers(callback, timers);
        }
    }

    /**
     * Delivers the long that mergeTimers returns. Merge behaviour itself lives in WhiteNoiseDB.
     */
    private void runMergeTimers(final DatabaseResultCallback callback, final List<WNTimerData> timers) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().mergeTimers(timers);
        _mainThread.post(() -> completeMergeTimers(callback, result));
    }

    private static void completeMergeTimers(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * Wraps one timer in a new one-element list and takes the batch path.
     */
    public void mergeTimer(WNTimerData timer, DatabaseResultCallback<Long> callback) {
        List<WNTimerData> timers = new ArrayList<>(1);
        timers.add(timer);
        mergeTimers(timers, callback);
    }

    public void mergeTimers(List<WNTimerData> timers, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new MergeTimersTask(this, callback, timers));
    }


    /**
     * Shared by mergeScene and mergeScenes.
     */
    private final static class MergeScenesTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final List<SoundScene> scenes;

        public MergeScenesTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, List<SoundScene> scenes) {
            this.task = task;
            this.callback = callback;
            this.scenes = scenes;
        }

        @Override
        public void run() {
            task.runMergeScenes(callback, scenes);
        }
    }

    /**
     * Hands the list to mergeScenes in one call and passes its long result through.
     */
    private void runMergeScenes(final DatabaseResultCallback callback, final List<SoundScene> scenes) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().mergeScenes(scenes);
        _mainThread.post(() -> completeMergeScenes(callback, result));
    }

    private static void completeMergeScenes(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * Wraps one scene in a new one-element list and takes the batch path.
     */
    public void mergeScene(SoundScene scene, DatabaseResultCallback<Long> callback) {
        List<SoundScene> scenes = new ArrayList<>(1);
        scenes.add(scene);
        mergeScenes(scenes, callback);
    }

    public void mergeScenes(List<SoundScene> scenes, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new MergeScenesTask(this, callback, scenes));
    }


    /**
     * Shared by mergeGroup and mergeGroups.
     */
    private final static class MergeGroupsTask implements Runnable {
        private final WhiteNoiseDBAsync task;
        private final DatabaseResultCallback callback;
        private final List<SceneGroup> groups;

        public MergeGroupsTask(WhiteNoiseDBAsync task, DatabaseResultCallback callback, List<SceneGroup> groups) {
            this.task = task;
            this.callback = callback;
            this.groups = groups;
        }

        @Override
        public void run() {
            task.runMergeGroups(callback, groups);
        }
    }

    /**
     * Hands the list to mergeGroups in one call and passes its long result through.
     */
    private void runMergeGroups(final DatabaseResultCallback callback, final List<SceneGroup> groups) {
        if(!tryOpen()) {
            return;
        }

        _mainThread.post(callback::onStarted);
        final long result = WhiteNoiseDB.sharedInstance().mergeGroups(groups);
        _mainThread.post(() -> completeMergeGroups(callback, result));
    }

    private static void completeMergeGroups(final DatabaseResultCallback callback, final long result) {
        callback.onCompleted(result);
    }

    /**
     * Wraps one group in a new one-element list and takes the batch path.
     */
    public void mergeGroup(SceneGroup group, DatabaseResultCallback<Long> callback) {
        List<SceneGroup> groups = new ArrayList<>(1);
        groups.add(group);
        mergeGroups(groups, callback);
    }

    /**
     * Like every merge and put batch here, it runs on the shared pool, so two merges submitted
     * back to back may apply in either order.
     */
    public void mergeGroups(List<SceneGroup> groups, DatabaseResultCallback<Long> callback) {
        _multiExecutor.execute(new MergeGroupsTask(this, callback, groups));
    }


    /**
     * Created on first use by getCalendar and copied after that for every date helper.
     */
    private Calendar mCalendar = null;

    /**
     * Returns a new copy of the shared Calendar on every call, set to the current time first.
     * Fields set by an earlier date helper therefore never carry into the next one. The first day
     * of the week is fixed at Sunday, so DAY_OF_WEEK values 1 to 7 stay inside one
     * Sunday-to-Saturday week.
     */
    private synchronized Calendar getCalendar() {
        // Created under the method's lock. Calendar.getInstance captures the default time zone and
        // locale at this first call, and every later clone keeps them, so a zone change made after
        // first use is not seen by these helpers.
        if(mCalendar == null) {
            mCalendar = Calendar.getInstance();
            mCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        }

        // Each caller gets its own copy because the helpers run on several pool threads at once
        // and a single Calendar must not be changed from two threads.
        Calendar calendar = (Calendar) mCalendar.clone();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar;
    }

    /**
     * Returns midnight at the start of the given weekday, where 1 is Sunday and 7 is Saturday, in
     * the week shifted by weekOffset from today. For example, if today is a Wednesday and
     * weekOffset is -1, the date first moves back seven days to the previous Wednesday, and day 1
     * then lands on the Sunday three days before that.
     */
    public Date getStartDateWithDay(int day, int weekOffset) {
        Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The week shift is applied before the weekday is chosen, so the weekday is picked inside
        // the shifted Sunday-to-Saturday week and not inside the current one.
        calendar.add(Calendar.WEEK_OF_YEAR, weekOffset);
        calendar.set(Calendar.DAY_OF_WEEK, day);
        return calendar.getTime();
    }

    /**
     * Mirror of getStartDateWithDay ending at 23:59:59.999. Called with the same day and offset,
     * the two dates bound that whole day inclusively, which is how runGetDailyEvents pairs them.
     */
    public Date getEndDateWithDay(int day, int weekOffset) {
        Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.add(Calendar.WEEK_OF_YEAR, weekOffset);
        calendar.set(Calendar.DAY_OF_WEEK, day);
        return calendar.getTime();
    }

    /**
     * Returns 23:59:59.999 on the last day of the given zero-based month in the year shifted by
     * yearOffset. For month 1 in a leap year, getActualMaximum gives 29, so the result falls on
     * the 29th.
     */
    public Date getEndDateWithMonth(int month, int yearOffset) {
        Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        // The year shift comes first so that the month length below is measured in the target
        // year. A February seen from a leap year and from a common year gives 29 and 28 days.
        calendar.add(Calendar.YEAR, yearOffset);
        // Start from the first day so switching months never rolls over into the next one
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month);
        // getActualMaximum reads the calendar, which forces the pending fields to resolve. That is
        // why the day must already be 1 when the month changes.
        int dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return calendar.getTime();
    }

    /**
     * Returns midnight on the first day of the given zero-based month in the year shifted by
     * yearOffset. Paired with getEndDateWithMonth, it bounds that whole month.
     */
    public Date getStartDateWithMonth(int month, int yearOffset) {
        Calendar calendar = getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.YEAR, yearOffset);
        // Nothing reads the calendar between this set and the next one, so both fields resolve
        // together and the date lands on the 1st. This holds even when today's day number does not
        // exist in the target month, such as the 31st against a 30-day month.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
