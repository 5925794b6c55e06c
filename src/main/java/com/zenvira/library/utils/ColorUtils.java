package com.zenvira.library.utils;

import android.content.res.Resources;
import android.graphics.Color;

import com.zenvira.whitenoise.pro.R;

/**
 * Colour values and helpers: the sound colours of the generator (the noise scale from brown to
 * violet and the brain-wave bands), their darker binaural variants, and ARGB conversions.
 */
public final class ColorUtils {

    /** Default tint for links and accents when a scene has none. */
    public static final int LIGHT_BLUE = 0xFF5AC8FA;

    /** Noise slopes, in dB per octave, that have a name of their own. */
    private static final float[] NOISE_POINTS = {-6.0f, -3.0f, 0.0f, 3.0f, 6.0f};
    private static final int[] NOISE_NAMES = {
            R.string.utils_noise_brown,
            R.string.utils_noise_pink,
            R.string.utils_noise_white,
            R.string.utils_noise_blue,
            R.string.utils_noise_violet
    };

    private ColorUtils() {
    }

    /** Parses "#RRGGBB" or "#AARRGGBB". */
    public static int hexToColor(String hex) {
        return Color.parseColor(hex);
    }

    public static int getColor(int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }

    /** {red, green, blue} of the colour, each 0..255. */
    public static int[] getColorValues(int color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    // Sound colours, as shown in the interface.
    public static int getRedSoundColor() { return 0xFFE94B4B; }
    public static int getOrangeSoundColor() { return 0xFFF39C3C; }
    public static int getYellowSoundColor() { return 0xFFF2D03B; }
    public static int getGreenSoundColor() { return 0xFF4CC764; }
    public static int getBlueSoundColor() { return 0xFF4A90E2; }
    public static int getVioletSoundColor() { return 0xFF9B59D0; }
    public static int getPinkSoundColor() { return 0xFFF48FB1; }
    public static int getBrownSoundColor() { return 0xFFA0522D; }
    public static int getWhiteSoundColor() { return 0xFFFFFFFF; }

    // Binaural beat colours: darker shades of the sound colours.
    public static int getRedBinauralColor() { return 0xFFB03030; }
    public static int getOrangeBinauralColor() { return 0xFFC06A1A; }
    public static int getYellowBinauralColor() { return 0xFFB89A1E; }
    public static int getGreenBinauralColor() { return 0xFF2E9A48; }
    public static int getBlueBinauralColor() { return 0xFF2F6DB5; }
    public static int getVioletBinauralColor() { return 0xFF6E3AA0; }

    /**
     * The colour name of a noise slope in -6..6: brown, pink, white, blue or violet at -6, -3, 0,
     * 3 and 6, and "pink-white" and the like in between. The value is cut to one decimal first;
     * values outside -6..6 give "".
     */
    public static String getNoiseColorString(Resources resources, float value) {
        float noise = (float) (int) (value * 10) / 10;
        for (int i = 0; i < NOISE_POINTS.length; i++) {
            if (noise == NOISE_POINTS[i]) {
                return resources.getString(NOISE_NAMES[i]);
            }
            if (i + 1 < NOISE_POINTS.length && noise > NOISE_POINTS[i] && noise < NOISE_POINTS[i + 1]) {
                return resources.getString(R.string.utils_noise_between, resources.getString(NOISE_NAMES[i]), resources.getString(NOISE_NAMES[i + 1]));
            }
        }
        return "";
    }
}
