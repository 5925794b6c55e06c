// Stand-in for MPAndroidChart's ColorTemplate (com.github.PhilJay:MPAndroidChart v3, which no
// registry here serves): the library's holo blue and its material palette, with the same values.
package com.github.mikephil.charting.utils;

public class ColorTemplate {

    /**
     * Emerald, sun flower, alizarin and peter river.
     */
    public static final int[] MATERIAL_COLORS = {
            0xFF2ECC71, 0xFFF1C40F, 0xFFE74C3C, 0xFF3498DB
    };

    /**
     * Color.rgb(51, 181, 229).
     */
    public static int getHoloBlue() {
        return 0xFF33B5E5;
    }
}
