/*
 * Static helper that sets whether an AudioFocusRequest.Builder accepts a delayed focus gain and
 * returns the builder for chaining.
 */
package com.zenvira.whitenoise.common.media;

import android.media.AudioFocusRequest;

public abstract class AudioFocusRequestBuilderHelper {

    public static AudioFocusRequest.Builder setDelayedFocusGain(
            AudioFocusRequest.Builder builder, boolean delayedFocusRequest) {
        return builder.setAcceptsDelayedFocusGain(delayedFocusRequest);
    }
}
