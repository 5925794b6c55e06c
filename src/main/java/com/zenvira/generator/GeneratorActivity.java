/*
 * Runs a noise-generator screen where three seek bars set a noise color from -6 to 6 and low and
 * high frequency bounds from 20 to 22050 Hz, kept in colorValue, lowPassHz and highPassHz.
 * onCreate wires one GeneratorButtonListener to all seven buttons and one GeneratorSeekBarListener
 * to the three bars, then resetToDefaults puts the bars at 50, 0 and 100. Generation is posted to
 * a Handler. While soundScene is non-null, saveSound can add it to the front of the "sounds" scene
 * list and finish. Back, Up and an unsaved onStop all stop playback and delete any pending sound
 * file through resetToDefaults.
 */
package com.zenvira.generator;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.SoundEngine;
import com.zenvira.whitenoise.library.SoundStorage;
import com.zenvira.whitenoisebase.app.BaseActivity;

public class GeneratorActivity extends BaseActivity {

    /**
     * Pending scene awaiting save; null means there is nothing to save or delete. saveSound clears
     * it without deleting, so a later reset cannot remove the saved file.
     */
    SoundScene soundScene = null;
    /**
     * Current noise color, kept in -6..6 by setColorProgress; 0.0 is the default and is named
     * white.
     */
    float colorValue = 0.0f;
    /**
     * Both bounds are kept by clampFrequency to multiples of 10 within 20..22050, and these
     * defaults equal what progress 0 and 100 produce.
     */
    int lowPassHz = 20;
    int highPassHz = 22050;
    /**
     * Set by saveSound so that the onStop following finish skips the reset; onStop clears it again
     * afterwards.
     */
    private boolean saved = false;

    /**
     * Truncates p toward zero to one decimal and names its band: exactly -6, -3, 0, 3 or 6 get a
     * single color name, and values between them get a blended name. For example -4.47 becomes
     * -4.4, which falls in the red-pink band; anything outside -6..6 returns an empty string.
     */
    private String getColorName(float p) {
        float noiseColor = (float) (int) (p * 10) / 10;
        if (noiseColor == -6.0f) {
            return getString(R.string.generator_red);
        } else if (noiseColor > -6.0f && noiseColor < -3.0f) {
            return getString(R.string.generator_red_pink);
        } else if (noiseColor == -3.0f) {
            return getString(R.string.generator_pink);
        } else if (noiseColor > -3.0f && noiseColor < 0.0f) {
            return getString(R.string.generator_pink_white);
        } else if (noiseColor == 0.0f) {
            return getString(R.string.generator_white);
        } else if (noiseColor > 0.0f && noiseColor < 3.0f) {
            return getString(R.string.generator_white_blue);
        } else if (noiseColor == 3.0f) {
            return getString(R.string.generator_blue);
        } else if (noiseColor > 3.0f && noiseColor < 6.0f) {
            return getString(R.string.generator_blue_violet);
        } else if (noiseColor == 6.0f) {
            return getString(R.string.generator_violet); /* Violet */
        }
        return "";
    }

    /**
     * Moves the color bar and derives colorValue from the same progress, so the bar, the field and
     * the label stay in step; progress 50 gives 0.0 and the white label.
     */
    private void setColorProgress(int progress) {
        
        SeekBar colorSeekBar = (SeekBar) findViewById(R.id.ColorSeekBar);
        TextView colorValueLabel = (TextView) findViewById(R.id.ColorValueLabel);
        
        colorSeekBar.setProgress(progress);

        float newColorValue = progressToColorValue(progress);

        // progressToColorValue already spans -6..6 for progress 0..100, so these limits only apply
        // to progress outside that range.
        if (newColorValue > 6.0f) {
            newColorValue = 6.0f;
        }
        if (newColorValue < -6.0f) {
            newColorValue = -6.0f;
        }

        colorValue = newColorValue;

        colorValueLabel.setText(getColorName(colorValue));
    }

