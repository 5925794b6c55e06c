/*
 * Base activity that routes engine, app-state and service-connection broadcasts to overridable
 * hook methods, which do nothing by default, and drives the import of sound archives from URIs.
 * Imports start from a confirmation dialog, from resolveMissingSounds or from a VIEW/EDIT intent
 * passed to checkIntentForImport. They run off the UI thread, show a progress dialog only after a
 * delay, and report back on the UI thread to every registered ImportCompleteListener, this
 * activity included. The progress dialog fields are shared between those paths.
 * mResolvingMissingSounds carries state from resolveMissingSounds to onImportBatchComplete, which
 * then restarts playback of the current scene.
 */
package com.zenvira.whitenoise.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.localization.Localization;

import com.zenvira.whitenoise.pro.R;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;

/**
 * Subclasses override the empty hooks (refreshView, onSceneAdded, onServiceConnected and so on) to
 * react to broadcasts. The import machinery and its listener list stay in this class.
 */
public class CoreActivity extends AppCompatActivity implements EngineBroadcastReceiver.EngineBroadcastListener, WhiteNoiseShare.ImportCompleteListener {

    public static final String TAG = "CoreActivity";

    /**
     * Set as the activity result before finishing on EXIT_APP. onActivityResult finishes this
     * activity when an activity it started returns this code.
     */
    public static final int RESULT_EXIT = -5;

    /**
     * Created and started in onCreate, stopped and dropped in onDestroy, so engine broadcasts
     * reach this activity for its whole lifetime.
     */
    private EngineBroadcastReceiver mEngineReceiver;
    /**
     * Created only by the delayed runnable in showProgressDialog. While non-null, later
     * showProgressDialog calls just replace its message instead of scheduling another dialog.
     */
    private ProgressDialog mImportProgressDialog;
    /**
     * Set by resolveMissingSounds just before the batch dialog. Cleared by either cancel path, by
     * an empty config list, or in onImportBatchComplete, where a set flag hides the all-success
     * alert and restarts the current scene.
     */
    private boolean mResolvingMissingSounds = false;
    /**
     * Exists only between onStart and onStop, so service connect/disconnect hooks fire only while
     * the activity is started.
     */
    private ServiceReceiver mServiceReceiver;
    private AppStateReceiver mAppStateReceiver;

    /**
     * Listeners are called in insertion order, on the UI thread, for every single, batch and
     * failed import. addImportListener keeps entries unique.
     */
    private final List<WhiteNoiseShare.ImportCompleteListener> _importsListeners = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mEngineReceiver =  EngineBroadcastReceiver.newReceiver(this);
        mEngineReceiver.startListening(this);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        mAppStateReceiver = new AppStateReceiver();
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("com.zenvira.whitenoise.APP_LAUNCHED");
        ifilter.addAction("com.zenvira.whitenoise.APP_BACKGROUND");
        ifilter.addAction("com.zenvira.whitenoise.APP_FOREGROUND");
        ifilter.addAction("com.zenvira.whitenoise.APP_CONFIG_REFRESHED");
        ifilter.addAction("com.zenvira.whitenoise.APP_VOLUME_DOWN");
        ifilter.addAction("com.zenvira.whitenoise.APP_VOLUME_UP");
        broadcastManager.registerReceiver(mAppStateReceiver, ifilter);

