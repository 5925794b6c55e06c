/*
 * Drives an audio capture screen through five values of recorderState: 0 shows a live input level
 * meter, 1 records, 2 waits for native processing of the recording, 3 plays a preview and 4 holds
 * a stopped preview. Taps on the record button go through onRecord, which moves between states and
 * then calls refreshView to restyle the screen. A single java.util.Timer runs RecordingTicker
 * every 50 ms. The ticker advances the counter for the current state and posts updateProgressBar
 * to the UI thread, and it also fires the recording timeout and the switch from processing to
 * preview. While recording, the ringer mode and several stream volumes are saved and silenced when
 * DND access is granted, and stopRecording writes them back; onStart registers a local reset
 * broadcast that onStop unregisters.
 */
package app.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.library.views.HoloCircularProgressBar;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.ResourceIds;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields below are read and written both on the UI thread and on the Timer thread that runs
 * RecordingTicker.
 */
public class RecordingFragment extends Fragment
{
    /**
     * Used only by RecordingTicker as the point where previewElapsed wraps back to zero, which is
     * reached after 1200 ticks of 50 ms.
     */
    private final int meterTimeoutMillis = 60000; // one minute

    // The minimum length of time to record before genius conversion.
    private final int minRecordMillis = 2000; // two seconds

    /**
     * Created in onCreate, so hasMicrophone and every start or stop call rely on onCreate having
     * run first; startRecordingMeter switches it between meter-only and recording with setEnabled.
     */
    private BabyMonitor recorder = null;
    /**
     * The one active Timer; startTimer always cancels the previous one first, so at most one
     * RecordingTicker runs at a time.
     */
    private Timer timer = null;
    /**
     * Bound to the main looper, so the delayed startRecordingMeter runs on the UI thread; onStop
     * drops every pending callback so a delayed start cannot fire after the fragment stops.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * Grows by 50 per tick in state 1; reaching recordTimeoutMillis triggers onRecord, and while
     * it is below minRecordMillis a stop tap is ignored.
     */
    private int recordedMillis = 0;
    /**
     * Divisor for the recording progress ring, so 30000 recorded ms shows as 0.5.
     */
    final private int recordTimeoutMillis = 60000; // one minute
    /**
     * Grows by 50 per tick in state 3 and wraps at meterTimeoutMillis; it is reset to 0 each time
     * a preview starts.
     */
    private int previewElapsed = 0;
    /**
     * Set only when silenceDevice actually changed the device audio; it keeps startRecordingMeter
     * from silencing twice and lets restoreAudioState skip when nothing was changed.
     */
    private boolean dndEnabled = false;

    /**
     * The five saved fields hold the audio levels captured by silenceDevice and written back by
     * restoreAudioState.
     */
    private int savedSystemVolume = 0;
    private int savedAlarmVolume = 0;
    private int savedRingVolume = 0;
    private int savedRingerMode = 0;
    private int savedMusicVolume = 0;

    // int representing current recorder state.
    private int recorderState = 0;

    /**
     * Milliseconds of the processing animation shown so far, grown by 50 per tick in state 2.
     */
    private int geniusProgress = 0;
    /**
     * Minimum length of state 2: 2500 / 50 = 50 ticks pass before the ticker even checks whether
     * the native work has finished.
     */
    private int geniusDuration = 2500;
    /**
     * Set false at the start of runGeniusNative and true when it returns; the ticker leaves state
     * 2 only once it is true.
     */
    private boolean geniusRunning = false;
    /**
     * Created fresh in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver resetReceiver;
    /**
     * Output of the native call, stored in the activity metadata under "uid" by onNextClicked; it
     * is left unchanged when the native library is not loaded.
     */
    private String geniusResult = "";
    /**
     * Together with geniusEndTime, brackets the native call so the ticker can log its running
     * time.
     */
    private long geniusStartTime = 0;
    private long geniusEndTime = 0;

