package com.zenvira.whitenoise.app.stats;

import A0.i_2;

import B0.b_2;
import B0.c_2;
import B0.h_2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.B_2;
import androidx.core.view.C_2;

import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.home.WhiteNoiseFragment;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.stats.StatsEngine;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Bar chart of listening time. graphType 0 is top sounds, 1 is a week split by day, 2 is a year
 * split by month. offset picks the week or year relative to the current one.
 */
public class StatsFragment extends WhiteNoiseFragment implements TabLayout.d_2 {

    /**
     * Starts at 0. The next button lowers it without limit. The previous button raises it and is
     * only enabled while it is negative, so the buttons keep it at or below 0.
     */
    private int offset = 0;
    /**
     * Equal to the selected tab position, so it depends on the tab order built in setupTabs.
     */
    private int graphType = 0;
    /**
     * Top-sound bars sit at x = 1..10, which is why getLabelCount returns 11 for graphType 0.
     */
    private final int topCount = 10;
    private ArrayList legendEntries;
    private b_2 chartData;
    private B0.a_2 barData;
    private ChartViews views;

    /**
     * Same handling as u. The chart reloads only when the position actually changes, and a new tab
     * kind starts again at the current period.
     */
    @Override
    public void h(TabLayout.g_2 tab) {
        int pos = tab.g();
        if (graphType != pos) {
            graphType = pos;
            offset = 0;
            reloadChart();
        }
    }

    @Override
    public void o(TabLayout.g_2 tab) {

    }

    @Override
    public void u(TabLayout.g_2 tab) {
        int pos = tab.g();
        if (graphType != pos) {
            graphType = pos;
            offset = 0;
            reloadChart();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.statsFragment, container, false);
        views = new ChartViews(root);

        BarChart chart = views.chart;
        chart.setDragEnabled(true);
        chart.setPinchZoom(true);
        chart.setScaleEnabled(true);
        chart.setHighlightFullBarEnabled(false);
        chart.setAutoScaleMinMaxEnabled(true);
        chart.setDrawValueAboveBar(true);
        chart.setNoDataText("");
        chart.setDrawMarkers(true);
        chart.setHighlightFullBarEnabled(true);
        chart.setHighlightPerTapEnabled(true);
        chart.setHighlightPerDragEnabled(true);

        chart.getDescription().g(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);

        views.prevButton.setOnClickListener(v -> incrementOffset(v));
        views.nextButton.setOnClickListener(v -> decrementOffset(v));
        setupTabs();
        showTabs();
        return views.root;
    }

    @Override
    protected void refreshView() {
        if (views == null) {
            return;
        }

        // Top sounds has no periods, so both arrows are hidden. INVISIBLE keeps their layout
        // space.
        if (graphType == 0) {
            views.prevButton.setVisibility(View.INVISIBLE);
            views.nextButton.setVisibility(View.INVISIBLE);
        } else {
            boolean previousEnabled = offset < 0; // Only enabled while viewing a past period.
            views.prevButton.setVisibility(View.VISIBLE);
            views.nextButton.setVisibility(View.VISIBLE);
            views.prevButton.setEnabled(previousEnabled);
            // Only the previous button is ever disabled. The next button stays enabled in every
            // period.
            views.prevButton.setAlpha(previousEnabled ? 1.0f : 0.5f);
        }

        // Show the label for the selected period.
        WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
        String dateDescrip = getString(PanelIds.statsDateTitle);
        String dateRange;
        if (graphType == 0) {
            dateRange = getString(PanelIds.topSoundsPeriod);
        } else if (graphType == 1) {
            DateFormat fmt = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

            // Days 1 and 7 of the week at offset bound the range shown.
            Date firstDate = asyncDB.getStartDateWithDay(1, offset);
            Date lastDate = asyncDB.getEndDateWithDay(7, offset);
            dateRange = String.format("%s - %s", fmt.format(firstDate), fmt.format(lastDate));
        } else if (graphType == 2) {
            // Locale.US keeps the year digits the same whatever the device locale is.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy", Locale.US);
            Date targetDate = asyncDB.getStartDateWithMonth(1, offset);
            dateRange = fmt.format(targetDate);
        } else {
            dateRange = "";
        }

        String displayText;
        // The newline and range are added only when a range exists. Any other graphType shows just
        // the title.
        if (dateRange.length() > 0) {
            displayText = new StringBuilder(dateDescrip).append("\n").append(dateRange).toString();
        } else {
            displayText = dateDescrip;
        }
        views.titleView.setText(displayText);
    }

