/*
 * Decodes a CAF stream of ima4 packets into 16-bit PCM bytes as they are read. One constructor
 * parses the CAF chunks itself: desc gives rate and channels, pakt the trailing remainder frames,
 * and data where the packets start. The other takes these values from a parsed header. read pulls
 * one 34-byte packet at a time through readBuffer, decodes it with IMA4Decoder into a 128-byte
 * block and copies from it, stopping at the computed uncompressed length. reset rewinds the source
 * and skips to the packets, so the source must support reset.
 */
package com.zenvira.whitenoise.library.audio;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.WhiteNoiseData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

public class CAFStream extends InputStream
{
    private static final String TAG = "CAFStream";
    /**
     * Chunk kinds returned by convertId; any other id gives -1 and its chunk is skipped.
     */
    private static final int ID_DESC = 0;
    private static final int ID_PAKT = 1;
    private static final int ID_DATA = 2;

    public short Channels = 0;
    public int SamplesPerSec = 0;

    private InputStream fstream;

    /**
     * Frames of padding at the end of the last packet, which are removed from length.
     */
    private int remainder = 0;
    /**
     * Packet bytes per frame of packets: 34 per channel.
     */
    private short BlockAlign = 0;
    /**
     * Source offset of the first packet, just after the data chunk's 4-byte edit count; reset
     * skips to it.
     */
    private int DataPosition = 0;
    private int DataSize = 0;
    /**
     * Total decoded bytes the stream yields; position counts those already returned.
     */
    private int length = 0;

    private int position = 0;
    private int blocklen = 0;
    /**
     * Bytes consumed from the source; readBuffer uses it to refuse bytes past the data chunk.
     */
    private int filePosition = 0;

    private IMA4Decoder decoder;

    byte[] inBuffer = new byte[34];

    /**
     * Current decoded block and the read index into it; a null block or a used-up index makes read
     * decode the next packet.
     */
    byte[] outBuffer = null;
    int outPos = 0;

    /**
     * Set when ReadBytes or skip gets nothing; it ends the chunk loop in the parsing constructor.
     */
    boolean depletedStream = false;

    /**
     * Takes length straight from header.soundSize. It does not move the source, so the first read
     * starts wherever the source is until reset skips to header.offset.
     */
    public CAFStream(WhiteNoiseData.WNDSoundHeader header, InputStream stream)
    {
        super();

        Channels = (short) header.channels;
        SamplesPerSec = header.rate;
        BlockAlign = (short) (Channels * 34);
        DataPosition = header.offset;
        DataSize = header.dataSize;
        int numberofblocks = (DataSize / BlockAlign);

        blocklen = 128;

        length = header.soundSize;
        int calclength = numberofblocks * blocklen;
        remainder = calclength - length;

        fstream = stream;
        filePosition = 0;
        decoder = new IMA4Decoder();
    }

    /**
     * Requires the "caff" id and skips the 4 bytes after it. It then reads chunks as a 4-byte id
     * and a big-endian 64-bit size until the source runs dry. The data chunk is skipped rather
     * than read, so chunks after it are parsed too.
     */
    public CAFStream(InputStream stream)
    {
        super();

        fstream = stream;
        position = 0;
        filePosition = 0;
        String id = ReadID();

        if (!id.equals("caff"))
            throw new InvalidParameterException("Invalid caff header");

        skip(4);

        int id_val = 0;
        long size = 0;
        DataSize = 0;

        while (!depletedStream)
        {
            id = ReadID();
            id_val = convertId(id);

            switch (id_val)
            {
                default:
                    size = ReadInt64();
                    if(size < 0 || size > Integer.MAX_VALUE) throw new InvalidParameterException("invalid chunk size");
                    skip((int) size);
                    break;
                case ID_DATA:
                    size = ReadInt64();
                    if(size < 4 || size > Integer.MAX_VALUE) throw new InvalidParameterException("invalid data size");
                    // Skips the edit count, so DataSize and DataPosition cover only the packets.
                    skip(4);
                    DataSize = (int) size - 4;
                    DataPosition = filePosition;
                    skip(DataSize);
                    break;
                case ID_DESC:

                    size = ReadInt64();

                    // Reads the 8-byte rate and the format id. It skips format flags, bytes per
                    // packet and frames per packet (12 bytes), reads the channel count, then skips
                    // bits per channel.
                    if(size != 32) throw new InvalidParameterException("invalid desc size");

                    double rate = ReadFloat64();
                    SamplesPerSec = (int) rate;
                    Log.d(TAG, "SamplesPerSec = " + SamplesPerSec);
                    id = ReadID();

                    String formatid = id;

                    if (!formatid.equals("ima4"))
                        throw new InvalidParameterException("ima4 not found");

                    skip(12);
                    Channels = (short)ReadUInt32();

                    if(Channels < 1 || Channels > 2) throw new InvalidParameterException("illegal channel info found");

                    BlockAlign = (short) (Channels * 34);

                    skip(4);
                    break;

                case ID_PAKT:

                    size = ReadInt64();

                    if(size != 24) throw new InvalidParameterException("invalid pakt size");

                    // Skips the packet count, valid frame count and priming frames (8 + 8 + 4
                    // bytes) to reach the remainder frame count.
                    skip(20);
                    remainder = ReadInt32();
                    break;
            }
        }

        Log.d(TAG,"Finished reading stream, position = " + filePosition);

        if(DataPosition == 0 || DataSize == 0)
        {
            throw new InvalidParameterException("No data");
        }

        if(BlockAlign <= 0)
        {
            throw new InvalidParameterException("No desc");
        }

        int numberofblocks = DataSize / BlockAlign;
        blocklen = 128;
        // Each packet holds one 128-byte block per channel.
        int calclength = numberofblocks * blocklen * Channels;
        // Trailing remainder frames are dropped at 2 bytes per channel each. Example: 100 mono
        // blocks with remainder 10 give 12800 - 20 = 12780.
        length = calclength - remainder * 2 * Channels;
        Log.d(TAG, "Uncompressed Length: " + length);
        decoder = new IMA4Decoder();
        // Positions the source at the first packet before any read.
        reset();
    }

