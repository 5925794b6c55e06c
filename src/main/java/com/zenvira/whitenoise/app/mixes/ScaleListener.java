package com.zenvira.whitenoise.app.mixes;

import android.view.ScaleGestureDetector;

/**
 * A pinch on a sound of the mix pad changes that sound's volume: spreading by 10% raises it by
 * 0.1, within 0 and 1. The pad drops its drags while the pinch lasts.
 */
class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
    final MixPadView view;
    private SoundItem item;

    ScaleListener(MixPadView view)
    {
        this.view = view;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        item = MixPadView.soundAt(view, detector.getFocusX(), detector.getFocusY());
        return item != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        if (item == null)
        {
            return false;
        }

        float volume = item.soundInfo.volume + (detector.getScaleFactor() - 1.0f);
        item.soundInfo.volume = Math.max(0.0f, Math.min(1.0f, volume));
        item.update();

        view.sceneChanged();
        view.postInvalidate();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        item = null;
    }
}