    /**
     * Puts a single zero entry at x 0 into the shared data set and replaces the chart data with
     * it.
     */
    private void showEmptyChart() {
        b_2 data = getChartData();
        data.V(new c_2(0f, 0f));
        applyChartData(data, true);
    }

    private void incrementOffset(View view) {
        offset++;
        reloadChart();
    }

    private void decrementOffset(View view) {
        offset--;
        reloadChart();
    }

    /**
     * Created lazily and then shared. Every bar of one load goes into this object until
     * clearChartState drops it.
     */
    private b_2 getChartData() {
        if (chartData == null) {
            chartData = createChartData();
        }
        return chartData;
    }

    private b_2 createChartData() {
        List entries = new ArrayList();
        b_2 data = new b_2(entries, "");
        data.a(true);
        data.j(new TimeValueFormatter(true, false));
        data.D(Color.WHITE);
        data.U(13.0f);
        data.H(false);
        return data;
    }

    /**
     * Built once per load and attached to the chart here. This requires views to be set, which
     * applyChartData checks before calling.
     */
    private B0.a_2 getOrCreateBarData() {
        if (barData == null) {
            barData = new B0.a_2();
            barData.v(new TimeValueFormatter(true, false));
            barData.u(true);
            barData.w(Color.WHITE);
            barData.t(false);
            barData.y(0.5f);
            views.chart.setData(barData);
            views.chart.setFitBars(true);
        }
        return barData;
    }

    private List getLegendEntries() {
        if (legendEntries == null) {
            legendEntries = new ArrayList();
        }
        return legendEntries;
    }

    /**
     * Null or empty labels never match, so each nameless stat gets its own legend entry.
     */
    private boolean containsLegend(List legendEntries, String label) {
        if (legendEntries == null) {
            return false;
        }

        if (label == null) {
            return false;
        }

        if (label.length() == 0) {
            return false;
        }

        for (int i=0; i<legendEntries.size(); i++) {
            A0.f_2 entry = (A0.f_2) legendEntries.get(i);
            if (label.equals(entry.a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All stats in the set add up to one bar at x = id. A stat whose total is 0 counts its minutes
     * instead. For example, totals 0 (minutes 30) and 45 give 30 + 45 = 75.
     */
    private void addDataSet(List statsDaySet, float id, boolean addTopColors) {
        if (statsDaySet == null) {
            showEmptyChart();
            return;
        }

        List legendEntries = getLegendEntries();
        long totalMinutes = 0;
        for (int i=0; i<statsDaySet.size(); i++) {
            WNStatsData stats = (WNStatsData) statsDaySet.get(i);

            long minutes = stats.total;
            if (minutes == 0) {
                minutes = stats.minutes;
            }
            totalMinutes += minutes;

            int color = stats.color;
            // A zero color is replaced by J0.a_2.b().
            if (color == 0) {
                color = J0.a_2.b();
            }
            // Forces full alpha. For example, 0x3366CC becomes 0xFF3366CC, so the legend never
            // shows a transparent square.
            int opaqueColor = color | 0xFF000000;
            if (!containsLegend(legendEntries, stats.name)) {
                A0.f_2 legendEntry = new A0.f_2();
                legendEntry.a = stats.name;
                legendEntry.f = opaqueColor;
                legendEntry.b = A0.e_2.c_2.SQUARE;
                legendEntries.add(legendEntry);
            }
        }

        b_2 chartData = getChartData();

        // For top sounds, colors follow legend order, so bar n and legend entry n match. The other
        // graph types use the fixed J0.a_2.f palette.
        if (addTopColors) {
            List colors = new ArrayList();
            for (int i = 0; i < legendEntries.size(); i++) {
                A0.f_2 legendEntry = (A0.f_2) legendEntries.get(i);
                colors.add(legendEntry.f);
            }
            if (colors.size() > 0) {
                chartData.S(colors);
            }
        } else {
            int[] colors = J0.a_2.f;
            if (colors.length > 0) {
                chartData.T(colors);
            }
        }

        c_2 entry = new c_2(id, totalMinutes);
        // The chart is only redrawn when V accepts the entry.
        if (chartData.V(entry)) {
            applyChartData(chartData, true);
        }
    }

    /**
     * Does nothing without views, so results arriving after onDestroyView stay in the cached data
     * only.
     */
    private void applyChartData(b_2 dataSet, boolean refresh) {
        if (views == null) {
            return;
        }

        h_2 barData = getOrCreateBarData();
        if (dataSet == null) {
            barData.e();
        } else {
            if (refresh) {
                barData.e();
            }
            barData.a(dataSet);
        }
        updateLegend();
        barData.s();
        views.chart.t();
        views.chart.invalidate();
    }

    private void updateLegend() {
        if (views == null) {
            return;
        }

        views.chart.getLegend().F(getLegendEntries());
    }

    /**
     * Dropping the cached objects makes the next getChartData and getOrCreateBarData calls build
     * fresh ones and attach them to the chart.
     */
    private void clearChartState() {
        if (views != null) {
            views.chart.g();
        }
        barData = null;
        chartData = null;
        legendEntries = null;
    }

    /**
     * Each day key becomes one bar at x = day, labelled dayNames[day]. Null results leave the
     * chart as cleared.
     */
    private void loadDailyEvents() {
        WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
        asyncDB.getDailyEvents(offset, new WhiteNoiseDBAsync.DatabaseResultCallback<HashMap>() {
            @Override
            public void onCompleted(HashMap results) {
                if (results == null) {
                    return;
                }

                Set keys = results.keySet();
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                    Integer day = (Integer) iter.next();
                    List statDaySet = (List) results.get(day);
                    addDataSet(statDaySet, day.intValue(), false);
                }
            }
        });
    }

    /**
     * Each sound becomes its own data set at x = i + 1. The marker maps x back to legend index x -
     * 1.
     */
    private void loadTopSounds() {
        WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
        asyncDB.getTopEventSounds(topCount, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List results) {
                if (results.size() == 0) {
                    showEmptyChart();
                    return;
                }

                for (int i=0; i<results.size(); i++) {
                    List dataSet = new ArrayList();
                    dataSet.add((WNStatsData) results.get(i));
                    addDataSet(dataSet, i + 1, true);
                }
            }
        });
    }

    /**
     * Month keys are shifted up by one. For example, key 0 becomes x 1, labelled monthNames[1]
     * "Jan", and the marker passes x - 1 = 0 back when it asks for the date.
     */
    private void loadMonthlyEvents() {
        WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
        asyncDB.getMonthlyEvents(offset, new WhiteNoiseDBAsync.DatabaseResultCallback<HashMap>() {
            @Override
            public void onCompleted(HashMap results) {
                if (results == null) {
                    return;
                }

                Set keys = results.keySet();
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                    Integer month = (Integer) iter.next();
                    List statMonthSet = (List) results.get(month);
                    addDataSet(statMonthSet, month.intValue() + 1, false);
                }
            }
        });

    }