    // Reads size bytes; marks the stream as depleted when nothing could be read
    private byte[] ReadBytes(int size) {
        try {
            byte[] data = new byte[size];

            int res = 0;
            while (res < size) {
                int n = fstream.read(data, res, size - res);
                if (n <= 0) break;
                res += n;
            }
            if (res <= 0) depletedStream = true;
            else filePosition += res;
            return data;
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * ByteBuffer is big-endian by default, matching CAF's field order.
     */
    private double ReadFloat64() {
        byte[] data = ReadBytes(8);
        ByteBuffer buff = ByteBuffer.wrap(data);
        return buff.getDouble();
    }

    private String ReadID() {
        byte[] data = ReadBytes(4);
        return new String(data);
    }

    private int ReadInt32() {
        byte[] data = ReadBytes(4);
        ByteBuffer buff = ByteBuffer.wrap(data);
        return buff.getInt();
    }

    private long ReadInt64() {
        byte[] data = ReadBytes(8);
        ByteBuffer buff = ByteBuffer.wrap(data);
        return buff.getLong();
    }

    private int ReadUInt32() {
        byte[] data = ReadBytes(4);
        ByteBuffer buff = ByteBuffer.wrap(data);
        return buff.getInt();
    }

    private static int convertId(String id) {
        if (id.equals("desc")) {
            return ID_DESC;
        } else if (id.equals("pakt")) {
            return ID_PAKT;
        } else if (id.equals("data")) {
            return ID_DATA;
        }

        return -1;
    }

    /**
     * The decoded bytes left before the end of the sound.
     */
    @Override
    public int available()
    {
        return length - position;
    }

    @Override
    public int read()
    {
        return 0;
    }

    /**
     * Needs the whole 34-byte packet from one read call; a short read throws. The range check
     * stops decoding past the data chunk, and a decoded block must be 128 bytes.
     */
    private void readBuffer() throws Exception
    {
        int res = fstream.read(inBuffer);

        if (res != inBuffer.length) {
            throw new Exception("file stream ran out while reading");
        } else {
            filePosition += res;
        }

        if (filePosition > DataPosition + DataSize) {
            throw new Exception("file stream exceeded data range");
        }

        decoder.setData(inBuffer);
        outBuffer = decoder.GetData();

        if (outBuffer.length != blocklen) {
            throw new Exception("Decoded block was not correct length");
        }

        outPos = 0;
    }

    /**
     * Adds to filePosition only the bytes actually skipped; a skip that makes no progress marks
     * the stream depleted.
     */
    private void skip(int bytes)
    {
        try
        {
            int res = 0;

            while( res < bytes )
            {
                long skipped = fstream.skip(bytes-res);
                if( skipped <= 0 )
                {
                    depletedStream = true;
                    break;
                }
                res += (int)skipped;
            }

            filePosition += res;
        }
        catch(IOException ex)
        {
            Log.e(TAG,ex.getMessage());
        }
    }

    /**
     * From here the local length means the bytes this call will return: the request capped at what
     * remains, or -1 at the end. If an exception comes mid-copy, position still advances and the
     * bytes copied so far are returned, or -1 if none. Example: length 12780 and position 12700
     * with 4096 requested copies 80, and the next call returns -1.
     */
    @Override
    public int read(byte[] data, int offset, int len)
    {
        int remain = length - position;
        int length = Math.min(len, remain);

        if(length <= 0) return -1;

        int pos = 0;
        try
        {
            while(pos < length)
            {
                if(outBuffer == null || outPos >= outBuffer.length)
                {
                    readBuffer();
                }

                int rlen = Math.min(length - pos, outBuffer.length - outPos);

                System.arraycopy(outBuffer,outPos,data,offset + pos,rlen);
                pos += rlen;
                outPos += rlen;
            }

            position += pos;
        }
        catch(Exception e)
        {
            Log.e(TAG,e.getMessage());
            position += pos;
            return pos > 0 ? pos : -1;
        }

        return length;
    }

    /**
     * Clears the decoded block and rewinds the source to its start, then skips to the packets; a
     * failure is only logged, leaving position at zero.
     */
    @Override
    public void reset()
    {
        position = 0;
        outBuffer = null;
        outPos = 0;

        try
        {
            fstream.reset();
            filePosition = 0;
            skip(DataPosition);
        }
        catch (Exception e)
        {
            Log.e(TAG,e.getMessage());
        }
    }
}
