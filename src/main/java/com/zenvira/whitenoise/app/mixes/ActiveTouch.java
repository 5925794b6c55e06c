package com.zenvira.whitenoise.app.mixes;

import android.graphics.PointF;

/**
 * One finger holding a sound on the mix pad: which pointer, which sound, and where the touch
 * started, is now and was at the previous move.
 */
class ActiveTouch
{
    final MixPadView view;

    int pointerId = -1;
    SoundItem item;
    PointF startPoint;
    PointF currentPoint;
    PointF lastPoint;
    // The sound's position when the touch started
    PointF originalCenter;

    ActiveTouch(MixPadView view)
    {
        this.view = view;
    }
}
