package com.zenvira.whitenoise.app.mixes;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reports a confirmed single tap on a sound of the mix pad to its click listener. The tap is
 * confirmed after the touch ended, so the pad's own up handling has already released the sound.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener
{
    final MixPadView view;

    GestureListener(MixPadView view)
    {
        this.view = view;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        SoundItem item = MixPadView.soundAt(view, e.getX(), e.getY());
        if (item == null || view.soundClickListener == null)
        {
            return false;
        }

        view.soundClickListener.onSoundClick(item.soundInfo);
        return true;
    }
}
