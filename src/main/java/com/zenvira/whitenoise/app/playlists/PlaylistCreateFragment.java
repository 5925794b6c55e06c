/*
 * Lets the user pick sounds and mixes from a two-section list and add them to the scene group
 * named by the playlist_id argument. After the view is created, loadGroup finds the group either
 * from the engine's current play item or from the database. loadScenes then fills both section
 * adapters from one async query. Row clicks and adapter callbacks toggle selection, and the
 * selection callback keeps selectedScenes in step. The Save menu item adds the selected scenes to
 * the group, writes it, updates playback if the group is playing, and navigates back; with nothing
 * selected it shows ErrorDialogFragment instead.
 */
package com.zenvira.whitenoise.app.playlists;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.NavController;

import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;
import app.utils.AppUtils;

import com.zenvira.library.CoreApp;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.ArrayList;
import java.util.List;

import adapters.SectionListAdapter;
import adapters.SoundListAdapter;

public class PlaylistCreateFragment extends ListFragment {

    /**
     * Holds the list, adapters and menu provider; set in onCreateView and cleared in
     * onDestroyView, so it is null whenever no view exists, and async work that uses it must
     * check.
     */
    private PlaylistViews views;

    /**
     * Target group; it stays null until loadGroup finishes, and also afterwards if no group
     * matches playlistId, which keeps the create title and makes Save do nothing.
     */
    private SceneGroup group;
    /**
     * Key of the group to edit, read in onCreate; it stays empty when the arguments carry no
     * playlist_id.
     */
    private String playlistId = "";
    /**
     * Both flags stop a second request while one is in flight, and Save is refused while either is
     * set.
     */
    private boolean scenesLoading = false;
    private boolean groupLoading = false;
    /**
     * Scenes ticked in either adapter, kept free of duplicates by setSceneSelected and emptied
     * when a save starts.
     */
    private final ArrayList<SoundScene> selectedScenes = new ArrayList<>();

    /**
     * Public and static so the framework can recreate it through its no-argument constructor; its
     * texts come only from the arguments bundle.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private String errorMessage = "";
        private String errorTitle = "";

        @androidx.annotation.NonNull
        @Override
        public android.app.Dialog onCreateDialog(@androidx.annotation.Nullable Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                errorMessage = args.getString("error_message");
                errorTitle = args.getString("error_title");
            }
            // A missing or empty message replaces both texts with the generic error pair, even
            // when a title was supplied.
            if (errorMessage == null || errorMessage.length() == 0) {
                errorTitle = getString(PanelIds.idPanelErrorTitle);
                errorMessage = getString(PanelIds.idPanelErrorMessage);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(errorTitle);
            builder.setMessage(errorMessage);
            // A null listener means OK only dismisses the dialog.
            builder.setPositiveButton(PanelIds.idPanelOk, null);
            return builder.create();
        }
    }

    /**
     * Maps a flat list position to an index inside one adapter; the offsets assume one header row
     * before each section, with sounds first. With 5 sounds, position 3 toggles sound 2 and
     * position 8 toggles mix 8-5-2 = 1.
     */
    private void onItemClicked(AdapterView<?> adapterView, View view, int position, long id) {

        if (position > views.soundsAdapter.getCount()) {
            int mixesPosition = position - views.soundsAdapter.getCount() - 2;
            views.mixesAdapter.toggleSelection(mixesPosition);
        } else {
            views.soundsAdapter.toggleSelection(position - 1);
        }
        // The section adapter wraps both child adapters, so the ListView must be told through it
        // to redraw the changed rows.
        views.sectionAdapter.notifyDataSetChanged();
    }

    /**
     * contains and remove rely on SoundScene equality, so equal scenes are stored only once.
     */
    private void setSceneSelected(final SoundScene scene, boolean selected) {
        if (selected) {
            if (!selectedScenes.contains(scene)) {
                selectedScenes.add(scene);
            }
        } else {
            selectedScenes.remove(scene);
        }
    }

    private void toggleAdapterItem(Adapter adapter, int position) {

        // Compares by identity, so only the two adapters built in PlaylistViews are toggled.
        // Positions here are already indices within that adapter, unlike in onItemClicked.
        if (adapter == views.soundsAdapter) {
            views.soundsAdapter.toggleSelection(position);
        } else if (adapter == views.mixesAdapter) {
            views.mixesAdapter.toggleSelection(position);
        }
        views.sectionAdapter.notifyDataSetChanged();
    }

