package com.zenvira.whitenoise.library;

import android.content.Context;

import com.zenvira.whitenoise.common.compat.SoundInfoCompat;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;

import java.util.List;

/**
 * SoundInfoUtils checks for the legacy scene lists that are migrated into the database.
 */
public class SoundInfoUtilsCompat {

    /**
     * A scene can play when it holds at least one sound and every one of its sounds is a bundled
     * asset or a readable audio file in the app's data or files directory.
     */
    public static boolean canPlay(Context context, SoundSceneCompat scene) {
        if (context == null || scene == null || scene.getSoundCount() == 0) {
            return false;
        }

        for (int i = 0; i < scene.getSoundCount(); i++) {
            SoundInfoCompat sound = scene.getSound(i);
            if (sound == null || !canPlay(context, sound.getFilename())) {
                return false;
            }
        }

        return true;
    }

    private static boolean canPlay(Context context, String filename) {
        if (SoundInfoUtils.isAsset(context, filename)) {
            return true;
        }

        String path = SoundInfoUtils.findAudioFileWithName(context, filename);
        return path != null && path.length() != 0 && SoundInfoUtils.canPlay(context, path);
    }

    /**
     * Returns the index of the first scene with the given uid, ignoring case, or -1.
     */
    public static int findSceneByUid(String uid, List<SoundSceneCompat> scenes) {
        if (uid == null || uid.length() == 0 || scenes == null) {
            return -1;
        }

        for (int i = 0; i < scenes.size(); i++) {
            SoundSceneCompat scene = scenes.get(i);
            if (scene != null && uid.equalsIgnoreCase(scene.getUUID())) {
                return i;
            }
        }

        return -1;
    }
}
