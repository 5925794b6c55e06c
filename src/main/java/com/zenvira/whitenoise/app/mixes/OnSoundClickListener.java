package com.zenvira.whitenoise.app.mixes;

import com.zenvira.whitenoise.library.database.model.SoundInfo;

/**
 * Told when a sound on the mix pad is tapped.
 */
public interface OnSoundClickListener
{
    void onSoundClick(SoundInfo sound);
}
