/*
 * Keeps the WhiteNoiseService given at construction, so the artwork load-complete callback, which
 * receives only the bitmap, knows which service to deliver it to.
 */
package com.zenvira.whitenoise.library;

import android.graphics.Bitmap;

/**
 * Hands the loaded bitmap back to the service through WhiteNoiseService.onArtworkBitmapLoaded.
 */
public final class ArtworkLoadedListener implements WhiteNoiseService.ArtworkHolder.LoadCompleteListener {
    public final WhiteNoiseService service;

    public ArtworkLoadedListener(WhiteNoiseService service) {
        this.service = service;
    }

    @Override
    public final void onArtworkLoaded(Bitmap result) {
        this.service.onArtworkBitmapLoaded(result);
    }
}