    /**
     * Clearing and configureAxes must follow any graphType change. The marker built in
     * configureAxes fixes its date format from graphType when it is created, and the axis label
     * count also depends on graphType.
     */
    private void reloadChart() {
        if (views == null) {
            return;
        }

        clearChartState();
        configureAxes();
        refreshView();
        updateLegend();
        if (graphType == 0) {
            loadTopSounds();
        } else if (graphType == 1) {
            loadDailyEvents();
        } else if (graphType == 2) {
            loadMonthlyEvents();
        } else {
            Log.e("StatsFragment", "Unsupported graph type selected: " + graphType);
        }
    }

    private void configureAxes() {
        if (views == null) {
            return;
        }

        views.chart.R();

        // Rebuilt on every reload because its date format is chosen once, at construction.
        StatsMarkerView markerView = new StatsMarkerView(getContext());
        views.chart.setMarker(markerView);

        i_2 axis = views.chart.getAxisLeft();
        axis.g(true);
        axis.H(true);
        axis.G(true);
        axis.h(Color.WHITE);
        axis.I(1f);
        axis.E(0f);
        axis.M(new TimeValueFormatter(true, false));

        i_2 rightAxis = views.chart.getAxisRight();
        rightAxis.g(false);
        rightAxis.H(false);
        rightAxis.G(false);
        rightAxis.b0(false);
        rightAxis.F(false);

        DateAxisFormatter axisFormatter = new DateAxisFormatter();
        A0.h_2 xAxis = views.chart.getXAxis();
        xAxis.H(true);
        xAxis.G(false);
        xAxis.h(Color.WHITE);
        xAxis.E(0f);
        xAxis.D(axisFormatter.getLabelCount());
        xAxis.J(axisFormatter.getLabelCount());
        xAxis.I(1f);
        xAxis.Q(A0.h_2.a_2.BOTTOM);
        xAxis.M(axisFormatter);
        xAxis.H(graphType > 0);

        A0.e_2 legend = views.chart.getLegend();
        legend.h(Color.WHITE);
        legend.L(A0.e_2.e_3.HORIZONTAL);
        legend.G(A0.e_2.b_2.LEFT_TO_RIGHT);
        legend.M(A0.e_2.f_2.BOTTOM);
        legend.J(A0.e_2.d_2.LEFT);
        legend.N(true);
        legend.K(1f);
        legend.I(A0.e_2.c_2.SQUARE);
        legend.g(graphType == 0 ? true : false);
    }

