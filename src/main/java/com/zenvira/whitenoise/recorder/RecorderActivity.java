package com.zenvira.whitenoise.recorder;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.K_2;
import androidx.viewpager.widget.ViewPager;

import app.recorder.DetailsFragment;
import app.recorder.RecorderMapFragment;
import app.recorder.RecordingFragment;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LockedViewPager;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.ResourceIds;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.util.HashMap;
import java.util.List;

import data.DataMap;

/**
 * Multi-page recorder with sound, photo, notes and save pages. When an existing scene is edited,
 * the sound page is skipped and every index shifts down by one.
 */
public class RecorderActivity extends CoreActivity
{
    /**
     * Static page indices are reassigned in onCreate. They depend on whether Google services are
     * available.
     */
    public static int pageCount = 4;
    public static int soundPage = 0;
    public static int photoPage = 1;
    public static int notesPage = 2;
    public static int savePage = 3;

    private DataMap metadata;
    private LockedViewPager viewPager = null;
    private boolean editing = false;
    private SoundScene scene = null;
    private boolean adsEnabled = false;

    private class RecorderPagerAdapter extends K_2 {

        /**
         * Fragments are cached by position, so each page is built only once per adapter.
         */
        private HashMap fragmentCache = new HashMap<Integer, Fragment>();

        public RecorderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private Fragment createFragment(int position)
        {
            // Don't recreate fragments if they already exist..
            if(fragmentCache.containsKey(position)) {
                return (Fragment) fragmentCache.get(position);
            }

            Fragment fragment = null;
            boolean editing = isEditing();
            // In edit mode soundPage - 1 is -1 and never matches, so photo is 0, notes 1 and save
            // 2.
            int offset = editing ? 1 : 0;

            if (position == soundPage - offset) {
                fragment = new RecordingFragment();
            } else if (position == photoPage - offset) {
                fragment = new PhotoFragment();
            } else if (position == notesPage - offset) {
                fragment = new RecorderMapFragment();
            } else if (position == savePage - offset) {
                fragment = new DetailsFragment();
            }

            // A position that matches no page is cached and returned as null.
            fragmentCache.put(position, fragment);
            return fragment;
        }

        // Returns total number of pages
        @Override
        public int getCount()
        {
            boolean editing = isEditing();
            // One page fewer when editing, because the sound page is dropped.
            return editing ? (pageCount - 1) : pageCount;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position)
        {
            return createFragment(position);
        }

    }


    /**
     * If the package lookup fails, the version name stays empty and the other fields are still
     * filled.
     */
    private DataMap buildMetadata()
    {
        DataMap result = new DataMap();
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception x) {
            Log.e("RecorderActivity", "Error fetching package info: " + x.getMessage());
        }

        result.put("deviceid", Utils.getDeviceId(this));
        result.put("recordingVersion", versionName);
        result.put("recordingDevice", Build.MODEL);
        result.put("recorderOSVersion", Build.VERSION.RELEASE);
        result.put("recordingDate", Utils.getCreationDate());
        result.put("source", "recorder");

