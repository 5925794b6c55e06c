/*
 * Lists the engine's timer events and lets the user enable or disable, edit or remove each one
 * from a context menu or an options dialog. A new timer can be added from the options menu.
 * refreshList creates the EventListAdapter once and reloads the engine's timer events on every
 * call. It runs on resume, when the fragment is shown again, and after each toggle or delete.
 * Toggling flips the event's scheduler flag and schedules or unschedules it, while deleting
 * unschedules and then removes. Snooze events cannot be edited, and they are removed outright when
 * disabled.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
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

import lib.core.common.widgets.EventListAdapter;
import lib.core.app.res.Ids;
import lib.core.app.res.Layouts;
import lib.core.app.res.Menus;
import lib.core.app.res.Strings;

import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/**
 * Timer list manager fragment.
 */
public class TimerListFragment extends androidx.fragment.app.ListFragment
{
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // A fragment that is not attached cannot resolve list rows, so the menu selection is left
        // unhandled.
        if (!isAdded())
        {
            return false;
        }

        ListView list = getListView();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        EventListAdapter adapter = ((EventListAdapter) list.getAdapter());
        Event event = (Event) adapter.getItem(info.position);

        // These ids must match the ones onCreateContextMenu uses when it adds the items.
        final int contextAdd = 0;
        final int contextEdit = 1;
        final int contextRemove = 2;

        switch (item.getItemId())
        {
            case contextAdd:
                toggleScheduled(event);
                return true;
            case contextEdit:
                openEditor(event);
                return true;
            case contextRemove:
                deleteTimer(event);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        EventListAdapter adapter = ((EventListAdapter) getListView().getAdapter());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Event event = (Event) adapter.getItem(info.position);

        final int contextAdd = 0;
        final int contextEdit = 1;
        final int contextRemove = 2;

        // The first item shows the opposite of the current state, so an enabled timer offers
        // "disable".
        if (event.shouldAddToScheduler())
        {
            menu.add(0, contextAdd, 0, getString(Strings.disable));
        }
        else
        {
            menu.add(0, contextAdd, 0, getString(Strings.enable));
        }

        // The edit item is offered even for snooze events; openEditor then ignores the selection.
        menu.add(0, contextEdit, 0, getString(Strings.edit));
        menu.add(0, contextRemove, 0, getString(Strings.remove));

        menu.setHeaderTitle(getString(Strings.options));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(Menus.timer, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View resultView = inflater.inflate(Layouts.timer_list, container, false);
        return resultView;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // Showing a hidden fragment does not call onResume, so the list is refreshed here instead.
        if(!hidden)
        {
            refreshList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == Ids.Menu_Add)
        {
            // A null event is passed here, unlike openEditor, which always passes an existing one.
            TimerEditor.open(getActivity(), null);
            return true;
        }

        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshList();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        ListView list = getListView();
        list.setOnItemClickListener(new TimerItemClickListener(this));
        list.setOnItemLongClickListener(new TimerItemLongClickListener(this));

        // Long presses on rows get the context menu built in onCreateContextMenu.
        registerForContextMenu(list);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    //-----------------------------------------------------------------------
    // Member Methods
    //-----------------------------------------------------------------------

    private void openEditor(Event event)
    {
        if (event.isSnoozeEvent())
        {
            // Can't edit a snooze event, ignore click;
            return;
        }

        TimerEditor.open(getActivity(), event);
    }

    final void showOptionsDialog(Event event)
    {
        String sAdd = getString(event.shouldAddToScheduler() ? Strings.disable : Strings.enable);
        CharSequence[] items = new CharSequence[]{
                sAdd,
                getString(Strings.edit),
                getString(Strings.remove)
        };

        // Snooze events get two items and no edit, so the second item means remove for them and
        // edit for others.
        if (event.isSnoozeEvent())
        {
            items = new CharSequence[]{
                    sAdd,
                    getString(Strings.remove)
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(Strings.options));
        builder.setItems(items, new TimerOptionsListener(this, event));
        AlertDialog alert = builder.create();
        alert.show();
    }

    final void toggleScheduled(Event event)
    {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        // For example, an enabled timer gives false, so it is unscheduled and, if it is a snooze,
        // deleted.
        boolean newValue = !event.shouldAddToScheduler();
        event.setAddToScheduler(newValue);

        if (newValue)
        {
            // Add the event to the scheduler, its now enabled.
            engine.scheduleEvent(event);
        }
        else
        {
            // Remove the event from the scheduler, its now disabled

            engine.unscheduleEvent(event);

            if (event.isSnoozeEvent())
            {
                // Snoozes are removed when disabled
                engine.removeEvent(event);
            }
        }

        // The list is reloaded from the engine so the row shows the new state.
        refreshList();
    }

    public void refreshList()
    {
        // getListView throws while there is no content view, so calls before onCreateView or after
        // the view is destroyed return here.
        if (getView() == null)
        {
            return;
        }

        ListView list = getListView();

        // The adapter and its listener are created once, on the first refresh; later calls only
        // replace its data.
        if (list.getAdapter() == null)
        {
            EventListAdapter adapter = new EventListAdapter(getActivity());

            adapter.a(new TimerAdapterListener(this));

            list.setAdapter(adapter);
        }

        EventListAdapter adapter = ((EventListAdapter) list.getAdapter());
        adapter.a(WhiteNoiseEngine.sharedInstance(getActivity()).getTimerEvents());
    }

    final void deleteTimer(Event event)
    {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        // Remove event from scheduler
        engine.unscheduleEvent(event);
        // Actually remove the event
        engine.removeEvent(event);

        // Reloads the list so the removed timer disappears at once.
        refreshList();
    }
}