    /**
     * Tabs are added in the order 0 top sounds, 1 week, 2 year, which must match the graphType
     * values. The listener is added last, so the calls above do not reach h, o or u.
     */
    private void setupTabs() {
        if (views == null) {
            return;
        }

        views.tabs.G();

        TabLayout.g_2 statsTab = views.tabs.D();
        statsTab.p(PanelIds.tabTopSounds);
        views.tabs.i(statsTab);
        views.tabs.L(statsTab, true);

        TabLayout.g_2 weekTab = views.tabs.D();
        weekTab.p(PanelIds.tabWeek);
        views.tabs.i(weekTab);

        TabLayout.g_2 monthTab = views.tabs.D();
        monthTab.p(PanelIds.tabYear);
        views.tabs.i(monthTab);

        views.tabs.h(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), androidx.lifecycle.i_2.b_2.RESUMED);
        }
        reloadChart();
        refreshView();
    }

    @Override
    public void onDestroyView() {
        // The tabs come from getTabLayout, not from this fragment's layout, so they are hidden
        // here along with the view.
        hideTabs();
        views = null;
        super.onDestroyView();
    }

    /**
     * The value is cast to long before formatting, so fractions are dropped. For example, 90.7 is
     * formatted as 90.
     */
    private class TimeValueFormatter extends C0.c_2 {

        boolean includeDate;
        boolean fullFormat;

        TimeValueFormatter(boolean includeDate, boolean fullFormat) {
            super();
            this.includeDate = includeDate;
            this.fullFormat = fullFormat;
        }

        @Override
        public String d(float value) {
            String timeVal;
            if (this.fullFormat) {
                timeVal = Utils.getTimeFullDescription(getContext(), (long) value, includeDate);
            } else {
                timeVal = Utils.getTimeShortDescription(getContext(), (long) value, includeDate, 0, 2);
            }
            return timeVal;
        }
    }

    /**
     * Index 0 of both name tables is blank because day and month x values start at 1.
     */
    private class DateAxisFormatter extends C0.c_2 {

        private final String[] dayNames = new String[] {
                "",
                "Sun",
                "Mon",
                "Tue",
                "Wed",
                "Thu",
                "Fri",
                "Sat"
        };

        private final String[] monthNames = new String[]{
                "",
                "Jan",
                "Feb",
                "Mar",
                "Apr",
                "May",
                "Jun",
                "Jul",
                "Aug",
                "Sep",
                "Oct",
                "Nov",
                "Dec"
        };

        /**
         * Top sounds covers x 0..10. Week has 8 labels, year has 13, and any other type gets 0.
         */
        int getLabelCount() {
            switch (graphType) {
                case 0:
                    return 11;
                case 1:
                    return dayNames.length;
                case 2:
                    return monthNames.length;
            }
            return 0;
        }

        @Override
        public String a(float value, A0.a_2 axis) {
            // Only the x axis uses the name tables. Any other axis gets a time description.
            if (axis instanceof A0.h_2) {
                if (graphType > 0) {
                    String[] labels = graphType == 1 ? dayNames : monthNames;
                    int index = (int)value;
                    // An index outside the table, and every x label on the top-sounds tab, gives
                    // an empty string.
                    if (index >= 0 && index < labels.length) {
                        return labels[index];
                    }
                }
                return "";
            } else {
                return Utils.getTimeShortDescription(getContext(), (long) value, true, 0, 2);
            }
        }
    }

    class ChartViews {
        View root;
        TabLayout tabs;
        BarChart chart;
        TextView titleView;
        ImageButton prevButton;
        ImageButton nextButton;
        C_2 menuProvider;

        ChartViews(View root) {
            this.root = root;
            this.tabs = getTabLayout();
            this.chart = root.findViewById(BlockIds.statsChart);
            this.titleView = root.findViewById(BlockIds.statsTitle);
            this.prevButton = root.findViewById(BlockIds.statsPrevButton);
            this.nextButton = root.findViewById(BlockIds.statsNextButton);

            this.menuProvider = new C_2() {

                @Override
                public void b(Menu menu) {
                    B_2.a(this, menu);
                }

                @Override
                public void c(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    menuInflater.inflate(MenuRes.statsMenu, menu);
                }

                @Override
                public void d(Menu menu) {
                    B_2.b(this, menu);
                }

                @Override
                public boolean a(@NonNull MenuItem menuItem) {
                    if (menuItem.getItemId() == BlockIds.shareStats) {
                        StatsEngine.shareListeningStats(getActivity());
                        return true;
                    }
                    return false;
                }
            };
        }

    }

    private class StatsMarkerView extends A0.g_2 {

        private class MarkerViews {
            View root;
            ImageView icon;
            TextView label;

            MarkerViews(View root) {
                this.root = root;
                this.icon = root.findViewById(BlockIds.markerIcon);
                this.label = this.root.findViewById(BlockIds.markerLabel);
            }
        }

        private final StatsMarkerView.MarkerViews markerViews = new StatsMarkerView.MarkerViews(this);
        private final DateFormat dateFormat = graphType == 1 ? DateFormat.getDateInstance(DateFormat.MEDIUM) : new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        private final C0.c_2 valueFormatter = new TimeValueFormatter(true, true);

        public StatsMarkerView(Context context) {
            super(context, LayoutIds.statsMarker);
        }

        /**
         * Keeps the marker inside the chart, with padding, by shifting it sideways. For example,
         * width 100, posX 30, chart left 0 and padding 8 give left = -20, boundLeft = 8 and xShift
         * = 28.
         */
        @Override
        public void a(Canvas canvas, float posX, float posY) {
            if (views != null && markerViews != null) {
                float padding = Utils.getPixelsForDensity(getContext(),4);
                float left = posX - (getWidth() / 2f);
                float right = left + getWidth();
                float boundLeft = views.chart.getLeft() + padding;
                float boundRight = views.chart.getRight() - padding;

                float xShift = 0;
                if (right > boundRight) {
                    xShift = boundRight - right;
                } else if (left < boundLeft) {
                    xShift = boundLeft - left;
                }
                if (xShift != 0) {
                    // The box moves by xShift while the icon moves back by the same amount, so the
                    // icon stays over the tapped bar.
                    getOffset().c += xShift;
                    markerViews.icon.setTranslationX(-xShift);
                } else {
                    positionAbove();
                    markerViews.icon.setTranslationX(0);
                }
            }

            super.a(canvas, posX, posY);
        }

        private void positionAbove() {
            // Centers the marker horizontally on the point and lifts it by its full height.
            d(-(getWidth() / 2f), -getHeight());
        }

        /**
         * The first line is the sound name or the date for the bar, and the second line is the
         * value in full time format, lowercased.
         */
        @Override
        public void b(B0.j_2 entry, D0.c_2 highlight) {
            StringBuilder builder = new StringBuilder();
            int xValue = (int) entry.f();
            float yValue = entry.c();
            if (graphType == 0) {
                // Lookup name for legend
                List legendEntries = getLegendEntries();
                // Bars start at x 1, so x 1 maps to the first legend entry.
                int legendIndex = xValue - 1;
                if (legendIndex >= 0 && legendIndex < legendEntries.size()) {
                    A0.f_2 legend = (A0.f_2)legendEntries.get(legendIndex);
                    builder.append(legend.a);
                }
            } else if (graphType == 1) {
                WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
                Date date = asyncDB.getStartDateWithDay(xValue, offset);
                builder.append(dateFormat.format(date));
            } else if (graphType == 2) {
                WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
                // Undoes the +1 applied in loadMonthlyEvents.
                Date date = asyncDB.getStartDateWithMonth(xValue - 1, offset);
                builder.append(dateFormat.format(date));
            }

            if (builder.length() > 0) {
                builder.append("\n");
            }

            builder.append(valueFormatter.d(yValue).toLowerCase());
            markerViews.label.setText(builder.toString());

            super.b(entry, highlight);

            // Runs after super.b so each refresh resets the offset before the next draw shifts it
            // again.
            positionAbove();
        }

    }

}
