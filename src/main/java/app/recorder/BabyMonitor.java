/*
 * Samples microphone amplitude while recording to /dev/null, so nothing is kept unless
 * setOutputPath changes the path. After start, a Handler runnable reads the recorder's amplitude
 * every 100 ms and pushes it into a ten-entry window, from which peak and average are recomputed.
 * stop halts the recorder, removes the runnable and zeroes the readings. The isReady, isMonitoring
 * and setter methods check the recorder for null before calling it.
 */
package app.recorder;

import android.content.Context;
import android.os.Handler;

import com.zenvira.library.Log;

public class BabyMonitor {
    private Context context;
    private AudioRecorder recorder;
    /**
     * Made with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the monitor, and the poller runs there.
     */
    private Handler handler = new Handler();
    /**
     * Holds the ten newest readings; at one poll per 100 ms, peak and average cover about the last
     * second (10 × 100 ms).
     */
    private SampleWindow samples = new SampleWindow(10);
    private double threshold = 0.5;

    private double level = 0.0;
    private double peak = 0.0;
    private double average = 0.0;
    private int sampleRate = 44100;

    /**
     * Each run reads one amplitude, refreshes peak and average, then reposts itself, so the loop
     * continues until stop removes it.
     */
    private Runnable poller = new Runnable() {
        @Override
        public void run() {
            // Get amplitude
            level = recorder.getAmplitude();
            samples.add(level);

            peak = samples.max();
            average = samples.average();

            onIdle();

            // Reposting here keeps polling alive; removeCallbacks in stop is what ends it.
            handler.postDelayed(poller, 100);
        }
    };

    public BabyMonitor(Context pContext) {
        // The application context is kept rather than the one passed in.
        context = pContext.getApplicationContext();

        recorder = new AudioRecorder(context);
        // The output path is /dev/null, so written audio is discarded. Amplitude can still be
        // read, and setOutputPath can replace the path.
        recorder.setOutputPath("/dev/null");
    }

    private void onIdle() {
    }

    public double getLevel() {
        return level;
    }

    public boolean isReady() {
        return recorder == null ? false : recorder.isInitialized();
    }

    public boolean isMonitoring() {
        return recorder == null ? false : recorder.isRecordingActive();
    }

    public void setOutputPath(String path) {
        if (recorder != null) {
            recorder.setOutputPath(path);
        }
    }

    public void setSampleRate(int pSampleRate) {
        sampleRate = pSampleRate;
        if (recorder != null) {
            recorder.setSampleRate(sampleRate);
        }
    }

    /**
     * Only forwards to the recorder's setSaveRaw; it neither starts nor stops polling.
     */
    public void setEnabled(boolean value) {
        if (recorder != null) {
            recorder.setSaveRaw(value);
        }
    }

    public void start() {
        // The guard stops a second poller from being posted, which would double the polling rate.
        if (!isMonitoring()) {
            try {
                recorder.startRecording();
                handler.postDelayed(poller, 100);
            } catch (Exception ex) {
                Log.e("BabyMonitor", "Error starting monitor: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public void stop() {
        if (isMonitoring()) {
            try {
                recorder.stopRecording();
                handler.removeCallbacks(poller);
                // Zeroed so getLevel reports 0 once monitoring has stopped.
                level = 0.0;
                peak = 0.0;
                average = 0.0;
                onIdle();
            } catch (Exception ex) {
                Log.e("BabyMonitor", "Error stopping monitor: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}
