/*
 * Gives the generator screens their shared behaviour. While started, the fragment is registered
 * with WhiteNoiseGenerator; it pauses playback while a slider is dragged and asks the subclass to
 * regenerate when the drag ends. When a run starts, the controls are disabled and, for a
 * non-preview run, a delayed progress dialog is scheduled. When it finishes, the dialog is hidden,
 * the controls come back, and an error is shown, the scene is installed, or the preview is played.
 * Dialog work goes to the UI thread through small runnables that hold the fragment weakly, and the
 * preview file is deleted on stop and on reset.
 */
package com.zenvira.whitenoise.generator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.pro.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import app.generator.GeneratorState;

/**
 * Shared base for generator screens. It handles provider state, slider pause and resume, progress
 * dialogs and the preview file, while subclasses supply the controls and createGenerator.
 */
public class GeneratorCoreFragment extends Fragment implements WhiteNoiseGenerator.GeneratorListener, GeneratorControlView.ValueChangeListener
{
    /**
     * Pending delayed-progress timer. It is replaced on each schedule and cancelled on finish and
     * on stop.
     */
    private Timer timer;

    /**
     * Set only when a drag paused running playback, and cleared when that drag ends.
     */
    private boolean pausedForDrag = false;
    /**
     * Package-private so the static runnables below can set and clear it; only they write it, on
     * the UI thread.
     */
    ProgressDialog progressDialog;

    /**
     * Used when no arguments are set; onCreate fills them from the arguments.
     */
    protected boolean showAudioView = false;
    protected boolean showTipsView = false;

    private void removePreviewFile()
    {
        // This name is the file name createGeneratorState gives restoring configs, with .wnd added.
        String filename = Utils.getDataDirWithFile(getActivity(), ".generator_preview.wnd");
        if(Utils.fileExists(filename))
        {
            boolean status = Utils.fileRemove(filename);
            Log.d("GeneratorCoreFragment", "Removing preview file: " + filename + " Result: " + status);
        }
    }

    final void cancelTimer()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reads the argument on each call. The field serves as the default, and as the only source
     * when there are no arguments.
     */
    public boolean shouldShowAudioView()
    {
        Bundle args = getArguments();
        boolean result = showAudioView;

        if(args != null)
        {
            result = args.getBoolean("show_audio_view", showAudioView);
        }

        return result;
    }

    /**
     * Same rule as shouldShowAudioView, for the tips flag.
     */
    public boolean shouldShowTipsView()
    {
        Bundle args = getArguments();
        boolean result = showTipsView;

        if(args != null)
        {
            result = args.getBoolean("show_tips_view", showTipsView);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null)
        {
            showAudioView = args.getBoolean("show_audio_view", false);
            showTipsView = args.getBoolean("show_tips_view", false);
        }
    }

    /**
     * Registers for provider callbacks while started; onStop removes the registration.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        WhiteNoiseGenerator provider = WhiteNoiseGenerator.getInstance(getActivity());
        provider.addListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The timer is cancelled before the dialog is hidden, so a pending delayed task cannot
        // show a new dialog afterwards.
        cancelTimer();
        hideProgress();

        WhiteNoiseGenerator provider = WhiteNoiseGenerator.getInstance(getActivity());
        provider.removeListener(this);

        // A preview rendered while editing is deleted when the screen stops.
        removePreviewFile();
    }

    @Override
    public void onEditStarted(GeneratorControlView widget)
    {
        WhiteNoiseGenerator provider = WhiteNoiseGenerator.getInstance(getActivity());
        if(provider.isPlaying())
        {
            // The provider is paused only if it was running. onEditEnded passes this flag as
            // tinted, which subclasses use as autoStart, so playback resumes only after a drag
            // that paused it.
            pausedForDrag = true;
            provider.togglePlayback(pausedForDrag);
        }
    }

    /**
     * The base reset only deletes the preview file; NoiseFragment calls it first and then restores
     * its controls.
     */
    public void resetDefaults(WhiteNoiseGenerator provider)
    {
        removePreviewFile();
    }

    @Override
    public void onEditEnded(GeneratorControlView widget)
    {
        WhiteNoiseGenerator provider = WhiteNoiseGenerator.getInstance(getActivity());
        // With restoring true, the config is a preview written to the preview file. The paused
        // flag decides whether playback starts again.
        prepareSession(provider, true, pausedForDrag);
        // Cleared after use, so a later drag while playback is stopped does not start it.
        pausedForDrag = false;
    }

    @Override
    public void onFinished(WhiteNoiseGenerator provider, GeneratorState generator)
    {
        // The timer and dialog are cleared first, so neither outlives the run, whatever its
        // result.
        cancelTimer();
        hideProgress();

        setControlsEnabled(true);

        // A non-zero status means generation failed
        if(generator.getResult() != 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.error);
            builder.setMessage(getActivity().getString(R.string.error_generator_failed));
            builder.setPositiveButton(R.string.ok, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            SoundScene scene = generator.getScene();
            // If there is no scene or playback was not asked for, nothing happens beyond
            // re-enabling the controls.
            if(scene != null && generator.isAutoPlay())
            {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                if(!generator.isPreview())
                {
                    // A finished full generation is installed at the top of the "sounds" list and
                    // played. A preview is only played, and the views are refreshed.
                    engine.installSceneAsync(scene, true, null);
                }
                else
                {
                    provider.playSound(generator);

                    engine.notifyApp("REFRESH_VIEWS", null);
                }
            }
        }
    }

