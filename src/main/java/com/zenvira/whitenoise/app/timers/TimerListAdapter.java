/*
 * Supplies a ListView with timer events followed by one extra row that invites the user to add a
 * timer. setEvents replaces and sorts the events. getView either builds the add row or fills a
 * reusable timer row with the time, name, an exact-alarm warning, an enable switch and a menu
 * button. Switch and menu actions go through the static dispatch methods to the private notify
 * methods, which call the single OnTimerActionListener if one is set.
 */
package com.zenvira.whitenoise.app.timers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;
import com.zenvira.whitenoise.library.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.PanelIds;

public class TimerListAdapter extends BaseAdapter {

    /**
     * Receives row actions; the event passed is the one bound when the row was last drawn.
     */
    public interface OnTimerActionListener {
        void onEventToggled(Event event, boolean enabled);

        void onEventMenuRequested(Event event);
    }

    private final Context context;
    private final ArrayList events;
    private OnTimerActionListener listener;

    public TimerListAdapter(Context context) {
        this.context = context;
        this.events = new ArrayList();
    }

    public int getEventCount() {
        return events.size();
    }

    public void setListener(OnTimerActionListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given list and sorts it by natural order, so its elements must be Comparable; a
     * null list throws from addAll.
     */
    public void setEvents(List newEvents) {
        events.clear();
        events.addAll(newEvents);
        Collections.sort(events);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One more than the number of events, for the trailing add row.
        return events.size() + 1;
    }

    @Override
    public Object getItem(int pos) {
        // The add row past the events has no item.
        return pos < events.size() ? events.get(pos) : null;
    }

    @Override
    public long getItemId(int pos) {
        // Ids are positions, so an event's id changes whenever sorting moves it.
        return (long) pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= events.size()) {
            // The add row is built fresh on each call, 100 pixels tall with text size 20 sp, and
            // its convertView is never reused.
            TextView addButton = new TextView(context);
            addButton.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            addButton.setText(context.getString(PanelIds.addTimerText));
            addButton.setTextSize(20);
            addButton.setGravity(Gravity.CENTER);
            return addButton;
        } else {
            View view = convertView;
            // A recycled add-row TextView lacks the timer layout, so it is replaced by a newly
            // inflated row.
            if (convertView == null || convertView instanceof TextView) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(LayoutIds.timerItem, parent, false);
            }

            Event event = (Event) events.get(position);

            TextView timeText = view.findViewById(BlockIds.timerTime);
            // A positive countdown shows its remaining-time string; otherwise the event's time
            // description is shown.
            if (event.getCountdown() > 0) {
                timeText.setText(event.getCountdownTimeString());
            } else {
                timeText.setText(event.getTimeDescription());
            }

            TextView nameText = view.findViewById(BlockIds.timerName);
            nameText.setText(Localization.name(event));

            TextView warningText = view.findViewById(BlockIds.timerWarning);
            EventScheduler scheduler = WhiteNoiseEngine.sharedInstance(context).getEventScheduler();
            // Warns only for enabled, playable events when exact alarms can't be scheduled; the
            // else branch clears the text so a recycled row drops an old warning.
            if (event.shouldAddToScheduler() && event.isPlayable() && !scheduler.canScheduleExactAlarms()) {
                warningText.setText(PanelIds.exactAlarmWarning);
                warningText.setVisibility(View.VISIBLE);
            } else {
                warningText.setText("");
                warningText.setVisibility(View.GONE);
            }

            SwitchCompat toggle = view.findViewById(BlockIds.timerSwitch);
            // Clearing the listener first stops setChecked on a recycled row from firing the
            // listener of the event the row showed before.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked(event.shouldAddToScheduler());
            toggle.setOnCheckedChangeListener((button, checked) -> {
                dispatchToggle(this, event, button, checked);
            });

            View divider = view.findViewById(BlockIds.timerDivider);
            ImageButton menuButton = view.findViewById(BlockIds.timerMenuButton);
            if (!event.isSnoozeEvent()) {
                divider.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);
                // A focusable button inside a ListView row stops the row from getting item clicks,
                // so focus is turned off.
                menuButton.setFocusable(false);
                menuButton.setOnClickListener(v -> {
                    dispatchMenuClick(this, event, v);
                });
            } else {
                // Snooze events get no menu; INVISIBLE rather than GONE keeps the space of the
                // divider and button in the row layout.
                divider.setVisibility(View.INVISIBLE);
                menuButton.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    private void notifyToggled(Event event, CompoundButton button, boolean enabled) {
        // The event is updated before the listener runs, so the listener sees the new state.
        event.setAddToScheduler(enabled);
        if (this.listener != null) {
            this.listener.onEventToggled(event, enabled);
        }
    }

    private void notifyMenuClicked(Event event, View view) {
        if (this.listener != null) {
            this.listener.onEventMenuRequested(event);
        }
    }

    public static void dispatchMenuClick(TimerListAdapter adapter, Event event, View view) {
        adapter.notifyMenuClicked(event, view);
    }

    public static void dispatchToggle(TimerListAdapter adapter, Event event, CompoundButton button, boolean enabled) {
        adapter.notifyToggled(event, button, enabled);
    }

}
