/*
 * A file-name filter that stores a path string. Each accept decision is delegated to
 * SoundInfoUtils.acceptCachedFile, which receives that path with the directory and name.
 */
package com.zenvira.whitenoise.library;

import java.io.File;
import java.io.FilenameFilter;

public final class NameFilenameFilter implements FilenameFilter {
    public final String path;

    public NameFilenameFilter(String str) {
        this.path = str;
    }

    @Override
    public final boolean accept(File file, String str) {
        return SoundInfoUtils.acceptCachedFile(this.path, file, str);
    }
}