        return result;
    }
    
    private void broadcastAction(String action)
    {
        Intent intent = new Intent(action);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Built lazily if onCreate has not already built it.
     */
    public DataMap getMetadata()
    {
        if(metadata == null) {
            metadata = buildMetadata();
        }
        return metadata;
    }

    public SoundScene getScene2()
    {
        return scene;
    }

    /**
     * Moves forward one page unless the save page, which is always last, is showing. The menu is
     * refreshed because its items depend on the current page.
     */
    public void goNextPage()
    {
        Log.d("RecorderActivity", "goNextPage (recording exists = " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + ")");
        boolean editing = isEditing();
        int offset = editing ? 1 : 0;
        int pageIndex = viewPager.getCurrentItem();
        if (pageIndex == (savePage - offset)) {
            // Last page already visible, do nothing
            return;
        }

        pageIndex++;
        viewPager.setCurrentItem(pageIndex, true);
        supportInvalidateOptionsMenu();
    }

    public void goBack()
    {
        onBack(null);
    }

    public boolean isEditing()
    {
        return editing;
    }

    public boolean isSoundPlaying()
    {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        return engine.isPlaying();
    }

    public void removeTempPhotos()
    {
        Log.d("RecorderActivity", "Removing temporary photo files.");

        String orgFile = Utils.getDataDirWithFile(this, "recording.jpg");
        String tempFile = Utils.getDataDirWithFile(this, "recording_temp.jpg");

        Utils.fileRemove(orgFile);
        Utils.fileRemove(tempFile);
    }

    public void removeTempSounds()
    {
        Log.d("RecorderActivity", "Removing temporary sound files.");

        String orgFile = Utils.getDataDirWithFile(this, "recording.wav");
        String rawFile = Utils.getDataDirWithFile(this, "recording.wnd");

        Utils.fileRemove(orgFile);
        Utils.fileRemove(rawFile);
    }

    /**
     * Stops any playback of the recording first, then plays the temp file under the filename
     * "recording". Always returns true.
     */
    public boolean playRecording()
    {
        stopRecordingSound();

        SoundInfo soundInfo = new SoundInfo();
        soundInfo.name = "Recording";
        soundInfo.description = "Recording";
        soundInfo.filename = "recording";

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.playSoundInfo(soundInfo, false);

        return true;
    }

    /**
     * Other sounds keep playing. Only a playing scene whose filename is "recording", in any case,
     * is stopped.
     */
    public void stopRecordingSound()
    {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        WNSoundsData sound = engine.getPlayingScene();
        if(sound != null) {
            if(sound.filename.equalsIgnoreCase("recording")) {
                engine.stopSound();
            }
        }
    }

    /**
     * On index 0 (the sound page, or the photo page when editing), back closes the recorder and
     * deletes the temp files. Elsewhere it steps back one page.
     */
    public void onBack(View view)
    {
        Log.d("RecorderActivity", "onBack (recording exists = " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + ")");
        boolean editing = isEditing();
        int offset = editing ? 1 : 0;
        int pageIndex = viewPager.getCurrentItem();
        if (editing)
        {
            if(pageIndex == (photoPage - offset)) {
                Log.d("RecorderActivity", "Closing recorder.");
                // Fully close recorder and clean up temp files
                removeTempSounds();
                removeTempPhotos();

                // Both close paths finish with the same result code. Only the non-editing path
                // stops playback of the recording first.
                setResult(2);
                finish();
            } else {
                Log.d("RecorderActivity", "Going back a page.");
                pageIndex--;
                viewPager.setCurrentItem(pageIndex, true);
            }
        }
        else
        {
            if(pageIndex == (soundPage - offset)) {
                Log.d("RecorderActivity", "Closing recorder.");
                // Fully close recorder and clean up temp files
                stopRecordingSound();

                removeTempSounds();
                removeTempPhotos();

                setResult(2);
                finish();
            } else {
                Log.d("RecorderActivity", "Going back a page.");
                pageIndex--;
                viewPager.setCurrentItem(pageIndex, true);
            }
        }

        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed()
    {
        onBack(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("RecorderActivity", "OnCreate");

        // Indices are static, so they are reset on every create; an earlier run may have changed
        // them.
        soundPage = 0;
        photoPage = 1;
        notesPage = 2;
        savePage = 3;
        pageCount = 4;

        // Without Google services the notes page is left out
        if(!Utils.isGoogle()) {
            // notesPage -1 can never equal a real position, and save moves up to index 2.
            soundPage = 0;
            photoPage = 1;
            notesPage = -1;
            savePage = 2;
            pageCount = 3;
        }

        // The page layout must be fixed before the pager and its adapter are created below.
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.recorder_activity);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.s(true);
            ab.x(getString(ResourceIds.string.recorder));
        }

        // Fresh device metadata is built first. When editing, the stored sound's data keys are
        // written over it, so stored values win.
        metadata = buildMetadata();

        Intent intent = getIntent();
        if(intent.hasExtra("soundId"))
        {
            String soundId = intent.getStringExtra("soundId");
            scene = WhiteNoiseDB.sharedInstance().getScene(soundId);
        }

        // Editing needs at least one sound in the scene. The first sound supplies the metadata.
        if(scene != null) {
            List<SoundInfo> sounds = WhiteNoiseDB.sharedInstance().getSounds(scene);
            if(sounds.size() <= 0) {
                scene = null;
                return;
            } else {
                editing = true;

                // Load in the metadata
                SoundInfo info = sounds.get(0);
                String[] keys = info.dataKeys();
                for (String key : keys) {
                    Object object = info.getDataObject(key);
                    if (object != null) {
                        metadata.put(key, object);
                    }
                }

                String imageFilePath = SoundInfoUtils.findImageForScene(this, scene);
                String audioFilePath = SoundInfoUtils.findAudioFileWithName(this, scene.filename);

                // Copies go to the same temp names that removeTempPhotos and removeTempSounds
                // delete, so closing the recorder discards them. A failed copy is only logged.
                String destImagePath = Utils.getDataDirWithFile(this, "recording_temp.jpg");
                String destAudioPath = Utils.getDataDirWithFile(this, "recording.wnd");

                try
                {
                    Utils.copyFile(imageFilePath, destImagePath);
                }
                catch (Exception x)
                {
                    Log.e("RecorderActivity", "Failed to copy sound photo! " + x.getMessage());
                }

                try
                {
                    Utils.copyFile(audioFilePath, destAudioPath);
                }
                catch (Exception x)
                {
                    Log.e("RecorderActivity", "Failed to copy sound audio file! " + x.getMessage());
                }
            }
        }

        viewPager = (LockedViewPager) findViewById(ResourceIds.id.ViewPager);
        viewPager.setAdapter(new RecorderPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.j_2() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void b(int i) {

            }

            @Override
            public void c(int i) {
                // getItem returns the cached fragment, so the instance already shown is notified
                // rather than a new one.
                Fragment fragment =  ((K_2)viewPager.getAdapter()).getItem(i);
                if(fragment != null && fragment instanceof RecorderMapFragment) {
                    ((RecorderMapFragment)fragment).onShown();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        int pageIndex = viewPager.getCurrentItem();
        int offset = editing ? 1 : 0;

        // No menu on the save or notes pages. When notesPage is -1, that check never matches a
        // real page.
        if (pageIndex == (savePage - offset)) {
            return false;
        }

        if (pageIndex == (notesPage - offset)) {
            return false;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceIds.menu.menu_recorder, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("RecorderActivity", "RecorderActivity Destroyed");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            onBack(null);
            return true;
        } else if (item.getItemId() == ResourceIds.id.Menu_Reset) {
            int pageIndex = viewPager.getCurrentItem();
            int offset = editing ? 1 : 0;
            if (pageIndex == (photoPage - offset)) {
                broadcastAction("com.zenvira.recorder.RESET_PHOTO");
            } else if (pageIndex == (soundPage - offset)) {
                broadcastAction("com.zenvira.recorder.RESET_SOUND");
            }
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(adsEnabled) {
            AppContext.getAdController().pauseAds();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setRequestedOrientation(7);

        if(adsEnabled) {
            AppContext.getAdController().resumeAds();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.d("RecorderActivity", "RecorderActivity started. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + " Editing= " + editing);

        if(!WhiteNoiseEngine.isNativeLibLoaded())
        {
            Log.e("RecorderActivity", "Native library test cannot be performed");
        }

        Intent intent = getIntent();
        // Ads are attached only when the starting intent asks for them. onPause and onResume act
        // on ads only in that case.
        if(intent.hasExtra("ads_enabled"))
        {
            adsEnabled = intent.getBooleanExtra("ads_enabled", false);
            if(adsEnabled)
            {
                View view = findViewById(ResourceIds.id.recorderRoot);
                AppContext.getAdController().attachAds((ViewGroup) view, ResourceIds.id.adContainer);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.d("RecorderActivity", "RecorderActivity stopped. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + " Editing= " + editing);
        // Leaving the screen stops playback of the recording, but not of other sounds.
        stopRecordingSound();
    }

    public static native String nativeLoop(String packageName, String filename);
}
