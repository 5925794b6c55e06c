/*
 * Lists the stored groups whose type is 3 and lets the user pick one to play. Choosing a row stops
 * any current playback, hands the group to the engine starting at its first scene, and pops back
 * to the previous screen.
 */
package com.zenvira.whitenoise.app.playlists;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import app.adapters.PlaylistSelectAdapter;
import app.res.LayoutIds;

import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.views.dragsortview.DragSortListView;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;

import java.util.List;

public class PlaylistSelectFragment extends ListFragment {

    private PlaylistSelectAdapter adapter;

    // Navigation
    private void navigateBack() {
        NavHelper.popBack(NavHelper.findNavController(getView()));
    }

    // Helpers
    private void loadGroups() {
        // The adapter is normally already made in onViewCreated; this fallback makes one only if
        // loading runs first. The query returns its results directly rather than through a
        // callback.
        if(adapter == null) {
            adapter = new PlaylistSelectAdapter(getActivity());
        }

        List allGroups = WhiteNoiseDB.sharedInstance().getGroupsByType(3);
        adapter.setItems(allGroups);
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        if(adapter == null) {
            return;
        }

        SceneGroup group = adapter.getItem(position);
        if(group == null) {
            return;
        }

        Context context = getActivity();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        if(engine.isPlaying()) {
            engine.stopSound();
        }

        // Always starts from the group's first scene, whatever was playing before.
        engine.changeGroup(group, group.get(0), true, null);

        // Go back to where we came.
        navigateBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.playlistList, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            navigateBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup scene list
        adapter = new PlaylistSelectAdapter(getActivity());
        setListAdapter(adapter);
        loadGroups();
        ListView lv = this.getListView();
        // The shared layout supplies a drag-sort list, so dragging is turned off here, where rows
        // are only chosen and not reordered.
        if(lv instanceof DragSortListView) {
            DragSortListView dv = (DragSortListView) lv;
            dv.setDragEnabled(false);
        }
    }
}
