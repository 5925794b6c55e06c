// Stand-in for MPAndroidChart's BarChart (com.github.PhilJay:MPAndroidChart v3, which no registry
// here serves; its Chart and BarLineChartBase bases are folded in). It draws the bars of its
// BarData with their values, the x axis and the left and right value axes with grid lines and
// labels, the custom legend below the chart, and the marker over the bar a tap or a drag picked.
// Ranges and label steps are worked out as the library does. Zooming and panning are not done:
// their switches are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends ViewGroup {

    /**
     * Smallest space in dp between the chart's edges and the area the bars are drawn in.
     */
    private static final float MIN_OFFSET = 15f;

    private BarData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    /**
     * Never drawn here: the library draws an enabled description's text in the chart's lower right
     * corner.
     */
    private final Description mDescription = new Description();
    private IMarker mMarker;
    private Highlight mHighlight;

    private String mNoDataText = "No chart data available.";
    private boolean mDrawMarkers = true;
    private boolean mDragEnabled = true;
    private boolean mPinchZoomEnabled = false;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mHighlightFullBarEnabled = false;
    private boolean mAutoScaleMinMaxEnabled = false;
    private boolean mDrawValueAboveBar = true;
    private boolean mHighlightPerTapEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mDrawGridBackground = false;
    private boolean mDrawBorders = false;
    private boolean mFitBars = false;

    private float mDensity = 1f;
    private int mTouchSlop;
    private float mTouchStartX;
    private float mTouchStartY;
    private boolean mTouchMoved;

    private final RectF mContentRect = new RectF();
    private final RectF mBarRect = new RectF();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint();

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mDensity = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mBarPaint.setStyle(Paint.Style.FILL);
        mHighlightPaint.setStyle(Paint.Style.FILL);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setStyle(Paint.Style.STROKE);
        // Every grid, axis and zero line is drawn 1dp wide and solid; the library uses each axis's
        // own line widths and dash effects.
        mLinePaint.setStrokeWidth(dp(1f));
        mLegendFormPaint.setStyle(Paint.Style.FILL);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(dp(12f));
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStrokeWidth(dp(1f));
    }

    private float dp(float value) {
        return value * mDensity;
    }

    //==============================================================================================
    // Data

    /**
     * Shows the data. Entries added to it later show after notifyDataSetChanged and invalidate.
     */
    public void setData(BarData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return mData;
    }

    /**
     * Drops the data and the highlight, so the no-data text shows.
     */
    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    public boolean isEmpty() {
        return mData == null || mData.getEntryCount() <= 0;
    }

    /**
     * Takes in changes to the data's entries: the axis ranges are worked out again.
     */
    public void notifyDataSetChanged() {
        if (isEmpty()) {
            return;
        }
        calcMinMax();
    }

    /**
     * With fit bars on, the x range leaves room for half a bar at both ends.
     */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    private void calcMinMax() {
        if (mFitBars) {
            mXAxis.calculate(mData.getXMin() - mData.getBarWidth() / 2f, mData.getXMax() + mData.getBarWidth() / 2f);
        } else {
            mXAxis.calculate(mData.getXMin(), mData.getXMax());
        }
        // Both value axes take the min and max over all data sets; the library gives each axis
        // only the sets that depend on it.
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    //==============================================================================================
    // Components and switches

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /**
     * Stacked bars are not drawn, so this switch is only kept.
     */
    public void setHighlightFullBarEnabled(boolean enabled) {
        mHighlightFullBarEnabled = enabled;
    }

    /**
     * Zooming and panning are not done; the switches below are only kept.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    /**
     * Shows the whole chart. Nothing is ever zoomed, so this only redraws.
     */
    public void fitScreen() {
        postInvalidate();
    }

    //==============================================================================================
    // Layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) dp(50f);
        setMeasuredDimension(
                Math.max(getSuggestedMinimumWidth(), resolveSize(size, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(size, heightMeasureSpec)));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(left, top, right, bottom);
        }
    }

    //==============================================================================================
    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isEmpty()) {
            if (!TextUtils.isEmpty(mNoDataText)) {
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }

        // Ranges are worked out again on every draw, so axis changes show without
        // notifyDataSetChanged; the library recalculates during drawing only while auto scale min
        // max is on.
        calcMinMax();
        float[] xEntries = computeAxisValues(mXAxis);
        float[] leftEntries = computeAxisValues(mAxisLeft);
        float[] rightEntries = computeAxisValues(mAxisRight);
        List<List<LegendEntry>> legendRows = computeLegendRows();
        float legendHeight = legendRows.size() * legendLineHeight();
        if (legendHeight > getHeight() * mLegend.getMaxSizePercent()) {
            legendHeight = getHeight() * mLegend.getMaxSizePercent();
        }

        calculateOffsets(leftEntries, rightEntries, legendRows.isEmpty() ? 0f : legendHeight);
        if (mContentRect.width() <= 0f || mContentRect.height() <= 0f) {
            return;
        }

        if (mDrawGridBackground) {
            canvas.drawRect(mContentRect, mGridBackgroundPaint);
        }
        if (mDrawBorders) {
            canvas.drawRect(mContentRect, mBorderPaint);
        }

        drawGridLines(canvas, xEntries, leftEntries, rightEntries);
        drawBars(canvas);
        drawAxisLines(canvas);
        drawValues(canvas);
        drawXLabels(canvas, xEntries);
        drawYLabels(canvas, mAxisLeft, leftEntries, true);
        drawYLabels(canvas, mAxisRight, rightEntries, false);
        drawLegend(canvas, legendRows, legendHeight);
        drawMarker(canvas);
    }

    private float toPixelX(float x) {
        return mContentRect.left + (x - mXAxis.mAxisMinimum) / mXAxis.mAxisRange * mContentRect.width();
    }

    private float toValueX(float pixelX) {
        return mXAxis.mAxisMinimum + (pixelX - mContentRect.left) / mContentRect.width() * mXAxis.mAxisRange;
    }

    private float toPixelY(float y, YAxis axis) {
        return mContentRect.bottom - (y - axis.mAxisMinimum) / axis.mAxisRange * mContentRect.height();
    }

    /**
     * The label values of an axis: round steps of about range / label count, never below the
     * granularity when that is on, from the first to the last step inside the range.
     */
    private float[] computeAxisValues(AxisBase axis) {
        // Forced label counts and centered axis labels are not handled, unlike the library's axis
        // renderers.
        float min = axis.mAxisMinimum;
        float max = axis.mAxisMaximum;
        int labelCount = axis.getLabelCount();
        double range = Math.abs(max - min);

        if (labelCount == 0 || range <= 0 || Double.isInfinite(range)) {
            return new float[0];
        }

        double interval = roundToNextSignificant(range / labelCount);
        if (axis.isGranularityEnabled() && interval < axis.getGranularity()) {
            interval = axis.getGranularity();
        }

        double intervalMagnitude = roundToNextSignificant(Math.pow(10, (int) Math.log10(interval)));
        int intervalSigDigit = (int) (interval / intervalMagnitude);
        if (intervalSigDigit > 5) {
            // Steps such as 6 or 9 become 10.
            double rounded = Math.floor(10 * intervalMagnitude);
            interval = rounded == 0.0 ? interval : rounded;
        }

        if (interval == 0.0) {
            return new float[0];
        }

        double first = Math.ceil(min / interval) * interval;
        double last = Math.nextUp(Math.floor(max / interval) * interval);

        List<Float> values = new ArrayList<>();
        for (double f = first; f <= last; f += interval) {
            // Avoids drawing "-0".
            values.add(f == 0.0 ? 0f : (float) f);
        }

        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    private static float roundToNextSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0.0) {
            return 0;
        }

        final float d = (float) Math.ceil((float) Math.log10(number < 0 ? -number : number));
        final int pw = 1 - (int) d;
        final float magnitude = (float) Math.pow(10, pw);
        final long shifted = Math.round(number * magnitude);
        return shifted / magnitude;
    }

    private void applyAxisPaint(AxisBase axis) {
        mAxisLabelPaint.setTextSize(dp(axis.getTextSize()));
        mAxisLabelPaint.setColor(axis.getTextColor());
    }

    private float maxLabelWidth(YAxis axis, float[] entries) {
        applyAxisPaint(axis);
        float width = 0f;
        for (float value : entries) {
            width = Math.max(width, mAxisLabelPaint.measureText(axis.getValueFormatter().getAxisLabel(value, axis)));
        }
        return width;
    }

    private void calculateOffsets(float[] leftEntries, float[] rightEntries, float legendHeight) {
        float offsetLeft = 0f;
        float offsetRight = 0f;
        float offsetTop = 0f;
        float offsetBottom = 0f;

        // Y labels always sit outside the content area; the library's inside-chart label position
        // is not read.
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            offsetLeft += maxLabelWidth(mAxisLeft, leftEntries) + dp(mAxisLeft.getXOffset()) * 2f;
        }

        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
            offsetRight += maxLabelWidth(mAxisRight, rightEntries) + dp(mAxisRight.getXOffset()) * 2f;
        }

        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            applyAxisPaint(mXAxis);
            Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
            float labelHeight = fm.descent - fm.ascent + dp(mXAxis.getYOffset());
            // Any position other than BOTTOM reserves room at the top only; the library reserves
            // both edges for BOTH_SIDED and neither for the inside positions.
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                offsetBottom += labelHeight;
            } else {
                offsetTop += labelHeight;
            }
        }

        if (legendHeight > 0f) {
            offsetBottom += legendHeight + dp(mLegend.getYOffset());
        }

        float minOffset = dp(MIN_OFFSET);
        mContentRect.set(
                Math.max(minOffset, offsetLeft),
                Math.max(minOffset, offsetTop),
                getWidth() - Math.max(minOffset, offsetRight),
                getHeight() - Math.max(minOffset, offsetBottom));
    }

    private void drawGridLines(Canvas canvas, float[] xEntries, float[] leftEntries, float[] rightEntries) {
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mLinePaint.setColor(mXAxis.getGridColor());
            for (float x : xEntries) {
                float px = toPixelX(x);
                canvas.drawLine(px, mContentRect.top, px, mContentRect.bottom, mLinePaint);
            }
        }

        drawHorizontalGridLines(canvas, mAxisLeft, leftEntries);
        drawHorizontalGridLines(canvas, mAxisRight, rightEntries);
    }

    private void drawHorizontalGridLines(Canvas canvas, YAxis axis, float[] entries) {
        if (!axis.isEnabled()) {
            return;
        }

        if (axis.isDrawGridLinesEnabled()) {
            mLinePaint.setColor(axis.getGridColor());
            for (float y : entries) {
                float py = toPixelY(y, axis);
                canvas.drawLine(mContentRect.left, py, mContentRect.right, py, mLinePaint);
            }
        }

        if (axis.isDrawZeroLineEnabled() && axis.mAxisMinimum <= 0f && axis.mAxisMaximum >= 0f) {
            mLinePaint.setColor(axis.getZeroLineColor());
            float py = toPixelY(0f, axis);
            canvas.drawLine(mContentRect.left, py, mContentRect.right, py, mLinePaint);
        }
    }

    private void drawAxisLines(Canvas canvas) {
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mXAxis.getAxisLineColor());
            float py = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? mContentRect.bottom : mContentRect.top;
            canvas.drawLine(mContentRect.left, py, mContentRect.right, py, mLinePaint);
        }

        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mAxisLeft.getAxisLineColor());
            canvas.drawLine(mContentRect.left, mContentRect.top, mContentRect.left, mContentRect.bottom, mLinePaint);
        }

        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(mAxisRight.getAxisLineColor());
            canvas.drawLine(mContentRect.right, mContentRect.top, mContentRect.right, mContentRect.bottom, mLinePaint);
        }
    }

    private boolean isHighlighted(int dataSetIndex, BarEntry e) {
        return mHighlight != null && mHighlight.getDataSetIndex() == dataSetIndex
                && mHighlight.getX() == e.getX() && mHighlight.getY() == e.getY();
    }

    /**
     * Each bar reaches from 0 to its value against the left axis and takes the set's color for
     * its index. Bars are cut off at the edges of the content area.
     */
    private void drawBars(Canvas canvas) {
        float halfWidth = mData.getBarWidth() / 2f;

        int saveId = canvas.save();
        canvas.clipRect(mContentRect);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                // Every bar is scaled by the left axis, even in sets that depend on the right
                // axis, which the library would use for them.
                mBarRect.set(toPixelX(e.getX() - halfWidth), toPixelY(Math.max(e.getY(), 0f), mAxisLeft),
                        toPixelX(e.getX() + halfWidth), toPixelY(Math.min(e.getY(), 0f), mAxisLeft));
                mBarPaint.setColor(set.getColor(j));
                canvas.drawRect(mBarRect, mBarPaint);

                if (isHighlighted(i, e)) {
                    mHighlightPaint.setColor(set.getHighLightColor());
                    mHighlightPaint.setAlpha(set.getHighLightAlpha());
                    canvas.drawRect(mBarRect, mHighlightPaint);
                }
            }
        }
        canvas.restoreToCount(saveId);
    }

    private void drawValues(Canvas canvas) {
        float valueOffsetPlus = dp(4.5f);

        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            // Values show for any number of entries; the library leaves all values out once the
            // entry count reaches its max visible count, 100 by default.
            if (!set.isDrawValuesEnabled()) {
                continue;
            }

            mValuePaint.setColor(set.getValueTextColor());
            mValuePaint.setTextSize(dp(set.getValueTextSize()));
            Paint.FontMetrics fm = mValuePaint.getFontMetrics();
            float valueTextHeight = -fm.ascent;

            float posOffset = mDrawValueAboveBar ? -valueOffsetPlus : valueTextHeight + valueOffsetPlus;
            float negOffset = mDrawValueAboveBar ? valueTextHeight + valueOffsetPlus : -valueOffsetPlus;

            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float px = toPixelX(e.getX());
                if (px < mContentRect.left || px > mContentRect.right) {
                    continue;
                }

                float py = e.getY() >= 0
                        ? toPixelY(e.getY(), mAxisLeft) + posOffset
                        : toPixelY(e.getY(), mAxisLeft) + negOffset;
                canvas.drawText(set.getValueFormatter().getBarLabel(e), px, py, mValuePaint);
            }
        }
    }

    private void drawXLabels(Canvas canvas, float[] entries) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }

        applyAxisPaint(mXAxis);
        // Label rotation and keeping the first and last labels from being clipped are not done,
        // unlike the library.
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        float baseline = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? mContentRect.bottom + dp(mXAxis.getYOffset()) - fm.ascent
                : mContentRect.top - dp(mXAxis.getYOffset()) - fm.descent;

        for (float x : entries) {
            float px = toPixelX(x);
            if (px < mContentRect.left - 1f || px > mContentRect.right + 1f) {
                continue;
            }
            canvas.drawText(mXAxis.getValueFormatter().getAxisLabel(x, mXAxis), px, baseline, mAxisLabelPaint);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] entries, boolean left) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }

        applyAxisPaint(axis);
        mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
        float centerOffset = -(fm.ascent + fm.descent) / 2f;
        float px = left ? mContentRect.left - dp(axis.getXOffset()) : mContentRect.right + dp(axis.getXOffset());

        for (float y : entries) {
            canvas.drawText(axis.getValueFormatter().getAxisLabel(y, axis), px, toPixelY(y, axis) + centerOffset, mAxisLabelPaint);
        }
    }

    //==============================================================================================
    // Legend

    private float legendLineHeight() {
        mLegendLabelPaint.setTextSize(dp(mLegend.getTextSize()));
        Paint.FontMetrics fm = mLegendLabelPaint.getFontMetrics();
        return Math.max(fm.descent - fm.ascent, dp(mLegend.getFormSize()));
    }

    private float legendEntryWidth(LegendEntry entry) {
        float width = dp(mLegend.getFormSize());
        if (entry.label != null) {
            width += dp(mLegend.getFormToTextSpace()) + mLegendLabelPaint.measureText(entry.label);
        }
        return width;
    }

    /**
     * Splits the entries into rows that fit the legend's share of the width when word wrap is on,
     * otherwise into one row.
     */
    private List<List<LegendEntry>> computeLegendRows() {
        List<List<LegendEntry>> rows = new ArrayList<>();
        // Entries come only from the legend itself; the library fills them from the data sets'
        // labels and colors unless a custom legend was set.
        LegendEntry[] entries = mLegend.getEntries();
        if (!mLegend.isEnabled() || entries.length == 0) {
            return rows;
        }

        mLegendLabelPaint.setTextSize(dp(mLegend.getTextSize()));
        float maxWidth = getWidth() * mLegend.getMaxSizePercent();
        float space = dp(mLegend.getXEntrySpace());

        List<LegendEntry> row = new ArrayList<>();
        float rowWidth = 0f;
        for (LegendEntry entry : entries) {
            float width = legendEntryWidth(entry);
            float needed = row.isEmpty() ? width : rowWidth + space + width;
            if (mLegend.isWordWrapEnabled() && !row.isEmpty() && needed > maxWidth) {
                rows.add(row);
                row = new ArrayList<>();
                needed = width;
            }
            row.add(entry);
            rowWidth = needed;
        }
        rows.add(row);
        return rows;
    }

    private void drawLegend(Canvas canvas, List<List<LegendEntry>> rows, float legendHeight) {
        if (rows.isEmpty()) {
            return;
        }

        mLegendLabelPaint.setTextSize(dp(mLegend.getTextSize()));
        mLegendLabelPaint.setColor(mLegend.getTextColor());
        mLegendLabelPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = mLegendLabelPaint.getFontMetrics();
        float lineHeight = legendLineHeight();
        float formSize = dp(mLegend.getFormSize());
        float space = dp(mLegend.getXEntrySpace());

        // The legend always sits below the chart, starting at the content area's left edge, with
        // no Y entry space between rows; the library's alignment, orientation and draw-inside
        // settings are not read.
        float top = getHeight() - dp(mLegend.getYOffset()) - legendHeight;
        for (List<LegendEntry> row : rows) {
            if (top + lineHeight > getHeight()) {
                break;
            }

            float x = mContentRect.left + dp(mLegend.getXOffset());
            for (LegendEntry entry : row) {
                float formTop = top + (lineHeight - formSize) / 2f;
                mLegendFormPaint.setColor(entry.formColor);
                // Every form is a filled square; the library draws the legend's or entry's form
                // shape, and nothing for the NONE and EMPTY forms.
                canvas.drawRect(x, formTop, x + formSize, formTop + formSize, mLegendFormPaint);

                if (entry.label != null) {
                    float textX = x + formSize + dp(mLegend.getFormToTextSpace());
                    float baseline = top + (lineHeight - (fm.descent - fm.ascent)) / 2f - fm.ascent;
                    canvas.drawText(entry.label, textX, baseline, mLegendLabelPaint);
                }
                x += legendEntryWidth(entry) + space;
            }
            top += lineHeight;
        }
    }

    //==============================================================================================
    // Highlight and marker

    private BarEntry getEntryForHighlight(Highlight h) {
        BarDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) {
            return null;
        }

        BarEntry sameX = null;
        for (int j = 0; j < set.getEntryCount(); j++) {
            BarEntry e = set.getEntryForIndex(j);
            if (e.getX() == h.getX()) {
                if (e.getY() == h.getY()) {
                    return e;
                }
                if (sameX == null) {
                    sameX = e;
                }
            }
        }
        return sameX;
    }

    /**
     * The bar whose x is closest to the touched point, among the sets that can be highlighted.
     * Null outside the content area or when nothing can be highlighted.
     */
    private Highlight getHighlightByTouchPoint(float x, float y) {
        if (isEmpty() || x < mContentRect.left || x > mContentRect.right
                || y < mContentRect.top || y > mContentRect.bottom) {
            return null;
        }

        float xValue = toValueX(x);
        Highlight closest = null;
        float closestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                // No distance limit applies; the library drops a bar whose pixel distance from the
                // touch exceeds the max highlight distance, 500dp by default.
                float distance = Math.abs(e.getX() - xValue);
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closest = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return closest;
    }

    private void drawMarker(Canvas canvas) {
        if (mMarker == null || !mDrawMarkers || mHighlight == null) {
            return;
        }

        BarEntry e = getEntryForHighlight(mHighlight);
        if (e == null) {
            return;
        }

        float posX = toPixelX(e.getX());
        float posY = toPixelY(e.getY(), mAxisLeft);
        if (!mContentRect.contains(posX, posY)) {
            return;
        }

        mMarker.refreshContent(e, mHighlight);
        mMarker.draw(canvas, posX, posY);
    }

    /**
     * A tap highlights the closest bar, or clears the highlight when it hits the highlighted bar
     * again or lies outside the bars. A drag moves the highlight along.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEmpty() || (!mHighlightPerTapEnabled && !mHighlightPerDragEnabled)) {
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mTouchMoved = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!mTouchMoved && Math.hypot(event.getX() - mTouchStartX, event.getY() - mTouchStartY) > mTouchSlop) {
                    mTouchMoved = true;
                    ViewParent parent = getParent();
                    if (mHighlightPerDragEnabled && parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mTouchMoved && mHighlightPerDragEnabled) {
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    if (h != null && !h.equalTo(mHighlight)) {
                        mHighlight = h;
                        invalidate();
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (!mTouchMoved) {
                    if (mHighlightPerTapEnabled) {
                        Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                        mHighlight = (h == null || h.equalTo(mHighlight)) ? null : h;
                        invalidate();
                    }
                    performClick();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