    /**
     * Disabled buttons are dimmed to 65% opacity; the seek bars only change their enabled state,
     * not their alpha.
     */
    private void setControlsEnabled(boolean enabled) {

        ImageButton colorMinusButton = (ImageButton) findViewById(R.id.ColorMinusButton);
        ImageButton colorPlusButton = (ImageButton) findViewById(R.id.ColorPlusButton);

        ImageButton lowPassMinusButton = (ImageButton) findViewById(R.id.LowPassMinusButton);
        ImageButton lowPassPlusButton = (ImageButton) findViewById(R.id.LowPassPlusButton);

        ImageButton highPassMinusButton = (ImageButton) findViewById(R.id.HighPassMinusButton);
        ImageButton highPassPlusButton = (ImageButton) findViewById(R.id.HighPassPlusButton);

        Button generateButton = (Button) findViewById(R.id.GenerateButton);

        SeekBar colorSeekBar = (SeekBar) findViewById(R.id.ColorSeekBar);
        SeekBar lowPassSeekBar = (SeekBar) findViewById(R.id.LowPassSeekBar);
        SeekBar highPassSeekBar = (SeekBar) findViewById(R.id.HighPassSeekBar);

        float alpha = enabled ? 1.0f : 0.65f;

        generateButton.setEnabled(enabled);
        generateButton.setAlpha(alpha);

        colorMinusButton.setEnabled(enabled);
        colorMinusButton.setAlpha(alpha);

        colorPlusButton.setEnabled(enabled);
        colorPlusButton.setAlpha(alpha);

        lowPassMinusButton.setEnabled(enabled);
        lowPassMinusButton.setAlpha(alpha);

        lowPassPlusButton.setEnabled(enabled);
        lowPassPlusButton.setAlpha(alpha);

        highPassMinusButton.setEnabled(enabled);
        highPassMinusButton.setAlpha(alpha);

        highPassPlusButton.setEnabled(enabled);
        highPassPlusButton.setAlpha(alpha);

        colorSeekBar.setEnabled(enabled);
        lowPassSeekBar.setEnabled(enabled);
        highPassSeekBar.setEnabled(enabled);

    }

    /**
     * Linear map onto -6..6 in steps of 0.12: progress 0 gives -6, 50 gives 0, 75 gives
     * (50-75)/100*-2*6 = 3, and 100 gives 6.
     */
    private float progressToColorValue(int progress) {
        float newColorValue = progress;
        newColorValue = 50.0f - newColorValue;
        newColorValue /= 100.0f;
        newColorValue *= -2.0f;
        newColorValue *= 6.0f;
        return newColorValue;
    }

    /**
     * Uses the same one-decimal truncation and bands as getColorName, so each color matches its
     * name. Values outside -6..6 leave all four components at 0, which is fully transparent black.
     */
    private int getColorArgb(float value) {

        int a, r, g, b;
        a = r = g = b = 0;

        float noiseColor = (float) (int) (value * 10) / 10;

        if (noiseColor == -6.0f) {
            a = 255; r = 255; g = 0; b = 0;
        } else if (noiseColor > -6.0f && noiseColor < -3.0f) {
            a = 255; r = 255; g = 89; b = 89;
        } else if (noiseColor == -3.0f) {
            a = 255; r = 255; g = 110; b = 207;
        } else if (noiseColor > -3.0f && noiseColor < 0.0f) {
            a = 255; r = 255; g = 191; b = 207;
        } else if (noiseColor == 0.0f) {
            a = 255; r = 255; g = 255; b = 255;
        } else if (noiseColor > 0.0f && noiseColor < 3.0f) {
            a = 255; r = 153; g = 153; b = 255;
        } else if (noiseColor == 3.0f) {
            a = 255; r = 0; g = 128; b = 255;
        } else if (noiseColor > 3.0f && noiseColor < 6.0f) {
            a = 255; r = 105; g = 59; b = 255;
        } else if (noiseColor == 6.0f) {
            a = 255; r = 128; g = 0; b = 255;
        }

        return Color.argb(a, r, g, b);
    }

    /**
     * Stops playback, deletes any unsaved sound and restores the defaults, then finishes with
     * result code 2, the same code saveSound uses.
     */
    private void discardAndFinish() {

        resetToDefaults();

        setResult(2);
        finish();
    }