    private void loadGroup() {

        // A fetch is already running, and its callback loads the scenes itself.
        if (groupLoading) {
            return;
        }

        ScenePlay playItem = WhiteNoiseEngine.sharedInstance(CoreApp.getApp()).getPlayItem();
        // Reuses the group the engine is playing when its uid matches playlistId, which skips the
        // database query.
        if (playItem.group() != null && playItem.group().uid.equals(playlistId)) {
            group = playItem.group();
            loadScenes();
            updateTitle();

        } else {
            groupLoading = true;

            WhiteNoiseDBAsync.sharedInstance().getGroups(playlistId, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                @Override
                public void onCompleted(List result) {
                    // group is null here if no row matches playlistId; loadScenes and updateTitle
                    // still run.
                    group = DBUtils.getGroupFrom(result, playlistId);
                    groupLoading = false;
                    loadScenes();
                    updateTitle();
                }
            });
        }
    }

    private void updateTitle() {

        // After the fragment detaches there is no activity, so the title update is skipped.
        AppCompatActivity coreActivity = (AppCompatActivity) getActivity();
        if (coreActivity == null) {
            return;
        }
        ActionBar actionBar = coreActivity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // A found group means editing, so the edit title is shown; otherwise the plain playlist
        // title is used.
        actionBar.setTitle(getString(group != null ? PanelIds.idPanelEditPlaylist : PanelIds.idPanelPlaylistTitle));
    }

    public void loadScenes() {
        if (views == null)
            return;
        if (scenesLoading)
            return;
        scenesLoading = true;

        // One request fetches both the sounds and the mixes groups; each is then picked out of the
        // result by its key.
        WhiteNoiseDBAsync.sharedInstance().getGroups("sounds,mixes", new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List result) {

                // The view may have been destroyed while the query ran; the flag is still reset so
                // a later view can load again.
                if (views == null) {
                    scenesLoading = false;
                    return;
                }

                SceneGroup soundGroup = DBUtils.getGroupFrom(result, "sounds");
                // A missing group leaves that section's previous contents in place.
                if (soundGroup != null) {
                    views.soundsAdapter.setScenes(soundGroup.scenes());
                }

                SceneGroup mixGroup = DBUtils.getGroupFrom(result, "mixes");
                if (mixGroup != null) {
                    views.mixesAdapter.setScenes(mixGroup.scenes());
                }

                views.sectionAdapter.notifyDataSetChanged();
                scenesLoading = false;
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("playlist_id")) {
            // The default applies when the key is present but maps to null.
            playlistId = arguments.getString("playlist_id", "playlist");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(LayoutIds.fragmentPlaylistCreate, container, false);
        views = new PlaylistViews(rootView);
        // The section adapter becomes the list's adapter, so list positions include its header
        // rows.
        setListAdapter(this.views.sectionAdapter);

        // Update Menu
        CoreActivity activity = (CoreActivity)getActivity();
        if (activity != null) {
            // Tied to the view lifecycle and active only while RESUMED, so the Save item goes away
            // with the view.
            activity.addMenuProvider(this.views.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Nulled before super, so pending database callbacks that check views stop using the
        // destroyed list.
        views = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.showAdBanner(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Register listeners for selection and click
        views.listView.setOnItemClickListener((adapterView, view1, i, l) -> handleItemClick(PlaylistCreateFragment.this, adapterView, view1, i, l));
        // Both adapters share these two callbacks, so scenes from either section end up in one
        // selectedScenes list.
        SoundListAdapter.SceneClickListener sceneCallback = (adapter, position) -> handleToggleItem(PlaylistCreateFragment.this, adapter, position);
        SoundListAdapter.SoundSelectionCallback selectCallback = (scene, selected) -> handleSceneSelected(PlaylistCreateFragment.this, scene, selected);
        this.views.soundsAdapter.setOnSceneClickListener(sceneCallback);
        this.views.soundsAdapter.setSelectionCallback(selectCallback);
        this.views.mixesAdapter.setOnSceneClickListener(sceneCallback);
        this.views.mixesAdapter.setSelectionCallback(selectCallback);
        // Runs last because loadScenes needs views and the adapters in place.
        loadGroup();
    }

    /**
     * These static helpers only forward to the private handlers of the given fragment.
     */
    public static void handleItemClick(PlaylistCreateFragment parent, AdapterView<?> adapterView, View view, int position, long id) {
        parent.onItemClicked(adapterView, view, position, id);
    }

    public static void handleToggleItem(PlaylistCreateFragment parent, Adapter adapter, int position) {
        parent.toggleAdapterItem(adapter, position);
    }

    public static void handleSceneSelected(PlaylistCreateFragment parent, final SoundScene scene, boolean selected) {
        parent.setSceneSelected(scene, selected);
    }

    /**
     * An inner rather than static class, so it can call getString and reach the fragment's fields
     * from the menu provider.
     */
    class PlaylistViews {
        View rootView;
        ListView listView;
        SoundListAdapter soundsAdapter;
        SoundListAdapter mixesAdapter;
        SectionListAdapter sectionAdapter;
        TextView emptyView;
        MenuProvider menuProvider;

        public PlaylistViews(View rootView) {
            this.rootView = rootView;
            listView = rootView.findViewById(android.R.id.list);
            emptyView = rootView.findViewById(android.R.id.empty);
            soundsAdapter = new SoundListAdapter(rootView.getContext());
            mixesAdapter = new SoundListAdapter(rootView.getContext());
            sectionAdapter = new SectionListAdapter(rootView.getContext());

            // Sounds must be added before mixes to match the offsets in onItemClicked.
            sectionAdapter.addSection(getString(PanelIds.idPanelSounds), soundsAdapter);
            sectionAdapter.addSection(getString(PanelIds.idPanelMixes), mixesAdapter);

            menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(@androidx.annotation.NonNull Menu menu, @androidx.annotation.NonNull MenuInflater menuInflater) {
                    // Clearing first drops any items already in the menu, so only the playlist
                    // menu shows.
                    menu.clear();
                    menuInflater.inflate(MenuRes.playlistCreateMenu, menu);
                }

                @Override
                public boolean onMenuItemSelected(@androidx.annotation.NonNull MenuItem menuItem) {

                    if (menuItem.getItemId() == BlockIds.idBlockSave) {

                        // Returning false leaves the click unhandled until both loads are done and
                        // a group exists.
                        if (groupLoading || scenesLoading || group == null) {
                            return false;
                        }

                         if (selectedScenes.size() > 0) {
                            for(SoundScene scene : selectedScenes) {
                                // Each added scene gets a play duration of 10*60 before it joins
                                // the group.
                                scene.playDuration = 10*60;
                                group.add(scene);
                            }

                            // Save group to database
                            group.save();

                            // If scene group is current group
                            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                            ScenePlay playItem = engine.getPlayItem();
                            // If this group is playing but has no current scene, playback moves to
                            // its first scene. That scene exists because at least one scene was
                            // just added.
                            if (group.equals(playItem.group())) {
                                if (playItem.scene() == null) {
                                    playItem.set(group, group.get(0));
                                }
                            }

                            // Name, description and timestamp are rebuilt from the new scene list
                            // and then written by putGroup below.
                            group.name = SoundInfoUtils.createGroupName(group);
                            group.description = SoundInfoUtils.createGroupDescription(group);
                            group.updated = DBUtils.getNowSqlDateString();

                            // Cleared before the write completes, so a second tap on Save finds
                            // nothing and shows the no-selection dialog.
                            selectedScenes.clear();
                            // Save records
                            WhiteNoiseDBAsync.sharedInstance().putGroup(group, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                                @Override
                                public void onCompleted(Long result) {
                                    // Clear cached images
                                    SoundInfoUtils.removeCachedImages(CoreApp.getApp(), group.uid);
                                    // Playback state is read again when the callback runs;
                                    // playlist events are recalculated only if this group is the
                                    // one playing.
                                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
                                    ScenePlay playItem = engine.getPlayItem();
                                    if (playItem.group() != null && playItem.group().equals(group)) {
                                            engine.recalculatePlaylistEvents();
                                    }
                                    // getView is null once the view is destroyed, and in that case
                                    // navigation back is skipped.
                                    View currentView = getView();
                                    if (currentView != null) {
                                        NavController navController = NavHelper.findNavController(currentView);
                                        NavHelper.popBack(navController);
                                    }

                                }
                            });
                        } else {
                            // With nothing selected, the save is refused with a titled dialog, and
                            // the item still counts as handled.
                            ErrorDialogFragment dialog = new ErrorDialogFragment();
                            Bundle errorArgs = new Bundle();
                            errorArgs.putString("error_message", getString(PanelIds.idPanelNoSelectionMessage));
                            errorArgs.putString("error_title", getString(PanelIds.idPanelNoSelectionTitle));
                            dialog.setArguments(errorArgs);
                            dialog.show(getChildFragmentManager(), "PlaylistError");
                        }
                        return true;
                    }
                    // Other menu items are left to other providers.
                    return false;
                }
            };
        }
    }
}
