/*
 * Shows the engine's timer events in a list and turns user actions into scheduling changes.
 * onCreateView builds a TimerListViews holder whose adapter reports switch and menu actions back
 * here. refreshList reloads events from the shared WhiteNoiseEngine on start, whenever the
 * fragment is shown again, and after each change. A tap toggles an event or, on the trailing row,
 * opens the editor for a new timer; a long press or the menu button offers edit and delete.
 * Enabling a playable event may first ask about exact-alarm permission. onDestroyView nulls the
 * holder, and most handlers return early without it.
 */
package com.zenvira.whitenoise.app.timers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;

import java.util.List;

import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;
import app.utils.AppUtils;

public class TimerListFragment extends ListFragment {

    /**
     * Per-view state, created in onCreateView and dropped in onDestroyView: root, list, empty
     * view, adapter and toolbar menu provider.
     */
    class TimerListViews {
        View root;
        TextView emptyView;
        ListView list;
        TimerListAdapter adapter;
        MenuProvider menuProvider;

        TimerListViews(View root) {

            this.root = root;

            this.menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(Menu menu, MenuInflater inflater) {
                    inflater.inflate(MenuRes.timerMenu, menu);
                }

                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    // The toolbar add item opens the editor with no event, which creates a new
                    // timer.
                    if (id == BlockIds.addTimer) {

                        // Add event
                        AppUtils.navigateToScheduledEvent(TimerListFragment.this.getActivity(), null);
                        return true;
                    }

                    return false;
                }
            };

            list = root.findViewById(android.R.id.list);
            emptyView = root.findViewById(android.R.id.empty);

