/*
 * Decodes bitmaps from files, resources and streams at a reduced size, reads EXIF orientation,
 * rotates bitmaps and writes them to disk. Each decoder makes two passes over its source: a
 * bounds-only decode fills outWidth and outHeight, calculateInSampleSize turns those and the
 * target size into a power-of-two subsample, and a second decode produces the pixels.
 * rotateBitmapIfNeeded feeds getOrientation into a degree rotation and recycles the source bitmap
 * when it makes a rotated copy, so callers should keep only the returned bitmap.
 */
package com.zenvira.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import androidx.exifinterface.media.ExifInterface;

import com.zenvira.library.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageUtils {

    public static class Size {

        public Size(int w, int h) {
            this.width = w;
            this.height = h;
        }

        public int width = 0;
        public int height = 0;
    }

    /**
     * Returns 1 when either requested side is zero or negative, or when the image already fits.
     * Otherwise the factor doubles while both half sizes divided by it still reach the request.
     * Example: 4000 wide by 3000 high with an 800 by 600 request gives half sizes 2000 and 1500;
     * factor 1 passes, so it becomes 2; factor 2 passes (1000, 750), so it becomes 4; factor 4
     * fails (375 < 600), giving 4 and a 1000 by 750 decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if ((reqWidth > 0 && reqHeight > 0)) {

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width at or above the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeBitmapFile(Context context, String path, int targetWidth, int targetHeight) {

        // Call the garbage collector manually to get us some room
        System.gc();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode returns no pixels and only fills outWidth and outHeight for the sample
        // size calculation.
        options.inJustDecodeBounds = true;
        options.inTargetDensity = metrics.densityDpi;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1;
        }

        // The density is chosen from the raw size before subsampling: an image wider than 320 and
        // taller than 480 is treated as 320 dpi, anything else as 160 dpi. The decoder then scales
        // by inTargetDensity over inDensity, so on a 480 dpi screen a large image is scaled by 1.5
        // and a small one by 3.
        if (options.outWidth > 320 && options.outHeight > 480) {
            options.inDensity = 320;
        } else {
            options.inDensity = 160;
        }

        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Unlike the file decoder this sets no inDensity, so density scaling follows the resource's
     * own density bucket against the display density.
     */
    public static Bitmap decodeBitmapResource(Context context, int resourceId, int targetWidth, int targetHeight) {

        // Call the garbage collector manually to get us some room
        System.gc();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTargetDensity = metrics.densityDpi;
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;

        return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
    }

    public static Bitmap decodeBitmapStream(Context context, InputStream stream, int targetWidth, int targetHeight) {

        try {
            // Call the garbage collector manually to get us some room
            System.gc();

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inTargetDensity = metrics.densityDpi;
            // Buffered and marked here, so the reset below returns to this point in any stream.
            stream = new BufferedInputStream(stream);
            // A mark limit of Integer.MAX_VALUE keeps the mark valid however many bytes the bounds
            // pass reads, at the cost of buffering all of them in memory.
            stream.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(stream, null, options);

            options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
            if (options.inSampleSize <= 0) {
                options.inSampleSize = 1;
            }

            options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[16 * 1024];
            options.inPurgeable = true;

            // Reset our stream so it may be decoded again
            stream.reset();
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            // Any failure, including a reset that cannot return to the mark, is logged and yields
            // null; the caller's stream is not closed here.
            Log.e(TAG, "Failed to decode bitmap stream: " + e.getMessage());
        }

        return null;
    }

    public static int getOrientation(String filePath) {

        try {
            ExifInterface exif = new ExifInterface(filePath);
            // A missing tag gives -1, which is mapped to 0, so a missing tag and a read failure
            // both return 0.
            int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (value == -1) {
                return 0;
            }

            return value;
        } catch (Exception e) {
            Log.w(TAG, "Failed to read image orientation: " + e.getMessage());
        }

        return 0;
    }

    public static void recycleBitmapIfNeeded(Bitmap bitmap) {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static Bitmap rotateBitmapIfNeeded(String filePath, Bitmap bitmap) {

        try {

            int orientation = getOrientation(filePath);
            if (orientation == -1)
                return bitmap;

            int rotation = 0;
            // Only the four plain rotation values map to a degree; mirrored, transposed and
            // undefined orientations leave rotation at 0, and the bitmap comes back unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }

            return rotateBitmapIfNeeded(bitmap, rotation);

        } catch (Exception e) {
            Log.e(TAG, "Failed to create rotated bitmap: " + e.getMessage());
        }

        return bitmap;
    }

    /**
     * For a nonzero degree this builds a rotated copy; on success the input is recycled and must
     * not be used again, and on failure the input is returned as it was.
     */
    public static Bitmap rotateBitmapIfNeeded(Bitmap bitmap, int degree) {

        if (degree == 0) {
            return bitmap;
        }

        try {

            Matrix matrix = new Matrix();
            matrix.postRotate(degree);

            // The filter flag smooths pixels during rotation; at 90 or 270 degrees the copy swaps
            // width and height, so 400 by 300 becomes 300 by 400.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotatedBitmap != null) {
                recycleBitmapIfNeeded(bitmap);
                return rotatedBitmap;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to create rotated bitmap: " + e.getMessage());
        }

        return bitmap;
    }

    /**
     * Creates the file if it is absent, then overwrites its contents with the bitmap compressed at
     * quality 80, a value PNG ignores. Any exception is logged and reported as false.
     */
    public static boolean saveBitmap(Bitmap bitmap, String outputPath, Bitmap.CompressFormat format) {

        try {

            Log.d(TAG, "Caching image to " + outputPath);
            File cacheFile = new File(outputPath);

            if (!cacheFile.exists()) {
                if (!cacheFile.createNewFile()) {
                    Log.e(TAG, "Failed to create file: " + outputPath);
                    return false;
                }
            }

            FileOutputStream out = new FileOutputStream(outputPath);
            try {
                bitmap.compress(format, 80, out);
            } finally {
                // Closing in finally releases the file handle even when compress throws.
                out.close();
            }

            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to save image to " + outputPath);
        }

        return false;
    }

    public static final String TAG = "ImageUtils";
}