    /**
     * The Handler is created on the calling thread with GenerateCallback as its message callback.
     * GenerateRunnable is posted to it and receives the same handler and the saveOnFinish flag;
     * Menu_Save passes true when no scene exists yet.
     */
    private void startGeneration(final boolean saveOnFinish) {
        
        Handler handler = new Handler(new GenerateCallback(this));

        handler.post(new GenerateRunnable(this, handler, saveOnFinish));
    }

    /**
     * Does nothing while soundScene is null.
     */
    final void saveSound() {

        if (soundScene != null) {
            SoundEngine player = SoundEngine.getInstance(this);
            // Playback stops before the scene list changes. The scene is then inserted and
            // selected at index 0, the list is written out, and playback starts again.
            player.stopSound();
            player.insertScene(soundScene, 0, "sounds");
            player.selectScene(0, "sounds");
            player.saveSceneList("sounds");
            player.playSound();

            // Clearing soundScene before finishing means no later reset or discard can delete the
            // saved file. The saved flag additionally makes onStop skip the reset.
            soundScene = null;
            saved = true;

            setResult(2);
            finish();
        }
    }

    /**
     * Caps progress at the high-pass bar's progress so low never exceeds high. Progress 50 gives
     * 50/100*22050 = 11025, which clampFrequency cuts to 11020; progress 0 gives 0, which is
     * raised to 20.
     */
    final void setLowPassProgress(int progress) {
        
        SeekBar lowPassSeekBar = (SeekBar) findViewById(R.id.LowPassSeekBar);
        SeekBar highPassSeekBar = (SeekBar) findViewById(R.id.HighPassSeekBar);
        TextView lowPassValueLabel = (TextView) findViewById(R.id.LowPassValueLabel);
        
        int highpass = highPassSeekBar.getProgress();

        if (progress >= highpass) {
            progress = highpass;
        }
        lowPassSeekBar.setProgress(progress);

        lowPassHz = (int)(((float)progress / 100.0f) * 22050.0f);

        lowPassHz = clampFrequency(lowPassHz);

        lowPassValueLabel.setText(lowPassHz + " Hz");
    }

    /**
     * Removes the file behind soundScene and forgets the scene. With a null scene this is a no-op,
     * so repeated calls remove nothing more.
     */
    private void deleteSoundFile() {
        if (soundScene != null) {
            Utils.fileRemove(SoundStorage.getSoundPath(this, soundScene.getFileName()));
            soundScene = null;
        }
    }

    /**
     * Raises progress to at least the low-pass bar's progress, mirroring setLowPassProgress.
     * Progress 100 gives 22050 Hz, which is already a multiple of 10 and is kept.
     */
    final void setHighPassProgress(int progress) {
        
        SeekBar lowPassSeekBar = (SeekBar) findViewById(R.id.LowPassSeekBar);
        SeekBar highPassSeekBar = (SeekBar) findViewById(R.id.HighPassSeekBar);
        TextView highPassValueLabel = (TextView) findViewById(R.id.HighPassValueLabel);
        
        int lowpass = lowPassSeekBar.getProgress();

        if (progress <= lowpass) {
            progress = lowpass;
        }
        highPassSeekBar.setProgress(progress);

        highPassHz = (int)(((float)progress / 100.0f) * 22050.0f);

        highPassHz = clampFrequency(highPassHz);

        highPassValueLabel.setText(highPassHz + " Hz");
    }

    private int clampFrequency(int freq){
        // Truncate the frequency to nearest 10 Hz
        freq = (freq / 10) * 10;
        // Results always lie in 20..22050; for example, 15 truncates to 10 and is then raised to
        // 20.
        if (freq < 20) {
            freq = 20;
        }
        if (freq > 22050) {
            freq = 22050;
        }
        return freq;
    }

    /**
     * Stops playback, deletes any pending scene and re-enables the controls. Unlike
     * resetToDefaults, it leaves the slider positions and frequency fields unchanged.
     */
    final void stopAndEnableControls() {
        SoundEngine player = SoundEngine.getInstance(this);
        player.stopSound();
        deleteSoundFile();
        setControlsEnabled(true);
        updateButtonLabel();
    }
    
