/*
 * Edits the playback settings of one SoundInfo in a dialog, with a switch for mode and seek bars
 * for volume, pitch, radius and speed. onCreate sets the layout and wires each control, and every
 * user change is written straight into the SoundInfo object and then reported to the
 * MixSettingsListener if one is set. setSound stores the sound and copies its values into the
 * views through refreshViews. refreshViews stops quietly while the layout is not yet in place, and
 * onCreate runs it again at its end, so setSound may come before the dialog is shown. Reset
 * restores the sound's defaults but keeps its x and y, and Close reports onDismissed before
 * dismissing.
 */
package com.zenvira.whitenoise.app.mixes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvira.whitenoise.library.database.model.SoundInfo;

import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.PickerIds;

public class MixSettingsDialog extends Dialog
{
    /**
     * The sound being edited. Its fields are changed in place, so the caller sees each edit on the
     * same object; the switch, seek bars and Reset do nothing while it is null.
     */
    private SoundInfo sound;

    /**
     * Optional: each call into it is null-checked, so edits still land in sound when no listener
     * is set.
     */
    private MixSettingsListener listener;

    /**
     * Each callback receives the sound together with the value that has already been stored on it.
     */
    public interface MixSettingsListener
    {
        void onModeChanged(SoundInfo sound, int mode);
        void onVolumeChanged(SoundInfo sound, float vol);
        void onPitchChanged(SoundInfo sound, float pitch);
        void onRadiusChanged(SoundInfo sound, float radius);
        void onSpeedChanged(SoundInfo sound, float speed);
        void onReset(SoundInfo sound);
        void onDismissed(SoundInfo sound);
    }

    private void setupDialog(Context context)
    {

    }

    public MixSettingsDialog(Context context)
    {
        super(context, PickerIds.mixSettingsDialogTheme);

        setupDialog(context);
    }

    /**
     * Checked maps to mode 1 and unchecked to mode 0; refreshViews maps it back the same way.
     */
    private void applyMode(CompoundButton buttonView, boolean isChecked)
    {
        if(sound == null)
            return;
        sound.mode = (isChecked ? 1 : 0);
        if(listener != null)
        {
            listener.onModeChanged(sound, sound.mode);
        }
    }

    private void refreshViews()
    {
        if(sound == null)
            return;

        TextView lblTitle = findViewById(BlockIds.soundLabel);
        // A missing label means the content view is not set yet, so the later lookups are skipped;
        // onCreate calls refreshViews again once the layout exists.
        if(lblTitle == null)
            return;
        lblTitle.setText(sound.localizedLabel());

        SeekBar volBar = findViewById(BlockIds.volumeSeekBar);
        SeekBar pitchBar = findViewById(BlockIds.pitchSeekBar);
        SeekBar radiusBar = findViewById(BlockIds.radiusSeekBar);
        SeekBar speedBar = findViewById(BlockIds.speedSeekBar);

        // Volume, radius and speed use a 0–100 bar for 0.0–1.0, and the cast truncates: a volume
        // of 0.426 gives progress 42.
        volBar.setProgress((int) (sound.volume * 100.0f));
        // Pitch is centred on the bar: progress = pitch * 50 + 50, so pitch -1 gives 0, pitch 0
        // gives 50 and pitch 0.5 gives 75.
        pitchBar.setProgress((int) (((sound.pitch * 100.0f) / 2.0f) + 50.0f));
        radiusBar.setProgress((int) (sound.radius * 100.0f));
        speedBar.setProgress((int) (sound.speed * 100.0f));

        SwitchCompat modeSwitch = findViewById(BlockIds.modeSwitch);
        // setChecked fires applyMode when the state actually changes, which stores the same mode
        // again and calls onModeChanged.
        modeSwitch.setChecked((sound.mode == 1));
    }

    public void setListener(MixSettingsListener listener)
    {
        this.listener = listener;
    }

    public void setSound(SoundInfo sound)
    {
        this.sound = sound;

        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.mixSettingsDialog);

        // One listener serves all four bars and picks the field to change from the bar's id.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // refreshViews below calls setProgress, which reports with fromUser false; this
                // check keeps those calls from writing back into sound and running refreshViews
                // again.
                if(fromUser && sound != null)
                {
                    if (seekBar.getId() == BlockIds.volumeSeekBar)
                    {
                        float vol = ((float) progress) / 100.0f;
                        sound.volume = vol;
                        if(MixSettingsDialog.this.listener != null)
                        {
                            MixSettingsDialog.this.listener.onVolumeChanged(sound, vol);
                        }
                    }
                    else if (seekBar.getId() == BlockIds.pitchSeekBar)
                    {
                        // Inverse of the mapping in refreshViews: progress 75 gives (25 / 100) * 2
                        // = 0.5, and progress 0 gives -1.0.
                        float pitch = ((((float) progress) - 50.0f) / 100.0f) * 2.0f;
                        sound.pitch = pitch;

                        if(MixSettingsDialog.this.listener != null)
                        {
                            MixSettingsDialog.this.listener.onPitchChanged(sound, pitch);
                        }
                    }
                    else if (seekBar.getId() == BlockIds.radiusSeekBar)
                    {
                        float radius = ((float) progress) / 100.0f;
                        sound.radius = radius;

                        if(MixSettingsDialog.this.listener != null)
                        {
                            MixSettingsDialog.this.listener.onRadiusChanged(sound, radius);
                        }
                    }
                    else if (seekBar.getId() == BlockIds.speedSeekBar)
                    {
                        float speed = ((float) progress) / 100.0f;
                        sound.speed = speed;

                        if(MixSettingsDialog.this.listener != null)
                        {
                            MixSettingsDialog.this.listener.onSpeedChanged(sound, speed);
                        }
                    }

                    // Re-syncs every control from sound after one field changes.
                    refreshViews();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        };

        SeekBar volBar = findViewById(BlockIds.volumeSeekBar);
        SeekBar pitchBar = findViewById(BlockIds.pitchSeekBar);
        SeekBar radiusBar = findViewById(BlockIds.radiusSeekBar);
        SeekBar speedBar = findViewById(BlockIds.speedSeekBar);
        SwitchCompat modeSwitch = findViewById(BlockIds.modeSwitch);
        modeSwitch.setOnCheckedChangeListener(MixSettingsDialog.this::applyMode);
        volBar.setOnSeekBarChangeListener(listener);
        pitchBar.setOnSeekBarChangeListener(listener);
        radiusBar.setOnSeekBarChangeListener(listener);
        speedBar.setOnSeekBarChangeListener(listener);

        Button resetButton = findViewById(BlockIds.resetButton);
        Button dismissButton = findViewById(BlockIds.closeButton);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(sound != null)
                {
                    // reset() may overwrite the position as well, so x and y are saved first and
                    // written back afterwards; only the settings are reset.
                    float x = sound.x;
                    float y = sound.y;

                    sound.reset();

                    sound.x = x;
                    sound.y = y;

                    if(MixSettingsDialog.this.listener != null)
                    {
                        MixSettingsDialog.this.listener.onReset(sound);
                    }
                }
                // Runs even with no sound set; refreshViews then returns at once.
                refreshViews();
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Notify we're closing
                if(MixSettingsDialog.this.listener != null)
                {
                    // sound is not checked here, so the listener can receive null if setSound was
                    // never called.
                    MixSettingsDialog.this.listener.onDismissed(sound);
                }

                dismiss();
            }
        });

        // Fills the views from a sound set before the dialog was created.
        refreshViews();
    }
}
