// Stand-in for MPAndroidChart's LegendEntry (com.github.PhilJay:MPAndroidChart v3, which no
// registry here serves): one label of a custom legend with the color and shape of its form.
package com.github.mikephil.charting.components;

public class LegendEntry {

    public String label;

    /**
     * DEFAULT takes the legend's form.
     */
    public Legend.LegendForm form = Legend.LegendForm.DEFAULT;

    public int formColor = 0x00112233;

    public LegendEntry() {
    }
}