        // Registering itself is what makes this class's own onImportComplete,
        // onImportBatchComplete and onImportException run after an import.
        addImportListener(this);
    }

    @Override
    public void onDestroy() {
        if(mEngineReceiver != null) {
            mEngineReceiver.stopListening(this);
            mEngineReceiver = null;
        }

        if(mAppStateReceiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(mAppStateReceiver);
            mAppStateReceiver = null;
        }

        // Removed here to match the registration in onCreate.
        removeImportListener(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null or empty name from the hook skips screen tracking entirely.
        String analyticsName = getAnalyticsViewName();
        if(analyticsName != null && analyticsName.length() > 0) {
            TMAnalytics.setCurrentScreen(getAnalyticsViewName());
        }

        // A fresh receiver is built on each start, because onStop unregisters the previous one and
        // drops it.
        mServiceReceiver = new ServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvira.whitenoise.app.SERVICE_CONNECTED");
        intentFilter.addAction("com.zenvira.whitenoise.app.SERVICE_DISCONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
        mServiceReceiver = null;
        super.onStop();
    }

    /**
     * Returns null by default, so no screen is reported unless a subclass overrides it.
     */
    public String getAnalyticsViewName() {
        return null;
    }

    /**
     * Hooks from here down to onAppConfigRefreshed are called by AppStateReceiver with empty
     * default bodies.
     */
    public void onAppLaunched() {

    }

    public void onAppEnteredBackground() {

    }

    public void onAppEnteredForeground() {

    }

    public void onAppConfigRefreshed() {

    }


    /**
     * Matches the action case-insensitively and calls the hook with the same name. A null action
     * is ignored.
     */
    private class AppStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) return;

            if(action.equalsIgnoreCase("com.zenvira.whitenoise.APP_LAUNCHED")) {
                onAppLaunched();
            } else if(action.equalsIgnoreCase("com.zenvira.whitenoise.APP_BACKGROUND")) {
                onAppEnteredBackground();
            } else if(action.equalsIgnoreCase("com.zenvira.whitenoise.APP_FOREGROUND")) {
                onAppEnteredForeground();
            } else if(action.equalsIgnoreCase("com.zenvira.whitenoise.APP_CONFIG_REFRESHED")) {
                onAppConfigRefreshed();
            }
        }
    }

    /**
     * A null action is replaced with an empty string, which matches no branch, so nothing is
     * called.
     */
    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) {
                action = "";
            }

            if(action.equalsIgnoreCase("com.zenvira.whitenoise.app.SERVICE_CONNECTED")) {
                onServiceConnected();
            } else if(action.equalsIgnoreCase("com.zenvira.whitenoise.app.SERVICE_DISCONNECTED")) {
                onServiceDisconnected();
            }
        }
    }

    /**
     * Hooks called by ServiceReceiver only while the activity is between onStart and onStop.
     */
    public void onServiceConnected() {

    }

    public void onServiceDisconnected() {

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.d(TAG, "onLowMemory called. The app may be killed soon.");

        // Logs memory usage before requesting a collection, so the log shows the state that
        // triggered the callback.
        Utils.logMemory(this);

        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // The level is logged as a readable name from Utils before the same memory dump and
        // collection as onLowMemory.
        Log.d(TAG, "onTrimMemory called with level: "+Utils.getStringForTrimMemoryLevel(level));
        Utils.logMemory(this);

        System.gc();
    }

    /**
     * Called after INIT_COMPLETE, REFRESH_VIEWS and every finished import. Subclasses redraw here.
     */
    public void refreshView() {

    }

    public void refreshPurchaseStatus() {

    }

    public void onCategoryChange() {

    }

    public void onSceneAdded() {

    }

    public void onSceneRemoved() {

    }

    public void eventSchedulerUpdate(Event event, int state) {

    }

    /**
     * Dispatches engine broadcasts by action. Most actions compare case-insensitively, but
     * SCENE_ADDED, SCENE_REMOVED and ERROR_MISSING_SOUNDS must match exactly. Unknown actions are
     * ignored.
     */
    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equalsIgnoreCase("EXIT_APP")) {
            Log.d(TAG, "Exiting app from engine EXIT_APP notification.");
            // The result is set before finish() so the caller sees RESULT_EXIT. finish() only
            // schedules teardown, so the engine stop and service exit below still run.
            setResult(RESULT_EXIT);
            finish();
            WhiteNoiseEngine.sharedInstance(getApplicationContext()).stopSound();
            ServiceController.sharedInstance(getApplicationContext()).exitApp();
        } else if (action.equalsIgnoreCase("INIT_COMPLETE")) {
            Log.d(TAG, "Refreshing views from engine INIT_COMPLETE notification.");
            refreshView();
        } else if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
            Log.d(TAG, "Refreshing views from engine REFRESH_VIEWS notification.");
            refreshView();
        } else if(action.equalsIgnoreCase("CATEGORY_CHANGE")) {
            onCategoryChange();
        } else if (action.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {
            // The event may be null if the extra is absent, and eventState falls back to 0.
            Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
            int eventState = intent.getIntExtra("eventState", 0);
            eventSchedulerUpdate(event, eventState);
        } else if("SCENE_ADDED".equals(action)) {
            onSceneAdded();
        } else if("SCENE_REMOVED".equals(action)) {
            onSceneRemoved();
        } else if("ERROR_MISSING_SOUNDS".equals(action)) {
            // The localized string is used when available, with the inline English text as the
            // fallback.
            Utils.showAlert(this, Localization.str("error_audio_missing_sounds", "There were no playable files found for this sound or mix. You can attempt to fix this problem by tapping the warning icon in the top Action Bar."));
        } else if (action.equalsIgnoreCase("com.zenvira.library.PURCHASES_UPDATED")) {
            Log.d(TAG, "Purchases updated.");
            refreshPurchaseStatus();
        }
    }

    /**
     * Prepares a background import of the given uri
     */
    public void askImport(String name, Uri uri) {
        // Delegates with no custom message and autoPlay on, so the dialog shows the formatted
        // default text.
        askImport(name, null, uri, true);
    }

    /**
     * Prepares a background import of the given uri
     */
    public void askImport(String name, String message, Uri uri, boolean autoPlay) {
        // A null or empty name is shown as the generic sound-or-mix string.
        String displayName = name;
        if(displayName == null || displayName.length() <= 0) {
            displayName = getString(R.string.sound_or_mix);
        }

        Log.d(TAG, "Asking to import file: "+displayName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = getString(R.string.import_ask_title);
        // A non-empty custom message replaces the formatted default completely, so the display
        // name appears only in the default text.
        String msg = String.format(getString(R.string.import_ask_message), displayName);
        if(message != null && message.length() > 0) {
            msg = message;
        }
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.import_button), (dialog, which) -> {
            // The fallback is computed again here because displayName is reassigned above and so
            // cannot be captured by the lambda.
            String importName = name;
            if(importName == null || importName.length() <= 0) {
                importName = getString(R.string.sound_or_mix);
            }
            Log.d(TAG, "Starting import for file: "+importName+" with data: "+uri);

            WhiteNoiseShare.ImportConfig cfg = new WhiteNoiseShare.ImportConfig();
            cfg.setImportName(importName);
            cfg.setImportUri(uri);
            cfg.setAutoPlay(autoPlay);

            startImportBackground(cfg);
        });
        // Cancelling only dismisses the dialog; no config is built and nothing is imported.
        builder.setNegativeButton(getString(R.string.cancel), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void askImportBatch(List<JsonObject> data) {
        askImportBatch(null, null, data);
    }

    /**
     * Each JsonObject supplies a "uri" and an optional "name". Title and message fall back to the
     * generic import strings.
     */
    public void askImportBatch(String title, String message, List<JsonObject> data) {
        // Null or empty input is logged and no dialog is shown.
        if(data == null || data.size() <= 0) {
            Log.e(TAG, "Failed to import batch. Invalid file list.");
            return;
        }
        if(title == null || title.length() == 0) {
            title = getString(R.string.import_ask_title);
        }
        if(message == null || message.length() == 0) {
            // The item count is formatted into the message, so a list of 3 entries yields the
            // batch text with 3 in it.
            message = String.format(getString(R.string.import_batch_message), data.size());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.import_button), (dialogInterface, i) -> {
            List<WhiteNoiseShare.ImportConfig> list = new ArrayList<>();

            // Entries with no uri are skipped silently. Entries whose stream fails to open are
            // logged and left out, so the config list can be shorter than data.
            for(JsonObject map : data) {
                try {
                    String name;
                    String uriString;

                    uriString = GsonHelper.getStringForKey(map, "uri", "");
                    if(uriString.length() == 0) {
                        continue;
                    }

                    name = GsonHelper.getStringForKey(map, "name", "");
                    if(name.length() == 0) {
                        // A missing name becomes the localized "downloaded sound" label.
                        name = Localization.str("downloaded_sound", "downloaded sound");
                    }

                    WhiteNoiseShare.ImportConfig cfg = new WhiteNoiseShare.ImportConfig();
                    cfg.setImportUri(Uri.parse(uriString));
                    cfg.setImportName(name);

                    // Streams are opened here on the UI thread for every item before the batch
                    // starts. A null stream leaves the config without one but it is still added.
                    InputStream in = getContentResolver().openInputStream(cfg.importUri());

                    if(in != null) {
                        cfg.setStream(in);
                    }

                    list.add(cfg);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open: "+e.getMessage());
                }
            }

            // Runs even when every entry was dropped; startImportBatchBackground then clears the
            // flag and returns.
            startImportBatchBackground(list);
        });
        // Both the cancel button and dismissal clear the flag, so a later unrelated batch shows
        // its result alert as usual.
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> mResolvingMissingSounds = false);
        builder.setOnCancelListener(dialogInterface -> mResolvingMissingSounds = false);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * An empty list ends the missing-sounds resolution, because no batch result will arrive to
     * clear the flag.
     */
    private void startImportBatchBackground(List<WhiteNoiseShare.ImportConfig> data) {
        if(data == null || data.size() <= 0) {
            Log.e(TAG, "Failed to import batch. Invalid config list.");
            mResolvingMissingSounds = false;
            return;
        }

        Runnable run = () -> {
            // The receiver is registered only while importBatch runs on the new thread. It turns
            // the share progress broadcasts into progress dialog messages.
            ImportProgressReceiver receiver = new ImportProgressReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.zenvira.whitenoise.share.IMPORT_PREPARING");
            intentFilter.addAction("com.zenvira.whitenoise.share.IMPORT_SINGLES");
            intentFilter.addAction("com.zenvira.whitenoise.share.IMPORT_MIXES");

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.registerReceiver(receiver, intentFilter);

            // Blocks the worker thread until all configs are processed. The returned list is
            // handed to the listeners on the UI thread.
            List<WhiteNoiseShare.ImportConfig> result = WhiteNoiseShare.importBatch(this, data);
            broadcastManager.unregisterReceiver(receiver);

            runOnUiThread(() -> notifyImportBatchComplete(result));
        };
        new Thread(run).start();
    }

    protected void startImportBackground(final WhiteNoiseShare.ImportConfig cfg) {
        // Shows a delayed progress dialog, opens the URI, imports it, and posts either the result
        // or the exception to the listeners via runOnUiThread.
        BackgroundTask.run(() -> {
            try {
                // With a 2-second delay, imports that finish sooner never show the dialog, because
                // the listeners' closeProgressDialog removes the pending runnable.
                showProgressDialog(String.format(getString(R.string.import_message_progress), cfg.importName()), 2);

                InputStream in = getContentResolver().openInputStream(cfg.importUri());

                // A null stream is turned into an ImportException carrying this config, so it
                // reaches onImportException like any other failed import.
                if(in == null) {
                    String msg = "Failed to read "+cfg.importUri();
                    throw new WhiteNoiseShare.ImportException(cfg, msg);
                }
                cfg.setStream(in);
                WhiteNoiseShare.ImportConfig result;
                // The finally block closes the stream whether importArchive returns or throws.
                try {
                    result = WhiteNoiseShare.importArchive(this, cfg);
                } finally {
                    in.close();
                }

                runOnUiThread(() -> notifyImportComplete(result));
            } catch (final Exception e) {
                runOnUiThread(() -> notifyImportException(e));
            }
        });
    }

    @Override
    public void onImportComplete(final WhiteNoiseShare.ImportConfig result) {
        closeProgressDialog();
        refreshView();
    }

    @Override
    public void onImportBatchComplete(final List<WhiteNoiseShare.ImportConfig> result) {
        // Hide progress dialog
        closeProgressDialog();

        boolean showResult = true;
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // When the batch came from resolveMissingSounds, the success alert is suppressed and the
        // current scene is rebuilt so the newly imported sounds are used.
        if(mResolvingMissingSounds) {
            showResult = false;

            mResolvingMissingSounds = false;

            SoundScene scene = engine.getPlayItem().scene();
            // Only a scene with type 1 is released and restarted. Playback resumes only if the
            // engine was playing before the stop.
            if(scene != null && scene.type == 1) {

                boolean shouldPlay = engine.isPlaying();

                engine.stopSound(false);

                // Unload the mix to re-create the sounds to play them
                scene.release();

                if(shouldPlay) engine.playSound();
            }
        }

        // Alert with results
        final int totalItems = result.size();
        int successItems = 0;
        for(WhiteNoiseShare.ImportConfig r : result) {
            if(r.result() == 0) {
                successItems++;
            }
        }

        // An alert is shown unless missing sounds were being resolved and every item succeeded.
        // For example, 3 of 5 gives the partial message, 0 of 5 gives the failed message, and an
        // empty list counts as full success with 0.
        if(showResult || successItems != totalItems) {
            // Create alert dialog
            String title, message;

            title = getString(R.string.import_result);
            if(successItems == totalItems) {
                message = String.format(getString(R.string.import_successfully_completed), successItems);
            } else if(successItems > 0 && successItems < totalItems) {
                message = String.format(getString(R.string.import_batch_partial_success), successItems, totalItems);
            } else {
                message = getString(R.string.import_failed_message);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, null);

            AlertDialog alert = builder.create();
            alert.show();
        }

        // Runs whether or not an alert was shown, followed by a view refresh.
        engine.markScenesChanged();

        refreshView();
    }

    @Override
    public void onImportException(final Exception e) {
        Log.e(TAG, "Import exception: "+e.getMessage());

        closeProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(e.getMessage());
        // This default positive button is replaced by the setPositiveButton calls for result codes
        // 3, 4, 1, 2, 6 and 5.
        builder.setPositiveButton(R.string.ok, null);

        if(e instanceof WhiteNoiseShare.ImportException) {
            // The application context is captured for the cancel lambda under code 1.
            Context context = getApplicationContext();
            WhiteNoiseShare.ImportException ei = (WhiteNoiseShare.ImportException)e;
            WhiteNoiseShare.ImportConfig cfg = ei.getImportConfig();
            int reason = cfg.result();
            // The warning flag only picks the title; the buttons are chosen by the result code
            // alone.
            if(ei.isWarning()) {
                builder.setTitle(R.string.error_import_warning_title);
            } else {
                builder.setTitle(R.string.error_import_failed_title);
            }

            if(reason == 3 || reason == 4) {
                if(reason == 3) {
                    // Continue with the next step or get the pro app
                    builder.setNegativeButton(R.string.import_button, (dialog, which) -> {
                        // The same config object is advanced a step and imported again.
                        // startImportBackground reopens the stream from its URI.
                        cfg.setNextStep();
                        startImportBackground(cfg);
                    });
                    builder.setPositiveButton(R.string.download_pro_version, (dialog, which) -> Utils.openURL(this, Utils.getWhiteNoiseProAppUrl()));
                } else {
                    // Get the pro or full app, or continue with the next step
                    builder.setPositiveButton(R.string.download_pro_version, (dialog, which) -> Utils.openURL(this, Utils.getWhiteNoiseProAppUrl()));
                    builder.setNegativeButton(getString(R.string.download_full_version), (dialog, which) -> Utils.openURL(this, Utils.getWhiteNoiseFullAppUrl()));
                    builder.setNeutralButton(R.string.import_button, (dialog, which) -> {
                        cfg.setNextStep();
                        startImportBackground(cfg);
                    });
                }
            } else if(reason == 1) {
                // Continue with the next step or cancel the archive import
                builder.setPositiveButton(R.string.import_button, (dialog, which) -> {
                    cfg.setNextStep();
                    startImportBackground(cfg);
                });
                // Cancelling here calls cancelImportArchive with the config, rather than just
                // closing the dialog.
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> WhiteNoiseShare.cancelImportArchive(context, cfg));
            } else if(reason == 2) {
                // Retry with overwrite button
                builder.setPositiveButton(R.string.import_button, (dialog, which) -> {
                    // Retries the same config with overwrite enabled, so the second attempt
                    // replaces what the first one found.
                    cfg.setOverwrite(true);
                    startImportBackground(cfg);
                });
                builder.setNegativeButton(R.string.cancel, null);
            } else if(reason == 6) {
                // Upgrade app button
                builder.setPositiveButton(R.string.upgrade_app, (dialog, which) -> Utils.openURL(this, Utils.getAppUpgradeUrl(this)));
                builder.setNegativeButton(R.string.cancel, null);
            } else if(reason == 5) {
                // Update app button
                builder.setPositiveButton(R.string.update, (dialog, which) -> Utils.openURL(this, Utils.getAppURL(this)));
                builder.setNegativeButton(R.string.cancel, null);
            }
        }

        AlertDialog alert = builder.create();
        alert.show();

        Log.d(TAG, "Error importing: "+e.getMessage());
    }

    /**
     * Removing the pending runnable stops a delayed dialog from appearing after the import has
     * already ended. Exceptions from removal or dismissal are swallowed.
     */
    public void closeProgressDialog() {
        try {
            if(_progressHandle != null && _progressRun != null) {
                _progressHandle.removeCallbacks(_progressRun);
            }
            // Clearing the runnable makes the next showProgressDialog build a new one that
            // captures its own message.
            _progressRun = null;

            if(mImportProgressDialog != null) {
                mImportProgressDialog.dismiss();
                mImportProgressDialog = null;
            }
        } catch (Exception e) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finishing here lets an exit requested in an activity started for result close this one
        // too.
        if(resultCode == RESULT_EXIT) { // User wants to exit
            finish();
        }
    }

    /**
     * Created lazily on the main looper by showProgressDialog.
     */
    private Handler _progressHandle;
    /**
     * Non-null while a delayed dialog is pending or has been built; reset by closeProgressDialog.
     */
    private Runnable _progressRun = null;

    // Show progress dialog after x seconds
    public void showProgressDialog(final String message, long seconds) {
        runOnUiThread(() -> {
            // A dialog already shown only gets the new message
            if(mImportProgressDialog != null) {
                mImportProgressDialog.setMessage(message);
            } else {
                // Executes action after XX seconds
                if (_progressRun == null) {
                    _progressRun = () -> {
                        mImportProgressDialog = new ProgressDialog(this);
                        mImportProgressDialog.setMessage(message);
                        mImportProgressDialog.setIndeterminate(true);
                        mImportProgressDialog.setCancelable(false);
                        mImportProgressDialog.show();
                    };
                }
                if (_progressHandle == null) {
                    _progressHandle = new Handler(Looper.getMainLooper());
                }
                _progressHandle.postDelayed(_progressRun, seconds * 1000);
            }
        });
    }

    /**
     * Offers to import files that supply the scene's missing sounds when any are found. Otherwise
     * it offers a store download of the missing sound uids, or a link to the store app.
     */
    public void resolveMissingSounds(SoundScene scene) {
        // A null scene returns without any dialog.
        if(scene == null) return;

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();

        List<SoundInfo> missingSounds = db.getMissingSounds(scene);
        List<JsonObject> imports = SoundInfoUtils.findImportsForMissingSounds(this, scene);
        if(imports.size() > 0) {
            String title = getString(R.string.error_missing_sounds_title);
            String message = getString(R.string.error_import_missing_sounds_message);

            // Set before the dialog so onImportBatchComplete treats the batch as a repair of the
            // current scene.
            mResolvingMissingSounds = true;

            askImportBatch(title, message, imports);
        } else {
            String title, message;
            // Checked here to pick the dialog text, then checked again when the button is tapped.
            if(Utils.isMarketInstalled(this)) {
                title = getString(R.string.error_mix_missing_download_sounds_title);
                message = getString(R.string.error_mix_missing_download_sounds_message);
            } else {
                title = getString(R.string.error_mix_missing_download_app_title);
                message = getString(R.string.error_mix_missing_download_app_message);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.error_mix_missing_download_positive, (dialog, which) -> {
                if(Utils.isMarketInstalled(this)) {
                    // Parse skus
                    StringBuilder skus = new StringBuilder();
                    // Joins the missing uids with commas, for example uids a and b give "a,b".
                    for(int i=0;i < missingSounds.size();i++) {
                        SoundInfo info = missingSounds.get(i);
                        if(skus.length() > 0) {
                            skus.append(",");
                        }
                        skus.append(info.uid);
                    }
                    Utils.openMarketDownload(this, skus.toString());
                } else {
                    // Open purchase link
                    Utils.openURL(this, Utils.getMarketAppUrl());
                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Null and duplicate listeners are ignored, so a listener receives each import event only
     * once.
     */
    public void addImportListener(WhiteNoiseShare.ImportCompleteListener listener) {
        if(listener != null && !_importsListeners.contains(listener)) {
            _importsListeners.add(listener);
        }
    }

    public void removeImportListener(WhiteNoiseShare.ImportCompleteListener listener) {
        if(listener != null) {
            _importsListeners.remove(listener);
        }
    }

    /**
     * The size is read again on each pass, so a listener added during dispatch is also called.
     */
    private void notifyImportBatchComplete(final List<WhiteNoiseShare.ImportConfig> result) {
        for(int i=0;i < _importsListeners.size();i++) {
            WhiteNoiseShare.ImportCompleteListener listener = _importsListeners.get(i);
            listener.onImportBatchComplete(result);
        }
    }

    private void notifyImportComplete(final WhiteNoiseShare.ImportConfig result) {
        for(int i=0;i < _importsListeners.size();i++) {
            WhiteNoiseShare.ImportCompleteListener listener = _importsListeners.get(i);
            listener.onImportComplete(result);
        }
    }

    private void notifyImportException(final Exception e) {
        for(int i=0;i < _importsListeners.size();i++) {
            WhiteNoiseShare.ImportCompleteListener listener = _importsListeners.get(i);
            listener.onImportException(e);
        }
    }

    /**
     * The permission result is only logged, not enforced. Failure shows up as an exception from
     * the filename lookup, which shows a toast and returns false.
     */
    private boolean tryImportContentUri(Uri u) {
        try {
            int permission = checkCallingOrSelfUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Log.d(TAG, "Attempting to import "+u.toString()+" with permission result: "+permission);

            // Falls back to the localized "downloaded file" label when the provider gives no name.
            String filename = Utils.getContentFilename(this, u);
            if(filename == null || filename.length() == 0) {
                filename = Localization.str("downloaded_file", "downloaded file");  // Set to default
            }
            WhiteNoiseShare.ImportConfig cfg = new WhiteNoiseShare.ImportConfig();
            cfg.setImportName(filename);
            cfg.setImportUri(u);
            cfg.setAutoPlay(true);

            startImportBackground(cfg);

            // True means the import was started; import errors arrive later through
            // onImportException.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Don't have permission to read uri: "+u.toString()+" Exception: "+e.getMessage());

            Toast.makeText(this, getString(R.string.android_error_import_permission), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Accepts the URI only if its last path segment contains "wna" or "WNA" anywhere. For example
     * "mix.wna" passes but "Mix.Wna" is rejected.
     */
    private boolean tryImportFileUri(Uri u) {

        if(u == null) return false;

        List<String> segments = u.getPathSegments();
        if(segments == null || segments.size() <= 0) {
            Log.w(TAG, "WARNING: import data is in incorrect format: "+u);
            return false;
        }
        String filename = segments.get(segments.size() - 1);
        if(!filename.contains("wna") && !filename.contains("WNA")) {
            // Wrong extension
            return false;
        }

        WhiteNoiseShare.ImportConfig cfg = new WhiteNoiseShare.ImportConfig();
        cfg.setImportName(filename);
        cfg.setImportUri(u);
        cfg.setAutoPlay(true);

        startImportBackground(cfg);

        return true;
    }

    /**
     * Handles only VIEW and EDIT intents whose scheme contains content, file, whitenoiseplayer or
     * the app name, and whose URI has path segments. The file route is tried first, then the
     * content route.
     */
    protected boolean checkIntentForImport(Intent intent) {
        if(intent == null) return false;

        String action = intent.getAction();

        if(action == null) {
            return false;
        }

        if(!action.equals(Intent.ACTION_VIEW) && !action.equals(Intent.ACTION_EDIT)) {
            return false;
        }

        Uri u = intent.getData();

        if(u == null) {
            return false;
        }

        String scheme = u.getScheme();
        if(scheme == null) return false;

        // The app name is lowercased and its spaces removed, so "White Noise Pro" becomes
        // "whitenoisepro" for the scheme check.
        String appName = Utils.getAppName(this).toLowerCase(Locale.US);
        appName = appName.replace(" ", "");

        if(scheme.contains("content") || scheme.contains("file") || scheme.contains("whitenoiseplayer") ||scheme.contains(appName)) {
            // Only uris with path segments are imports
            List<String> segs = u.getPathSegments();
            if(segs != null && segs.size() > 0) {

                // Detect if we are processing
                // Bundle needs to be checked. It may have a processed field already
                boolean alreadyProcessed = intent.getBooleanExtra("processed", false);
                if(alreadyProcessed) return false;

                boolean result;
                Log.d(TAG, "Attempting to import file uri: "+u);
                result = tryImportFileUri(u);
                if(!result) {
                    Log.d(TAG, "Attempting to import content uri: "+u);
                    result = tryImportContentUri(u);
                }

                // Indicates the url was processed
                if(result) intent.setData(null);
                intent.putExtra("processed", true);

                return result;
            } else {
                Log.d(TAG, "Not an import uri: "+u);
            }
        } else {
            Log.w(TAG, "WARNING: Don't know how to handle import data: "+u);
        }

        return false;
    }

    /**
     * Each preparing, singles or mixes broadcast updates the progress dialog with zero delay. An
     * empty message falls back to the generic batch progress text.
     */
    private class ImportProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) {
                return;
            }

            if(action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_PREPARING") || action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_SINGLES") || action.equalsIgnoreCase("com.zenvira.whitenoise.share.IMPORT_MIXES")) {
                String message = intent.getStringExtra("message");
                if(message == null || message.length() == 0) {
                    message = context.getString(R.string.import_batch_message_progress);
                }
                showProgressDialog(message, 0);
            }
        }
    }
}
