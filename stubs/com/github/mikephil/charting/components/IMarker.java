// Stand-in for MPAndroidChart's IMarker (com.github.PhilJay:MPAndroidChart v3, which no registry
// here serves): what the chart draws over the highlighted value.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public interface IMarker {

    MPPointF getOffset();

    MPPointF getOffsetForDrawingAtPoint(float posX, float posY);

    /**
     * Called before each draw with the value the marker is drawn for.
     */
    void refreshContent(Entry e, Highlight highlight);

    void draw(Canvas canvas, float posX, float posY);
}
