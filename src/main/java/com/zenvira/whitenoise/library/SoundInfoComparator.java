/*
 * A comparator for SoundInfo that leaves all ordering to SoundInfoUtils.compareByTitle, so sorted
 * lists follow that method's result exactly.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.whitenoise.library.database.model.SoundInfo;

import java.util.Comparator;

public final class SoundInfoComparator implements Comparator<SoundInfo> {
    @Override
    public final int compare(SoundInfo soundInfo, SoundInfo soundInfo2) {
        return SoundInfoUtils.compareByTitle(soundInfo, soundInfo2);
    }
}
