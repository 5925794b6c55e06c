package com.zenvira.whitenoise.app.mixes;

import android.content.Context;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.model.SoundInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the sounds picked in MixCreateFragment to the mix pad: a new mix made from them, or
 * sounds added to the mix the pad shows. The pad registers itself as the listener.
 */
public class MixManager {
    public static final String TAG = "MixManager";

    public interface SoundListener {
        void onCreateMixFromSounds(List<SoundInfo> sounds);
        void onSoundsAdded(List<SoundInfo> sounds);
    }

    private static MixManager sInstance;

    // Weak, so a pad that is gone is not kept alive by this singleton
    private WeakReference<SoundListener> listener = new WeakReference<>(null);

    private MixManager() {
    }

    public static synchronized MixManager sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MixManager();
        }
        return sInstance;
    }

    public void setSoundListener(SoundListener soundListener) {
        listener = new WeakReference<>(soundListener);
    }

    /**
     * The listener gets its own copy of the list.
     */
    public void createMix(List<SoundInfo> sounds) {
        SoundListener soundListener = listener.get();
        if (soundListener == null) {
            Log.w(TAG, "No mix pad to create the mix.");
            return;
        }
        soundListener.onCreateMixFromSounds(new ArrayList<>(sounds));
    }

    public void addSounds(List<SoundInfo> sounds) {
        SoundListener soundListener = listener.get();
        if (soundListener == null) {
            Log.w(TAG, "No mix pad to add the sounds to.");
            return;
        }
        soundListener.onSoundsAdded(new ArrayList<>(sounds));
    }
}
