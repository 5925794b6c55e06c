/*
 * Static check for whether an object is an AudioFocusRequest; null yields false.
 */
package com.zenvira.whitenoise.common.media;

import android.media.AudioFocusRequest;

public abstract class AudioFocusRequestChecker {

    public static boolean isAudioFocusRequest(Object obj) {
        return obj instanceof AudioFocusRequest;
    }
}
