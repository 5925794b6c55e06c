/*
 * Plays two sounds from the main screen: one for half a minute of real stats time, and one
 * credited with fifteen minutes through a private field. It then follows the recorded stats
 * through the rating dialog, the chart's day, week and month tabs, the share menu and the sleep
 * log. The helpers read results back: event finds a stored stats row by name, minutesAt reads a
 * bar by x, name reads a log row, and sharedText unwraps the next share chooser. All steps use the
 * one engine and database of the launched app, so each step sees the totals of the steps before
 * it.
 */
package com.zenvira.whitenoise.app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.stats.StatRatingDialog;
import com.zenvira.whitenoise.library.stats.StatsEngine;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.res.BlockIds;
import common.app.res.values.IdResources;

@RunWith(RobolectricTestRunner.class)
public class StatsScreenTest {

    @Test
    public void twoPlaysShowInStatsTabsSleepLogSharesAndLongPlayIsRated() throws Exception {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        StatsEngine stats = engine.getStatsEngine();

        // Two 15 s ticks of the stats timer (real time) round to one recorded minute.
        main.findViewById(BlockIds.playPauseButton).performClick();
        AppRun.idleUntil(engine::isPlaying);
        String first = engine.getPlayingScene().name;
        AppRun.idleUntil(() -> stats.getRunningTimeSeconds() >= 15);
        AppRun.idleUntil(() -> stats.getRunningTimeSeconds() >= 30);

        // The next sound is a long play: its 15 minutes are put on the running time, not waited for.
        main.findViewById(BlockIds.nextButton).performClick();
        // Playback is not stopped between sounds; the wait ends once the playing scene's name
        // differs from the first.
        AppRun.idleUntil(() -> !first.equals(engine.getPlayingScene().name));
        String second = engine.getPlayingScene().name;
        Field running = StatsEngine.class.getDeclaredField("_runningTime");
        running.setAccessible(true);
        // 15 minutes is 900,000 ms written straight into _runningTime, so the pause below records
        // that length without waiting for it.
        running.setLong(stats, TimeUnit.MINUTES.toMillis(15));
        main.findViewById(BlockIds.playPauseButton).performClick();
        AppRun.idleUntil(() -> !engine.isPlaying());

        // The message naming the second sound shows that the long play is the one rated, not the
        // 30 second one.
        AppRun.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(StatRatingDialog.TAG) != null);
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(StatRatingDialog.TAG)).requireView();
        assertTrue(((TextView) dialog.findViewById(R.id.messageLabel)).getText().toString().contains(second));
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        dialog.findViewById(R.id.rateButton).performClick();
        AppRun.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(StatRatingDialog.TAG) == null);
        assertEquals(4, event(second).rating);
        assertEquals(1, event(first).minutes);

        ViewGroup drawer = main.findViewById(BlockIds.navigationList);
        // The child clicked is at the index of "STATS" in R.array.drawerTypes, so drawer rows must
        // follow that array's order; a missing entry gives -1 and a null child.
        drawer.getChildAt(Arrays.asList(main.getResources().getStringArray(R.array.drawerTypes)).indexOf("STATS")).performClick();
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof StatsFragment);
        BarChart chart = StartApp.shown(main).requireView().findViewById(BlockIds.statsChart);
        AppRun.idleUntil(() -> chart.getData() != null && chart.getData().getEntryCount() == 2);
        // The day view has one bar per sound, longest first: 15 minutes at x 1 for the second
        // sound, then 1 at x 2, matching the legend order below.
        assertEquals(15f, minutesAt(chart, 1), 0f);
        assertEquals(1f, minutesAt(chart, 2), 0f);
        LegendEntry[] legend = chart.getLegend().getEntries();
        assertEquals(second, legend[0].label);
        assertEquals(first, legend[1].label);

        TabLayout tabs = main.findViewById(IdResources.tabLayout);
        Calendar now = Calendar.getInstance();
        tabs.getTabAt(1).select();
        AppRun.idleUntil(() -> chart.getData() != null && chart.getData().getEntryCount() == 7);
        // Week bars are keyed by Calendar.DAY_OF_WEEK, 1 to 7, and today's bar sums both plays: 15
        // + 1 = 16 minutes.
        assertEquals(16f, minutesAt(chart, now.get(Calendar.DAY_OF_WEEK)), 0f);
        tabs.getTabAt(2).select();
        AppRun.idleUntil(() -> chart.getData() != null && chart.getData().getEntryCount() == 12);
        // Calendar.MONTH counts from 0, so month index 2 sits at x 3 of the 12 bars.
        assertEquals(16f, minutesAt(chart, now.get(Calendar.MONTH) + 1), 0f);

        shadowOf(main).clickMenuItem(R.id.shareStats);
        assertTrue(sharedText(main).startsWith(String.format(main.getString(R.string.share_stats_message_with_time), "16m")));

        // Nothing in the app navigates to the sleep log yet; its graph destination is used.
        NavHelper.navigateTo(NavHelper.findNavController(main, BlockIds.navHost), R.id.sleepLogDestination, null, null);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof SleepLogFragment);
        RecyclerView log = StartApp.shown(main).requireView().findViewById(BlockIds.sleepLogList);
        // The two plays sit at positions 1 and 2 in play order; the wait also needs position 2
        // bound to a view holder, because its share button is clicked below.
        AppRun.idleUntil(() -> log.getAdapter().getItemCount() == 3 && log.findViewHolderForAdapterPosition(2) != null);
        assertEquals(first, name(log, 1));
        assertEquals(second, name(log, 2));
        log.findViewHolderForAdapterPosition(2).itemView.findViewById(BlockIds.statsShare).performClick();
        assertTrue(sharedText(main).startsWith("I listened to " + second + " on "));
    }

    /**
     * Returns the first stored stats event whose name equals this one exactly, and fails the test
     * when none matches.
     */
    private static WNStatsData event(String name) {
        for (WNStatsData stat : WhiteNoiseDB.sharedInstance().getEventsByWhere("", 0)) {
            if (name.equals(stat.name)) {
                return stat;
            }
        }
        throw new AssertionError("no event for " + name);
    }

    /**
     * Looks the bar up by its x value, not by its position, so entry order does not matter; only
     * the first data set is read.
     */
    private static float minutesAt(BarChart chart, int x) {
        BarDataSet set = chart.getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getX() == x) {
                return set.getEntryForIndex(i).getY();
            }
        }
        throw new AssertionError("no bar at " + x);
    }

    private static String name(RecyclerView log, int position) {
        return ((TextView) log.findViewHolderForAdapterPosition(position).itemView.findViewById(BlockIds.statsName)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reads the share started
     * since the last one; the text comes from the chooser's wrapped EXTRA_INTENT.
     */
    private static String sharedText(FragmentActivity main) {
        AppRun.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
