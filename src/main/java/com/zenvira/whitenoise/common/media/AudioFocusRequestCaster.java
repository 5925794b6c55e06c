/*
 * Static helper that casts any object to AudioFocusRequest; an object of another type throws
 * ClassCastException.
 */
package com.zenvira.whitenoise.common.media;

import android.media.AudioFocusRequest;

public abstract class AudioFocusRequestCaster {

    public static AudioFocusRequest toAudioFocusRequest(Object object) {
        return (AudioFocusRequest) object;
    }

}
