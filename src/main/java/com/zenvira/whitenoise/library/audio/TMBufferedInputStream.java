/*
 * Buffers another stream but changes reset to rewind that stream to its own start and drop the
 * buffered bytes, instead of returning to a mark.
 */
package com.zenvira.whitenoise.library.audio;

import com.zenvira.library.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TMBufferedInputStream extends BufferedInputStream
{
    public static String TAG = "TMBufferedInputStream";

    public TMBufferedInputStream(InputStream in)
    {
        super(in);
        markpos = 0;
        marklimit = 0;
    }

    public TMBufferedInputStream(InputStream in, int size)
    {
        super(in, size);
        Log.d(TAG,"Allocating buffered input stream with size: " + size);
        markpos = 0;
        marklimit = 0;
    }

    @Override
    public void reset() throws IOException
    {
        // Zeroing pos and count empties the buffer, so the next read refills from the rewound
        // source.
        super.in.reset();
        pos = 0;
        count = 0;
    }
}
