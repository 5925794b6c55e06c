/*
 * Drives the timer list and editor through the UI. It opens and leaves the add row, creates a
 * countdown and a clock alarm, switches both off and the alarm back on, edits one default timer
 * and deletes another. It then destroys the engine and launches again to check what was restored.
 * Every creation or edit ends in save, which compares the engine's timers before and after and
 * requires exactly one new event with one database row. Rows are found by label or by the event
 * they show, with the list laid out tall enough for every row to have a view.
 */
package com.zenvira.whitenoise.app.timers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.res.BlockIds;

@RunWith(RobolectricTestRunner.class)
public class TimerListTest {

    @Test
    public void timersAreCreatedListedToggledEditedDeletedAndKeptOverARestart() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        main.findViewById(BlockIds.toolbarSlot4Group).performClick();
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof TimerListFragment);
        List<Event> defaults = engine.getTimerEvents();

        // The last row opens the editor for a new timer; a long press on it brings no menu.
        int add = list(main).getCount() - 1;
        // The add row's index is the count minus one, passed as both position and id.
        list(main).performItemClick(null, add, add);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof TimerEditFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof TimerListFragment);
        ListView rows = list(main);
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, null, add, add));

        // A 20 minute countdown that stops the sound, as the editor starts it.
        Event countdown = create(main, engine, () -> choose(main, R.string.timer_type, 1));
        // 1200 is the countdown in seconds: 20 minutes × 60.
        assertEquals(1200, countdown.getCountdown());
        assertTrue(engine.isEventScheduled(countdown));

        // A clock alarm at 7:15 that plays the first alarm sound.
        Event alarm = create(main, engine, () -> {
            choose(main, R.string.timer_event, 2);
            row(main, "ALARM");
            // Item 0 of this dialog opens a second list dialog; the wait compares against the kept
            // reference, so the click and the positive button reach the new dialog.
            AlertDialog sources = latest();
            shadowOf(sources).clickOnItem(0);
            AppRun.idleUntil(() -> latest() != sources);
            shadowOf(latest()).clickOnItem(0);
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            row(main, main.getString(R.string.timer_time));
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // updateTime sets 7:15 on the picker, and its positive button confirms it.
            picker.updateTime(7, 15);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        assertEquals(7, alarm.getHour());
        assertEquals(15, alarm.getMinute());
        assertTrue(alarm.isPlayable());
        assertTrue(engine.isEventScheduled(alarm));
        // The list ends with the add-timer row.
        assertEquals(defaults.size() + 3, list(main).getCount());

        // Switched off in the list; the alarm off, and on again past the exact-alarm permission dialog.
        toggle(main, countdown);
        assertFalse(engine.isEventScheduled(countdown));
        toggle(main, alarm);
        // toggle has just switched the alarm off; this click turns it on and raises the permission
        // dialog, and declining it still leaves the switch on and the alarm scheduled.
        switchOf(main, alarm).performClick();
        AppRun.idleFor(500);
        assertEquals(main.getString(R.string.alarmPermissionTitle), shadowOf(latest()).getTitle().toString());
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idleFor(500);
        assertTrue(switchOf(main, alarm).isChecked());
        assertTrue(engine.isEventScheduled(alarm));

        // Edited: the default clock alarm moves to 6:30.
        Event wakeUp = defaults.stream().filter(e -> e.getCountdown() <= 0).findFirst().get();
        menu(main, wakeUp, 0);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof TimerEditFragment);
        row(main, main.getString(R.string.timer_time));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The edit shows up as one new event in save's diff, and the old wakeUp is gone, so an
        // edit replaces the event instead of changing it in place.
        Event edited = save(main, engine);
        assertEquals(6, edited.getHour());
        assertEquals(30, edited.getMinute());
        assertTrue(engine.isEventScheduled(edited));
        assertFalse(engine.getTimerEvents().contains(wakeUp));

        // Another default timer deleted.
        Event deleted = defaults.stream().filter(e -> e.getCountdown() > 0).findFirst().get();
        // Menu item 1 deletes the timer, which takes the count to defaults + 2: one default gone,
        // two created, plus the add row.
        menu(main, deleted, 1);
        AppRun.idleUntil(() -> !engine.getTimerEvents().contains(deleted));
        assertEquals(defaults.size() + 2, list(main).getCount());
        assertEquals(0, WhiteNoiseDB.sharedInstance().getTimers(deleted.getUid()).size());

        // After a restart the engine reads them back from the database.
        AppRun.idleFor(1000);
        // destroy() ends the first engine, and the check that sharedInstance returns another
        // object shows the new launch built a fresh one.
        engine.destroy();
        FragmentActivity again = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine restarted = WhiteNoiseEngine.sharedInstance(again);
        assertTrue(restarted != engine);
        AppRun.idleUntil(restarted::isInitialized);
        List<Event> timers = restarted.getTimerEvents();
        // defaults + 1: one default deleted and two created, with the edit having replaced its
        // original.
        assertEquals(defaults.size() + 1, timers.size());
        assertFalse(timers.contains(deleted));
        // indexOf matches by Event.equals; an event missing after the restart gives -1, and get
        // throws.
        Event keptCountdown = timers.get(timers.indexOf(countdown));
        // The countdown that was switched off comes back off and unscheduled, while the re-enabled
        // alarm is scheduled.
        assertFalse(keptCountdown.shouldAddToScheduler());
        assertFalse(restarted.isEventScheduled(keptCountdown));
        assertTrue(restarted.isEventScheduled(timers.get(timers.indexOf(alarm))));
        Event keptEdit = timers.get(timers.indexOf(edited));
        assertEquals(6, keptEdit.getHour());
        assertTrue(restarted.isEventScheduled(keptEdit));
        again.findViewById(BlockIds.toolbarSlot4Group).performClick();
        AppRun.idleUntil(() -> StartApp.shown(again) instanceof TimerListFragment);
        assertEquals(defaults.size() + 2, list(again).getCount());
    }

    /** Adds a timer through the list's menu and the editor, and returns the event it saved. */
    private static Event create(FragmentActivity main, WhiteNoiseEngine engine, Runnable edit) {
        // The addTimer item goes straight to onMenuItemSelected as a RoboMenuItem, without
        // clicking a toolbar view.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(BlockIds.addTimer));
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof TimerEditFragment);
        AppRun.idleFor(500);
        edit.run();
        return save(main, engine);
    }

    private static Event save(FragmentActivity main, WhiteNoiseEngine engine) {
        List<Event> before = engine.getTimerEvents();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_save));
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof TimerListFragment);
        AppRun.idleFor(500);
        // Removing the earlier snapshot from a copy leaves only the events that are new by equals.
        List<Event> added = new ArrayList<>(engine.getTimerEvents());
        added.removeAll(before);
        assertEquals(1, added.size());
        Event event = added.get(0);
        assertEquals(1, WhiteNoiseDB.sharedInstance().getTimers(event.getUid()).size());
        return event;
    }

    /** Clicks the editor row with the given label, then the item of the dialog it opens. */
    private static void choose(FragmentActivity main, int label, int item) {
        // The dialog shown before the click is kept so the wait can tell when the row has opened a
        // new one.
        AlertDialog before = latest();
        row(main, main.getString(label));
        AppRun.idleUntil(() -> latest() != before);
        shadowOf(latest()).clickOnItem(item);
        AppRun.idleFor(200);
    }

    private static void row(FragmentActivity main, String label) {
        ListView rows = list(main);
        for (int i = 0; i < rows.getCount(); i++) {
            // Labels compare ignoring case, so "ALARM" matches however the editor capitalises it;
            // the cast assumes the adapter holds strings.
            if (label.equalsIgnoreCase((String) rows.getItemAtPosition(i))) {
                rows.performItemClick(null, i, i);
                AppRun.idleFor(500);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ListView list(FragmentActivity main) {
        return main.findViewById(android.R.id.list);
    }

    /** The list row of the event, the list laid out tall enough to hold every row. */
    private static View item(FragmentActivity main, Event event) {
        ListView rows = list(main);
        // An EXACTLY 480 × 4000 pixel layout gives every row a child view; getChildAt takes child
        // indexes, so the adapter position is offset by the first visible one.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        for (int i = 0; i < rows.getCount(); i++) {
            if (event.equals(rows.getItemAtPosition(i))) {
                return rows.getChildAt(i - rows.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("not listed: " + event.getName());
    }

    private static SwitchCompat switchOf(FragmentActivity main, Event event) {
        return item(main, event).findViewById(BlockIds.timerSwitch);
    }

    private static void toggle(FragmentActivity main, Event event) {
        // The state is read first and must be flipped after the click and a 500 ms idle.
        boolean on = switchOf(main, event).isChecked();
        switchOf(main, event).performClick();
        AppRun.idleFor(500);
        assertEquals(!on, switchOf(main, event).isChecked());
    }

    private static void menu(FragmentActivity main, Event event, int choice) {
        item(main, event).findViewById(BlockIds.timerMenuButton).performClick();
        shadowOf(latest()).clickOnItem(choice);
        AppRun.idleFor(500);
    }
}
