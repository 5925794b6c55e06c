/*
 * Measures how long a sound scene plays and records each finished play as a stat row in the
 * database. start(scene) first records any running session through stop(), then remembers the
 * scene and starts a repeating 15-second Timer that adds to _runningTime. stop() cancels the
 * timer, rounds the counted time to minutes and, when at least one minute results and the stats
 * level is at least LEVEL_BASIC, writes a WNStatsData through WhiteNoiseDBAsync. Only after that
 * write reports rows does the callback log an analytics event, possibly post uploadable minutes to
 * a remote-config URL (at most every four hours), possibly ask for a rating, and notify the app.
 * Static helpers show the rating dialog and share listening totals, and upgrade() moves stats kept
 * in a "stats" preference store into the database.
 */
package com.zenvira.whitenoise.library.stats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.MarketDataHelper;
import com.zenvira.whitenoise.common.MarketDataReader;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StatsEngine {
    public static final String TAG = "StatsEngine";

    /**
     * Stats levels compared in stop(): below LEVEL_BASIC no play is recorded, and at LEVEL_FULL or
     * above the play also stores its start date and minutes.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_BASIC = 1;
    public static final int LEVEL_FULL = 2;

    private static final boolean MARKET_SYNC_DEBUG = false;

    // Change this as required to turn on or off market and analytics syncing.
    private static final boolean ENABLE_MARKET_SYNC = true;
    private static final boolean ENABLE_ANALYTICS_SYNC = true;

    /**
     * Held whenever _timer is replaced or cancelled, and by the timer task while it adds to
     * _runningTime, so both threads see a consistent pair.
     */
    private final Object _timerLock = new Object();
    private final StatsClient _statsClient;
    private final Context _appContext;
    /**
     * Starts at LEVEL_NONE, so nothing is recorded until setStatsLevel raises it.
     */
    private int _statsLevel = LEVEL_NONE;
    /**
     * A non-null timer means a session is being timed; isRunning() and the stale-task check in
     * startTimer both depend on this.
     */
    private Timer _timer;
    /**
     * Milliseconds counted in whole 15-second steps since the session started; cleared by reset()
     * after each stop().
     */
    private long _runningTime;
    /**
     * Scene of the current session; stop() reads it to build the stat and then reset() clears it.
     */
    private SoundScene _runningScene;

    public StatsEngine(Context appContext) {
        if (appContext == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // The application context is kept instead of the one passed in, so a passed activity is
        // not retained by the engine.
        _appContext = appContext.getApplicationContext();
        _statsClient = new StatsClient();

        // Always make sure the database is opened up. The stat engine needs this!
        WhiteNoiseDB database = WhiteNoiseDB.sharedInstance();
        if (!database.isOpen()) {
            database.open(appContext);
        }
    }

    private boolean isRunning()
    {
        return _timer != null;
    }

    /**
     * Sends uploadable minutes to the stats URL from remote config. It returns early when
     * stats_disabled is true, when stats_url is empty, or when less than four hours have passed
     * since the time stored under stats_upload.
     */
    private void postToMarketIfNeeded() {

        RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(_appContext);
        if(config.boolForKey("stats_disabled", false)) {
            return;
        }

        final String url = config.stringForKey("stats_url", "");
        if(url.length() == 0) {
            Log.w(TAG, "No stats url configured in RemoteConfig.");
            return;
        }

        PreferenceStore app = PreferenceStore.defaultStore(_appContext);
        long uploadTime = app.getLong("stats_upload", 0);
        long elapsedTime = System.currentTimeMillis();
        // A stored 0 means no upload yet, so the first call always passes. Example: an upload
        // stored at 1,000,000 ms blocks every call until the clock reaches 15,400,000 ms.
        if (elapsedTime - uploadTime < timeToWaitForUpload()) {
            return;
        }

        // Seconds rather than milliseconds; the same value feeds both the checksum and the
        // {{time}} token, so the two agree.
        final long nowTime = elapsedTime / 1000;
        // The upload time is saved before the async fetch and post, so a post that finds nothing
        // or fails still waits another four hours.
        app.putLong("stats_upload", elapsedTime);

        // Make the upload happen async in the background.
        WhiteNoiseDBAsync.sharedInstance().getUploadStats(new WhiteNoiseDBAsync.DatabaseResultCallback<Map<String, Long>>() {
            @Override
            public void onCompleted(final Map<String, Long> stats) {

                // An empty map means there is nothing to upload, and no request is made.
                if (stats.isEmpty()) {
                    return;
                }

                String joined = buildUploadJSON(stats);
                if (joined.length() == 0) {
                    return;
                }

                // MD5 of a fixed prefix, the seconds timestamp and the JSON body, uppercased; the
                // receiver gets the same timestamp and body through the URL and the post.
                final String checksum = Utils.getMD5Hash(String.format(Locale.US, "EXAMPLECO%d%s", nowTime, joined)).toUpperCase();
                final MarketDataHelper marketData = MarketDataReader.getLoginData();
                final String appName = Utils.getAppName(_appContext).replace(" ", "");
                final String version = Utils.getAppVersion(_appContext);
                final String userID = marketData.getString("userId");
                final String osVersion = Build.VERSION.RELEASE;

                // Let's replace the tokens in the url
                String finalURL = url.replace("{{time}}", String.valueOf(nowTime))
                        .replace("{{checksum}}", checksum)
                        .replace("{{user}}", userID)
                        .replace("{{app}}", appName)
                        .replace("{{ver}}", version)
                        .replace("{{os}}", "android")
                        .replace("{{osver}}", osVersion);

                // The JSON body goes in the post, and the identifying values go in the URL tokens.
                _statsClient.postStatsUrl(finalURL, joined, new StatsClient.StatsPostListener() {
                    @Override
                    public void onStatsPostSuccess(boolean isSuccess) {
                        // Let's clear them so we don't double count!
                        WhiteNoiseDBAsync.sharedInstance().clearUploadStats(stats, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                            @Override
                            public void onCompleted(Long result) {
                                Log.d(TAG, "Stats client post success. Cleared upload minutes for " + result + " row(s).");
                            }
                        });
                    }

                    @Override
                    public void onStatsPostFailed(StatsClient.StatsClientError error) {
                        // On failure nothing is cleared, so these minutes stay in the database and
                        // are sent with a later upload once the four-hour wait passes.
                        Log.e(TAG, "Stats client post failed. Status: " + error.statusCode() + " Error: " + error.message());
                    }
                });
            }
        });
    }

    /**
     * Clears the session data only; stopping the timer is left to stopTimer(), which stop() calls
     * first.
     */
    private void reset()
    {
        _runningTime = 0;
        _runningScene = null;
    }

    /**
     * Logs a playSound event with the scene's analytics name and the minutes played. It returns
     * false without logging when the scene is null, the minutes are not positive, or no name can
     * be built.
     */
    private boolean sendToAnalytics(SoundScene scene, long minutes)
    {
        if( scene == null || minutes <= 0 )
        {
            return false;
        }

        String sceneName = createAnalyticsName(scene);
        if( sceneName == null || sceneName.length() == 0 )
        {
            Log.w(TAG, "Failed to create analytics name for scene: " + scene.describe());
            return false;
        }

        Bundle sound = new Bundle();
        sound.putString("scene", sceneName);
        sound.putLong("time", minutes);

        TMAnalytics.logEvent("playSound", sound);

        return true;
    }

    private long timeToWaitForUpload()
    {
        // Four hours, or 14,400,000 ms.
        return TimeUnit.HOURS.toMillis(4);
    }


    /**
     * Builds a flat JSON object mapping each key to its minute count. A null map gives an empty
     * string, null values are skipped, and a key whose put throws is logged and left out while the
     * rest are still written.
     */
    private String buildUploadJSON(Map<String, Long> stats)
    {
        // Turn this into a JSON String for upload to the market.
        if(stats == null) {
            return "";
        }

        // {"test_group: 3, "test_group2": 6}
        JSONObject json = new JSONObject();

        for(String key : stats.keySet())
        {
            try {
                Long value = stats.get(key);
                if(value != null)
                {
                    json.put(key, value);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to serialize JSON: " + e.getMessage());
            }
        }
        return json.toString();
    }

    /**
     * Starts the repeating timer only if none runs. The first tick comes one period after start,
     * so a session shorter than 15 seconds adds nothing.
     */
    private void startTimer()
    {
        if(isRunning()) {
            Log.d(TAG, "Run timer is already running.");
            return;
        }

        // Example: a session stopped after 100 seconds has seen 6 ticks, so _runningTime is 90,000
        // ms.
        final long updatePeriod = TimeUnit.SECONDS.toMillis(15); // Every 15 seconds update

        Log.d(TAG, "Starting run timer with update period: " + updatePeriod + " ms");

        synchronized (_timerLock) {
            final Timer timer = new Timer();
            _timer = timer;
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (_timerLock) {
                        // A task from a timer that was already cancelled and replaced may still
                        // fire once; comparing it against the timer captured at creation keeps it
                        // from adding to the new session.
                        if (_timer == timer) {
                            _runningTime += updatePeriod;
                        }
                    }
                }
            }, updatePeriod, updatePeriod);
        }
    }

    /**
     * Cancels and forgets the timer under the lock; _runningTime is left untouched so stop() can
     * still read it.
     */
    private void stopTimer()
    {
        Log.d(TAG, "Stopping run timer.");

        synchronized (_timerLock) {
            if(_timer != null) {
                _timer.cancel();
                _timer = null;
            }
        }
    }

    public WNStatsData createPlayStat(SoundScene scene)
    {
        // A null scene yields an empty stat, which upgrade() then fills in field by field.
        WNStatsData stat = new WNStatsData();
        if(scene != null) {
            stat.id = scene.uid;
            stat.type = scene.type;
            stat.name = scene.name;
            stat.color = SoundInfoUtils.getTintColorForScene(_appContext, scene);
            if (SoundInfoUtils.isMarketSound(scene) || SoundInfoUtils.isStockSound(_appContext, scene)) {
                // Flag 1 is set by the same market-or-stock test that stop() uses to count upload
                // minutes.
                stat.addFlag(1);
            }
        }
        return stat;

    }

    /**
     * The scene must not be null, since its uid is read at once; the minute total is turned into
     * text and handed to callback.
     */
    public void getPlayTimeDescription(SoundScene scene, final WhiteNoiseDBAsync.DatabaseResultCallback<String> callback) {
        WhiteNoiseDBAsync.sharedInstance().getTotalMinutes(scene.uid, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long result) {
                String desc = Utils.getTimeDescription(_appContext, result, true);
                callback.onCompleted(desc);
            }
        });
    }

    /**
     * Synchronous form for callers that cannot wait, such as the widget. A null scene has no play
     * time.
     */
    public long getPlayTimeMinutes(SoundScene scene) {
        // Runs the database query on the calling thread, unlike the callback form above.
        if (scene == null) {
            return 0;
        }
        return WhiteNoiseDB.sharedInstance().getTotalMinutes(scene.uid);
    }

    /**
     * Blocks on the database like getPlayTimeMinutes; a null scene is described as zero minutes.
     */
    public String getPlayTimeDescription(SoundScene scene) {
        return Utils.getTimeDescription(_appContext, getPlayTimeMinutes(scene), true);
    }

    public long getRunningTimeSeconds()
    {
        // Truncates to whole seconds, for example 45,000 ms gives 45; the value grows only on each
        // 15-second tick.
        return TimeUnit.MILLISECONDS.toSeconds(_runningTime);
    }

    /**
     * The scene must not be null, since its uid is read.
     */
    public void getSceneMinutes(SoundScene scene, final WhiteNoiseDBAsync.DatabaseResultCallback<Long> callback) {
        WhiteNoiseDBAsync.sharedInstance().getTotalMinutes(scene.uid, callback);
    }

    public void getTotalMinutes(final WhiteNoiseDBAsync.DatabaseResultCallback<Long> callback) {
        // Passes an empty uid instead of a scene's; shareListeningStats uses the same call for its
        // overall total.
        WhiteNoiseDBAsync.sharedInstance().getTotalMinutes("", callback);
    }

    public void setStatsLevel(int level)
    {
        // The value is stored unchecked; stop() only compares it against LEVEL_BASIC and
        // LEVEL_FULL.
        _statsLevel = level;
    }

    public void start(SoundScene scene)
    {
        // Any running session is recorded first, so switching scenes never merges two plays into
        // one stat.
        stop();

        // Only save the playing scene if we started play
        _runningScene = scene;

        // Start a timer.
        if(scene != null) {
            // With a null scene no timer starts, so the next stop() returns at once and records
            // nothing.
            startTimer();
        }
    }

    public void stop() {

        // A repeated stop(), or a stop after start(null), returns here without recording.
        if (!isRunning()) {
            return;
        }

        stopTimer();

        // Captured before reset() clears the field, so the async callback still has the scene.
        final SoundScene recordScene = _runningScene;
        if (recordScene == null) {
            Log.e(TAG, "Failed to record null scene.");
            reset();
            return;
        }

        // Rounded to the nearest minute: 15,000 ms gives 0.25, which becomes 0 and is dropped;
        // 30,000 ms gives 0.5, which becomes 1; 90,000 ms gives 1.5, which becomes 2.
        final long minutes = Math.round((float) _runningTime / 1000.0f / 60.0f);

        // If we didn't play at least a minute then we should exit without recording anything.
        // Also if we aren't logging stats we should go ahead and skip out :)
        if (minutes < 1 || _statsLevel < LEVEL_BASIC) {
            reset();
            return;
        }

        // The stat carries only this play's counts: one play and its minutes.
        final WNStatsData stat = createPlayStat(recordScene);
        stat.updated = DBUtils.getNowSqlDateString();
        stat.plays += 1;
        stat.total += minutes;

        // Market and stock sounds count towards the uploaded minutes.
        if(SoundInfoUtils.isMarketSound(recordScene) || SoundInfoUtils.isStockSound(_appContext, recordScene)) {
            stat.upload += minutes;
        }

        // At the full stats level the play also records its start date and minutes.
        if (_statsLevel >= LEVEL_FULL) {
            Calendar timeRecord = Calendar.getInstance();
            // Example: stopping at 21:40 after 25 minutes stores 21:15, the approximate start of
            // the play.
            timeRecord.add(Calendar.MINUTE, (int) -minutes);
            Date path1Date = timeRecord.getTime();

            stat.date = DBUtils.getSqlDateFromDate(path1Date);
            stat.minutes = minutes;
        }

        // Let's dispatch into the background so we don't block the UI thread.
        WhiteNoiseDBAsync.sharedInstance().putStat(stat, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long result) {

                // Woot! the stats were updated :)
                if (result > 0) {

                    Log.d(TAG, String.format(Locale.US, "Recorded stat %s with stats level: %d", stat.describe(), _statsLevel));

                    if(ENABLE_ANALYTICS_SYNC) {
                        // Log the play to analytics
                        sendToAnalytics(recordScene, minutes);
                    }

                    if(ENABLE_MARKET_SYNC) {
                        // Publish any minute counts to the market if needed.
                        postToMarketIfNeeded();
                    }

                    // timeRequiredForRating() is 15, so only plays of 15 minutes or more can lead
                    // to a rating prompt.
                    if(minutes >= timeRequiredForRating()) {
                        // See if we should prompt for a rating
                        showRatingIfForeground(stat);
                    }

                    // Let the app know that a play was recorded.
                    WhiteNoiseEngine.sharedInstance(_appContext).notifyApp("STATS_UPDATED", null);

                }
            }
        });

        reset();

    }

    /**
     * Builds a dotted event name: a prefix from the group of the engine's current play item, then
     * each sound's label (or its name if it has no label), lowercased with spaces turned into
     * underscores. Example: the mixes group with sounds Rain and Ocean Waves gives
     * "mixes.ocean_waves.rain" if SoundInfo sorts them in that order.
     */
    private String createAnalyticsName(SoundScene scene)
    {

        if(scene == null)
            return null;

        StringBuilder name = new StringBuilder("");

        // Prefix the name with the group being played
        ScenePlay item = WhiteNoiseEngine.sharedInstance(_appContext).getPlayItem();
        String main = "sounds";
        if(item.group().uid.equals("sounds")) {
            main = "sounds";
        }
        else if(item.group().uid.equals("favorites")) {
            main = "favorites";
        }
        else if(item.group().uid.equals("mixes")) {
            main = "mixes";
        }
        else if(item.group().type == 3) {
            main = "playlist";
        }
        else {
            // treat all sounds as a group
            main = "group_" + item.group().name.toLowerCase();
        }

        name.append(main);

        // Let's put all the sounds into a list so we can sort them.
        List<SoundInfo> sounds = new ArrayList<SoundInfo>();
        for(int i=0;i<scene.size();i++)
        {
            sounds.add(scene.get(i));
        }

        // Sort the sounds!
        Collections.sort(sounds);

        // Let's build the name.
        for(SoundInfo info : sounds)
        {
            String infoName = info.getDataString("label", info.name).toLowerCase().replace(" ", "_");
            name.append(".");
            name.append(infoName);
        }

        return name.toString();
    }

    /**
     * Minimum minutes for a rating prompt; also used in the SQL condition of
     * showStatRatingDialog(Activity).
     */
    public static int timeRequiredForRating()
    {
        return 15;
    }

    /**
     * Asks for a rating of the recorded session: at once over a resumed activity, otherwise on the
     * main activity's next start through "ask_stat_rating" (a "uid_date" key). Only a session with
     * a date, recorded at LEVEL_FULL, can be rated.
     */
    private void showRatingIfForeground(WNStatsData stat)
    {
        if(!stat.validEvent())
        {
            return;
        }

        // The same "uid_date" key is used both to read the stat back and as the stored
        // ask_stat_rating value.
        String key = stat.id + "_" + stat.date;
        Activity activity = AppContext.getTopActivity();
        // Only a FragmentActivity that is at least RESUMED can host the dialog right now; any
        // other top activity, or none, falls through to the saved preference.
        if(activity instanceof FragmentActivity && ((FragmentActivity) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
        {
            // Read back from the database, so that saving the rating does not add this play's
            // counts to the stat a second time.
            showStatRatingDialog(activity, WhiteNoiseDB.sharedInstance().getEventsByKey(key));
        }
        else
        {
            // apply() writes asynchronously; the key stays saved until something reads and handles
            // it.
            Utils.getDefaultSharedPreferences(_appContext).edit().putString("ask_stat_rating", key).apply();
        }
    }

    /**
     * Shows the newest stat that has no rating and at least 15 minutes in total. It returns false
     * when there is no such stat or when the activity cannot host the dialog.
     */
    public static boolean showStatRatingDialog(Activity activity)
    {
        WhiteNoiseDB database = WhiteNoiseDB.sharedInstance();
        // Yields "rating = 0 AND total >= 15".
        String condition = String.format(Locale.US, "rating = 0 AND total >= %d", timeRequiredForRating());
        WNStatsData stat = database.getNewestEvent(condition);
        if(stat == null)
        {
            Log.i(TAG, "Could not find a stat that needs rating.");
            return false;
        }

        return showStatRatingDialog(activity, stat);
    }

    public static boolean showStatRatingDialog(Activity activity, WNStatsData stat)
    {
        // A null stat, or an activity that cannot provide a support fragment manager, shows
        // nothing.
        if(stat == null || !(activity instanceof FragmentActivity))
        {
            return false;
        }

        StatRatingDialog dialog = new StatRatingDialog();
        dialog.setPlayStat(stat);
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), StatRatingDialog.TAG);
        // True means the dialog was handed to the fragment manager, not that the user rated.
        return true;
    }

    public static void shareListeningStats(Context ctx) {
        shareListeningStats(ctx, null);
    }

    /**
     * With no stat the message uses the overall total of minutes; with a stat it uses that stat's
     * minutes and its date. Any exception while building or launching the share is logged and not
     * passed on.
     */
    public static void shareListeningStats(final Context ctx, final WNStatsData stat) {
        WhiteNoiseDBAsync.sharedInstance().getTotalMinutes("", new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long result) {
                try {
                    String timeText = "";
                    String dateText = "";
                    String template;
                    if(stat == null) {
                        // Unboxes the total from the database callback.
                        long minutes = result;
                        String rawTimeText = Utils.getTimeShortDescription(ctx, minutes, false);
                        timeText = rawTimeText.toLowerCase();
                    } else {
                        // This is a single one we want to use
                        String rawTimeText = Utils.getTimeShortDescription(ctx, stat.minutes, false);
                        timeText = rawTimeText.toLowerCase();
                        java.util.Date date = DBUtils.getDateFromSqlDate(stat.date);
                        dateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
                    }

                    // dateText is set only in the stat branch, so stat is non-null whenever its
                    // name is used here.
                    if(timeText.length() > 0 && dateText.length() > 0) {
                        template = ctx.getString(R.string.share_stats_message_with_date_time);
                        template = String.format(Locale.getDefault(), template, stat.name, dateText, timeText);
                    } else if(timeText.length() > 0) {
                        template = ctx.getString(R.string.share_stats_message_with_time);
                        template = String.format(Locale.getDefault(), template, timeText);
                    } else {
                        // Reached when the time text is empty; the plain message has no
                        // placeholders.
                        template = ctx.getString(R.string.share_stats_message);
                    }

                    // Okay, let get the app's sharing url
                    String url = Utils.getAppSharingUrl(ctx);
                    if(url != null && url.length() > 0) {
                        // The sharing URL is appended after a space only when one is available.
                        template += String.format(Locale.getDefault(), " %s", url);
                    }

                    String title = Utils.getAppName(ctx);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, template);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    shareIntent.setType("text/plain");
                    TMAnalytics.logEvent("social", "share_message", "stats");
                    ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share_to)));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to share listening stats: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Moves the play stats kept in the "stats" preference store into the database
     * and clears the preference store once they were stored.
     */
    public void upgrade()
    {
        // Every entry in the "stats" preference store is read, and the key list is then pruned as
        // stats are built.
        PreferenceStore store = PreferenceStore.withName(_appContext, "stats");
        Map<String, ?> all = store.getAll();
        List<String> statIds = new ArrayList<String>(all.keySet());

        final List<WNStatsData> stats = new ArrayList<>();

        // Let's upgrade to the database now...
        for(int i=0;i<statIds.size();i++)
        {
            try
            {
                String statId = statIds.get(i);
                // The app-wide upload time is not a stat; it is copied to stats_upload so
                // postToMarketIfNeeded keeps its four-hour spacing.
                if(statId.equals("stats.upload"))
                {
                    // The app wide upload time moves to the default preference store.
                    long time = store.getLong(statId, 0);
                    Log.d(TAG, "Moving stats.upload to app PreferenceStore.");
                    PreferenceStore app = PreferenceStore.defaultStore(_appContext);
                    app.putLong("stats_upload", time);

                    // Remove and continue to the next one.
                    statIds.remove(statId);
                    // After the removal the next key has shifted into slot i, so the index is
                    // stepped back to visit it.
                    i--;
                    continue;
                }

                // Ignore market or _upload ids they are processed as part of the base id.
                statId = statId.replace("_market", "").replace("_upload", "");

                long uploadTime = store.getLong(statId+"_upload", 0);
                long playtime = store.getLong(statId, 0);
                // Estimated play count: 1000 gives 1000/60 = 16, then 16/8 = 2 plays; any value
                // under 480 gives 0, which is raised to 1 below.
                long plays = (playtime / 60) / 8;
                if(plays == 0)
                {
                    plays = 1;
                }

                // Create the stat and add it
                WNStatsData stat = createPlayStat(WhiteNoiseDB.sharedInstance().getScene(statId));
                // The id is set from the key even when getScene found no scene and createPlayStat
                // left the stat empty.
                stat.id = statId;
                stat.plays = plays;
                stat.total = playtime;
                stat.upload = uploadTime;
                stat.updated = DBUtils.getNowSqlDateString();

                if(stat.valid())
                {
                    Log.d(TAG, String.format(Locale.US, "Moving stat with key: %s minutes: %d upload: %d to database.", statId, playtime, uploadTime));
                    stats.add(stat);

                    // Remove all associated keys so they don't get processed again.
                    statIds.remove(statId);
                    statIds.remove(statId+"_market");
                    statIds.remove(statId+"_upload");
                    i--;
                }
                else
                {
                    // The keys of an invalid stat stay in the list and in the store.
                    Log.w(TAG, "Skipping stat with id: " + statId + ". Failed to create valid stat.");
                }
            } catch(Exception e) {
                Log.e(TAG, "Failed to upgrade stat: " + e.getMessage());
            }
        }

        // The store is cleared only when at least one stat was built and putStats reported rows;
        // otherwise every key stays for a later upgrade.
        if(stats.size() > 0 && (WhiteNoiseDB.sharedInstance().putStats(stats) > 0)) {
            store.clear();
        }
    }

}
