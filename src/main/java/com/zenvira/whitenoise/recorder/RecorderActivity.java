/*
 * Multi-page recorder: a ViewPager steps through recording, photo, notes and details pages. Page
 * indices kept in static fields decide which fragment each position gets, where back closes the
 * activity and which menu shows. When started with a soundId whose scene has sounds, it enters
 * editing mode and drops the recording page, shifting every index down by one. It also merges that
 * sound's stored data into the metadata and copies its photo and audio to the temporary recording
 * files. Leaving from the first page deletes those files and finishes with result 2. nativeLoop is
 * a standalone static step that turns a WAV recording into a crossfaded loop file.
 */
package com.zenvira.whitenoise.recorder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.recorder.DetailsFragment;
import app.recorder.RecorderMapFragment;
import app.recorder.RecordingFragment;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LockedViewPager;
import com.zenvira.whitenoise.common.WhiteNoiseDataWriter;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.ResourceIds;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;

import plist.DataMap;

public class RecorderActivity extends CoreActivity
{
    /**
     * Page positions are static and reset in onCreate before the pager is built; every lookup
     * subtracts 1 while editing. Example with Google: editing gives photo 0, notes 1, save 2 and a
     * count of 3, and the sound page becomes -1, which no position matches.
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

    private class RecorderPagerAdapter extends FragmentPagerAdapter {

        /**
         * Position to fragment, so getItem hands out the same instance for a position each time; a
         * position matching no page caches null.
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

            fragmentCache.put(position, fragment);
            return fragment;
        }

        // Returns total number of pages
        @Override
        public int getCount()
        {
            boolean editing = isEditing();
            // Editing drops the recording page, so there is one page fewer.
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
     * Describes the device and app for a new recording; if the package info lookup fails, the
     * version is left empty.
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
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered within this app get it.
     */
    private void broadcastAction(String action)
    {
        Intent intent = new Intent(action);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public DataMap getMetadata()
    {
        // Built lazily, though onCreate builds it anyway and then merges the edited sound's data
        // into it.
        if(metadata == null) {
            metadata = buildMetadata();
        }
        return metadata;
    }

    public SoundScene getScene()
    {
        return scene;
    }

    public void goNextPage()
    {
        Log.d("RecorderActivity", "goNextPage (recording exists = " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + ")");
        boolean editing = isEditing();
        int offset = editing ? 1 : 0;
        int pageIndex = viewPager.getCurrentItem();
        // Stops at the save page; after a move the options menu is rebuilt for the new page.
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

    /**
     * Drops the photo of the recording: the temporary photo files and the focus point kept in
     * the metadata.
     */
    public void clearRecordingState()
    {
        removeTempPhotos();

        DataMap data = getMetadata();
        data.remove("focusX");
        data.remove("focusY");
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
     * Stops any recording playback first, then plays a SoundInfo whose filename is "recording"; it
     * always returns true.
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

    public void stopRecordingSound()
    {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // Only playback whose filename is "recording", in any letter case, is stopped; other
        // sounds keep playing.
        WNSoundsData sound = engine.getPlayingScene();
        if(sound != null) {
            if(sound.filename.equalsIgnoreCase("recording")) {
                engine.stopSound();
            }
        }
    }

    public void onBack(View view)
    {
        Log.d("RecorderActivity", "onBack (recording exists = " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + ")");
        boolean editing = isEditing();
        int offset = editing ? 1 : 0;
        int pageIndex = viewPager.getCurrentItem();
        // The first page decides when back closes: the photo page while editing, the recording
        // page otherwise. Any other page steps back one.
        if (editing)
        {
            if(pageIndex == (photoPage - offset)) {
                Log.d("RecorderActivity", "Closing recorder.");
                // Fully close recorder and clean up temp files
                removeTempSounds();
                removeTempPhotos();

                // Result code 2 goes to the caller whenever the recorder closes through back.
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

        // The statics keep values from an earlier instance, so they are reset here before anything
        // reads them.
        soundPage = 0;
        photoPage = 1;
        notesPage = 2;
        savePage = 3;
        pageCount = 4;

        // Without Google services the notes page is left out
        if(!Utils.isGoogle()) {
            // Example: notesPage becomes -1, so while not editing no position is the notes page,
            // and while editing the pages are photo 0 and save 1.
            soundPage = 0;
            photoPage = 1;
            notesPage = -1;
            savePage = 2;
            pageCount = 3;
        }

        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.recorder_activity);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(ResourceIds.string.recorder));
        }

        // Rebuilt here even if getMetadata ran earlier, so each creation starts from fresh device
        // data.
        metadata = buildMetadata();

        Intent intent = getIntent();
        if(intent.hasExtra("soundId"))
        {
            String soundId = intent.getStringExtra("soundId");
            // The scene is looked up by the id string from the intent; without the extra, scene
            // stays null and a new recording starts.
            scene = WhiteNoiseDB.sharedInstance().getScene(soundId);
        }

        if(scene != null) {
            List<SoundInfo> sounds = WhiteNoiseDB.sharedInstance().getSounds(scene);
            // A scene with no sounds is treated as a new recording: scene is cleared and editing
            // stays false.
            if(sounds.size() <= 0) {
                scene = null;
            } else {
                editing = true;

                // Load in the metadata
                SoundInfo info = sounds.get(0);
                // Only the first sound's data keys are copied, and null values are skipped.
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
                // delete, so closing the recorder discards them. A failed copy is only logged; a
                // failed audio copy also removes any recording left from an earlier session.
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
                    Utils.fileRemove(destAudioPath);
                }
            }
        }

        viewPager = findViewById(ResourceIds.id.ViewPager);
        viewPager.setAdapter(new RecorderPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // getItem returns the cached fragment, so the notes page already shown is the one
                // told it became visible.
                Fragment fragment =  ((FragmentPagerAdapter)viewPager.getAdapter()).getItem(i);
                if(fragment != null && fragment instanceof RecorderMapFragment) {
                    ((RecorderMapFragment)fragment).onUserVisible();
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

        // No options menu on the save and notes pages; returning false keeps it hidden.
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
            // Reset acts only on the photo and recording pages by sending a local broadcast; the
            // method still returns false.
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

        // Portrait is forced on every resume, following the sensor between the two portrait
        // orientations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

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
        if(intent.hasExtra("ads_enabled"))
        {
            // Ads are attached only when the starting intent asks for them, and the same flag
            // drives pausing and resuming.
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
        // Stopping the activity also stops recording playback, including when it closes after
        // finish().
        stopRecordingSound();
    }

    /**
     * The "genius" step: turns the mono 16-bit WAV recording at wavPath into a loop written next
     * to it as a .wnd file (recording.wav gives recording.wnd). The last part of the recording,
     * up to one second and at most a quarter of it, is crossfaded into its start with equal-power
     * curves, so the end of the loop runs into its start without a seam. Mode "compress" stores
     * the loop as IMA4, any other mode as PCM. Returns a new uid for the sound, or "" when the
     * recording cannot be read or the loop cannot be written.
     */
    public static String nativeLoop(String wavPath, String mode)
    {
        short[] samples;
        int rate;
        try (RandomAccessFile file = new RandomAccessFile(wavPath, "r"))
        {
            // The 12-byte RIFF header must read RIFF at 0 and WAVE at 8; bytes 4..7 hold the
            // overall size and are not used.
            byte[] header = new byte[12];
            file.readFully(header);
            if (!new String(header, 0, 4, "US-ASCII").equals("RIFF") || !new String(header, 8, 4, "US-ASCII").equals("WAVE"))
                throw new IOException("Not a WAVE file");

            rate = 0;
            samples = null;
            byte[] chunk = new byte[16];
            // Walk the chunks until the data chunk; if the file ends first, readFully throws and
            // the method returns "".
            while (samples == null)
            {
                file.readFully(chunk, 0, 8);
                String id = new String(chunk, 0, 4, "US-ASCII");
                // Chunk size is little-endian unsigned, built in a long so a set top bit stays
                // positive.
                long size = (chunk[4] & 0xFF) | (chunk[5] & 0xFF) << 8 | (chunk[6] & 0xFF) << 16 | (long) (chunk[7] & 0xFF) << 24;
                if (id.equals("fmt "))
                {
                    file.readFully(chunk, 0, 16);
                    // Format code 1 is uncompressed PCM in WAVE; only mono 16-bit PCM is accepted.
                    int format = (chunk[0] & 0xFF) | (chunk[1] & 0xFF) << 8;
                    int channels = (chunk[2] & 0xFF) | (chunk[3] & 0xFF) << 8;
                    int bits = (chunk[14] & 0xFF) | (chunk[15] & 0xFF) << 8;
                    // The sample rate is read as an int, so a value with the top bit set turns
                    // negative and is caught by the rate check at the data chunk.
                    rate = (chunk[4] & 0xFF) | (chunk[5] & 0xFF) << 8 | (chunk[6] & 0xFF) << 16 | (chunk[7] & 0xFF) << 24;
                    if (format != 1 || channels != 1 || bits != 16)
                        throw new IOException("Not mono 16-bit PCM: format " + format + ", " + channels + " channels, " + bits + " bits");
                    // Skip what is left of the fmt chunk past its first 16 bytes, plus the pad
                    // byte RIFF adds after odd-sized chunks.
                    file.seek(file.getFilePointer() + size - 16 + (size & 1));
                }
                else if (id.equals("data"))
                {
                    if (rate <= 0)
                        throw new IOException("No fmt chunk before the data");
                    // A size running past the end of the file is cut to what remains, and an odd
                    // trailing byte is dropped by the division.
                    int count = (int) (Math.min(size, file.length() - file.getFilePointer()) / 2);
                    byte[] data = new byte[count * 2];
                    file.readFully(data);
                    samples = new short[count];
                    for (int i = 0; i < count; i++)
                        samples[i] = (short) ((data[i * 2] & 0xFF) | data[i * 2 + 1] << 8);
                }
                else
                {
                    file.seek(file.getFilePointer() + size + (size & 1));
                }
            }
        }
        catch (Exception x)
        {
            Log.e("RecorderActivity", "Failed to read recording " + wavPath + ": " + x.getMessage());
            return "";
        }

        // Example: 10 s at 44100 Hz is 441000 samples, so fade is min(44100, 110250) = 44100 and
        // the loop keeps 396900. 2 s is 88200 samples and fades over 22050. Fewer than 4 samples
        // give a fade of 0.
        int fade = Math.min(rate, samples.length / 4);
        int length = samples.length - fade;
        if (fade <= 0)
        {
            Log.e("RecorderActivity", "Recording is too short to loop: " + samples.length + " samples");
            return "";
        }

        short[] loop = new short[length];
        System.arraycopy(samples, 0, loop, 0, length);
        // The first fade samples of the loop blend the tail, samples length onward, into the head:
        // at i = 0 the weight is nearly all tail, at the last i nearly all head. The loop ends at
        // sample length - 1, which in the recording is followed by the tail, so wrapping around
        // plays on without a jump.
        for (int i = 0; i < fade; i++)
        {
            // Since sin² + cos² = 1, the combined power stays level through the fade; the
            // half-sample offset keeps the weights off exact 0 and 1.
            double t = (i + 0.5) / fade * Math.PI / 2;
            double value = samples[i] * Math.sin(t) + samples[length + i] * Math.cos(t);
            // The sum can exceed 16 bits, so it is rounded and clamped to -32768..32767.
            loop[i] = (short) Math.max(-32768, Math.min(32767, Math.round(value)));
        }

        int dot = wavPath.lastIndexOf('.');
        // The extension is replaced only when the last dot comes after the last slash: /x/rec.wav
        // becomes /x/rec.wnd, and /a.b/rec becomes /a.b/rec.wnd.
        String wndPath = (dot > wavPath.lastIndexOf('/') ? wavPath.substring(0, dot) : wavPath) + ".wnd";
        boolean written = "compress".equals(mode)
                ? WhiteNoiseDataWriter.writeIma4(wndPath, loop, rate)
                : WhiteNoiseDataWriter.writePcm(wndPath, loop, 1, rate);
        if (!written)
            return "";

        Log.d("RecorderActivity", "Looped " + samples.length + " samples into " + length + " with a crossfade of " + fade + ": " + wndPath);
        // The returned uid comes from Utils.genUUID and is not derived from the file.
        return Utils.genUUID();
    }
}