            adapter = new TimerListAdapter(root.getContext());
            adapter.setListener(new TimerListAdapter.OnTimerActionListener() {
                @Override
                public void onEventToggled(Event event, boolean enabled) {
                    TimerListFragment.dispatchToggle(TimerListFragment.this, event, enabled);
                }

                @Override
                public void onEventMenuRequested(Event event) {
                    TimerListFragment.dispatchEventMenu(TimerListFragment.this, event);
                }
            });

        }


    }
    private TimerListViews views;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutIds.timerList, container, false);

        views = new TimerListViews(view);
        // The ListFragment's own list gets the adapter; the layout provides the standard list and
        // empty ids it looks up.
        this.setListAdapter(views.adapter);

        return views.root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A hidden fragment can miss changes, so the list is reloaded whenever it becomes visible.
        if (!hidden) {
            refreshList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AppUtils.showAdBanner(this.getActivity());
        refreshList();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        CoreActivity activity = (CoreActivity)getActivity();
        if (activity != null) {
            // The toolbar menu is tied to the view lifecycle and shown only while the fragment is
            // resumed.
            activity.addMenuProvider(views.menuProvider, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        views.list.setOnItemClickListener((parent, view, pos, id) -> TimerListFragment.dispatchItemClick(TimerListFragment.this, parent, view, pos, id));
        // The long-click handler decides whether the context menu opens, because returning true
        // consumes the press.
        views.list.setOnItemLongClickListener((parent, view, pos, id) -> TimerListFragment.dispatchItemLongClick(TimerListFragment.this, parent, view, pos, id));

        registerForContextMenu(views.list);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(this.getString(PanelIds.timerOptions));
        // Item ids 0 and 1 are what onContextItemSelected switches on.
        menu.add(0, 0, 0, this.getString(PanelIds.edit));
        menu.add(0, 1, 0, this.getString(PanelIds.delete));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A menu chosen after the fragment or its view is gone does nothing.
        if (!this.isAdded()) {
            return false;
        } else if (views == null) {
            return false;
        } else {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The long-click handler consumes presses on the add row and on snooze rows, so only
            // ordinary events reach this point.
            Object menuItem = this.views.adapter.getItem(info.position);
            Event event = (Event) menuItem;

            switch (item.getItemId()) {
                case 0:
                    this.openScheduledEvent(event);
                    return true;
                case 1:
                    this.deleteEvent(event);
                    return true;
            }

            return false;
        }
    }

    private void openScheduledEvent(Event event) {
        if (views == null) {
            return;
        }

        // Snooze events have no editor.
        if (!event.isSnoozeEvent()) {
            AppUtils.navigateToScheduledEvent(getActivity(), event);
        }
    }

    private void deleteEvent(final Event event) {
        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        // The event is unscheduled before it leaves the engine, then the list reloads to drop its
        // row.
        engine.unscheduleEvent(event);
        engine.removeEvent(event);
        this.refreshList();
    }

    private void showEventMenu(final Event event) {
        if (views == null) {
            return;
        }

        // Snooze events get a list with one entry; onEventMenuChoice maps its index.
        CharSequence[] items = event.isSnoozeEvent() ? new CharSequence[]{getString(PanelIds.delete)} : new CharSequence[]{getString(PanelIds.edit), getString(PanelIds.delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(PanelIds.timerOptions));
        builder.setItems(items, (dialog, item) -> TimerListFragment.dispatchEventMenuChoice(TimerListFragment.this, event, dialog, item));

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setEventEnabled(final Event event, final boolean enabled) {
        if (views == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        if (enabled) {

            // Warn the user when exact alarms can't be scheduled
            boolean needWarn = event.isPlayable();
            // Only playable events trigger the permission check, and a stored choice to ignore it
            // skips the dialog.
            if (needWarn) {
                PreferenceStore prefs = PreferenceStore.defaultStore(getActivity());
                boolean ignorePermission = prefs.getBool("permission_alarms_ignore", false);
                EventScheduler scheduler = engine.getEventScheduler();
                if (!scheduler.canScheduleExactAlarms() && !ignorePermission) {
                    // The dialog offers three outcomes: request the permission, enable and never
                    // ask again, or enable just this once.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(PanelIds.alarmPermissionTitle)
                            .setMessage(PanelIds.alarmPermissionMessage)
                            .setPositiveButton(PanelIds.grantPermission, (dialog, which) -> TimerListFragment.dispatchExactAlarmRequest(scheduler, dialog, which))
                            .setNeutralButton(PanelIds.ignore, (dialog, which) -> TimerListFragment.dispatchIgnorePermission(TimerListFragment.this, prefs, event, engine, dialog, which))
                            .setNegativeButton(PanelIds.continueAnyway, (dialog, which) -> TimerListFragment.dispatchEnableConfirmed(TimerListFragment.this, event, engine, dialog, which))
                            .create()
                            .show();
                    // While the dialog is open the event stays off. The adapter's switch had
                    // already turned it on, so this resets it and refreshList redraws the switch
                    // unchecked. The early return also skips the database save below; the enabling
                    // buttons persist through saveTimers instead.
                    event.setAddToScheduler(false);
                    this.refreshList();
                    return;
                }
            }


            event.setAddToScheduler(true);
            engine.scheduleEvent(event);
            Log.d("TimerListFragment", "Timer enabled: " + event.getDescription());
            this.refreshList();
        } else {
            event.setAddToScheduler(false);
            engine.unscheduleEvent(event);

            // Disabling a snooze event removes it from the engine entirely.
            if (event.isSnoozeEvent()) {
                engine.removeEvent(event);
            }

            Log.d("TimerListFragment", "Timer disabled: " + event.getDescription());
            this.refreshList();
        }

        // Snooze events are not stored; every other event is converted and written asynchronously,
        // and the callback only logs.
        if (!event.isSnoozeEvent()) {
            WNTimerData timer = DBUtils.convertTimer(event);
            WhiteNoiseDBAsync.sharedInstance().putTimer(timer, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                @Override
                public void onCompleted(Long result) {
                    Log.d("TimerListFragment", "Saved timer to database: " + event.getDescription());
                }
            });
        }
    }

    private void onItemClick(AdapterView parent, View view, int pos, long id) {
        TimerListAdapter adapter = (TimerListAdapter) parent.getAdapter();
        // Positions at or past the event count are the add row, which opens the editor for a new
        // timer.
        if (pos >= adapter.getEventCount()) {

            AppUtils.navigateToScheduledEvent(getActivity(), null);
        } else {

            Event event = (Event) parent.getItemAtPosition(pos);
            // A tap flips the enabled state through the same path the switch uses.
            setEventEnabled(event, !event.shouldAddToScheduler());
        }
    }

    private boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
        TimerListAdapter adapter = (TimerListAdapter) parent.getAdapter();
        List events = WhiteNoiseEngine.sharedInstance(this.getActivity()).getTimerEvents();
        // getItem is null for the add row; the press is logged with both counts and consumed, so
        // no context menu opens.
        Object obj = adapter.getItem(pos);
        if (obj == null) {
            Log.d("TimerListFragment", "Error retrieving event at position: " + pos + " Adapter count: " + adapter.getCount() + " Engine count: " + events.size());
            return true;
        }

        Event event = (Event) obj;
        // Returning false for ordinary events lets the registered context menu open, while snooze
        // events consume the press.
        return event.isSnoozeEvent();
    }

    private void onEventMenuChoice(final Event event, DialogInterface dialog, int which) {
        // Index 0 opens the editor and 1 deletes, matching the two-entry list of non-snooze
        // events. The single Delete entry of snooze events is shifted to 1.
        switch (event.isSnoozeEvent() ? which + 1 : which) {

            case 0:
                this.openScheduledEvent(event);
                break;
            case 1:
                this.deleteEvent(event);
                break;
        }
    }

    private static void requestExactAlarms(EventScheduler scheduler, DialogInterface dialog, int which) {
        // The event stays disabled here; nothing in this path turns it on after the request.
        scheduler.requestScheduleExactAlarms();
    }

    private void ignorePermissionAndEnable(PreferenceStore prefs, Event event, WhiteNoiseEngine engine, DialogInterface dialog, int which) {
        // The stored flag makes later enables skip the permission dialog.
        prefs.putBool("permission_alarms_ignore", true);
        event.setAddToScheduler(true);
        engine.scheduleEvent(event);
        // saveTimers persists the change, since setEventEnabled returned before its own save.
        engine.saveTimers(null);
        this.refreshList();
    }

    private void enableAfterPermission(Event event, WhiteNoiseEngine engine, DialogInterface dialog, int which) {
        event.setAddToScheduler(true);
        engine.scheduleEvent(event);
        engine.saveTimers(null);
        this.refreshList();
        Log.d("TimerListFragment", "Timer enabled: " + event.getDescription());
    }

    public void refreshList() {
        // This can run after onDestroyView, when there is no list to update.
        if (views == null) {
            return;
        }

        List events = WhiteNoiseEngine.sharedInstance(getActivity()).getTimerEvents();
        views.adapter.setEvents(events);
    }

    @Override
    public void onDestroyView() {
        if (views != null) {
            this.unregisterForContextMenu(views.list);
            // With views null, later dialog callbacks and refreshes that check it return without
            // doing anything.
            views = null;
        }

        super.onDestroyView();
    }

    /**
     * These static forwarders let lambdas and listener objects reach the private handlers; each
     * one just passes its arguments through.
     */
    static void dispatchEventMenu(TimerListFragment f, Event event) {
        f.showEventMenu(event);
    }

    static void dispatchToggle(TimerListFragment f, Event event, boolean enabled) {
        f.setEventEnabled(event, enabled);
    }

    public static void dispatchEventMenuChoice(TimerListFragment f, Event event, DialogInterface dialog, int which) {
        f.onEventMenuChoice(event, dialog, which);
    }

    public static void dispatchExactAlarmRequest(EventScheduler scheduler, DialogInterface dialog, int which) {
        requestExactAlarms(scheduler, dialog, which);
    }

    public static void dispatchIgnorePermission(TimerListFragment f, PreferenceStore prefs, Event event, WhiteNoiseEngine engine, DialogInterface dialog, int which) {
        f.ignorePermissionAndEnable(prefs, event, engine, dialog, which);
    }

    public static void dispatchEnableConfirmed(TimerListFragment f, Event event, WhiteNoiseEngine engine, DialogInterface dialog, int which) {
        f.enableAfterPermission(event, engine, dialog, which);
    }

    public static void dispatchItemClick(TimerListFragment f, AdapterView parent, View view, int pos, long id) {
        f.onItemClick(parent, view, pos, id);
    }

    public static boolean dispatchItemLongClick(TimerListFragment f, AdapterView parent, View view, int pos, long id) {
        return f.onItemLongClick(parent, view, pos, id);
    }
}
