package colors;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Finds the dominant colour of a bitmap: pixels are grouped by colour (4 bits per channel), and
 * the average of the largest group is the result. Mostly transparent pixels are ignored.
 */
public class ColorExtractor {

    private static final int SAMPLE_SIZE = 64;

    private final boolean mFound;
    private final int mColor;

    private ColorExtractor(boolean found, int color) {
        mFound = found;
        mColor = color;
    }

    public static ColorExtractor extract(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return new ColorExtractor(false, 0);
        }

        // Large pictures are scaled down first; the dominant colour hardly changes.
        Bitmap sample = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > SAMPLE_SIZE || height > SAMPLE_SIZE) {
            float scale = Math.min(SAMPLE_SIZE / (float) width, SAMPLE_SIZE / (float) height);
            width = Math.max(1, Math.round(width * scale));
            height = Math.max(1, Math.round(height * scale));
            sample = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        int[] pixels = new int[width * height];
        sample.getPixels(pixels, 0, width, 0, 0, width, height);
        if (sample != bitmap) {
            sample.recycle();
        }

        int[] counts = new int[4096];
        long[] reds = new long[4096];
        long[] greens = new long[4096];
        long[] blues = new long[4096];

        for (int pixel : pixels) {
            if (Color.alpha(pixel) < 128) {
                continue;
            }

            int r = Color.red(pixel);
            int g = Color.green(pixel);
            int b = Color.blue(pixel);
            int bucket = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);

            counts[bucket]++;
            reds[bucket] += r;
            greens[bucket] += g;
            blues[bucket] += b;
        }

        int best = -1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0 && (best < 0 || counts[i] > counts[best])) {
                best = i;
            }
        }

        if (best < 0) {
            return new ColorExtractor(false, 0);
        }

        int count = counts[best];
        int color = Color.rgb((int) (reds[best] / count), (int) (greens[best] / count), (int) (blues[best] / count));
        return new ColorExtractor(true, color);
    }

    /**
     * Returns the dominant colour (opaque), or defaultColor when the bitmap gave none.
     */
    public int getColor(int defaultColor) {
        return mFound ? mColor : defaultColor;
    }
}
