package com.zenvira.whitenoise.library.audio;

/**
 * Decodes one Apple IMA4 packet into 16-bit little-endian PCM. A packet is 34 bytes: a big-endian
 * preamble whose top 9 bits are the starting predictor and low 7 bits the step index, then 32
 * bytes holding 64 4-bit samples, low nibble first. Each packet decodes on its own into 64 samples
 * (128 bytes).
 */
public class IMA4Decoder
{
    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    private final byte[] output = new byte[128];

    private int predictor;
    private int index;
    private int outPos;

    /**
     * Decodes the packet at the start of data. GetData returns the result until the next call.
     */
    public void setData(byte[] data)
    {
        int preamble = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);

        predictor = (short) (preamble & 0xFF80);
        index = preamble & 0x7F;
        if (index > 88) index = 88;

        outPos = 0;
        for (int i = 2; i < 34; i++)
        {
            decodeNibble(data[i] & 0x0F);
            decodeNibble((data[i] >> 4) & 0x0F);
        }
    }

    public byte[] GetData()
    {
        return output;
    }

    private void decodeNibble(int nibble)
    {
        int step = STEP_TABLE[index];

        int diff = step >> 3;
        if ((nibble & 1) != 0) diff += step >> 2;
        if ((nibble & 2) != 0) diff += step >> 1;
        if ((nibble & 4) != 0) diff += step;

        if ((nibble & 8) != 0) predictor -= diff;
        else predictor += diff;

        if (predictor > 32767) predictor = 32767;
        else if (predictor < -32768) predictor = -32768;

        index += INDEX_TABLE[nibble];
        if (index < 0) index = 0;
        else if (index > 88) index = 88;

        output[outPos++] = (byte) predictor;
        output[outPos++] = (byte) (predictor >> 8);
    }
}
