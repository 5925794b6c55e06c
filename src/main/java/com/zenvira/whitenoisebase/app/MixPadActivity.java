/*
 * Shows one sound scene on a mix pad, where the user can open per-sound settings, add or remove
 * sounds, and control playback and device volume. The scene arrives as a key in the intent extras
 * and is resolved through the shared PlaybackManager. setScene is the common step: it stores the
 * scene in soundScene, loads it into the pad, may delete an empty mix or stop playback, and
 * refreshes the help text. PlaybackListener callbacks, registered in onStart and removed in
 * onStop, keep the button tints, play/pause icon, volume bar and pad in step with playback. Touch,
 * key, resume and configuration events restart a 10-second auto-hide Timer.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.Log;
import com.zenvira.library.ThemedImageButton;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AppUtils;
import com.zenvira.whitenoise.library.PlaybackListener;
import com.zenvira.whitenoise.library.PlaybackManager;
import com.zenvira.whitenoise.library.SceneUtils;
import com.zenvira.whitenoise.library.SoundItem;

import java.io.File;
import java.util.List;
import java.util.Timer;

public class MixPadActivity extends BaseActivity implements PlaybackListener
{
    private static final String TAG = "MixPadActivity";

    /**
     * Starts true; every timer and fade method checks it first and does nothing when it is false.
     */
    private boolean active = true;

    /**
     * Holds at most one pending auto-hide schedule. A cancelled java.util.Timer cannot schedule
     * again, so cancelAutoHide drops it and scheduleAutoHide creates a fresh one.
     */
    private Timer timer = null;

    /**
     * The scene being edited, or null when there is none; the help text, add, remove and
     * finishIfEmpty logic all read it.
     */
    SoundScene soundScene = null;

    boolean needsRefresh = false;

    /**
     * Closes the screen when there is no scene or the scene holds zero sounds.
     */
    final void finishIfEmpty(){
        if( soundScene == null || soundScene.getSoundCount() <= 0 ){
            finish();
        }
    }

    /**
     * The help view may be missing from the layout. The edit hint needs at least one sound; a null
     * or empty scene gets the empty hint.
     */
    private void updateHelpText(){
        TextView helpText = (TextView) findViewById(R.id.helpText);
        if( helpText != null ){
            if( soundScene != null && soundScene.getSoundCount() > 0 ){
                helpText.setText(getString(R.string.mix_help_edit));
            } else {
                helpText.setText(getString(R.string.mix_help_empty));
            }
        }
    }

    /**
     * Returns null when extras are null, lack "soundScene", hold a null value, or the manager has
     * no scene for that key.
     */
    private SoundScene loadSceneFromBundle(Bundle extras){
        SoundScene scene = null;
        if( extras != null && extras.containsKey("soundScene") ){
            String key = extras.getString("soundScene");
            if( key != null ){
                // Load the scene from the key
                PlaybackManager mgr = PlaybackManager.getInstance(this);
                scene = mgr.getSceneByKey(key);
            }
        }
        return scene;
    }

    /**
     * Null info does nothing. Otherwise the auto-hide timer is cancelled first, so it cannot fire
     * while a dialog is open, and then either an import path for a missing sound or the settings
     * dialog follows.
     */
    private void showSoundInfo(SoundInfo info){

        if( info != null ){

            // Pause active timer
            cancelAutoHide();

            // Check if the sound is missing
            if( SceneUtils.isSoundMissing(this,info) ){
                // Check the packages directory if this sound file exists
                String fullName = AppUtils.buildSceneFileName(new SoundScene(info), ".wna");
                File pkgFile = null;
                List<File> pkgFiles = AppUtils.getSoundFiles(this);
                for( File file : pkgFiles ){
                    String fileName = file.getAbsolutePath();
                    if( fileName.endsWith(fullName) ){
                        pkgFile = file;
                        break;
                    }
                }

                // A downloaded copy of the sound file exists
                if( pkgFile != null ){

                    // The file name serves as the dialog title and is also formatted into the
                    // message.
                    String title = fullName;
                    String message = String.format(getString(R.string.error_mix_missing_sound_downloaded_message),title);
                    Uri uri = Uri.fromFile(pkgFile);
                    showImportDialog(title, message, uri, false);

                }else {

                    // With no downloaded copy, a three-button dialog opens. The positive and
                    // negative listeners both receive the info, and the neutral button only closes
                    // the dialog.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(R.string.error_import_warning_title);
                    alert.setMessage(R.string.error_mix_missing_sound_message);
                    alert.setPositiveButton(R.string.error_mix_missing_sound_positive, new ImportSoundPositiveListener(this, info));
                    alert.setNegativeButton(R.string.error_mix_missing_sound_negative, new ImportSoundNegativeListener(this,info));
                    alert.setNeutralButton(R.string.cancel, null);
                    alert.create().show();

                }
            } else {

                // The sound is present, so the settings dialog opens. Its save listener gets the
                // pad view along with the activity, and dismiss and cancel each have their own
                // listener.
                MixPadView mixPad = (MixPadView) findViewById(R.id.MixPad);

                SoundSettingsDialog dlg = new SoundSettingsDialog(this);
                dlg.setContentView(R.layout.activity_mix_settings);
                dlg.setSoundInfo(info);
                dlg.setOnSaveListener(new SettingsChangeListener(this, mixPad));
                dlg.setOnDismissListener(new SettingsDismissListener(this));
                dlg.setOnCancelListener(new SettingsCancelListener(this));
                dlg.show();

            }

        }

    }

    /**
     * The limit check uses the soundScene field and compares the size of its sound list with the
     * manager's maximum. For example, with a maximum of 5 and 5 sounds, it shows the error
     * formatted with 5 and returns before any dialog is built. With no scene, the check is
     * skipped.
     */
    private void showAddSoundDialog(final SoundScene scene){
        if( soundScene != null ) {
            PlaybackManager mgr = PlaybackManager.getInstance(this);
            final int currentCount = soundScene.getSounds().size();
            final int maxCount = mgr.getMaxSounds();
            if (currentCount >= maxCount) {

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.error_mix_error));
                alert.setMessage(String.format(getString(R.string.error_mix_max_sounds), maxCount));
                alert.setPositiveButton(R.string.ok, null);
                alert.create().show();
                return;
            }
        }

        // Pause active timer
        cancelAutoHide();

        // setLimits passes the current count (0 when there is no scene) and the same maximum, so
        // the dialog can bound further additions.
        AddSoundDialog dialog = new AddSoundDialog(this);
        dialog.setOnAddListener(new AddSoundListener(this,dialog));
        dialog.setOnDismissListener(new AddSoundDismissListener(this));
        dialog.setOnCancelListener(new AddSoundCancelListener(this));
        int count = 0;
        if( soundScene != null ){
            count = soundScene.getSoundCount();
        }
        PlaybackManager mgr = PlaybackManager.getInstance(this);
        dialog.setLimits(count, mgr.getMaxSounds());
        dialog.show();

    }

    /**
     * Stores the scene and loads it into the pad even when it is null. A null or non-mix scene
     * always stops playback. For a mix, selectMix plus at least one sound stops any playback and
     * saves, unless the empty-mix cleanup below removed the scene. The help text is refreshed
     * last, so it reflects the new field.
     */
    private void setScene(SoundScene selectedMix, boolean selectMix){

        // Save the current scene
        SoundScene currentScene = selectedMix;
        soundScene = currentScene;

        PlaybackManager mgr = PlaybackManager.getInstance(this);

        // Update the pad with the new current scene
        MixPadView view = (MixPadView) findViewById(R.id.MixPad);
        // Requires the MixPad view in the layout, because there is no null check before loadScene.
        view.loadScene(currentScene);

        // If the current scene is a mix
        if( currentScene != null && currentScene.isMix() ) {
            // See if it is playing
            boolean isPlaying = false;

            boolean deletedEmpty = false;

            // The scene counts as playing only when it equals the manager's current scene and the
            // manager reports playback.
            if (currentScene.equals(mgr.getCurrentScene())) {

                isPlaying = mgr.isPlaying();

            }

            // Try to find the scene in the mixes list
            if( !isPlaying && currentScene.getSoundCount() <= 0 ) {
                // Reached only when the scene is not playing and has no sounds. A found index
                // drops the "mixes" list, removes the scene at that index and saves. This also
                // suppresses the stop-and-save below.
                int index = mgr.indexOfScene(currentScene, "mixes");
                if (index >= 0) {

                    mgr.removeSceneList("mixes");

                    mgr.removeSceneAt(index);

                    deletedEmpty = true;

                    // Save
                    mgr.save();
                }
            }

            // removeSound, onSoundItemChanged and onActivityResult pass true here. onCreate,
            // loadPrimaryScene, loadAlternateScene and onSoundItemsChanged pass false, so they
            // never reach this stop-and-save.
            if( selectMix && !deletedEmpty ){
                if( currentScene != null && currentScene.getSoundCount() > 0 ) {

                    if( mgr.isPlaying() ){
                        mgr.stop();
                    }
                    mgr.save();
                }
            }


        } else {
            // Stop playback if the scene is not a mix
            mgr.stop();
        }

        updateHelpText();
    }

    /**
     * Cancels any pending hide and posts a RefreshRunnable to the UI thread. It reschedules only
     * when startTime is true, so onPause, which passes false, leaves nothing scheduled.
     */
    private void resetControlsTimer(boolean startTime){
        if( active ){

            // Cancel active timers
            cancelAutoHide();

            runOnUiThread(new RefreshRunnable(this));

            // Schedule activity to auto hide after a timer is expired
            if( startTime ) {
                scheduleAutoHide();
            }

        }
    }

    /**
     * Removes the sound and saves the scene. If no sounds remain, the scene is deleted from the
     * manager and the field is nulled, so setScene takes its stop branch and shows the empty hint.
     * onPlaybackChanged is then called directly to refresh the buttons, volume bar and pad.
     */
    private void removeSound(SoundInfo selectedItem){
        if( soundScene != null ) {

            // Remove the sound from the scene
            soundScene.removeSound(selectedItem);

            // Save the scene
            SceneUtils.saveScene(this, soundScene);

            PlaybackManager mgr = PlaybackManager.getInstance(this);

            // If there are no sounds in the scene, then we need to delete the scene
            if( soundScene.getSounds().size() <= 0 ){

                // Delete the scene
                mgr.deleteScene(soundScene);

                soundScene = null;
            }

            // Reload the scene
            setScene(soundScene, true);

            // Refresh the controls
            onPlaybackChanged();
        }
    }

    /**
     * Lets the manager pick its primary scene, then shows the manager's current scene without
     * selectMix. If playback is still running afterwards, it is stopped and the state is saved.
     */
    final void loadPrimaryScene(){
        PlaybackManager mgr = PlaybackManager.getInstance(this);
        mgr.selectPrimaryScene();
        SoundScene next = mgr.getCurrentScene();
        setScene(next, false);

        if(mgr.isPlaying() ){
            mgr.stop();
            mgr.save();
        }
    }

    /**
     * Same sequence as loadPrimaryScene, except that the manager selects its alternate scene.
     */
    final void loadAlternateScene(){
        PlaybackManager mgr = PlaybackManager.getInstance(this);
        mgr.selectAlternateScene();
        SoundScene next = mgr.getCurrentScene();
        setScene(next, false);

        if(mgr.isPlaying() ){
            mgr.stop();
            mgr.save();
        }
    }

    private void closeActivity(){
        finish();
    }

    /**
     * Creates a fresh Timer each time. AutoHideTask runs once after 10000 ms (10 seconds) on the
     * Timer's background thread, not on the UI thread.
     */
    private void scheduleAutoHide(){
        if( active ){

            // Cancel active timer
            cancelAutoHide();

            timer = new Timer();
            // A touch, key press, resume or configuration change before this delay ends goes
            // through resetControlsTimer and restarts the full 10 seconds.
            timer.schedule(new AutoHideTask(this), 10000);

        }
    }

    /**
     * Starts only from VISIBLE. setFillAfter keeps the faded look once the animation ends, and the
     * listener receives the toolbar. fadeInToolbar acts only on GONE, so a toolbar left INVISIBLE
     * is touched by neither method.
     */
    final void fadeOutToolbar(){
        if( active ){
            // Fade out the nav menu
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if( toolbar != null && toolbar.getVisibility() == View.VISIBLE ){
                Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new ToolbarFadeOutListener(this,toolbar));
                toolbar.startAnimation(fadeOut);
            }
        }
    }

    final void fadeInToolbar(){
        if( active ){
            // Fade in the nav menu
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if( toolbar != null && toolbar.getVisibility() == View.GONE ) {
                Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                fadeIn.setFillAfter(true);
                fadeIn.setAnimationListener(new ToolbarFadeInListener(this,toolbar));
                toolbar.startAnimation(fadeIn);
            }
        }
    }

    /**
     * Both hook methods have empty bodies, so calls to them have no effect.
     */
    final void onHookStart(){
    }

    final void onHookEnd(){
    }

    /**
     * Fades the help text only when it is VISIBLE; the fill-after keeps it faded, and the listener
     * receives the view.
     */
    final void fadeOutHelpText(){
        if( active ){

            // Fade out the help text
            TextView helpText = (TextView) findViewById(R.id.helpText);
            if( helpText != null && helpText.getVisibility() == View.VISIBLE ){
                Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(new HelpFadeOutListener(this,helpText));
                helpText.startAnimation(fadeOut);
            }

        }
    }

    /**
     * Unlike the toolbar, the help text fades back in only from INVISIBLE, not from GONE.
     */
    final void fadeInHelpText(){
        if( active ){

            // Fade in the help text
            TextView helpText = (TextView)findViewById(R.id.helpText);
            if( helpText != null && helpText.getVisibility()  == View.INVISIBLE ) {
                Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                fadeIn.setFillAfter(true);
                fadeIn.setAnimationListener(new HelpFadeInListener(this,helpText));
                helpText.startAnimation(fadeIn);
            }

        }
    }

    /**
     * Does nothing when no timer exists. Nulling the field is how the rest of the class tells
     * whether a hide is pending.
     */
    private void cancelAutoHide(){
        if( timer != null ){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reloads only for an item whose status is 0. It uses the manager's current scene rather than
     * soundScene, with selectMix true, so it may stop playback and save.
     */
    @Override
    protected void onSoundItemChanged(SoundItem item){
        super.onSoundItemChanged(item);

        // Reload the current scene
        if( item.getStatus() == 0 ) {
            PlaybackManager mgr = PlaybackManager.getInstance(this);
            SoundScene currentScene = mgr.getCurrentScene();
            setScene(currentScene, true);
        }
    }

    /**
     * Any batch change reloads the manager's current scene, with selectMix false, so no
     * stop-and-save for a mix happens here.
     */
    @Override
    protected void onSoundItemsChanged(List<SoundItem> list){
        super.onSoundItemsChanged(list);

        // Reload the current scene
        PlaybackManager mgr = PlaybackManager.getInstance(this);
        SoundScene currentScene = mgr.getCurrentScene();
        setScene(currentScene, false);
    }

    /**
     * Runs on every playback notification and once from onStart. The order is tints, play/pause
     * icon, volume bar, pad repaint, and then menu invalidation so that onCreateOptionsMenu
     * re-checks the alert item.
     */
    @Override
    public void onPlaybackChanged() {
        super.onPlaybackChanged();

        // Update button tints
        updateButtonTints();

        // Update the play/pause button
        PlaybackManager mgr = PlaybackManager.getInstance(this);
        if( mgr.isPlaying() ){
            ImageButton button = (ImageButton) findViewById(R.id.Controls_PlayPauseButton);
            button.setImageResource(R.drawable.button_pause);
        } else {
            ImageButton button = (ImageButton) findViewById(R.id.Controls_PlayPauseButton);
            button.setImageResource(R.drawable.button_play);
        }

        // Update device volume slider
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The stream level is scaled to a 0–100 bar and truncated. For example, 7 of 15 gives
        // 46.67, so the progress is 46.
        float scaledVolume = ((float)volumeCurrent/volumeMax)*100.0f;
        SeekBar volumeBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
        volumeBar.setProgress((int)scaledVolume);

        // Need to tell mix pad to repaint
        MixPadView view = (MixPadView) findViewById(R.id.MixPad);
        if( view != null ){
            view.refreshSounds();
            // postInvalidate only queues a redraw, so this works even when a notification arrives
            // off the UI thread.
            view.postInvalidate();
        }

        // Update the menu item
        supportInvalidateOptionsMenu();
    }

    /**
     * The volume value v is ignored; the method only makes the pad reload its sounds and redraw.
     */
    @Override
    public void onVolumeChanged(float v){
        // Need to tell mix pad to repaint on volume change
        MixPadView view = (MixPadView) findViewById(R.id.MixPad);
        if( view != null ){
            view.refreshSounds();
            view.postInvalidate();
        }
    }

    /**
     * A single colour is taken from the manager's current scene and applied as a MULTIPLY filter
     * on the action buttons, and as the tint colour on the prev, next and play/pause buttons. With
     * no current scene, nothing changes. Any exception, such as a failed cast, is logged, and the
     * buttons not yet reached keep their old tint.
     */
    public void updateButtonTints(){
        try{
            PlaybackManager playback = PlaybackManager.getInstance(this);
            SoundScene scene = playback.getCurrentScene();
            if( scene != null ){

                int tint = SceneUtils.getSceneColor(this, scene);

                PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
                ImageButton imageButton = null;

                imageButton = (ImageButton) findViewById(R.id.ActionButton_Add);
                if( imageButton != null ) {
                    imageButton.setColorFilter(tint, mode);
                }
                imageButton = (ImageButton) findViewById(R.id.ActionButton_WebInfo);
                if( imageButton != null ) {
                    imageButton.setColorFilter(tint, mode);
                }
                imageButton = (ImageButton) findViewById(R.id.ActionButton_Catalog);
                if( imageButton != null ) {
                    imageButton.setColorFilter(tint, mode);
                }
                imageButton = (ImageButton) findViewById(R.id.ActionButton_Timers);
                if( imageButton != null ) {
                    imageButton.setColorFilter(tint, mode);
                }
                imageButton = (ImageButton) findViewById(R.id.ActionButton_Sleep);
                if( imageButton != null ) {
                    imageButton.setColorFilter(tint, mode);
                }

                ThemedImageButton themedImageButton = null;
                themedImageButton = (ThemedImageButton) findViewById(R.id.Controls_PrevButton);
                if( themedImageButton != null ) {
                    themedImageButton.setTintColor(tint);
                }
                themedImageButton = (ThemedImageButton) findViewById(R.id.Controls_NextButton);
                if( themedImageButton != null ) {
                    themedImageButton.setTintColor(tint);
                }
                themedImageButton = (ThemedImageButton) findViewById(R.id.Controls_PlayPauseButton);
                if( themedImageButton != null ) {
                    themedImageButton.setTintColor(tint);
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "Exception on setting tint color: " + ex.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        // Only request code 105 with non-null data is handled. A result without a usable scene key
        // yields null, which stops playback and shows the empty hint.
        if( requestCode == 105 && data != null ){

            // Load the scene
            Bundle extras = data.getExtras();
            SoundScene scene = loadSceneFromBundle(extras);

            soundScene = scene;

            // Update the view
            setScene(scene, true);
        }

    }

    @Override
    public void onBackPressed(){
        // The default back handling runs first, then closeActivity calls finish.
        super.onBackPressed();
        closeActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        // Reset timer since state changed
        resetControlsTimer(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The scene is loaded and shown before the auto-show check, so showAddSoundDialog sees the
        // right soundScene. The volume bar starts from the saved "device_volume" value (50 if
        // unset). onStart's onPlaybackChanged then overwrites it with the actual stream level.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mixpad);

        // Enable toolbar button if it exists
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if( toolbar != null ){
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ){
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Update title
            actionBar.setTitle("Mix Pad");
        }

        MixPadView view = (MixPadView) findViewById(R.id.MixPad);
        if( view != null ){
            // Clicks on pad sounds go to SoundClickHandler, which holds this activity.
            view.setOnSoundClickListener(new SoundClickHandler(this));
        }

        // Load the sound scene
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        SoundScene scene = loadSceneFromBundle(extras);

        // Show the current scene
        soundScene = scene;
        setScene(scene, false);

        // Handle auto-show commands
        if( getIntent().hasExtra("showSoundsDialog") ){
            boolean showDialog = getIntent().getBooleanExtra("showSoundsDialog",false);
            // The extra is removed after reading it, so a later read of the same intent does not
            // open the dialog a second time.
            getIntent().removeExtra("showSoundsDialog");
            if( showDialog ){
                showAddSoundDialog(soundScene);
            }
        }

        // Bind listeners for the media control buttons at the bottom of the screen
        ImageButton nextButton = (ImageButton) findViewById(R.id.Controls_NextButton);
        // These buttons and the volume bar are used without null checks, so the layout must
        // contain them.
        nextButton.setOnClickListener(new NextButtonListener(this));

        ImageButton prevButton = (ImageButton) findViewById(R.id.Controls_PrevButton);
        prevButton.setOnClickListener(new PrevButtonListener(this));

        ImageButton playButton = (ImageButton)findViewById(R.id.Controls_PlayPauseButton);
        playButton.setOnClickListener(new PlayPauseListener(this));

        SeekBar volumeBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
        SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), MODE_PRIVATE);
        volumeBar.setProgress(prefs.getInt("device_volume", 50));
        volumeBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));

        ViewGroup controlBar = (ViewGroup) findViewById(R.id.ControlBar);
        if( controlBar != null ) {
            // The control bar starts hidden.
            controlBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The alert item is removed when there is no current scene or the scene has no alerts.
        // Returning true shows the menu.
        super.onCreateOptionsMenu(menu);

        // Inflate our menu from the resources by using the menu inflater.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_mixpad, menu);

        PlaybackManager playback = PlaybackManager.getInstance(this);
        SoundScene current = playback.getCurrentScene();

        if(current == null ){
            menu.removeItem(R.id.Menu_Alert);
        } else {
            if (SceneUtils.getSceneAlerts(this, current).isEmpty()) {
                menu.removeItem(R.id.Menu_Alert);
            }
        }

        return true;
    }

    @Override
    public void onDestroy(){
        // After the default teardown, the pad is told to clear its sounds.
        super.onDestroy();

        MixPadView view = (MixPadView) findViewById(R.id.MixPad);
        if( view != null ){
            view.clearSounds();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Any key press restarts the auto-hide delay. The volume keys move the music stream one
        // step (flags 0), then mirror the new level into the bar and prefs. For example, lowering
        // to 14 of 15 gives 93.33, which is stored as 93. Returning true consumes the key, and all
        // other keys go to the default handler.
        resetControlsTimer(true);

        boolean handled = false;

        if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);

            float volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            float scaledVolume = (volumeCurrent/volumeMax)*100.0f;
            SeekBar volumeBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
            volumeBar.setProgress((int)scaledVolume);

            SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), MODE_PRIVATE);
            // apply writes the preference in the background without blocking the key handler.
            prefs.edit().putInt("device_volume", (int)scaledVolume).apply();

            handled = true;

        } else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);

            float volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            float scaledVolume = (volumeCurrent/volumeMax)*100.0f;
            SeekBar volumeBar = (SeekBar)findViewById(R.id.Controls_VolumeBar);
            volumeBar.setProgress((int)scaledVolume);

            SharedPreferences prefs = getSharedPreferences(Utils.getPrefsName(this), MODE_PRIVATE);
            prefs.edit().putInt("device_volume", (int)scaledVolume).apply();

            handled = true;

        } else {
            handled = super.onKeyDown(keyCode,event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int itemId = item.getItemId();
        // Home and add return true without calling super. The alert item shows its dialog and,
        // like any other item, then goes to the default handler.
        if( itemId == android.R.id.home){

            closeActivity();

        } else if( itemId == R.id.Menu_AddMix) {

            showAddSoundDialog(soundScene);

        } else {
            if( itemId == R.id.Menu_Alert ){
                showAlertDialog();
            }
            return super.onOptionsItemSelected(item);
        }

        return true;

    }

    @Override
    public void onPause(){
        super.onPause();

        // Stop timer on active controls bar
        resetControlsTimer(false);

    }

    @Override
    public void onResume(){
        super.onResume();

        // Restarts the full auto-hide delay each time the screen returns to the foreground.
        resetControlsTimer(true);
    }

    @Override
    public void onStart(){
        super.onStart();

        // Register for playback updates
        PlaybackManager.getInstance(this).addListener(this);
        // Called right after registering, so the controls match the current playback state before
        // the first notification arrives.
        this.onPlaybackChanged();

    }

    @Override
    public void onStop(){
        super.onStop();

        // Unregister from playback updates
        PlaybackManager playback = PlaybackManager.getInstance(this);
        // Unregisters first so no callbacks reach a stopped screen, then asks the manager to
        // persist its state.
        playback.removeListener(this);
        playback.persistState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){

        // Every touch restarts the auto-hide delay before default handling.
        resetControlsTimer(true);

        return super.onTouchEvent(event);
    }
}
