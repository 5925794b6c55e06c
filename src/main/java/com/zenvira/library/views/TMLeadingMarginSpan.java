package com.zenvira.library.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lines of a paragraph by a fixed margin, so text can flow beside an image
 * placed at its start. Lines after the first {@code lines} lines use the full width.
 */
public class TMLeadingMarginSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

    private final int lines;
    private final int margin;

    /**
     * @param lines  number of lines that get the margin
     * @param margin the margin in pixels
     */
    public TMLeadingMarginSpan(int lines, int margin) {
        this.lines = lines;
        this.margin = margin;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // "first" is true for the lines counted by getLeadingMarginLineCount.
        return first ? margin : 0;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // The margin only makes room; nothing is drawn in it.
    }

    @Override
    public int getLeadingMarginLineCount() {
        return lines;
    }
}