    /**
     * The result depends only on the platform microphone feature flag; the recorder's ready and
     * monitoring flags are read just for the log line. It returns false when no activity is
     * attached.
     */
    private boolean hasMicrophone()
    {
        boolean hasMic = false;

        Activity activity = getActivity();
        if (activity == null)
            return false;

        PackageManager pm = activity.getPackageManager();
        hasMic = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

        boolean recordFree = recorder.isReady();
        boolean recordActive = recorder.isMonitoring();

        Log.d("RecordingFragment", "hasMicrophone = " + hasMic + " canRecord = " + recordActive + " recorderInitialized= " + recordFree);

        return hasMic;
    }

    /**
     * Dialog callback that stores the opt-out flag, so later taps in state 0 skip the DND warning
     * and start recording; without DND access, silenceDevice then leaves the device audio alone.
     */
    private static void disableDndWarning(AppSettings settings, DialogInterface dialogInterface, int i)
    {
        settings.setBooleanForKey("recorder_disable_dnd_warning", true);
    }

    /**
     * Used by the no-microphone dialog, whose only button closes the host activity because the
     * screen cannot work without input.
     */
    private void finishActivity(DialogInterface dialogInterface, int i)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.finish();
    }

    /**
     * Positive button of the DND warning; the state stays 0, so the user taps record again after
     * granting access.
     */
    private void requestDndPermission(DialogInterface dialogInterface, int i)
    {
        PermissionUtils.requestDNDPermissionCompat(this, 0);
    }

    /**
     * Only a recreated fragment passes a bundle here; restoreState then picks up the saved state
     * number before onStart runs.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
    }

    /**
     * Builds the recorder before any view exists; its output is recording.wav in the app data
     * directory, the same path runGeniusNative hands to the native call.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        recorder = new BabyMonitor(activity);
        recorder.setSampleRate(44100);

        String recordingPath = Utils.getDataDirWithFile(getActivity(), "recording.wav");

        recorder.setOutputPath(recordingPath);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Only the record and next buttons get click handlers here; the other widgets are found
        // again by id in refreshView and updateProgressBar.
        LinearLayout view = (LinearLayout) inflater.inflate(ResourceIds.layout.recorder_sound, container, false);

        // Find various views we need to configure for use.
        Button recButton = view.findViewById(ResourceIds.id.RecordButton);
        AutoResizeTextView tipText = view.findViewById(ResourceIds.id.TipLabel);

        tipText.setMinTextSize(12);

        // The button is passed as v, but onRecord never reads it, which is why the ticker and
        // lifecycle code can call it with null.
        recButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onRecord(v);
            }
        });

        Button nextButton = view.findViewById(ResourceIds.id.NextButton);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onNextClicked();
            }
        });

        return view;
    }

    /**
     * Runs on every return to the foreground: it registers the reset receiver, then checks for a
     * microphone and the record-audio permission before restoreState(null) starts the meter.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Setup reset receiver
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        resetReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action == null)
                    return;

                if (action.equalsIgnoreCase("com.zenvira.recorder.RESET_SOUND"))
                {
                    // Reset requests are ignored while already in state 0, so a broadcast does not
                    // restart an idle meter.
                    if (recorderState != 0)
                        onResetClicked(null);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.recorder.RESET_SOUND");
        localBroadcastManager.registerReceiver(resetReceiver, filter);

        // Recorder depends on microphone
        DialogInterface.OnClickListener cancelDialogListener = this::finishActivity;

        boolean canRecord = hasMicrophone();

        // Without a microphone the method returns before the permission check, so the meter never
        // starts, and the dialog cannot be cancelled, only confirmed.
        if (!canRecord)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(ResourceIds.string.recorder_microphone_required_title));
            builder.setMessage(getString(ResourceIds.string.recorder_microphone_required_message));
            builder.setPositiveButton(ResourceIds.string.ok, cancelDialogListener);
            builder.setCancelable(false);
            AlertDialog dlg = builder.create();
            dlg.show();

            TMAnalytics.logEvent("recorder", "show_no_microphone", "");
            return;
        }

        // Check permissions for recording audio
        boolean canRecordPer = PermissionUtils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        // When permission is missing, starting the meter is left to onRequestPermissionsResult,
        // which matches the same request code 0.
        if (!canRecordPer)
        {
            Log.d("RecordingFragment", "Requesting permission to record audio...");
            PermissionUtils.requestPermissionCompat(
                    this,
                    Manifest.permission.RECORD_AUDIO,
                    0,
                    ResourceIds.string.permission_required,
                    ResourceIds.string.permission_recording_request);
            TMAnalytics.logEvent("recorder", "show_no_permission", "");
        }
        else
        {
            // With a null bundle, restoreState only checks for a stale preview and, in state 0,
            // starts the level meter.
            restoreState(null);
            refreshView();
        }
    }

    /**
     * Only the first permission and result pair is checked; a denial sends the activity back
     * through onBack, and a grant starts the meter the same way onStart does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == 0) && (permissions.length > 0) && (grantResults.length > 0))
        {
            String perm = permissions[0];
            int result = grantResults[0];

            if (perm.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO))
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("RecordingFragment", "Permission to record audio denied. Nothing left to do...");

                    // The cast requires the host to be a RecorderActivity; any other host throws
                    // ClassCastException here.
                    RecorderActivity activity = (RecorderActivity)getActivity();
                    activity.onBack(null);
                }
                else
                {
                    Log.d("RecordingFragment", "Permission to record audio granted. Starting up recorder.");
                    restoreState(null);
                    refreshView();
                }
            }
        }
    }


    /**
     * Saves only the state number; counters, the processing result and timestamps are not kept, so
     * restoring into state 2 reruns the native work from the start.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.d("RecordingFragment" , "onSaveInstanceState recorderState="+recorderState);
        super.onSaveInstanceState(outState);
        outState.putInt("recorder_state", recorderState);
    }

    /**
     * The receiver and pending delayed starts are removed before cleanup, so nothing posted
     * earlier can restart recording after the fragment stops.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(resetReceiver);
        delayHandler.removeCallbacksAndMessages(null);

        // Clean up appropriate resources based on last state
        if (recorderState == 0)
        {
            // We're in listen mode so stop everything.
            stopRecording();
        }
        else if (recorderState == 1)
        {
            // We're capturing sound.
            recorderState = 0;
            // With the state already at 0, an active recording is dropped instead of being sent
            // for processing, and the next restoreState restarts the plain meter.
            stopTimer();
            stopRecording();
        }
        else if (recorderState ==  3)
        {
            // We're previewing sound.
            onRecord(null);
        }
    }

    /**
     * The bundle branch runs only after recreation, and a restored state 2 restarts the processing
     * loop. For states 3 and 4, the preview file and the activity's playback flag decide: playback
     * in progress keeps the timer running, a file without playback just stops the timer, and no
     * file falls back to state 0. Any path that ends in state 0 stops playback and restarts the
     * meter with recording disabled.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        RecorderActivity activity = (RecorderActivity)getActivity();

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("recorder_state"))
            {
                recorderState = savedInstanceState.getInt("recorder_state", 0);
                Log.d("RecordingFragment" , "Restoring recorder state to "+recorderState);
                if (recorderState == 2)
                    startGeniusLoop();
            }
        }

        // check if we're playing, and if so set state to playing
        if (recorderState == 3 || recorderState == 4)
        {
            // Looks for recording.wnd, a different file from the recording.wav that the recorder
            // writes.
            String tempRecording = Utils.getDataDirWithFile(activity, "recording.wnd");
            if (Utils.fileExists(tempRecording) && activity.isSoundPlaying())
            {
                // make sure we are still ticking over because we're playing.
                startTimer();
            }
            else if (Utils.fileExists(tempRecording) && !activity.isSoundPlaying())
            {
                // timer from before is stale, stop it.
                stopTimer();
            }
            else
            {
                // no recording to preview
                recorderState = 0;
            }
        }

        // start up the audio monitor
        if (recorderState == 0)
        {
            activity.stopRecordingSound();
            stopTimer();
            startRecordingMeter(true);
        }
    }

    /**
     * Runs on its own thread from startGeniusLoop and blocks there during the native call; the
     * timestamps and flag around the call tell the ticker when it is done and how long it took.
     */
    private void runGeniusNative()
    {
        geniusStartTime = System.currentTimeMillis();
        // Cleared before the call so a ticker that has already reached geniusDuration keeps
        // waiting.
        geniusRunning = false;
        if (WhiteNoiseEngine.isNativeLibLoaded())
        {
            String genius = RecorderActivity.nativeLoop(Utils.getDataDirWithFile(getActivity(), "recording.wav"), "compress");
            geniusResult = genius;
        }
        geniusEndTime = System.currentTimeMillis();
        // Set last, after the result and end time, because the ticker reads those as soon as it
        // sees true.
        geniusRunning = true;

        Log.d("RecordingFragment", "Genius result: " + geniusResult);
    }

    /**
     * Ticker and timer callbacks go through here; once the fragment is detached the runnable is
     * dropped, so late ticks never reach a missing activity.
     */
    private void runOnUiThreadSafely(Runnable run)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(run);
    }

    /**
     * Central state step for the record button, also called with v null by the ticker's timeout,
     * PreviewStartTask, onStop and onNextClicked. Each branch changes the state and the timer, and
     * refreshView then restyles the screen; state 2 ignores taps because the preview starts on its
     * own.
     */
    private void onRecord(View v)
    {
        Log.d("RecordingFragment", "onRecord");

        RecorderActivity activity = (RecorderActivity)getActivity();
        if (activity == null)
            return;

        if (recorderState == 0)
        {
            // Check to see if we can and should warn user that we will be silencing device.
            AppSettings settings = AppSettings.sharedInstance(getContext());
            boolean ignoreWarning = settings.getBooleanForKey("recorder_disable_dnd_warning", false);
            // The warning appears only when DND access is missing and the user has not opted out;
            // the state stays 0 whichever button is pressed, so recording needs another tap.
            if (!PermissionUtils.hasDNDPermission(getContext()) && !ignoreWarning)
            {
                // Display an alert describing what is about to happen.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(ResourceIds.string.do_not_disturb)
                        .setCancelable(false)
                        .setMessage(ResourceIds.string.recorder_dnd_message)
                        .setPositiveButton(ResourceIds.string.grant, this::requestDndPermission)
                        .setNegativeButton(ResourceIds.string.disable, (dialog, which) -> disableDndWarning(settings, dialog, which))
                        .setNeutralButton(ResourceIds.string.cancel, null);

                AlertDialog dlg = builder.create();
                dlg.show();
            }
            else
            {
                // We want to record
                silenceDevice();

                // recordedMillis is cleared and the meter timer is stopped, so the one-second
                // start delay is not counted as recorded time.
                recorderState = 1;
                recordedMillis = 0;
                stopTimer();

                // After one second, startRecordingMeter(false) enables recording, silences the
                // device only if dndEnabled is still false, and restarts the timer.
                startRecordingDelayed(false, 1);

                TMAnalytics.logEvent("recorder", "recording_started", "");
            }
        }
        else if (recorderState == 1)
        {
            // Stop taps before 2000 ms (40 ticks) are ignored; at 1950 ms, for example, the method
            // returns here and even refreshView is skipped.
            if (recordedMillis < minRecordMillis)
            {
                // not worth it
                return;
            }
            else
            {
                // we want to stop recording and send to genius
                // stop recording also restores the device volume to previous state.
                stopTimer();
                stopRecording();

                // Whole seconds, rounded down, so 2550 ms logs as 2.
                int length = recordedMillis / 1000;
                Log.d("RecordingFragment", "Recording stopped with length: " + length);

                TMAnalytics.logEvent("recorder", "recording_stopped", length);

                // Set before startGeniusLoop so the timer started there runs the processing branch
                // from its first tick.
                recorderState = 2;
                startGeniusLoop();
            }
        }
        /* preview starts automatically when genius completes */
        else if (recorderState == 2)
        {
        }
        else if (recorderState == 3)
        {
            // Stopping a preview lands in state 4, from which the next tap replays it.
            activity.stopRecordingSound();
            recorderState = 4;
            stopTimer();

            TMAnalytics.logEvent("recorder", "preview_stopped", "");
        }
        else if (recorderState == 4)
        {
            // preview existing recording
            previewElapsed = 0;
            // State and timer are set before playback starts so the first tick already tracks the
            // preview; if playRecording reports failure, both are rolled back to state 4.
            recorderState = 3;
            startTimer();
            boolean playing = activity.playRecording();
            if (!playing)
            {
                // playback failed, return to preview state
                stopTimer();
                recorderState = 4;
            }

            TMAnalytics.logEvent("recorder", "preview_started", "");
        }

        refreshView();
    }

    /**
     * Saves the music, system, notification and DTMF volumes plus the ringer mode, then zeroes the
     * system, notification and DTMF streams and silences the ringer. It does nothing when the
     * ignore_events setting is on, when DND access is missing or when the audio service is
     * unavailable, and in those cases dndEnabled stays false.
     */
    private void silenceDevice()
    {
        Context ctx = getActivity();
        if (ctx == null)
            return;

        // However, first determine if we should respect the ignore events mode
        // and avoid doing our own thing.
        AppSettings settings = AppSettings.sharedInstance(ctx);
        boolean ignoreMode = settings.getBooleanForKey("ignore_events", false);

        if (!ignoreMode)
        {
            if (!PermissionUtils.hasDNDPermission(ctx))
            {
                Log.w("RecordingFragment", "Do not have permission to put device in DND mode while recording.");
                return;
            }

            AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null)
            {
                Log.d("RecordingFragment", "Silencing device audio while recording.");

                // Disable system sounds
                savedMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                savedSystemVolume = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
                savedAlarmVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                savedRingVolume = audio.getStreamVolume(AudioManager.STREAM_DTMF);
                savedRingerMode = audio.getRingerMode();

                audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
                audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                audio.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
                // On recent Android versions, switching the ringer into silent mode needs DND
                // access, which the permission check above makes sure of.
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                // Marks the saved values as valid; restoreAudioState writes them back only while
                // this is true.
                dndEnabled = true;
            }
        }
    }

    /**
     * Counterpart of silenceDevice: it skips work in ignore_events mode, when nothing was silenced
     * or without DND access; otherwise it writes back the ringer mode and the four saved stream
     * volumes and clears dndEnabled.
     */
    private void restoreAudioState()
    {
        Context ctx = getActivity();
        if (ctx == null)
            return;

        // Determine if we should respect the 'ignore events' mode
        // and completely avoid resetting back to 'normal' device mode.
        AppSettings settings = AppSettings.sharedInstance(ctx);
        boolean ignoreMode = settings.getBooleanForKey("ignore_events", false);

        if (ignoreMode)
        {
            // Nothing to do.
            return;
        }

        if (!dndEnabled)
        {
            return;
        }

        // If access was revoked during recording, dndEnabled stays true and the device stays
        // silenced until a later call gets through.
        if (!PermissionUtils.hasDNDPermission(ctx))
        {
            Log.w("RecordingFragment", "Do not have permission to restore device from DND mode after recording.");
            return;
        }

        AudioManager audio = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null)
        {
            Log.d("RecordingFragment", "Restoring device audio.");
            audio.setRingerMode(savedRingerMode);
            audio.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0);
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedAlarmVolume, 0);
            audio.setStreamVolume(AudioManager.STREAM_DTMF, savedRingVolume, 0);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
            dndEnabled = false;
        }
    }

    /**
     * Enters processing: progress restarts at 0, the timer advances it and the native work runs on
     * a new thread. The ticker moves to preview only when progress has reached geniusDuration and
     * the thread has finished.
     */
    private void startGeniusLoop()
    {
        Log.d("RecordingFragment", "Starting genius loop");

        TMAnalytics.logEvent("recorder", "genius_started", "");

        geniusProgress = 0;

        // Start the timer which advances progress and waits for genius to end.
        startTimer();

        // We want to analyze our recording
        new Thread(this::runGeniusNative).start();
    }

    /**
     * delay is in seconds, so 1 becomes a 1000 ms post on delayHandler, while 0 or less starts at
     * once on the caller's thread.
     */
    private void startRecordingDelayed(boolean isMeter, int delay)
    {
        if (delay > 0)
        {
            delayHandler.postDelayed(() -> startRecordingMeter(isMeter), delay * 1000L);
        }
        else
        {
            startRecordingMeter(isMeter);
        }
    }

    /**
     * noRecord true runs the level meter alone, and false enables recording on the same recorder;
     * start is called only when the recorder is not already monitoring. The timer is always
     * restarted, which also restarts tick timing.
     */
    private void startRecordingMeter(boolean noRecord)
    {
        Log.d("RecordingFragment", "Start recording meter only = " + noRecord);
        if (!noRecord && !dndEnabled)
            silenceDevice();
        recorder.setEnabled(!noRecord);
        if (!recorder.isMonitoring())
        {
            recorder.start();
        }

        startTimer();
    }

    /**
     * Stops the recorder and the timer and restores device audio; callers set recorderState
     * themselves.
     */
    private void stopRecording()
    {
        Log.d("RecordingFragment", "Stop recording.");

        if (recorder.isMonitoring())
            recorder.stop();

        stopTimer();

        restoreAudioState();
    }

    /**
     * A zero-length AlphaAnimation with fillAfter pins the view at the given alpha; 0 hides it
     * visually, while refreshView sets the enabled flag separately.
     */
    private void animateView(View view, float amount)
    {
        // Initialize an AlphaAnimation object
        Animation animation =  new AlphaAnimation(amount, amount);

        // set animation duration in milliseconds
        animation.setDuration(0);

        // apply the exact alpha level
        animation.setFillAfter(true);

        // apply the animation to the view
        view.startAnimation(animation);
    }

    /**
     * Restyles the fixed widgets for the current recorderState; each branch sets labels and colors
     * and clears the progress ring to 0. It does nothing before the view exists or after it is
     * destroyed.
     */
    private void refreshView()
    {
        View view = getView();
        if (view == null)
            return;

        HoloCircularProgressBar progressBar = view.findViewById(ResourceIds.id.ProgressBar);

        Button recordButton = view.findViewById(ResourceIds.id.RecordButton);
        TextView title = view.findViewById(ResourceIds.id.TitleLabel);
        TextView tipLabel = view.findViewById(ResourceIds.id.TipLabel);
        TextView recordLabel = view.findViewById(ResourceIds.id.RecordLabel);

        Button nextButton = view.findViewById(ResourceIds.id.NextButton);
        Button backButton = view.findViewById(ResourceIds.id.BackButton);

        if (recorderState == 0)
        {
            // ready to record
            recordButton.setEnabled(true);
            title.setText(getString(ResourceIds.string.recorder_meter_title));
            tipLabel.setText(ResourceIds.string.recorder_meter_tip);
            recordLabel.setText(ResourceIds.string.recorder_record);

            nextButton.setEnabled(false);
            backButton.setEnabled(false);

            animateView(nextButton, 0);
            animateView(backButton, 0);

            progressBar.setProgress(0);
            progressBar.setProgressColor(Color.GREEN);
            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 109, 109, 109));
        }
        else if (recorderState == 1)
        {
            // recording
            recordButton.setEnabled(true);
            title.setText(getString(ResourceIds.string.recorder_recording_title));
            tipLabel.setText(ResourceIds.string.recorder_stop_tip);
            recordLabel.setText(ResourceIds.string.stop);

            nextButton.setEnabled(false);
            backButton.setEnabled(true);

            animateView(nextButton, 0);
            animateView(backButton, 1.0f);

            progressBar.setProgress(0);
            progressBar.setProgressColor(Color.RED);
            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 177, 0, 20));
        }
        else if (recorderState == 2)
        {
            // genius progress
            recordButton.setEnabled(false);
            title.setText(getString(ResourceIds.string.recorder_genius_title));
            tipLabel.setText(ResourceIds.string.recorder_genius_tip);
            recordLabel.setText(ResourceIds.string.recorder_looping);

            nextButton.setEnabled(false);
            backButton.setEnabled(false);

            animateView(nextButton, 0);
            animateView(backButton, 0);

            progressBar.setProgress(0);
            progressBar.setProgressColor(Color.BLUE);
            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 19, 0, 155));
        }
        else if (recorderState == 3)
        {
            // recording preview
            recordButton.setEnabled(true);
            title.setText(getString(ResourceIds.string.recorder_listening_title));
            tipLabel.setText(ResourceIds.string.recorder_stop_tip);
            recordLabel.setText(ResourceIds.string.stop);

            nextButton.setEnabled(true);
            backButton.setEnabled(true);

            animateView(nextButton, 1.0f);
            animateView(backButton, 1.0f);

            progressBar.setProgress(0);

            progressBar.setProgressColor(Color.GREEN);
            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 19, 131, 7));
        }
        else if (recorderState == 4)
        {
            // preview existing recording
            recordButton.setEnabled(true);
            // State 4 sets no progress color, so the ring keeps the color from the state shown
            // before it.
            title.setText(getString(ResourceIds.string.recorder_preview_title));
            tipLabel.setText(ResourceIds.string.recorder_preview_tip);
            recordLabel.setText(ResourceIds.string.play);

            nextButton.setEnabled(true);
            backButton.setEnabled(true);

            animateView(nextButton, 1.0f);
            animateView(backButton, 1.0f);

            progressBar.setProgress(0);

            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 109, 109, 109));
        }
    }

    /**
     * Runs on the UI thread once per tick; each state turns its own counter into the bar's
     * fraction, and state 4 draws nothing.
     */
    private void updateProgressBar()
    {
        View view = getView();
        if (view == null)
            return;

        HoloCircularProgressBar progressBar = view.findViewById(ResourceIds.id.ProgressBar);

        if (recorderState == 2)
        {
            // Casting before the division avoids integer division, so 1250 / 2500 gives 0.5 rather
            // than 0.
            progressBar.setProgress((float) geniusProgress / geniusDuration);
        }
        else if (recorderState == 1)
        {
            // For example, 15000 recorded ms gives 15000 / 60000 = 0.25.
            progressBar.setProgress(recordedMillis / (float) recordTimeoutMillis);
        }
        else if (recorderState == 3)
        {
            // update timer
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

            double duration = engine.getDurationForStream(0);
            double current = engine.getCurrentTimeForStream(0);

            // A zero duration would divide to NaN or infinity, so the bar is left as it is until
            // the engine reports a length.
            if (duration == 0)
            {
                // not-initialized yet
                return;
            }

            progressBar.setProgress((float)(current / duration));
        }
        else if (recorderState == 0)
        {
            // The recorder's level is passed straight to the bar as its fraction.
            progressBar.setProgress((float) recorder.getLevel());
        }
    }

    /**
     * Cancelling first keeps only one ticker alive; ticks start at once and repeat every 50 ms,
     * which is the step every counter in RecordingTicker adds.
     */
    private void startTimer()
    {
        stopTimer();

        timer = new Timer();
        // At a fixed rate, late ticks run back to back, so the 50 ms counters keep pace with
        // wall-clock time.
        timer.scheduleAtFixedRate(new RecordingTicker(this), (long)0, (long)50);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer always
     * builds a new one.
     */
    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    private void scheduleRefresh()
    {
        runOnUiThreadSafely(this::updateProgressBar);
    }

    /**
     * Called by the reset broadcast with null. Playback stops and the recorder and device audio
     * are restored before temporary sounds are removed; then the state returns to 0 and the meter
     * restarts with recording off.
     */
    public void onResetClicked(View v)
    {
        Log.d("RecordingFragment", "Reset Recorder");

        RecorderActivity activity = (RecorderActivity)getActivity();
        if (activity == null)
            return;

        // stop playback (if any)
        activity.stopRecordingSound();

        // stop recording
        // reset state
        // delete any temporary sounds
        stopRecording();
        activity.removeTempSounds();
        stopTimer();
        recorderState = 0;
        startRecordingMeter(true);

        refreshView();

        TMAnalytics.logEvent("recorder", "reset", "");
    }

    /**
     * A playing preview is stopped first, leaving state 4; then the processing result goes into
     * the activity metadata under "uid" before moving to the next page.
     */
    public void onNextClicked()
    {
        RecorderActivity activity = (RecorderActivity)getActivity();
        if (activity == null)
            return;

        // Stop a running preview, then pass the genius result on to the activity.
        if (recorderState == 3)
            onRecord(null);

        activity.getMetadata().put("uid", geniusResult);

        // Go to the next page.
        activity.goNextPage();
    }

    /* Timer task advancing progress for the current recorder state */
    static class RecordingTicker extends TimerTask
    {
        /**
         * Strong reference to the fragment; the ticker reads and writes its fields directly from
         * the Timer thread.
         */
        final RecordingFragment owner;

        RecordingTicker(RecordingFragment recordingFragment)
        {
            this.owner = recordingFragment;
        }

        private void fireRecordCallback()
        {
            owner.onRecord(null);
        }

        /**
         * Runs on the Timer thread every 50 ms; counters change here, but UI updates and state
         * changes are posted through runOnUiThreadSafely.
         */
        @Override
        public void run()
        {
            if (owner.recorderState == 2)
            {
                // 2500 ms is reached on the 50th tick; if the native call is still running, later
                // ticks return here without counting further until it finishes.
                if (owner.geniusProgress >= owner.geniusDuration)
                {
                    if (!owner.geniusRunning)
                        return;

                    long total = owner.geniusEndTime - owner.geniusStartTime;
                    Log.d("RecordingFragment", "Genius completed with running time: " + total);
                    TMAnalytics.logEvent("recorder", "genius_stopped", total);

                    // Genius is complete - start preview
                    owner.stopTimer();
                    // The timer is cancelled from inside its own task so no further tick repeats
                    // this branch; the state switch itself happens on the UI thread.
                    owner.runOnUiThreadSafely(new PreviewStartTask(this));
                }
                else
                {
                    owner.geniusProgress += 50;
                    // Schedule loader to update UI
                    owner.scheduleRefresh();
                }
            }
            else if (owner.recorderState == 1)
            {
                owner.recordedMillis += 50;
                // Schedule loader to update UI
                owner.scheduleRefresh();

                // At 60000 ms (tick 1200) the timeout stops recording as if the user tapped stop.
                // Later ticks may post it again before the UI thread runs it; once the first call
                // moves to state 2, the extra calls fall into the empty state 2 branch.
                if (owner.recordedMillis >= owner.recordTimeoutMillis)
                {
                    // timeout
                    owner.runOnUiThreadSafely(this::fireRecordCallback);
                }
            }
            else if (owner.recorderState == 3)
            {
                // update our local timer.

                owner.previewElapsed += 50;
                if (owner.previewElapsed >= owner.meterTimeoutMillis)
                    owner.previewElapsed = 0;

                // Schedule loader to update UI
                owner.scheduleRefresh();
            }
            else if (owner.recorderState == 0)
            {
                // Schedule loader to update UI
                owner.scheduleRefresh();
            }
        }
    }

    /* Switches to the preview state and starts playback */
    static class PreviewStartTask implements Runnable
    {
        /**
         * Holds the ticker only to reach its owner fragment.
         */
        final RecordingTicker ticker;

        PreviewStartTask(RecordingTicker recordingTicker)
        {
            this.ticker = recordingTicker;
        }

        @Override
        public void run()
        {
            // Setting state 4 first makes onRecord take the replay branch, so processing ends with
            // the preview starting on its own; failed playback leaves the screen in state 4.
            ticker.owner.recorderState = 4;
            ticker.owner.onRecord(null);
        }
    }
}
