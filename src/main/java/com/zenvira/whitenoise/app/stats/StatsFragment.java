/*
 * Draws a bar chart of listening time in three modes picked by tabs: top sounds (graphType 0), a
 * week by day (1) and a year by month (2). The offset field selects a week or year relative to the
 * current one and is changed by the arrow buttons. reloadChart drives every change. It drops the
 * cached chart objects, raises loadGeneration so that older database replies are ignored, sets up
 * the axes, title and legend, and then starts the query for the mode. Each reply group goes
 * through addDataSet, which sums its minutes into one bar, records legend entries and pushes the
 * single shared BarDataSet back into the chart. StatsMarkerView reads the same legend list and
 * offset to label a tapped bar.
 */
package com.zenvira.whitenoise.app.stats;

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
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ColorTemplate;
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

public class StatsFragment extends WhiteNoiseFragment implements TabLayout.OnTabSelectedListener {

    /**
     * Period relative to the current one, passed to the database queries and date helpers. The
     * previous button increments it and the next button decrements it. Each tab change resets it
     * to 0.
     */
    private int offset = 0;
    /**
     * Equals the selected tab position: 0 top sounds, 1 week, 2 year. Any other value is only
     * logged by reloadChart.
     */
    private int graphType = 0;
    /**
     * Number of sounds requested for the top-sounds chart. Together with bars placed at x 1 to 10,
     * it fits the x axis range of 0 to 11 used for graphType 0.
     */
    private final int topCount = 10;
    /**
     * One LegendEntry per name, kept in the order first seen, so for top sounds entry i belongs to
     * the bar at x i+1. Null or empty names never match in containsLegend, so each such name is
     * appended again.
     */
    private ArrayList legendEntries;
    /**
     * The single data set that holds every bar. It is created lazily, filled by addDataSet and
     * dropped by clearChartState.
     */
    private BarDataSet chartData;
    /**
     * Created on first use after each reload and attached to the chart at that time.
     */
    private BarData barData;
    private ChartViews views;
    /**
     * Raised on every reload. A database reply is used only while it still matches.
     */
    private int loadGeneration = 0;

