/*
 * Drives a one-screen audio recording flow as a five-value state machine held in recorderState: 0
 * shows a live level meter, 1 records, 2 runs a background loop, 3 plays a preview, and 4 waits
 * with a finished recording. Button clicks go through onRecord, which changes the state, starts or
 * cancels the shared 50 ms meter Timer, and then calls refreshView to restyle the widgets for the
 * new state. The AudioRecorder built in onCreate runs in either meter-only or recording mode.
 * Starting a real recording silences device sounds, and stopRecording restores them. Lifecycle
 * callbacks check storage, microphone and permission before entering the flow, and only
 * recorderState is written to the saved-instance bundle.
 */
package com.zenvira.whitenoise.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.library.views.HoloCircularProgressBar;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.pro.R;

import java.util.Timer;

public class RecordingFragment extends Fragment {

    /**
     * Created in onCreate, so onStart, onStop and every state change assume it is non-null.
     */
    AudioRecorder recorder = null;
    private Timer meterTimer = null;
    /**
     * Only this value is written by onSaveInstanceState, and restoreState reads it back to rebuild
     * timers and playback.
     */
    int recorderState = 0;
    int geniusProgress = 0;
    int threshold = 2500;
    boolean isLooping = false;

    /**
     * Created and registered in onStart and unregistered in onStop, so it listens only while the
     * fragment is started.
     */
    private BroadcastReceiver resetReceiver;
    String userId = "";

    long startTimeMs = 0;
    long lastTickMs = 0;

    int maxLengthMs = 60000;
    /**
     * Shortest recording accepted. A stop click while elapsedMs is below this, for example at 1500
     * ms, is ignored and recording continues.
     */
    private int minLengthMs = 2000;
    /**
     * Zeroed when recording starts. onRecord divides it by 1000 for the logged length, so 5400 ms
     * is logged as 5.
     */
    int elapsedMs = 0;
    int recordLimitMs = 60000;
    int playbackPosition = 0;
    /**
     * Set only after silenceDevice has saved the five audio values below. restoreDeviceAudio
     * writes them back only while this is true and then clears it, so a stop with no prior
     * silencing leaves the device untouched.
     */
    private boolean dndSilenced = false;
    private int savedSystemVolume = 0;
    private int savedNotificationVolume = 0;
    private int savedDtmfVolume = 0;
    private int savedRingerMode = 0;
    private int savedMusicVolume = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout result = (LinearLayout) inflater.inflate(
                R.layout.recorder_sound, container, false);

        Button recordButton = (Button) result.findViewById(R.id.RecordButton);
        AutoResizeTextView tipLabel = (AutoResizeTextView) result
                .findViewById(R.id.TipLabel);

        tipLabel.setMinTextSize(12f);
        recordButton.setOnClickListener(new RecordClickListener(this));

