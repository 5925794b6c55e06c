/*
 * Shows a list of logged events, loaded once from the shared async database when the view is
 * created, and swaps between that list and a status message. onCreateView builds a SleepLogViews
 * holder with the RecyclerView, the message text, the adapter and a menu provider. onViewCreated
 * registers the menu for the view's lifecycle and then calls loadEvents. loadEvents uses the
 * loading flag to ignore overlapping requests and shows the loading text. When the query
 * completes, the fragment either shows the no-events message or reveals the list and hands the
 * results to the adapter. The views holder exists only between onCreateView and onDestroyView, and
 * the helper methods return early while it is null.
 */
package com.zenvira.whitenoise.app.stats;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;
import app.utils.AppUtils;

import com.zenvira.whitenoise.app.home.WhiteNoiseFragment;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;

import settings.SettingsStore;

import java.util.List;

public class SleepLogFragment extends WhiteNoiseFragment {

    /**
     * True from the start of a query until its callback runs. While set, loadEvents returns at
     * once and updateEmptyMessage shows the loading text instead of the no-events text.
     */
    private boolean loading = false;
    /**
     * Non-null only between onCreateView and onDestroyView, so any code that runs later, such as a
     * database callback, must check it.
     */
    private SleepLogViews views;

    public class SleepLogViews {
        View root;
        RecyclerView list;
        TextView emptyText;
        StatsAdapter adapter;
        MenuProvider menuProvider;

        SleepLogViews(View root) {
            this.root = root;

            Context context = root.getContext();
            list = root.findViewById(BlockIds.sleepLogList);
            list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

            emptyText = root.findViewById(BlockIds.sleepLogEmptyText);
            adapter = new StatsAdapter(context);
            // Stable ids must be set before setAdapter, because RecyclerView refuses to change
            // this once the adapter has observers.
            adapter.setHasStableIds(true);
            list.setAdapter(adapter);

            menuProvider = new MenuProvider() {

                @Override
                public void onPrepareMenu(Menu menu) {
                    MenuProvider.super.onPrepareMenu(menu);
                }

                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    menuInflater.inflate(MenuRes.sleepLogMenu, menu);
                }

                @Override
                public void onMenuClosed(Menu menu) {
                    MenuProvider.super.onMenuClosed(menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    // Only the upgrade action is consumed. Returning false for other items lets
                    // other menu providers handle them.
                    if (menuItem.getItemId() == BlockIds.sleepLogMenuAction) {
                        AppUtils.navigateToUpgrade(getActivity());
                        return true;
                    }
                    return false;
                }
            };
        }

    }

    private void showList() {
        if (views == null) {
            return;
        }

        // Clears the loading or empty text so it does not remain behind the list.
        views.emptyText.setText("");
        views.emptyText.setVisibility(View.GONE);
        views.list.setVisibility(View.VISIBLE);
    }

    private void loadEvents() {
        if (views == null) {
            return;
        }

        if (loading) {
            return;
        }

        loading = true;
        // Runs after loading is set, so the loading text is shown rather than the no-events text.
        updateEmptyMessage();

        WhiteNoiseDBAsync asyncDB = WhiteNoiseDBAsync.sharedInstance();

        String selectStmt = "";
        asyncDB.getEventsByWhere(selectStmt, 0, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List results) {
                // Cleared before updateEmptyMessage so that, with zero results, the no-events
                // message replaces the loading text.
                loading = false;

                if (results.size() == 0) {
                    updateEmptyMessage();
                    return;
                }

                // showList checks views itself, but setItems below needs its own check.
                showList();
                // The view may have been destroyed while the query was running.
                if (views != null) {
                    views.adapter.setItems(results);
                }
            }
        });

    }

    private void updateEmptyMessage() {
        if (views == null) {
            return;
        }

        if (loading) {
            views.emptyText.setText(PanelIds.loadingEvents);
        } else {
            SettingsStore settings = SettingsStore.getInstance(getActivity());
            // The stats_detailed flag, default false, chooses between the detailed and plain
            // no-events messages.
            boolean paidUser = settings.getBooleanForKey("stats_detailed", false);
            views.emptyText.setText(paidUser ? PanelIds.noEventsDetailed : PanelIds.noEvents);
        }
        // The message and the list are never visible together; showList reverses these two
        // settings.
        views.emptyText.setVisibility(View.VISIBLE);
        views.list.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.sleepLogFragment, container, false);
        views = new SleepLogViews(view);
        return views.root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CoreActivity activity = (CoreActivity) getActivity();
        if (activity != null) {
            // Tying the provider to the view lifecycle shows the menu only while the fragment is
            // resumed and removes it when the view is destroyed.
            activity.addMenuProvider(views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
        // Must run after onCreateView has set views, otherwise loadEvents returns without
        // querying.
        loadEvents();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.showAdBanner(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that any query finishing later sees null and leaves the
        // destroyed views alone.
        views = null;
        super.onDestroyView();
    }
}