    /**
     * Same handling as onTabReselected. The chart reloads only when the position actually changes,
     * and a new tab kind starts again at the current period.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int pos = tab.getPosition();
        if (graphType != pos) {
            graphType = pos;
            offset = 0;
            reloadChart();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        int pos = tab.getPosition();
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
        // Overrides the false set a few lines above, so full-bar highlighting ends up enabled.
        chart.setHighlightFullBarEnabled(true);
        chart.setHighlightPerTapEnabled(true);
        chart.setHighlightPerDragEnabled(true);

        chart.getDescription().setEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setDrawBorders(false);

        // Each click changes offset by one and reloads the chart for the new period.
        views.prevButton.setOnClickListener(v -> incrementOffset(v));
        views.nextButton.setOnClickListener(v -> decrementOffset(v));
        // The tabs come from the host through getTabLayout, so they are rebuilt on every view
        // creation.
        setupTabs();
        showTabBar();
        return views.root;
    }

    @Override
    protected void refreshView() {
        if (views == null) {
            return;
        }

        if (graphType == 0) {
            // Top sounds has no period to step through. INVISIBLE rather than GONE keeps the title
            // layout steady.
            views.prevButton.setVisibility(View.INVISIBLE);
            views.nextButton.setVisibility(View.INVISIBLE);
        } else {
            // The next button has no matching check and stays enabled whenever the arrows are
            // shown.
            boolean previousEnabled = offset < 0; // Only enabled while viewing a past period.
            views.prevButton.setVisibility(View.VISIBLE);
            views.nextButton.setVisibility(View.VISIBLE);
            views.prevButton.setEnabled(previousEnabled);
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

            // Day 1 to day 7 of the week at offset gives the range text, for example "<start> -
            // <end>" in the medium date style.
            Date firstDate = asyncDB.getStartDateWithDay(1, offset);
            Date lastDate = asyncDB.getEndDateWithDay(7, offset);
            dateRange = String.format("%s - %s", fmt.format(firstDate), fmt.format(lastDate));
        } else if (graphType == 2) {
            // Only the year is shown. Locale.US keeps the digits ASCII regardless of device
            // locale.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy", Locale.US);
            Date targetDate = asyncDB.getStartDateWithMonth(1, offset);
            dateRange = fmt.format(targetDate);
        } else {
            dateRange = "";
        }

        String displayText;
        // An empty range happens only for an unsupported graphType, and then the title is shown
        // alone.
        if (dateRange.length() > 0) {
            displayText = new StringBuilder(dateDescrip).append("\n").append(dateRange).toString();
        } else {
            displayText = dateDescrip;
        }
        views.titleView.setText(displayText);
    }

    private void showEmptyChart() {
        // A single zero bar at x 0 is appended to the cached data set so the chart draws its axes
        // instead of an empty state.
        BarDataSet data = getChartData();
        data.addEntry(new BarEntry(0f, 0f));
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

    private BarDataSet getChartData() {
        if (chartData == null) {
            chartData = createChartData();
        }
        return chartData;
    }

    private BarDataSet createChartData() {
        List entries = new ArrayList();
        // The label is empty because the legend is replaced with custom entries in updateLegend.
        BarDataSet data = new BarDataSet(entries, "");
        data.setDrawValues(true);
        data.setValueFormatter(new TimeValueFormatter(true, false));
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(13.0f);
        data.setDrawIcons(false);
        return data;
    }

    /**
     * The setters below act on data sets already in the BarData, and none exist yet. The
     * drawValues and formatter settings of chartData therefore stay in effect once it is added.
     */
    private BarData getOrCreateBarData() {
        if (barData == null) {
            barData = new BarData();
            barData.setValueFormatter(new TimeValueFormatter(true, false));
            barData.setHighlightEnabled(true);
            barData.setValueTextColor(Color.WHITE);
            barData.setDrawValues(false);
            // Width in x-axis units. Bars sit on whole x values, so half the gap between
            // neighbours stays empty.
            barData.setBarWidth(0.5f);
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
     * Linear scan over the legend list. A null list, a null label or an empty label always yields
     * false.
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
            LegendEntry entry = (LegendEntry) legendEntries.get(i);
            if (label.equals(entry.label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one bar at x = id whose height is the summed minutes of every stats row in the group.
     * For example, rows with total 30 and with total 0 but minutes 15 give a bar of 45. A null
     * group shows the empty placeholder instead.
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

            // total is preferred, and minutes is used only when total is exactly zero.
            long minutes = stats.total;
            if (minutes == 0) {
                minutes = stats.minutes;
            }
            totalMinutes += minutes;

            int color = stats.color;
            // A zero color is replaced by ColorTemplate.getHoloBlue().
            if (color == 0) {
                color = ColorTemplate.getHoloBlue();
            }
            // Forces full alpha, so a stored color such as 0x336699 becomes 0xFF336699 and the
            // legend square is never transparent.
            int opaqueColor = color | 0xFF000000;
            if (!containsLegend(legendEntries, stats.name)) {
                LegendEntry legendEntry = new LegendEntry();
                legendEntry.label = stats.name;
                legendEntry.formColor = opaqueColor;
                legendEntry.form = Legend.LegendForm.SQUARE;
                legendEntries.add(legendEntry);
            }
        }

        BarDataSet chartData = getChartData();

        // For top sounds, colors follow legend order, so bar n and legend entry n match. The other
        // graph types use the fixed ColorTemplate.MATERIAL_COLORS palette.
        if (addTopColors) {
            List colors = new ArrayList();
            for (int i = 0; i < legendEntries.size(); i++) {
                LegendEntry legendEntry = (LegendEntry) legendEntries.get(i);
                colors.add(legendEntry.formColor);
            }
            if (colors.size() > 0) {
                chartData.setColors(colors);
            }
        } else {
            int[] colors = ColorTemplate.MATERIAL_COLORS;
            if (colors.length > 0) {
                chartData.setColors(colors);
            }
        }

        BarEntry entry = new BarEntry(id, totalMinutes);
        // The chart is only redrawn when addEntry accepts the entry.
        if (chartData.addEntry(entry)) {
            applyChartData(chartData, true);
        }
    }

    /**
     * Clears the BarData before adding the data set when refresh is true, so the same cached set
     * is never held twice. Afterwards the legend is reinstalled and both data and chart are
     * notified before the redraw.
     */
    private void applyChartData(BarDataSet dataSet, boolean refresh) {
        if (views == null) {
            return;
        }

        ChartData barData = getOrCreateBarData();
        if (dataSet == null) {
            barData.clearValues();
        } else {
            if (refresh) {
                barData.clearValues();
            }
            barData.addDataSet(dataSet);
        }
        updateLegend();
        // Recomputes the data's min and max before the chart recalculates its axes from them.
        barData.notifyDataChanged();
        views.chart.notifyDataSetChanged();
        views.chart.invalidate();
    }

    private void updateLegend() {
        if (views == null) {
            return;
        }

        views.chart.getLegend().setCustom(getLegendEntries());
    }

    /**
     * Dropping all three caches makes the next addDataSet build a fresh data set, BarData and
     * legend list, and attach the new BarData to the chart.
     */
    private void clearChartState() {
        if (views != null) {
            views.chart.clear();
        }
        barData = null;
        chartData = null;
        legendEntries = null;
    }

    private void loadDailyEvents() {
        WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
        // Captured now and compared in the callback, so a reply that arrives after another
        // reloadChart is discarded.
        final int generation = loadGeneration;
        asyncDB.getDailyEvents(offset, new WhiteNoiseDBAsync.DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>>() {
            @Override
            public void onCompleted(HashMap<Integer, List<WNStatsData>> results) {
                if (generation != loadGeneration) {
                    return;
                }
                if (results == null) {
                    return;
                }

                Set keys = results.keySet();
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                    // The key becomes the bar's x value, and DateAxisFormatter looks up the same
                    // number in dayNames for the label.
                    Integer day = (Integer) iter.next();
                    List statDaySet = results.get(day);
                    addDataSet(statDaySet, day.intValue(), false);
                }
            }
        });
    }

    private void loadTopSounds() {
        WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
        final int generation = loadGeneration;
        asyncDB.getTopEventSounds(topCount, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List results) {
                if (generation != loadGeneration) {
                    return;
                }
                // An empty result still draws a zero bar so the axes stay visible.
                if (results.size() == 0) {
                    showEmptyChart();
                    return;
                }

                for (int i=0; i<results.size(); i++) {
                    // Each sound forms its own one-item group, giving bars at x 1, 2, 3 in result
                    // order, matching the legend order when the names are distinct.
                    List dataSet = new ArrayList();
                    dataSet.add((WNStatsData) results.get(i));
                    addDataSet(dataSet, i + 1, true);
                }
            }
        });
    }

    private void loadMonthlyEvents() {
        WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
        final int generation = loadGeneration;
        asyncDB.getMonthlyEvents(offset, new WhiteNoiseDBAsync.DatabaseResultCallback<HashMap<Integer, List<WNStatsData>>>() {
            @Override
            public void onCompleted(HashMap<Integer, List<WNStatsData>> results) {
                if (generation != loadGeneration) {
                    return;
                }
                if (results == null) {
                    return;
                }

                Set keys = results.keySet();
                Iterator iter = keys.iterator();
                while (iter.hasNext()) {
                    Integer month = (Integer) iter.next();
                    List statMonthSet = results.get(month);
                    // The key is shifted up by one, so key 0 is drawn at x 1, which monthNames
                    // labels "Jan". The marker subtracts the one again before asking for the
                    // month's date.
                    addDataSet(statMonthSet, month.intValue() + 1, false);
                }
            }
        });

    }

    /**
     * Order matters here. State is cleared and the generation raised before any query starts. Axes
     * and the marker are configured for the current graphType, and refreshView updates the title
     * and arrows. updateLegend installs the fresh empty legend list.
     */
    private void reloadChart() {
        if (views == null) {
            return;
        }

        clearChartState();
        // Makes every reply still in flight from an earlier load fail its generation check.
        loadGeneration++;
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

        // Resets any zoom or drag left over from the previous period or mode.
        views.chart.fitScreen();

        // A new marker is made on each reload because its date format is fixed from graphType when
        // it is constructed.
        StatsMarkerView markerView = new StatsMarkerView(getContext());
        views.chart.setMarker(markerView);

        YAxis axis = views.chart.getAxisLeft();
        axis.setEnabled(true);
        axis.setDrawLabels(true);
        axis.setDrawGridLines(true);
        axis.setTextColor(Color.WHITE);
        // Granularity 1 with a minimum of 0 keeps the value labels on whole units starting from
        // zero.
        axis.setGranularity(1f);
        axis.setAxisMinimum(0f);
        axis.setValueFormatter(new TimeValueFormatter(true, false));

        YAxis rightAxis = views.chart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setDrawLabels(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setDrawAxisLine(false);

        DateAxisFormatter axisFormatter = new DateAxisFormatter();
        XAxis xAxis = views.chart.getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisMinimum(0f);
        // The maximum equals the label count: 11 for top sounds, 8 for week (days at 1 to 7) and
        // 13 for year (months at 1 to 12). This leaves the 0 slot and one spare slot at the end.
        xAxis.setAxisMaximum(axisFormatter.getLabelCount());
        xAxis.setLabelCount(axisFormatter.getLabelCount());
        xAxis.setGranularity(1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(axisFormatter);
        // Top-sounds bars are identified through the legend, so their x labels are hidden.
        xAxis.setDrawLabels(graphType > 0);

        Legend legend = views.chart.getLegend();
        legend.setTextColor(Color.WHITE);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setWordWrapEnabled(true);
        legend.setMaxSizePercent(1f);
        legend.setForm(Legend.LegendForm.SQUARE);
        // Only top sounds uses the legend, since the other modes name their bars on the x axis.
        legend.setEnabled(graphType == 0 ? true : false);
    }

    /**
     * Tabs are added in the order 0 top sounds, 1 week, 2 year, which must match the graphType
     * values. The listener is added last, so the calls above do not reach the tab listener methods.
     */
    private void setupTabs() {
        if (views == null) {
            return;
        }

        // Clears tabs left in the shared TabLayout by an earlier view of this fragment.
        views.tabs.removeAllTabs();

        TabLayout.Tab statsTab = views.tabs.newTab();
        statsTab.setText(PanelIds.tabTopSounds);
        views.tabs.addTab(statsTab);
        views.tabs.selectTab(statsTab, true);

        TabLayout.Tab weekTab = views.tabs.newTab();
        weekTab.setText(PanelIds.tabWeek);
        // The second argument selects the tab when graphType already matches, so a retained mode
        // gets its tab back after the view is recreated.
        views.tabs.addTab(weekTab, graphType == 1);

        TabLayout.Tab monthTab = views.tabs.newTab();
        monthTab.setText(PanelIds.tabYear);
        views.tabs.addTab(monthTab, graphType == 2);

        views.tabs.addOnTabSelectedListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
        reloadChart();
        refreshView();
    }

    @Override
    public void onDestroyView() {
        // Hides the host tab bar while views is still set.
        hideTabBar();
        views = null;
        super.onDestroyView();
    }

    /**
     * Converts a chart value to text with Utils, choosing the full or short description by
     * fullFormat. The float is truncated to long first.
     */
    private class TimeValueFormatter extends ValueFormatter {

        boolean includeDate;
        boolean fullFormat;

        TimeValueFormatter(boolean includeDate, boolean fullFormat) {
            super();
            this.includeDate = includeDate;
            this.fullFormat = fullFormat;
        }

        @Override
        public String getFormattedValue(float value) {
            String timeVal;
            if (this.fullFormat) {
                timeVal = Utils.getTimeFullDescription(getContext(), (long) value, includeDate);
            } else {
                timeVal = Utils.getTimeShortDescription(getContext(), (long) value, includeDate, 0, 2);
            }
            return timeVal;
        }
    }

    private class DateAxisFormatter extends ValueFormatter {

        /**
         * Index 0 is empty so that x value 1 maps to the first name and the 0 slot on the axis
         * stays blank.
         */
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
         * Also sets the x-axis maximum in configureAxes. An unknown graphType gives 0.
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
        public String getAxisLabel(float value, AxisBase axis) {
            if (axis instanceof XAxis) {
                if (graphType > 0) {
                    String[] labels = graphType == 1 ? dayNames : monthNames;
                    // The value is truncated, so 2.7 selects index 2. Values outside the array
                    // give an empty label.
                    int index = (int)value;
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
        MenuProvider menuProvider;

        ChartViews(View root) {
            this.root = root;
            // The tab bar belongs to the host and is fetched through getTabLayout, not from this
            // layout.
            this.tabs = getTabLayout();
            this.chart = root.findViewById(BlockIds.statsChart);
            this.titleView = root.findViewById(BlockIds.statsTitle);
            this.prevButton = root.findViewById(BlockIds.statsPrevButton);
            this.nextButton = root.findViewById(BlockIds.statsNextButton);

            this.menuProvider = new MenuProvider() {

                @Override
                public void onPrepareMenu(Menu menu) {
                    MenuProvider.super.onPrepareMenu(menu);
                }

                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    menuInflater.inflate(MenuRes.statsMenu, menu);
                }

                @Override
                public void onMenuClosed(Menu menu) {
                    MenuProvider.super.onMenuClosed(menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    if (menuItem.getItemId() == BlockIds.shareStats) {
                        StatsEngine.shareListeningStats(getActivity());
                        return true;
                    }
                    return false;
                }
            };
        }

    }

    private class StatsMarkerView extends MarkerView {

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

        /**
         * Field initializers run after the MarkerView constructor has inflated the marker layout,
         * so the lookups find their views.
         */
        private final StatsMarkerView.MarkerViews markerViews = new StatsMarkerView.MarkerViews(this);
        /**
         * Fixed when the marker is built: medium date style for week, month and year for the other
         * modes.
         */
        private final DateFormat dateFormat = graphType == 1 ? DateFormat.getDateInstance(DateFormat.MEDIUM) : new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        /**
         * The full time description is used in the popup, unlike the short form on the bars and
         * axis.
         */
        private final ValueFormatter valueFormatter = new TimeValueFormatter(true, true);

        public StatsMarkerView(Context context) {
            super(context, LayoutIds.statsMarker);
        }

        @Override
        public void draw(Canvas canvas, float posX, float posY) {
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
                    // The offset object is changed in place, and refreshContent resets it before
                    // the next draw.
                    getOffset().x += xShift;
                    markerViews.icon.setTranslationX(-xShift);
                } else {
                    positionAbove();
                    markerViews.icon.setTranslationX(0);
                }
            }

            super.draw(canvas, posX, posY);
        }

        private void positionAbove() {
            // Centers the marker horizontally on the touch point and places its bottom edge there.
            setOffset(-(getWidth() / 2f), -getHeight());
        }

        @Override
        public void refreshContent(Entry entry, Highlight highlight) {
            StringBuilder builder = new StringBuilder();
            int xValue = (int) entry.getX();
            float yValue = entry.getY();
            if (graphType == 0) {
                // Lookup name for legend
                List legendEntries = getLegendEntries();
                // Top-sounds bars sit at x = i+1, so subtracting one gives the matching legend
                // index.
                int legendIndex = xValue - 1;
                if (legendIndex >= 0 && legendIndex < legendEntries.size()) {
                    LegendEntry legend = (LegendEntry)legendEntries.get(legendIndex);
                    builder.append(legend.label);
                }
            } else if (graphType == 1) {
                WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
                // In week mode the bar's x is the day key from the query, passed as is.
                Date date = asyncDB.getStartDateWithDay(xValue, offset);
                builder.append(dateFormat.format(date));
            } else if (graphType == 2) {
                WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();
                // Undoes the +1 added in loadMonthlyEvents, giving back the month key used by the
                // query.
                Date date = asyncDB.getStartDateWithMonth(xValue - 1, offset);
                builder.append(dateFormat.format(date));
            }

            if (builder.length() > 0) {
                builder.append("\n");
            }

            // The duration is lowercased to fit after the name or date line.
            builder.append(valueFormatter.getFormattedValue(yValue).toLowerCase());
            markerViews.label.setText(builder.toString());

            super.refreshContent(entry, highlight);

            // Runs after super.refreshContent so each refresh resets the offset before the next draw shifts it
            // again.
            positionAbove();
        }

    }

}
