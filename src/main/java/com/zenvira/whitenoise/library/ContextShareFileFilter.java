/*
 * A file-name filter that stores a context and leaves every accept decision to
 * WhiteNoiseShare.acceptWnaFile. It passes the directory and the name through unchanged.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

public final class ContextShareFileFilter implements FilenameFilter {
    public final Context context;

    public ContextShareFileFilter(Context context) {
        this.context = context;
    }

    @Override
    public final boolean accept(File file, String str) {
        return WhiteNoiseShare.acceptWnaFile(this.context, file, str);
    }
}