    private void resetToDefaults() {
        SoundEngine player = SoundEngine.getInstance(this);
        player.stopSound();
        deleteSoundFile();
        // These assignments match what the setters below then compute: progress 50 gives color 0,
        // progress 0 gives 20 Hz and progress 100 gives 22050 Hz.
        colorValue = 0.0f;
        lowPassHz = 20;
        highPassHz = 22050;
        setColorProgress(50);
        // Low at 0 can never be capped by the high bar, and high at 100 can never be raised by the
        // low bar, so the pair always lands at 0 and 100 whatever the previous positions.
        setLowPassProgress(0);
        setHighPassProgress(100);
        setControlsEnabled(true);
        updateButtonLabel();
    }
    
    /**
     * After super's update, the generate button reads stop while the shared engine is playing and
     * preview otherwise.
     */
    @Override
    public void updateButtonLabel() {
        super.updateButtonLabel();

        Button genButton = (Button) findViewById(R.id.GenerateButton);

        if (SoundEngine.getInstance(this).isPlaying()) {
            genButton.setText(R.string.stop);
        } else {
            genButton.setText(R.string.preview);
        }
    }
    
    /**
     * Back is treated like Up: discard and finish with result 2.
     */
    @Override
    public void onBackPressed() {
        discardAndFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generator);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.generator_title));
        }

        ImageButton colorMinusButton = (ImageButton) findViewById(R.id.ColorMinusButton);
        ImageButton colorPlusButton = (ImageButton) findViewById(R.id.ColorPlusButton);

        ImageButton lowPassMinusButton = (ImageButton) findViewById(R.id.LowPassMinusButton);
        ImageButton lowPassPlusButton = (ImageButton) findViewById(R.id.LowPassPlusButton);

        ImageButton highPassMinusButton = (ImageButton) findViewById(R.id.HighPassMinusButton);
        ImageButton highPassPlusButton = (ImageButton) findViewById(R.id.HighPassPlusButton);

        Button generateButton = (Button) findViewById(R.id.GenerateButton);

        SeekBar colorSeekBar = (SeekBar) findViewById(R.id.ColorSeekBar);
        SeekBar lowPassSeekBar = (SeekBar) findViewById(R.id.LowPassSeekBar);
        SeekBar highPassSeekBar = (SeekBar) findViewById(R.id.HighPassSeekBar);

        GeneratorButtonListener buttonListener = new GeneratorButtonListener(this, colorSeekBar, lowPassSeekBar, highPassSeekBar);

        colorMinusButton.setOnClickListener(buttonListener);
        colorPlusButton.setOnClickListener(buttonListener);
        lowPassMinusButton.setOnClickListener(buttonListener);
        lowPassPlusButton.setOnClickListener(buttonListener);
        highPassMinusButton.setOnClickListener(buttonListener);
        highPassPlusButton.setOnClickListener(buttonListener);
        generateButton.setOnClickListener(buttonListener);

        GeneratorSeekBarListener seekBarListener = new GeneratorSeekBarListener(this);

        colorSeekBar.setOnSeekBarChangeListener(seekBarListener);
        lowPassSeekBar.setOnSeekBarChangeListener(seekBarListener);
        highPassSeekBar.setOnSeekBarChangeListener(seekBarListener);

        // Runs last, once every view and listener is in place, because it moves the bars and
        // enables the controls; these setProgress calls can reach the seek bar listener attached
        // above.
        resetToDefaults();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_generator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            discardAndFinish();
            return true;
        } else if (id == R.id.Menu_Save) {

            if (soundScene == null) {
                // If no sound scene yet, attempt to create one
                startGeneration(true);
            } else {
                  // If a sound scene was created, save it.
                saveSound();
            }

            return true;

        } else if (id == R.id.Menu_Reset) {

            resetToDefaults();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locks the screen to sensor-driven portrait each time the activity resumes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }



    @Override
    public void onStop() {
        super.onStop();
        // An unsaved stop, such as leaving the screen, stops playback and discards the pending
        // scene. After saveSound the flag skips this once and is then cleared.
        if(!saved){
            handleStop();
            resetToDefaults();
        }
        saved = false;
    }
}