    @Override
    public void onStarted(WhiteNoiseGenerator provider, GeneratorState generator)
    {
        // The controls stay disabled until onFinished re-enables them.
        setControlsEnabled(false);

        if(!generator.isPreview())
        {
            String progressText = getString(R.string.android_generating_progress);
            // Mode 1 is the beat mode used by BeatGeneratorFragment and mode 2 gets the tone text. Every
            // other mode, including 0 from NoiseFragment, gets the generic text.
            if(generator.getType() == 2)
            {
                progressText = getString(R.string.android_generator_progress_tone);
            }
            else if(generator.getType() == 1)
            {
                progressText = getString(R.string.android_generator_progress_beat);
            }

            // A delay of 0.5 makes the timer fire after 500 ms.
            scheduleProgress(progressText, 0.5f);
        }
    }

    /**
     * The base tip is empty; BeatFragment overrides it.
     */
    public String getTipText()
    {
        return "";
    }

    /**
     * The base class returns null, so subclasses that call prepareSession must override this.
     */
    public GeneratorState createGenerator(boolean restoring, boolean usePreview, boolean autoStart)
    {
        return null;
    }

    /**
     * Builds a bare config for the given mode under the app data directory. A restoring config is
     * marked as a preview and named .generator_preview; any other config gets no file name here.
     */
    protected GeneratorState createGeneratorState(int mode, boolean restoring)
    {
        GeneratorState config = new GeneratorState(mode);

        config.setPreview(restoring);
        config.setBasePath(Utils.getDataDir(getActivity()));

        if(restoring)
            config.setFileName(".generator_preview");

        return config;
    }

    /**
     * Empty hook. Subclasses call super and then save and refresh.
     */
    @Override
    public void onValueChanged(GeneratorControlView widget, int value, boolean direct)
    {

    }

    /**
     * Empty hook. Subclasses override it to build a config and pass it to provider.generate, as
     * NoiseFragment does.
     */
    public void prepareSession(WhiteNoiseGenerator provider, boolean restoring, boolean tinted)
    {

    }

    /**
     * Empty hook, called with false when a run starts and with true when it finishes.
     */
    protected void setControlsEnabled(boolean enabled)
    {

    }

    // Shows the progress dialog only if generation takes longer than the delay
    private void scheduleProgress(String message, float delay)
    {
        // Any earlier timer is cancelled, so only one delayed dialog can be pending.
        cancelTimer();

        timer = new Timer();
        // The delay is in seconds and is cast to whole milliseconds: 0.5 gives 500.
        timer.schedule(new DelayedProgressTask(this, message), (int)(delay * 1000));
    }

    /**
     * The work is dropped when the runnable is null or the fragment has no activity, so calls
     * after detach do nothing.
     */
    private void runOnUiThread(Runnable runnable)
    {
        if(runnable == null)
            return;

        Activity activity = getActivity();
        if(activity == null)
            return;

        activity.runOnUiThread(runnable);
    }

    /**
     * This is reached from the timer's background thread, so the dialog work is posted to the UI
     * thread.
     */
    protected void showProgress(String message)
    {
        runOnUiThread(new ProgressRunnable(this, message));
    }

    protected void hideProgress()
    {
        runOnUiThread(new DismissProgressRunnable(this));
    }

    /**
     * Runs on the Timer's background thread. The weak reference keeps a pending task from holding
     * on to the fragment, and a collected fragment is skipped.
     */
    private static final class DelayedProgressTask extends TimerTask {
        private WeakReference<GeneratorCoreFragment> ref;
        private String message;
        private DelayedProgressTask(GeneratorCoreFragment obj, String message)
        {
            this.ref = new WeakReference<>(obj);
            this.message = message;
        }

        @Override
        public void run() {
            GeneratorCoreFragment obj = ref.get();
            if(obj == null)
                return;

            obj.showProgress(message);
        }
    }

    private static final class ProgressRunnable implements Runnable
    {
        private WeakReference<GeneratorCoreFragment> ref;
        private String message;

        private ProgressRunnable(GeneratorCoreFragment renderer, String message)
        {
            ref = new WeakReference<>(renderer);
            this.message = message;
        }

        @Override
        public void run()
        {
            GeneratorCoreFragment obj = ref.get();
            if(obj == null)
                return;

            // The dialog is kept so DismissProgressRunnable can close it; its title is empty.
            obj.progressDialog = ProgressDialog.show(obj.getActivity(), "", message);
        }
    }

    private static final class DismissProgressRunnable implements Runnable
    {
        private WeakReference<GeneratorCoreFragment> ref;
        private DismissProgressRunnable(GeneratorCoreFragment renderer)
        {
            ref = new WeakReference<>(renderer);
        }

        @Override
        public void run()
        {
            GeneratorCoreFragment obj = ref.get();
            if(obj == null)
                return;

            // There is nothing to close when no dialog was shown, for example when the run
            // finished within the 500 ms delay.
            if(obj.progressDialog != null)
            {
                obj.progressDialog.dismiss();
                // Cleared so a later hide finds nothing to close.
                obj.progressDialog = null;
            }
        }
    }
}
