/*
 * Hosts a generator fragment and manages a preview file, ".generator_preview.wnd" in the app's
 * data directory, that the fragment's settings are rendered into. setGenerator installs the
 * fragment, shows or hides the audio and tips views and generates a preview. onStart generates one
 * only if the file is missing. Play requests reuse the file if it exists and otherwise generate it
 * with playback on; stop requests go through the generator's togglePlayback. onCreate routes the
 * service's session play, stop and toggle commands into these methods, and onDestroy removes that
 * routing. refreshView updates the media bar or preview button, the tip and the audio view, and
 * runs again when generation finishes.
 */
package com.zenvira.whitenoise.generator;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.Log;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;
import com.zenvira.whitenoise.library.audio.view.AudioView;

import java.io.File;

import app.generator.GeneratorState;

public abstract class GeneratorCoreActivity extends CoreActivity implements WhiteNoiseGenerator.GeneratorListener
{
    /**
     * Null until setGenerator runs; until then buildPreview returns null and generatePreview does
     * nothing.
     */
    protected GeneratorCoreFragment generatorFragment;
    /**
     * showInAppMediaBar sets this to false, which makes refreshView update the preview button
     * instead of the media bar.
     */
    protected boolean mediaBarShown = true;
    private GestureDetector gestureDetector;

    /**
     * Skips generation when a preview file is already on disk, so a restart does not render it
     * again; the new file is made without playing.
     */
    private void generateInitialSound()
    {
        if (hasPreviewFile())
            return;

        Log.d("GeneratorCoreActivity", "Generating initial sound.");
        generatePreview(false);
    }

    /**
     * Does nothing if sound is already playing. Otherwise it plays the existing file, or generates
     * it with play set to true.
     */
    private void playOrGenerate()
    {
        final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(this);
        if (generator.isPlaying())
            return;

        if (hasPreviewFile())
        {
            GeneratorState state = buildPreview(false);
            generator.playSound(state);
        }
        else
        {
            generatePreview(true);
        }
    }

    private void togglePlayback()
    {
        final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(this);
        if (generator.isPlaying())
            stopPlayback();
        else
            playOrGenerate();
    }

    /**
     * The isPlaying check means the toggle is sent only while sound is playing.
     */
    private void stopPlayback()
    {
        final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(this);
        if (generator.isPlaying())
        {
            generator.togglePlayback(true);
        }
    }

    private boolean hasPreviewFile()
    {
        String path = getPreviewFilePath();
        return Utils.fileExists(path);
    }

    /**
     * Does nothing when buildPreview returns null, which happens when no fragment is set.
     */
    protected void generatePreview(boolean play)
    {
        GeneratorState state = buildPreview(play);

        if (state != null)
        {
            final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(this);
            generator.generate(state);
        }
    }

    /**
     * basePath holds the data directory and fileName the base name. The fileName plus ".wnd" must
     * equal the name in getPreviewFilePath, or hasPreviewFile never finds the generated file.
     */
    protected GeneratorState buildPreview(boolean play)
    {
        // createGenerator is called with preview true, label false, and play as the loop flag, so
        // preview states carry no label or colour filter.
        if (generatorFragment != null)
        {
            GeneratorState state = generatorFragment.createGenerator(true, false, play);
            state.setBasePath(Utils.getDataDir(this));
            state.setFileName(".generator_preview");
            return state;
        }
        return null;
    }

    protected String getPreviewFilePath()
    {
        return Utils.getDataDirWithFile(this, ".generator_preview.wnd");
    }

    /**
     * Follows the same choices as togglePlayback, then refreshes the view so the button text and
     * media bar match the new state.
     */
    private void onPreviewClicked(View source)
    {
        final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(getApplicationContext());
        if (generator.isPlaying())
        {
            generator.togglePlayback(true);
        }
        else
        {
            if (hasPreviewFile())
            {
                GeneratorState state = buildPreview(false);
                generator.playSound(state);
            }
            else
            {
                generatePreview(true);
            }
        }
        refreshView();
    }

