package com.zenvira.whitenoise.library.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.WhiteNoiseData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Draws the waveform of a .wnd sound holding 16-bit PCM, as the generator writes it, in a tint
 * colour: each column is a line from the lowest to the highest sample that falls into it.
 */
public class AudioView extends View {
    private static final String TAG = "AudioView";

    // The sound is reduced to this many low/high pairs when it is read.
    private static final int BUCKETS = 1024;

    private final Paint paint = new Paint();
    private float[] lows = null;
    private float[] highs = null;

    private String audioFilePath = null;
    private long audioFileModified = 0;
    private long audioFileLength = 0;

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1.0f);
    }

    public void setTintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Reads the sound at path; the same unchanged file is not read again. A file that cannot be
     * read clears the waveform.
     */
    public void setAudioFilePath(String path) {
        File file = new File(path);
        if (path.equals(audioFilePath) && file.lastModified() == audioFileModified && file.length() == audioFileLength) {
            return;
        }

        audioFilePath = path;
        audioFileModified = file.lastModified();
        audioFileLength = file.length();

        try {
            loadWaveform(file);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read waveform of " + path + ": " + e.getMessage());
            lows = null;
            highs = null;
        }

        invalidate();
    }

    private void loadWaveform(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream input = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int count = input.read(bytes, read, bytes.length - read);
                if (count <= 0) {
                    throw new IOException("Short read");
                }
                read += count;
            }
        } finally {
            input.close();
        }

        WhiteNoiseData data = new WhiteNoiseData(getContext(), new ByteArrayInputStream(bytes));
        WhiteNoiseData.WNDSoundHeader sound = data.getSound(0);
        if (sound.format != WhiteNoiseData.WND_FORMAT_PCM || sound.bits != 16) {
            throw new IOException("Not 16-bit PCM: format " + sound.format + ", " + sound.bits + " bits");
        }

        int count = Math.min(sound.dataSize, bytes.length - sound.offset) / 2;
        float[] newLows = new float[BUCKETS];
        float[] newHighs = new float[BUCKETS];
        for (int i = 0; i < count; i++) {
            int at = sound.offset + i * 2;
            float value = (short) ((bytes[at] & 0xFF) | bytes[at + 1] << 8) / 32768.0f;
            int bucket = (int) ((long) i * BUCKETS / count);
            newLows[bucket] = Math.min(newLows[bucket], value);
            newHighs[bucket] = Math.max(newHighs[bucket], value);
        }

        lows = newLows;
        highs = newHighs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (lows == null || highs == null) {
            return;
        }

        int width = getWidth();
        float middle = getHeight() / 2.0f;
        for (int x = 0; x < width; x++) {
            // Each column covers the buckets from its left edge up to the next column's.
            int first = (int) ((long) x * BUCKETS / width);
            int last = Math.max(first, (int) ((long) (x + 1) * BUCKETS / width) - 1);
            float low = 0.0f;
            float high = 0.0f;
            for (int b = first; b <= last && b < BUCKETS; b++) {
                low = Math.min(low, lows[b]);
                high = Math.max(high, highs[b]);
            }
            canvas.drawLine(x, middle - high * middle, x, middle - low * middle, paint);
        }
    }
}
