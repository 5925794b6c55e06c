/*
 * Presents size bytes of another stream, starting at offset, as a stream of its own whose reset
 * returns to the window's start. The constructor rewinds the source and checks the window against
 * its available count.
 */
package com.zenvira.whitenoise.library.audio;

import com.zenvira.library.Log;

import java.io.IOException;
import java.io.InputStream;

public class PartialStream extends InputStream {

    private static final String LOG_TAG = "PartialStream";

    private InputStream stream = null;
    private int offset;
    private int size;
    private int pos;

    public PartialStream(InputStream resource, int offset, int size) throws IOException
    {
        stream = null;

        if( resource == null)
        {
            throw new IOException("Invalid file specified");
        }

        stream = resource;
        // available is read straight after this rewind and taken as the file size. Example: offset
        // 1000 with size 500 on a 1200-byte file is rejected, since 1500 exceeds 1200.
        stream.reset();


        int file_size = 0;

        file_size = stream.available();

        if( file_size == 0 )
        {
            throw new IOException("File has invalid size");
        }

        this.offset = offset;
        this.size = size;
        this.pos = 0;

        if( offset < 0 || offset >= file_size )
        {
            throw new IOException("Illegal offset specified");
        }

        if( offset < 0 || (offset+size) > file_size)
        {
            throw new IOException("Illegal data size specified");
        }

        reset();
	}

    @Override
    public int read()
    {
        return -1;
    }

    /**
     * Caps each read at the bytes left in the window; a short read is logged but still returned
     * and counted.
     */
    @Override
    public int read(byte[] data, int offset, int length) throws IOException
    {
        int remain = size - pos;

        if( remain <= 0)
            return -1;

        int max = length;

        if( max > remain )
            max = remain;

        int rc = stream.read(data, offset, max);

        if( rc != max )
        {
            Log.e(LOG_TAG, "Failed to read the full block of file");
        }

        if( rc >= 0 )
            pos += rc;

        return rc;
    }

    /**
     * Relies on the source's skip reaching offset from its start after the rewind.
     */
    @Override
    public void reset() throws IOException
    {
        stream.reset();
        stream.skip(offset);
        pos = 0;
    }
}