        Button nextButton = (Button) result.findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new NextClickListener2(this));

        return result;
    }

    final void onRecord(View v) {
        Log.d("RecordingFragment", "onRecord");

        if (recorderState == 0) // If not recording yet...start
        {
            AppSettings settings = AppSettings.sharedInstance(getContext());
            // When the user has disabled the warning, recording starts even without DND access,
            // and silenceDevice then only logs and skips silencing.
            boolean muteWarningDisabled = settings.getBooleanForKey("recorder_disable_dnd_warning", false);

            boolean hasPermission = PermissionUtils.hasDNDPermission(getContext());
            // The dialog replaces the start: recorderState stays 0, and the refreshView call at
            // the end redraws the meter state unchanged.
            if(!hasPermission && !muteWarningDisabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.do_not_disturb)
                        .setCancelable(false)
                        .setMessage(R.string.recorder_dnd_message)
                        .setPositiveButton(R.string.grant, new GrantDndListener(this))
                        .setNegativeButton(R.string.disable, new DisableDndListener(this, settings))
                        .setNeutralButton(R.string.cancel, null);
                builder.create().show();
            } else {
                // elapsedMs restarts at 0 for the minimum-length check. startRecording(false)
                // restarts the meter timer again, and because the meter-only recorder is normally
                // already running, it only turns recording on rather than starting the recorder a
                // second time.
                elapsedMs = 0;
                startMeterTimer();
                recorderState = 1;
                startRecording(false);

                TMAnalytics.logEvent("recorder", "recording_started", "");
            }
        } else if (recorderState == 1) // if we are recording
        {
            // Early stop clicks return before refreshView, so nothing on screen changes. For
            // example, at elapsedMs 1500 the method returns here.
            if (elapsedMs < minLengthMs) {
                return;
            }

            cancelMeterTimer();

            // Stops the recorder and restores device audio before the loop begins.
            stopRecording();
            int length = elapsedMs / 1000;
            Log.d("RecordingFragment", "Recording stopped with length: " + length);
            TMAnalytics.logEvent("recorder", "recording_stopped", length);
            recorderState = 2;

            startGeniusLoop();

        }
        else if(recorderState == 2) // The genius loop is running.
        {
            // ignore the click
        }
        else if (recorderState == 3) // if we are previewing the recording.
        {
            // Stopping a preview keeps the recording, so in state 4 the next click plays it again
            // from the start.
            RecorderActivity activity = (RecorderActivity)getActivity();
            activity.stopPreview();
            recorderState = 4;
            cancelMeterTimer();
            TMAnalytics.logEvent("recorder", "preview_stopped", "");
        }
        else if(recorderState == 4) // if we are not previewing but we want to
        {
            playbackPosition = 0;
            recorderState = 3;

            startMeterTimer();

            RecorderActivity activity = (RecorderActivity)getActivity();
            boolean didStart = activity.startPreview(); // Start the preview
            // On failure the state falls back to 4, so the button still offers play. The
            // preview_started event is logged either way.
            if(!didStart) // Failed to start...kill timer
            {
                cancelMeterTimer();
                recorderState = 4;
            }

            TMAnalytics.logEvent("recorder", "preview_started", "");
        }

        // Runs after every branch except the early minimum-length return, including the ignored
        // click in state 2 and the DND dialog case.
        refreshView(); // Update the view to reflect the new state
    }

    /**
     * Each branch sets the buttons, labels, alphas and progress ring, so the screen follows
     * recorderState rather than the previous state. Returns silently when there is no view yet or
     * it has been destroyed.
     */
    private void refreshView() {
        View view = getView();
        if (view == null)
            return;

        HoloCircularProgressBar progressBar = (HoloCircularProgressBar) view
                .findViewById(R.id.ProgressBar);
        Button recordButton = (Button) view.findViewById(R.id.RecordButton);
        TextView title = (TextView) view.findViewById(R.id.TitleLabel);
        TextView tipLabel = (TextView) view.findViewById(R.id.TipLabel);
        TextView recordLabel = (TextView) view.findViewById(R.id.RecordLabel);
        Button nextButton = (Button) view.findViewById(R.id.NextButton);
        Button backButton = (Button) view.findViewById(R.id.BackButton);

        if (recorderState == 0) // If not recording then show the level meter
        {
            recordButton.setEnabled(true);

            title.setText(getString(R.string.recorder_meter_title));
            tipLabel.setText(R.string.recorder_meter_tip);
            recordLabel.setText(R.string.recorder_record);

            // Alpha only changes how the buttons are drawn, so hidden buttons are disabled as
            // well.
            nextButton.setEnabled(false);
            backButton.setEnabled(false);
            setViewAlpha(nextButton, 0.0f);
            setViewAlpha(backButton, 0.0f);

            progressBar.setProgress(0);
            progressBar.setProgressColor(Color.GREEN);
            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 109, 109, 109));
        }
        else if (recorderState == 1) // if we are recording...let the user stop
            // recording.
        {
            recordButton.setEnabled(true);
            title.setText(getString(R.string.recorder_recording_title));
            tipLabel.setText(R.string.recorder_stop_tip);
            recordLabel.setText(R.string.stop);

            nextButton.setEnabled(false);
            backButton.setEnabled(true);
            setViewAlpha(nextButton, 0.0f);
            setViewAlpha(backButton, 1.0f);

            progressBar.setProgress(0);
            progressBar.setProgressColor(Color.RED);
            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 177, 0, 20));
        }
        else if(recorderState == 2) // if we are in iterating..let the user know
        {
            recordButton.setEnabled(false); // Disable the record button

            title.setText(getString(R.string.recorder_genius_title));
            tipLabel.setText(R.string.recorder_genius_tip);
            recordLabel.setText(R.string.recorder_looping);

            nextButton.setEnabled(false);
            backButton.setEnabled(false);
            setViewAlpha(nextButton, 0.0f);
            setViewAlpha(backButton, 0.0f);

            progressBar.setProgress(0);
            progressBar.setProgressColor(Color.BLUE);
            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 19, 0, 155));
        }
        else if (recorderState == 3) // if we are previewing...let the user stop.
        {
            recordButton.setEnabled(true);

            title.setText(getString(R.string.recorder_listening_title));
            tipLabel.setText(R.string.recorder_stop_tip);
            recordLabel.setText(R.string.stop);

            nextButton.setEnabled(true);
            backButton.setEnabled(true);
            setViewAlpha(nextButton, 1.0f);
            setViewAlpha(backButton, 1.0f);

            progressBar.setProgress(0);
            progressBar.setProgressColor(Color.GREEN);
            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 19, 131, 7));
        } else if (recorderState == 4) // Recording complete, and not previewing.
        {
            recordButton.setEnabled(true);

            title.setText(getString(R.string.recorder_preview_title));
            tipLabel.setText(R.string.recorder_preview_tip);
            recordLabel.setText(R.string.play);

            nextButton.setEnabled(true);
            backButton.setEnabled(true);
            setViewAlpha(nextButton, 1.0f);
            setViewAlpha(backButton, 1.0f);

            progressBar.setProgress(0);
            progressBar.setMarkerEnabled(false);
            progressBar.setBackgroundFillColor(Color.argb(255, 109, 109, 109));

        }
    }

    /**
     * Restoring from the saved bundle here sets recorderState before onStart, whose later
     * restoreState(null) call then acts on that value.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            restoreState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        // The recorder is configured before anything starts it: a 44100 Hz sample rate and an
        // output path built by Utils.getDataDirWithFile for recording.wav.
        recorder = new AudioRecorder(activity);
        recorder.setSampleRate(44100);
        String destinationFile = Utils.getDataDirWithFile(getActivity(),
                "recording.wav");
        recorder.setOutputFile(destinationFile);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 matches the one passed to requestPermissionCompat in onStart. Only the
        // first permission in the result is checked.
        if(requestCode == 0 && permissions.length > 0 && grantResults.length > 0) {
            String permission = permissions[0];
            int grantResult = grantResults[0];
            if(permission.equalsIgnoreCase("android.permission.RECORD_AUDIO")) {
                if(grantResult != PackageManager.PERMISSION_GRANTED) { // Whoops...
                    Log.d("RecordingFragment", "Permission to record audio denied. Nothing left to do...");
                    RecorderActivity activity = (RecorderActivity) getActivity();
                    // On denial the screen is left through the activity's onBack, since recording
                    // cannot proceed.
                    activity.onBack(null);
                } else { // Permission granted...startup
                    Log.d("RecordingFragment", "Permission to record audio granted. Starting up recorder.");
                    // Mirrors the final branch of onStart, entering the flow once access is
                    // granted.
                    restoreState(null);
                    refreshView();
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("RecordingFragment", "onSaveInstanceState recorderState=" + recorderState);
        super.onSaveInstanceState(outState);
        // Only the state number is saved, so elapsed time and playback position start again from
        // their initial values after recreation.
        outState.putInt("recorder_state", recorderState);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        resetReceiver = new ResetReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.recorder.RESET_SOUND");
        manager.registerReceiver(resetReceiver, filter);

        // One listener serves both blocking error dialogs below.
        DialogOkListener listener = new DialogOkListener(this);

        // Checks run in the order storage, microphone, permission, and the first failure skips the
        // rest. Only when all three pass does the fragment enter its flow in the final branch.
        if (!Utils.isExternalStorageAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.error));
            builder.setMessage(getString(R.string.android_recorder_sdcard_required));
            builder.setPositiveButton(R.string.ok, listener);
            builder.setCancelable(false);
            builder.create().show();
            TMAnalytics.logEvent("recorder","show_no_storage","");
        } else if (!hasMicrophone()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.recorder_microphone_required_title));
            builder.setMessage(getString(R.string.recorder_microphone_required_message));
            builder.setPositiveButton(R.string.ok, listener);
            builder.setCancelable(false);
            builder.create().show();
            TMAnalytics.logEvent("recorder","show_no_microphone","");
        } else if(!PermissionUtils.hasPermission(getActivity(), "android.permission.RECORD_AUDIO")) {
            Log.d("RecordingFragment", "Requesting permission to record audio...");
            // The answer arrives in onRequestPermissionsResult with request code 0.
            PermissionUtils.requestPermissionCompat(this,
                    "android.permission.RECORD_AUDIO", 0,
                    R.string.permission_required,
                    R.string.permission_recording_request
            );
            TMAnalytics.logEvent("recorder","show_no_permission","");
        }
        else {
            restoreState(null);
            refreshView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetReceiver);
        // State 0 only stops the meter. State 1 drops back to 0 so the fragment is not left in the
        // recording state. State 3 reuses onRecord to stop the preview and move to 4. States 2 and
        // 4 are left as they are.
        if (recorderState == 0) // Stop the level meter
        {
            stopRecording();
        } else if (recorderState == 1) {
            recorderState = 0;
            cancelMeterTimer();
            stopRecording();
        } else if (recorderState == 3) { // hit stop button when going offscreen
            onRecord(null);
        }
    }

    /**
     * A zero-length AlphaAnimation from alpha to alpha with fillAfter keeps the view drawn at that
     * alpha afterwards. For example, 0.0f hides a button while it keeps its place in the layout.
     */
    private void setViewAlpha(View view, float alpha) {
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Returns before touching audio if there is no attached activity, ignore_events is on, or DND
     * access is missing. Otherwise it saves the music, system, notification and DTMF volumes and
     * the ringer mode, then zeroes system, notification and DTMF and sets the ringer silent. The
     * music volume is saved but left unchanged.
     */
    private void silenceDevice() {
        Activity context = getActivity();
        if(context == null) {
            return;
        }

        AppSettings settings = AppSettings.sharedInstance(context);
        boolean ignoreEvents = settings.getBooleanForKey("ignore_events", false);
        if(ignoreEvents) {
            return;
        }

        boolean hasDnd = PermissionUtils.hasDNDPermission(context);
        if (!hasDnd) {
            Log.w("RecordingFragment", "Do not have permission to put device in DND mode while recording.");
            return;
        }

        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager != null) {
            Log.d("RecordingFragment", "Silencing device audio while recording.");
            savedMusicVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            savedSystemVolume = manager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            savedNotificationVolume = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            savedDtmfVolume = manager.getStreamVolume(AudioManager.STREAM_DTMF);
            savedRingerMode = manager.getRingerMode();
            manager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
            manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
            manager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
            manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            dndSilenced = true;
        }
    }

    /**
     * geniusProgress is reset before the meter timer starts. GeniusLoopRunnable runs on a new
     * plain Thread, off the UI thread.
     */
    private void startGeniusLoop() {
        Log.d("RecordingFragment", "Starting genius loop");
        TMAnalytics.logEvent("recorder", "genius_started", "");
        geniusProgress = 0;
        startMeterTimer();
        Runnable runnable = new GeniusLoopRunnable(this);

        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void startMeterTimer() {
        // Cancelling first keeps at most one meter timer alive, so back-to-back starts, such as in
        // onRecord and then startRecording, do not stack tasks.
        cancelMeterTimer();
        meterTimer = new Timer();

        // Schedule to be run 20 times a second
        meterTimer.scheduleAtFixedRate(new MeterTask(this), 0, 50);

    }

    /**
     * The recorder is stopped only if it is running. The timer cancel and audio restore always
     * run, and both do nothing when there is nothing to undo.
     */
    private void stopRecording() {
        Log.d("RecordingFragment", "Stop recording.");
        if (recorder.isRunning())
            recorder.stop();

        cancelMeterTimer();
        restoreDeviceAudio();
    }

    /**
     * Nulling the field lets later calls skip. A cancelled java.util.Timer cannot be scheduled
     * again, which is why startMeterTimer always builds a new one.
     */
    final void cancelMeterTimer() {
        if (meterTimer != null) {
            meterTimer.cancel();
            meterTimer = null;
        }
    }

    /**
     * Lets code running off the main thread queue UiUpdateRunnable on the UI thread.
     */
    final void postUiUpdate() {
        this.runOnUiThread(new UiUpdateRunnable(this));
    }

    /**
     * When the fragment is detached the runnable is dropped, so updates posted after leaving the
     * screen never run.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity context = getActivity();
        if(context == null) {
            return;
        }

        context.runOnUiThread(runnable);

    }

    /**
     * Does nothing unless dndSilenced is set, ignore_events is off and DND access remains. If
     * access is lost after silencing, dndSilenced stays true and the saved values wait for a later
     * call.
     */
    private void restoreDeviceAudio() {
        Activity context = getActivity();
        if(context == null) {
            return;
        }

        AppSettings settings = AppSettings.sharedInstance(context);
        boolean ignoreEvents = settings.getBooleanForKey("ignore_events", false);
        if(ignoreEvents || !dndSilenced) {
            return;
        }

        boolean hasDnd = PermissionUtils.hasDNDPermission(context);
        if (!hasDnd) {
            Log.w("RecordingFragment", "Do not have permission to restore device from DND mode after recording.");
            return;
        }

        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(manager != null) {
            Log.d("RecordingFragment", "Restoring device audio.");
            // Ringer mode is restored first, so the saved stream volumes are the last values
            // written.
            manager.setRingerMode(savedRingerMode);
            manager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume, 0);
            manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedNotificationVolume, 0);
            manager.setStreamVolume(AudioManager.STREAM_DTMF, savedDtmfVolume, 0);
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
            dndSilenced = false;
        }
    }

    private boolean hasMicrophone() {
        // Needs an attached activity; it is called from onStart.
        boolean hasMicrophone = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        Log.d("RecordingFragment","hasMicrophone = " + hasMicrophone + " canRecord = " + recorder.isRunning() + " recorderInitialized= " + recorder.isInitialized());
        return hasMicrophone;
    }

    /**
     * Stops playback, stops the recorder and restores audio, resets the activity's sound, then
     * returns to state 0 with a meter-only recorder. The extra cancelMeterTimer after
     * stopRecording has no further effect.
     */
    public void resetRecorder(View view) {
        Log.d("RecordingFragment", "Reset Recorder");
        RecorderActivity activity = (RecorderActivity)getActivity();
        if(activity == null) {
            return;
        }

        activity.stopPreview(); // Stop any playback

        stopRecording(); // Stop the recorder
        activity.resetSound(); // Reset the sound
        cancelMeterTimer(); // Stop the timer

        recorderState = 0;
        startRecording(true); // start the level meter
        refreshView(); // let the ui know

        TMAnalytics.logEvent("recorder", "reset", "");
    }

    /**
     * A running preview is stopped first through onRecord, moving from state 3 to 4. Then userId
     * is stored under uid in the activity's recording info before the next step is shown.
     */
    public void sendRecording () {
        if (recorderState == 3)
            onRecord(null);

        RecorderActivity activity = (RecorderActivity)getActivity();
        activity.getRecordingInfo().setValue("uid", userId);
        activity.showNextStep();
    }

    /**
     * With metersOnly true the recorder runs for levels only. With false it first silences the
     * device and then enables recording. start is skipped when the recorder is already running, so
     * going from state 0 to 1 keeps the same recorder and only flips its recording flag.
     */
    private void startRecording(boolean metersOnly) {
        Log.d("RecordingFragment", "Start recording meter only = " + metersOnly);

        if (!metersOnly) {
            silenceDevice();
        }

        recorder.setRecordingEnabled(!metersOnly);
        if (!recorder.isRunning())
            recorder.start();

        startMeterTimer();
    }

    /**
     * A null bundle keeps the current recorderState and only brings timers and playback in line
     * with it. From a bundle, a saved state 2 restarts the genius loop.
     */
    private void restoreState (Bundle savedInstanceState) {
        RecorderActivity activity = (RecorderActivity)getActivity();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("recorder_state")) {
                recorderState = savedInstanceState.getInt("recorder_state", 0);
                Log.d("RecordingFragment", "Restoring recorder state to " + recorderState);
                if (recorderState == 2) {
                    startGeniusLoop();
                }
            }
        }

        // Preview states depend on recording.wnd. With the file present and playback running the
        // meter resumes, with the file but no playback the timer stops, and without the file the
        // state falls back to 0.
        if (recorderState == 3 || recorderState == 4) {
            String fileName = Utils.getDataDirWithFile(activity,
                    "recording.wnd");
            boolean fileExists = Utils.fileExists(fileName);
            boolean isPlaying = activity.isPreviewPlaying();
            if (fileExists && isPlaying) {
                startMeterTimer();
            }
            else if (fileExists && !isPlaying) {
                cancelMeterTimer();
            }
            else {
                recorderState = 0;
            }
        }
        // State 0, whether restored or just set above, ends with playback stopped and the
        // meter-only recorder running.
        if(recorderState == 0) { // Stop Playback
            activity.stopPreview(); // Stop any playback
            cancelMeterTimer();
            startRecording(true);
        }
    }
}