    /**
     * The state's tintColor is used as the tint color. The file path is set only once the file exists,
     * so before the first generation the audio view keeps its previous file.
     */
    private void updateAudioView(GeneratorState buildPreview)
    {
        AudioView audioView = findViewById(R.id.audioView);
        // A hidden or missing audio view is left untouched.
        if (audioView != null && audioView.getVisibility() == View.VISIBLE)
        {
            audioView.setTintColor(buildPreview.getTintColor());

            String basePath = buildPreview.getBasePath();
            String filePath = buildPreview.getFileName() + ".wnd";
            String outFile = new File(basePath, filePath).getAbsolutePath();

            File f = new File(basePath, filePath);
            // The path is built the same way as in getPreviewFilePath, so this checks the same
            // file as hasPreviewFile.
            if(f.exists())
                audioView.setAudioFilePath(outFile);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Service play, stop and toggle commands go to this activity's preview logic; each
        // callback returns true after acting.
        WhiteNoiseService.setSessionControlInterceptor(new WhiteNoiseService.SessionControlInterceptor() {
            @Override
            public boolean onSessionPlay()
            {
                playOrGenerate();
                return true;
            }

            @Override
            public boolean onSessionStop()
            {
                stopPlayback();
                return true;
            }

            @Override
            public boolean onSessionTogglePlay()
            {
                togglePlayback();
                return true;
            }
        });
    }
    @Override
    public void onDestroy()
    {
        // Cleared before super.onDestroy so the service stops calling into this activity once it
        // is being destroyed.
        WhiteNoiseService.setSessionControlInterceptor(null);
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Reset stops playback, puts the fragment back to its defaults, then renders a new preview
        // without playing so the file matches the defaults.
        if (item.getItemId() == R.id.Menu_Reset)
        {
            final WhiteNoiseGenerator generator = WhiteNoiseGenerator.getInstance(this);
            if (generator.isPlaying())
                generator.togglePlayback(false);
            if (generatorFragment != null)
                generatorFragment.resetDefaults(generator);
            generatePreview(false);
            refreshView();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onStart()
    {
        super.onStart();
        generateInitialSound();

        refreshView();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // If a detector is set and consumes the event, the activity's default touch handling is
        // skipped.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }

    /**
     * A null fragment is ignored. commit() runs the transaction later, so when generatePreview
     * runs at the end, the new fragment usually has no controls yet and builds its state from
     * saved settings.
     */
    protected void setGenerator(GeneratorCoreFragment fragment)
    {
         if (fragment == null)
             return;

         generatorFragment = fragment;

        final boolean showAudioView = generatorFragment.shouldShowAudioView();
        final boolean showTipsView = generatorFragment.shouldShowTipsView();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.fragmentContainer, generatorFragment, "GeneratorCoreFragment");
        transaction.commit();

        AudioView audioView = findViewById(R.id.audioView);
        AutoResizeTextView tipsView = findViewById(R.id.tipLabel);

        // The layout must contain both views; their visibility comes from the fragment's flags.
        audioView.setVisibility(showAudioView ? View.VISIBLE : View.GONE);
        tipsView.setVisibility(showTipsView ? View.VISIBLE : View.GONE);

        audioView.setBackgroundColor(ColorUtils.hexToColor("#151515"));
        tipsView.setMinTextSize(Utils.getPixelFontSizeForDensitySize(this, 12.0f));

        generatePreview(false);
    }

    @Override
    public void refreshView()
    {
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        if (mediaBarShown)
        {
            MediaBarLayout bar = findViewById(R.id.mediaBar);
            bar.updateFromEngine();
        }
        else
        {
            boolean playing = engine.isPlaying();
            Button button = findViewById(R.id.previewButton);
            button.setText(getString(playing ? R.string.stop : R.string.play));
        }

        AutoResizeTextView view = null;
        view = findViewById(R.id.tipLabel);
        if (view != null && generatorFragment != null)
        {
            view.setText(generatorFragment.getTipText());
        }

        // Uses a non-playing preview state only to read the tint and the file location.
        updateAudioView(buildPreview(false));
    }

    /**
     * Refreshes so the audio view can pick up the file that was just written.
     */
    @Override
    public void onFinished(WhiteNoiseGenerator generator, GeneratorState generatorState)
    {
        Log.d("GeneratorCoreActivity", "Generator completed.");
        refreshView();
    }
    @Override
    public void onStarted(WhiteNoiseGenerator generator, GeneratorState generatorState)
    {
        Log.d("GeneratorCoreActivity", "Generator started.");
    }

    /**
     * Swaps the standard media bar for the in-app one and sets up the volume control and the
     * preview button. After this, refreshView updates the button text instead of the bar.
     */
    protected void showInAppMediaBar()
    {
        mediaBarShown = false;

        ((ViewGroup)findViewById(R.id.mediaBar)).setVisibility(View.GONE);
        ((ViewGroup)findViewById(R.id.inappMediaBar)).setVisibility(View.VISIBLE);

        ViewGroup contentGroup = findViewById(R.id.contentGroup);
        RelativeLayout.LayoutParams contentLayoutParams = ((RelativeLayout.LayoutParams)contentGroup.getLayoutParams());
        // The old ABOVE rule is removed first so the content is anchored above the in-app bar
        // only.
        contentLayoutParams.removeRule(RelativeLayout.ABOVE);
        contentLayoutParams.addRule(RelativeLayout.ABOVE, R.id.inappMediaBar);

        GeneratorControlView view = findViewById(R.id.volumeView);
        view.setShowIncrementButtons(false);
        view.setLabelText(getString(R.string.volume));
        view.setValueTextFormat("%d %%");
        view.setRange(0, 100);
        view.setOnValueChangeListener(new GeneratorControlView.ValueChangeListener() {
            @Override
            public void onValueChanged(GeneratorControlView source, int value, boolean finished) {
                // Each value change, finished or not, goes straight to the engine volume.
                WhiteNoiseEngine.sharedInstance(getApplicationContext()).setVolume(value);
            }
            @Override
            public void onEditStarted(GeneratorControlView source) {}
            @Override
            public void onEditEnded(GeneratorControlView source) {}
        });

        Button previewButton = findViewById(R.id.previewButton);
        previewButton.setOnClickListener(this::onPreviewClicked);
    }
}
