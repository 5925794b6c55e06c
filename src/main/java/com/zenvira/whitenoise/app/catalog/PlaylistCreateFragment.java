/*
 * Lets the user pick sounds and mixes from two sections of one list; on Save, copies of the picked
 * scenes are appended to the engine's "playlist" list and the screen navigates back. refreshLists
 * builds the section adapter and its two scene adapters once, then reloads their contents from the
 * engine on every start. onStart then installs the row click handler, which depends on that
 * section order. Selection changes from either adapter, by row click or item action, flow through
 * a shared listener into selectedScenes, which is what Save reads.
 */
package com.zenvira.whitenoise.app.catalog;

import android.app.AlertDialog;
import android.app.Dialog;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.zenvira.library.helpers.NavHelper;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import adapters.ActionListAdapter;
import adapters.SceneSelectAdapter;
import adapters.SectionAdapter;

import java.util.ArrayList;
import java.util.List;

import resources.Ids;
import resources.Layouts;
import resources.Menus;
import resources.Strings;

public class PlaylistCreateFragment extends ListFragment {
    /**
     * Picked scenes in the order they were selected, without repeats. Only the selection listener
     * set in refreshLists fills it, and it is emptied after a successful save.
     */
    private ArrayList<SoundScene> selectedScenes = new ArrayList<>();
    private SectionAdapter combinedAdapter;
    private SceneSelectAdapter soundsAdapter;
    private SceneSelectAdapter mixesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the host or other fragments so only the playlist-create actions
        // show.
        menu.clear();
        inflater.inflate(Menus.playlistCreate, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.fragmentPlaylistCreate, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Ids.actionSave) {

            if (selectedScenes.size() > 0) {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                for (SoundScene scene : selectedScenes) {
                    // Each entry is built with the SoundScene copy constructor and given a fixed
                    // play length of 600 before being added under the "playlist" list name.
                    SoundScene playlistScene = new SoundScene(scene);
                    playlistScene.setPlayLength(600);
                    engine.addScene(playlistScene, "playlist");
                }

                // Emptied once every scene has been added, then the screen pops itself off the
                // navigation stack.
                selectedScenes.clear();
                NavHelper.popBack(NavHelper.findNavController(getView()));
            } else {
                // Saving with nothing selected shows an error dialog instead and keeps the user on
                // this screen.
                ErrorDialogFragment dialog = new ErrorDialogFragment();
                Bundle args = new Bundle();
                args.putString("error_message", getString(Strings.playlistEmptyMessage));
                args.putString("error_title", getString(Strings.playlistEmptyTitle));
                dialog.setArguments(args);
                dialog.show(getChildFragmentManager(), "PlaylistError");
            }

            return true;
        }

        return false;
    }

    /**
     * Shows a one-button alert whose title and message come from the "error_title" and
     * "error_message" arguments.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private String errorMessage = "";
        private String errorTitle = "";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                errorMessage = args.getString("error_message");
                errorTitle = args.getString("error_title");
            }

            // A missing or empty message replaces both texts with the generic playlist error, so a
            // title passed without a message is dropped.
            if ((errorMessage == null) || (errorMessage.length() == 0)) {
                errorTitle = getString(Strings.playlist);
                errorMessage = getString(Strings.playlistErrorMessage);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(errorTitle);
            builder.setMessage(errorMessage);
            // The OK button has no listener; pressing it only dismisses the dialog.
            builder.setPositiveButton(Strings.ok, null);
            return builder.create();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Creates the adapters on the first start, before the click handler below uses them.
        refreshLists();

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Find the adapter that we need to update
                if (position > soundsAdapter.getCount()) {
                    // Rows run as a sounds header, the sound rows, a mixes header, then the mix
                    // rows. With 3 sounds, position 5 maps to mix index 5 - 3 - 2 = 0.
                    position = position - soundsAdapter.getCount() - 2;
                    mixesAdapter.toggleSelection(position);
                } else {
                    // Subtracts the sounds header row, so position 1 is sound index 0 and position
                    // 2 is sound index 1.
                    position = position - 1;
                    soundsAdapter.toggleSelection(position);
                }

                SectionAdapter adapter = (SectionAdapter) parent.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Does nothing before the view exists, because getListView needs it.
     */
    public void refreshLists() {
        if (getView() == null) {
            return;
        }

        // Adapters and listeners are created once and kept across stop and start, so later calls
        // only refresh the scene data below.
        if ((combinedAdapter == null) || (soundsAdapter == null) || (mixesAdapter == null)) {
            ActionListAdapter.ActionListener listener = new ActionListAdapter.ActionListener() {
                @Override
                public void onItemAction(Adapter adapter, int index) {
                    // Identifies the source by reference, since both scene adapters share this one
                    // listener.
                    if (adapter == soundsAdapter) {
                        soundsAdapter.toggleSelection(index);
                    } else if (adapter == mixesAdapter) {
                        mixesAdapter.toggleSelection(index);
                    }

                    {
                        ListView list = PlaylistCreateFragment.this.getListView();
                        if (list != null) {
                            SectionAdapter adapter1 = (SectionAdapter) list.getAdapter();
                            adapter1.notifyDataSetChanged();
                        }
                    }
                }
            };

            // Keeps selectedScenes in step with every selection change from either adapter,
            // skipping scenes already present.
            SceneSelectAdapter.SelectionListener altListener = new SceneSelectAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(SoundScene scene, boolean selected) {
                    if (selected) {
                        if (!selectedScenes.contains(scene)) {
                            selectedScenes.add(scene);
                        }
                    } else {
                        selectedScenes.remove(scene);
                    }
                }
            };

            combinedAdapter = new SectionAdapter(getActivity());

            soundsAdapter = new SceneSelectAdapter(getActivity());
            soundsAdapter.setSelectionListener(altListener);
            soundsAdapter.setActionListener(listener);

            mixesAdapter = new SceneSelectAdapter(getActivity());
            mixesAdapter.setSelectionListener(altListener);
            mixesAdapter.setActionListener(listener);

            String sectionSounds = getString(Strings.sounds);
            String sectionMixes = getString(Strings.mixes);

            // Sounds must come before mixes, because the row click handler in onStart computes
            // indices from this order.
            combinedAdapter.addSection(sectionSounds, soundsAdapter);
            combinedAdapter.addSection(sectionMixes, mixesAdapter);
        }

        if (getListView().getAdapter() != combinedAdapter) {
            getListView().setAdapter(combinedAdapter);
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        List<SoundScene> sounds = engine.getScenesForList("sounds");
        List<SoundScene> mixes = engine.getScenesForList("mixes");

        // Scene lists are reloaded from the engine on every refresh, so changes made elsewhere
        // appear when the screen starts again.
        soundsAdapter.setScenes(sounds);
        mixesAdapter.setScenes(mixes);

        combinedAdapter.notifyDataSetChanged();
    }
}
