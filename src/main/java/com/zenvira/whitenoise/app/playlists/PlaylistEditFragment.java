/*
 * Screen for editing one playlist: it loads a scene group by id and shows its scenes in a
 * drag-sortable list, where the user can reorder, shuffle or remove scenes or change how long each
 * one plays. Every edit follows the same path: change the shared group object, call saveGroup to
 * store it and refresh engine caches and events, then call updatePlaybackState to push the scenes
 * and the playing flag into SceneListAdapter. When the group being edited is the one the engine is
 * playing, the fragment edits that same live object, so row taps and removals also steer the
 * engine's current scene. Engine REFRESH_VIEWS broadcasts, received between onStart and onStop,
 * reload the group.
 */
package com.zenvira.whitenoise.app.playlists;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import app.res.BlockIds;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;

import app.utils.AppUtils;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.views.DurationPickerDialog;
import com.zenvira.library.views.dragsortview.DragSortController;
import com.zenvira.library.views.dragsortview.DragSortListView;
import com.zenvira.library.views.dragsortview.ListRearrangeController;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class PlaylistEditFragment extends ListFragment implements SceneListAdapter.SceneActionListener, EngineBroadcastReceiver.EngineBroadcastListener {

    /**
     * Added to the activity's back dispatcher in onAttach and removed in onDetach; onResume and
     * onPause switch it on and off, so it must exist before either of them runs.
     */
    OnBackPressedCallback backCallback;
    /**
     * Holds the views, adapter and menu provider made for one inflated layout; onCreateView builds
     * a new instance each time it inflates.
     */
    class Views {
        View rootView;
        SceneListAdapter adapter;
        TextView emptyView;
        DragSortListView listView;
        MenuProvider menuProvider;

        Views(View rootView) {
            this.rootView = rootView;
            this.listView = rootView.findViewById(android.R.id.list);
            this.emptyView = rootView.findViewById(android.R.id.empty);

            Context context = rootView.getContext();
            this.adapter = new SceneListAdapter(context);

            // Registered in onViewCreated against the view lifecycle, so these items exist only
            // while the view is resumed.
            this.menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    menuInflater.inflate(MenuRes.playlistEdit, menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    int iid = menuItem.getItemId();
                    if(iid == android.R.id.home) {
                        navigateBack();
                        return true;
                    }

                    // Shuffle reorders the group in place, then saves and redraws the rows in
                    // their new order.
                    if(iid == BlockIds.shuffle) {
                        // Shuffle
                        if(group != null) {
                            group.shuffle();
                            saveGroup();

                            updatePlaybackState();
                        }

                        return true;
                    }
                    else if (iid == BlockIds.showPlaylist) {
                        AppUtils.navigateToPlaylist(getActivity(), group);
                        return true;
                    }

                    // Returning false lets other providers or the activity handle the item.
                    return false;
                }
            };
        }
    }

    /**
     * The group being edited; null until loadGroup resolves it. It may be the same instance the
     * engine is playing, so changes made here are seen by playback.
     */
    private SceneGroup group;
    private Views views;
    private EngineBroadcastReceiver receiver;

    // Navigation
    private void navigateBack() {
        NavHelper.popBack(NavHelper.findNavController(getView()));
    }

    // Helpers
    private void showPlayDurationPicker(final SoundScene scene) {
        if(scene == null) {
            return;
        }

        // Splits the stored seconds into hours and minutes for the picker and drops leftover
        // seconds, e.g. 5430 s gives 1 h and 30 min.
        int duration = scene.playDuration;
        int hours = duration / 60 / 60;
        duration -= (hours * 60 * 60);
        int minutes = duration / 60;

        Context activityContext = getActivity();
        DurationPickerDialog dialog = new DurationPickerDialog(activityContext, new TimePickerDialog.OnTimeSetListener() {
            // Counts callbacks so that only the first onTimeSet applies the new duration; later
            // calls from the same dialog are ignored.
            private int invocations = 0;

            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                if(invocations == 0) {
                    // Update scene play duration
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

                    // A zero pick is raised to 60 seconds so a scene never gets a zero length; for
                    // example, 1 h 15 min gives 4500 seconds.
                    int newDuration = hours * 3600 + minutes * 60;
                    if(newDuration == 0) {
                        newDuration = 60;
                    }

                    Log.d("PlaylistCreateFragment", "Setting play length of " + newDuration + " seconds for scene " + scene.name);
                    scene.playDuration = newDuration;
                    saveGroup();
                    // Recalculated right away, and again in saveGroup's callback once the write
                    // completes.
                    engine.recalculatePlaylistEvents();

                    // Reload views
                    updatePlaybackState();
                }

                invocations += 1;
            }
        }, hours, minutes, true);
        dialog.show();
    }

    private void confirmRemoveScene(final int index) {
        removeScene(index);
    }

    /**
     * Called by the drop listener with list positions; a drop onto its own position is ignored, so
     * nothing is saved.
     */
    private void moveScene(int from, int to) {
        if(from == to) {
            return;
        }

        if(group != null) {
            group.move(from, to);
            saveGroup();
            updatePlaybackState();
        }
    }

    /**
     * Picks the action by comparing the chosen label with the removal and duration labels,
     * ignoring case; any other label does nothing.
     */
    private void handleEditChoice(final ArrayList<CharSequence> choices, final String rem, final int index, final String duration, final SoundScene scene, final DialogInterface dialogInterface, final int i) {
        String selectedOp = choices.get(i).toString();
        if(selectedOp.equalsIgnoreCase(rem)) {
            confirmRemoveScene(index);
        }
        else if (selectedOp.equalsIgnoreCase(duration)) {
            showPlayDurationPicker(scene);
        }
    }

    /**
     * Returns early until the views, adapter and group all exist, so calls made before
     * onCreateView or before an async load finishes have no effect. The playing flag is true only
     * when the edited group equals the engine's current group.
     */
    private void updatePlaybackState() {
        if(this.views == null) {
            return;
        }

        if(this.views.adapter == null) {
            return;
        }

        if(this.group == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
        ScenePlay play = engine.getPlayItem();
        SceneGroup groupInPlay = play.group();
        boolean isPlaying = this.group.equals(groupInPlay);

        this.views.adapter.setPlaying(isPlaying);
        this.views.adapter.setItems(this.group.scenes());
        // Posted so the speed is computed after the list has laid out the new rows and has a real
        // height.
        this.views.listView.post(this::updateMaxScrollSpeed);
    }

    /**
     * Applies the row-based drag scroll speed once the rows are set and the list is laid out.
     */
    private void updateMaxScrollSpeed() {
        if(this.views == null) {
            return;
        }

        // Drag scroll speed grows with how far the content overflows the list: with 72 px rows, 20
        // rows and a 600 px list, (1440 − 600) / 1.5 = 560, which gives 0.56; when the content
        // fits, the floor of 500 gives 0.5.
        float h = this.views.rootView.getResources().getDimension(DimenIds.sceneItemHeight) * this.views.adapter.getCount();
        float range = (h - this.views.listView.getHeight()) / 1.5f;
        this.views.listView.setMaxScrollSpeed(Math.max(range, 500.0f) / 1000.0f);
    }

    /**
     * Picks the id to load: the uid of the current group if one is already held, otherwise the
     * playlist_id argument. An empty id leaves the group unchanged and draws nothing.
     */
    private void loadGroup() {
        // Data Load
        String groupId = "";

        if(this.group != null) {
            groupId = this.group.uid;
        }
        else {
            Bundle arguments = getArguments();
            if(arguments != null && arguments.containsKey("playlist_id")) {
                groupId = arguments.getString("playlist_id", "");
            }
        }

        if(groupId.length() > 0) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
            ScenePlay play = engine.getPlayItem();
            SceneGroup groupInPlay = play.group();

            if(groupInPlay != null && groupInPlay.uid.equals(groupId)) {
                // Bind to this group since it is currently part of the same play session. Don't reload from the database.
                this.group = groupInPlay;
                updatePlaybackState();
            }
            else {
                // The callback replaces the group and sets it to null when no row matches, then
                // redraws; updatePlaybackState then returns early for a null group.
                WhiteNoiseDBAsync.sharedInstance().getGroups(groupId, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                    @Override
                    public void onCompleted(List results) {
                        group = null;
                        if(results.size() > 0) {
                            // Requested group ID was found. Update list based on the loaded scene and play duration.
                            group = (SceneGroup) results.get(0);
                        }

                        updatePlaybackState();
                    }
                });
            }
        }
    }

    /**
     * Recomputes the name, description and updated timestamp from the current scenes, then writes
     * the group asynchronously. The group's caches are deleted and playlist events recalculated
     * only after the write completes, so they are rebuilt from the stored data.
     */
    private void saveGroup() {
        if(this.group == null) {
            Log.w("PlaylistCreateFragment", "Failed to save playlist: Playlist is null.");
            return;
        }

        // Save the playlist
        this.group.save();
        this.group.name = SoundInfoUtils.createGroupName(this.group);
        this.group.description = SoundInfoUtils.createGroupDescription(this.group);
        this.group.updated = DBUtils.getNowSqlDateString();


        // Update display caches once the group has been saved
        WhiteNoiseDBAsync.sharedInstance().putGroup(this.group, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long rowId) {
                // Update these scene groups
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
                engine.deleteCachesAsync(group.uid, null);
                engine.recalculatePlaylistEvents();
            }
        });
    }

    /**
     * The option list holds duration first and removal second; the same list and labels go to
     * handleEditChoice, so the tapped index maps back to its label.
     */
    private void showSceneOptions(SoundScene scene, int index) {
        String NAME = getString(PanelIds.sceneOptionsTitle);
        final String REM = getString(PanelIds.removeScene);
        final String DURATION = getString(PanelIds.playDuration);

        final ArrayList<CharSequence> OPS = new ArrayList<CharSequence>();
        OPS.add(DURATION);
        OPS.add(REM);

        final CharSequence[] optionItems = OPS.toArray(new CharSequence[OPS.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(NAME);
        builder.setItems(optionItems, (dialogInterface, which) -> handleEditChoice(OPS, REM, index, DURATION, scene, dialogInterface, which));
        builder.create().show();
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        if(this.views == null) {
            return;
        }

        // Tapping the scene that is current in the playing group toggles play and pause. Tapping
        // any other scene, or any scene while another group plays, makes this group the engine's
        // group with that scene current.
        SoundScene item = this.views.adapter.getItem(position);
        if(item == null ||  this.group == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
        ScenePlay play = engine.getPlayItem();

        SoundScene scene = play.scene();
        SceneGroup group = play.group();

        boolean groupInPlayback = this.group.equals(group);
        boolean itemIsPlaying = item.equals(scene);
        if(groupInPlayback && itemIsPlaying) {
            // Handle a playback toggle
            engine.togglePlay();
        }
        else {
            // Handle a change in the current item
            engine.changeGroup(this.group, item, true, null);
        }
        updatePlaybackState();
    }

    /**
     * Removes the scene at a position. If it was the current scene of the group being played,
     * playback moves to the group's first remaining scene and resumes only if it had been playing.
     * The method then saves, marks scenes changed and redraws.
     */
    public void removeScene(final int position) {
        if(this.group == null) {
            return;
        }

        // Remove this playlist item from the current group
        SoundScene scene = this.group.get(position);
        if(scene == null) {
            return;
        }
        this.group.remove(position);

        // Determine if we need to switch the current playing sound
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());
        ScenePlay play = engine.getPlayItem();

        SceneGroup playingGroup = play.group();
        SoundScene currentScene = play.scene();

        boolean playingGroupWasChanged = this.group.equals(playingGroup);
        boolean playingSceneWasRemoved = scene.equals(currentScene);

        if(playingGroupWasChanged) {
            if(playingSceneWasRemoved) {
                // Read before stopSound so the earlier play state can be restored after switching
                // scenes.
                boolean isPlaying = engine.isPlaying();

                // The scene that was removed was the same that was playing. Stop playback of the scene and change the current scene item to the first scene item in the list.
                engine.stopSound(false);
                play.set(this.group, this.group.get(0));
                if(isPlaying) {
                    engine.playSound();
                }
            }
        }

        // Save group
        saveGroup();

        // Compute new playback events incase something changed
        engine.markScenesChanged();

        // Update views
        updatePlaybackState();
    }

    @Override
    public void onActionClicked(int position) {
        if(this.views == null) {
            return;
        }

        SoundScene item = this.views.adapter.getItem(position);
        if(item == null) {
            return;
        }

        showSceneOptions(item, position);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Registered once per attach and removed in onDetach. It is enabled only while resumed,
        // so back presses go through the navigation pop only while this page is the one shown.
        if(this.backCallback == null) {
            this.backCallback = new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    navigateBack();
                }
            };

            ComponentActivity activity = getActivity();
            if(activity != null) {
                activity.getOnBackPressedDispatcher().addCallback(this.backCallback);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading on create lets the async query start before the view exists; onResume loads
        // again.
        loadGroup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.playlistList, container, false);

        this.views = new Views(rootView);

        // Setup scene list
        setListAdapter(this.views.adapter);
        this.views.adapter.setActionListener(this);

        DragSortListView lv = this.views.listView;
        lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        lv.setItemsCanFocus(true);

        Resources res = getResources();
        // The adapter here is new and empty, and the list is normally not laid out yet, so its
        // height is zero. The range drops to the 500 floor, giving 0.5, until updateMaxScrollSpeed
        // recomputes it once rows are set.
        float h = res.getDimension(DimenIds.sceneItemHeight) * this.views.adapter.getCount();
        float sh = h - this.views.listView.getHeight();
        float range = sh / 1.5f;
        if(range < 500.0f) {
            range  = 500.0f;
        }

        // Setup drag sort list view
        this.views.listView.setMaxScrollSpeed(range / 1000.0f);
        this.views.listView.setDragEnabled(true);
        this.views.listView.setDropListener((from, to) -> moveScene(from, to));
        // Dragging starts from the row's drag handle on a long press; the controller serves as
        // both the touch listener and the floating view source.
        DragSortController controller = new ListRearrangeController(lv, BlockIds.dragHandle);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        lv.setOnTouchListener(controller);
        lv.setFloatViewManager(controller);

        return this.views.rootView;
    }

    @Override
    public void onDetach() {
        if(this.backCallback != null) {
            this.backCallback.remove();
            this.backCallback = null;
        }
        super.onDetach();
    }

    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null) {
            return;
        }

        // A reload keeps the current group's uid, so a refresh rereads the same playlist or
        // rebinds to the live group if that group is playing.
        if(action.equalsIgnoreCase("REFRESH_VIEWS")) {
            loadGroup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.backCallback.setEnabled(true);
        // Reloads on every resume so that edits made elsewhere, or a change in what the engine
        // plays, show on return to this page.
        loadGroup();
    }

    @Override
    public void onPause() {
        this.backCallback.setEnabled(false);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start listening for engine broadcasts that request a view refresh
        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_VIEWS");
        // A new receiver is made on each start and dropped on stop, so broadcasts arrive only
        // while the fragment is started.
        receiver = EngineBroadcastReceiver.newReceiver(this, filter);
        receiver.startListening(getContext());
    }

    @Override
    public void onStop() {
        // Stop listening for engine broadcasts
        if(receiver != null) {
            receiver.stopListening(getContext());
            receiver = null;
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bind menu provider
        CoreActivity activity = (CoreActivity) getActivity();
        if(activity != null) {
            // Tied to the view lifecycle at RESUMED, so the menu is added on resume and removed on
            // pause or when the view is destroyed; the cast requires the host to be a
            // CoreActivity.
            activity.addMenuProvider(this.views.menuProvider, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
    }
}
