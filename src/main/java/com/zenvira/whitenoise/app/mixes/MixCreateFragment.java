/*
 * Screen for picking sounds to build a new mix or add to an existing one, with a live audio
 * preview. The list comes asynchronously from the "sounds" database group. Each check change runs
 * through fetchSounds to toggleSound, which enforces the per-mix limit and updates selectedSounds.
 * It then rebuilds previewScene from the edited mix's sounds plus the new picks and plays it. The
 * Save menu item hands selectedSounds to MixManager, either adding them to the mix being edited or
 * creating a new mix, then navigates back.
 */
package com.zenvira.whitenoise.app.mixes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;

import adapters.SoundListAdapter;

public class MixCreateFragment extends ListFragment {
    // Set when the adapter is told to uncheck a sound after the mix limit was hit,
    // so the resulting deselect callback is ignored.
    private boolean ignoreNextDeselect = false;
    private MixManager mixManager;
    /**
     * Mix being edited, or null when creating a new mix; its sounds count toward the limit but are
     * never removed here.
     */
    private SoundScene savedScene;
    // True while the mix being edited is still loading.
    private boolean editPending = false;
    /**
     * Scratch scene rebuilt on every selection change and played for previewing; identity
     * comparison against the engine's playing scene depends on this single instance.
     */
    private final SoundScene previewScene = new SoundScene();
    private ViewHolder viewHolder;
    /**
     * Sounds picked on this screen only, stored as reset copies of the database records, in
     * selection order.
     */
    private final ArrayList<SoundInfo> selectedSounds;

    /**
     * Generic alert reading "error_message" and "error_title" from its arguments; a missing key
     * yields null from getString.
     */
    public static class ErrorDialogFragment extends DialogFragment
    {
        private String errorMessage = "";
        private String errorTitle = "";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Bundle args = getArguments();
            if (args != null)
            {
                errorMessage = args.getString("error_message");
                errorTitle = args.getString("error_title");
            }

            // Falls back to the limit title text when no message was supplied.
            if (errorMessage == null || errorMessage.length() == 0)
                errorMessage = getString(PanelIds.mixLimitTitle);


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(errorTitle);

            builder.setMessage(errorMessage);

            builder.setPositiveButton(PanelIds.ok, null);

            return builder.create();
        }
    }

    public MixCreateFragment()
    {
        super();
        // The preview gets fixed identifiers so it is a distinct scene object the engine can play
        // without touching any saved mix.
        previewScene.uid = "preview";
        previewScene.filename = ".preview";
        previewScene.type = 1;
        selectedSounds = new ArrayList<>();
    }

    /**
     * Needs the view; the callback rechecks viewHolder because the query finishes later, possibly
     * after the view is gone.
     */
    public void loadSounds() {
        if (viewHolder == null)
            return;
        final WhiteNoiseDBAsync database = WhiteNoiseDBAsync.sharedInstance();

        database.getGroups("sounds", new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List results) {
                if (viewHolder == null)
                    return;
                SceneGroup group =  DBUtils.getGroupFrom(results, "sounds");
                if (group != null){
                    viewHolder.soundListAdapter.setScenes(group.scenes());
                    // Reapplying selectedSounds after setScenes restores check marks when the list
                    // is reloaded, for example on each onStart.
                    viewHolder.soundListAdapter.setSelectedSounds(selectedSounds);
                }
            }
        });
    }

    /**
     * The count shown includes the edited mix's existing sounds, so with 3 saved and 1 picked the
     * text reads "4 of max".
     */
    public void updateSoundCount() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        int maxCount = engine.getMaxSoundsPerMix();

        int curCount = selectedSounds.size();
        if (savedScene != null)
            curCount += savedScene.size();

        setSoundCountText(curCount, maxCount);
    }

    public void setSoundCountText(int current, int max) {
        if (viewHolder == null)
            return;

        // Localized format with a fallback; arguments are current then max.
        String msg = String.format(Localization.str("mix_sound_count", "%1$d of %2$d Sounds"),current, max);

        viewHolder.titleView.setText(msg);
    }

    /**
     * Called from the database callback in fetchSounds; sound is the first SoundInfo of the chosen
     * scene, or null if it had none.
     */
    private void toggleSound(SoundScene scene, SoundInfo sound, boolean selected){
        if (viewHolder == null)
            return;

        if (sound == null) {
            Log.e("MixCreateFragment", "Failed to find sound for mix!");
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        if (selected){
            int maxCount = engine.getMaxSoundsPerMix();

            int curCount = selectedSounds.size();
            if (savedScene != null)
                curCount += savedScene.size();

            // Example: max 5, edited mix holds 3, 2 already picked, so 2 + 3 + 1 = 6 > 5 and the
            // pick is rejected.
            if (curCount + 1 > maxCount){
                ErrorDialogFragment errorDialog = new ErrorDialogFragment();

                Bundle args = new Bundle();
                args.putString("error_message", String.format(getString(PanelIds.mixLimitMessage), maxCount));
                args.putString("error_title", getString(PanelIds.mixLimitTitle));
                errorDialog.setArguments(args);

                errorDialog.show(getChildFragmentManager(), "MixError1");
                // Unchecking through the adapter fires another selection callback with selected
                // false; the flag makes that callback return early instead of removing anything.
                ignoreNextDeselect = true;
                viewHolder.soundListAdapter.setSceneChecked(scene, false);
                return;
            }
        }

        if (selected){
            if (!selectedSounds.contains(sound)){
                SoundInfo newInfo = new SoundInfo(sound);
                newInfo.reset();

                // True only when at least one sound is already picked, so the first pick keeps its
                // reset position and later picks get a random one; sounds of the edited mix are
                // not counted here.
                if (selectedSounds.size() + 1 > 1)
                    newInfo.setRandomPos();

                // Playback is stopped before the preview is rebuilt and restarted with the new
                // set.
                engine.stopSound(false);
                selectedSounds.add(newInfo);
                List<SoundInfo> sounds = new ArrayList<>();
                if (savedScene != null)
                    sounds.addAll(savedScene.sounds());
                sounds.addAll(selectedSounds);
                // The preview is saved and loaded with the full list: existing mix sounds first,
                // then the picks.
                previewScene.save(sounds);
                previewScene.load(sounds);
                engine.playSoundScene(previewScene, false);
            }
        }
        else {
            if (ignoreNextDeselect){
                ignoreNextDeselect = false;
                return;
            }

            if (engine.isPlaying())
                engine.stopSound(false);
            // Removal goes by SoundInfo equality, since the list holds copies rather than the
            // fetched objects.
            selectedSounds.remove(sound);
            List<SoundInfo> sounds = new ArrayList<>();
            if (savedScene != null)
                sounds.addAll(savedScene.sounds());
            sounds.addAll(selectedSounds);
            previewScene.save(sounds);
            previewScene.load(sounds);
            // With nothing left the preview stays stopped rather than playing an empty scene.
            if (previewScene.size() > 0){
                engine.playSoundScene(previewScene, false);
            }
        }
        updateSoundCount();
    }

    private void selectItem(AdapterView<?> parent, View view, int position, long id)
    {
        // Only flips the adapter's check state; the adapter's selection listener, set in
        // ViewHolder, drives the actual add or remove.
        viewHolder.soundListAdapter.toggleItem(position);
    }

    private void updateActionBarTitle(){

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity == null){
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null){
            return;
        }

        if (savedScene != null)
            actionBar.setTitle(getString(PanelIds.mixTitleEdit));
        else
            actionBar.setTitle(getString(PanelIds.mixTitleCreate));

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mixManager = MixManager.sharedInstance(getActivity());
        Bundle args = getArguments();

        if (args != null) {
            // A non-empty "mix_uid" argument switches the screen into edit mode.
            String sceneUID = args.getString("mix_uid");
            if (sceneUID != null && sceneUID.length() > 0){
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                ScenePlay play = engine.getPlayItem();
                // Reuses the engine's current scene when it is the one being edited, avoiding the
                // database round trip and keeping its loaded sounds.
                if (sceneUID.equals(play.scene().uid))
                    savedScene = play.scene();
                else {
                    final WhiteNoiseDBAsync database = WhiteNoiseDBAsync.sharedInstance();
                    // Blocks Save until the scene and its sounds arrive; cleared both on success
                    // and when no scene matches the uid.
                    editPending = true;

                    database.getScenes(sceneUID, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                        @Override
                        public void onCompleted(List results) {
                            savedScene = (results.size() > 0) ? (SoundScene)results.get(0) : null;
                            // An unknown uid leaves savedScene null, so the screen falls back to
                            // create mode.
                            if (savedScene == null)
                                editPending = false;
                            if (savedScene != null){
                                database.getSounds(savedScene, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                                    @Override
                                    public void onCompleted(List results) {
                                        savedScene.load(results);
                                        editPending = false;
                                        loadSounds();
                                        // The view may not exist yet when loading finishes;
                                        // onViewCreated refreshes title and count itself in that
                                        // case.
                                        if (viewHolder != null){
                                            updateActionBarTitle();
                                            updateSoundCount();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.mixCreate, container, false);
        viewHolder = new ViewHolder(rootView);
        // The adapter lives in the ViewHolder, so a new view gets a fresh adapter whose checks are
        // restored by loadSounds.
        setListAdapter(viewHolder.soundListAdapter);
        return viewHolder.rootView;
    }

    public void onPause() {
        super.onPause();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        if (engine.isPlaying()){
            // Stops only the preview; a different scene the engine is playing keeps going.
            if (engine.getPlayingScene() == previewScene){
                engine.stopSound();
            }
        }
    }

    public void onStart() {
        super.onStart();

        // Resumes the preview stopped in onPause if any sounds are picked.
        if (previewScene != null && previewScene.size() > 0){
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
            engine.playSoundScene(previewScene, false);
        }

        loadSounds();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rows toggle through selectItem rather than reading the click directly.
        viewHolder.listView.setOnItemClickListener((parent, itemView, position, id) -> selectItem(parent, itemView, position, id));

        updateActionBarTitle();

        updateSoundCount();

        CoreActivity activity = (CoreActivity)getActivity();
        // Bound to the view lifecycle and RESUMED state, so the Save menu appears only while this
        // screen is resumed and is removed with its view.
        if (activity != null)
            activity.addMenuProvider(viewHolder.menuProvider, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    class ViewHolder {

        View rootView;
        ListView listView;
        TextView emptyView;
        TextView titleView;
        MenuProvider menuProvider;

        SoundListAdapter soundListAdapter;

        public ViewHolder(View view)
        {
            rootView = view;
            listView = view.findViewById(android.R.id.list);
            emptyView = view.findViewById(android.R.id.empty);
            titleView = view.findViewById(BlockIds.soundCount);

            soundListAdapter = new SoundListAdapter(view.getContext());
            // Every check change, from a tap or from setSceneChecked, is routed through
            // fetchSounds.
            soundListAdapter.setOnSelectionChangedListener((scene, selected) -> fetchSounds(scene, selected));

            menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    menu.clear();
                    menuInflater.inflate(MenuRes.mixCreate, menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    if (menuItem.getItemId() == BlockIds.menuSave)
                    {
                        // Consumes the tap but does nothing while the edited mix is still loading.
                        if (editPending)
                            return true;
                        // No size check when editing; the limit was already enforced per pick in
                        // toggleSound.
                        if (savedScene != null){
                            mixManager.addSounds(selectedSounds);
                            NavHelper.popBack(NavHelper.findNavController(getView()));
                        }
                        else {
                            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                            int maxSounds = engine.getMaxSoundsPerMix();

                            // New mixes need 2 to max sounds; this dialog passes no title.
                            if (selectedSounds.size() < 2){
                                ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                                Bundle args = new Bundle();
                                args.putString("error_message", "Please select at least 2 sounds.");
                                errorDialog.setArguments(args);
                                errorDialog.show(getChildFragmentManager(), "MixError");
                            }
                            else if (selectedSounds.size() > maxSounds)
                            {
                                ErrorDialogFragment errorDialog = new ErrorDialogFragment();

                                Bundle args = new Bundle();
                                args.putString("error_message", String.format(getString(PanelIds.mixLimitMessage), maxSounds));
                                args.putString("error_title", getString(PanelIds.mixLimitTitle));
                                errorDialog.setArguments(args);

                                errorDialog.show(getChildFragmentManager(), "MixError1");
                            }
                            else {
                                mixManager.createMix(selectedSounds);
                                NavHelper.popBack(NavHelper.findNavController(getView()));
                            }
                        }
                        return true;
                    }
                    return false;
                }
            };
        }

        private void fetchSounds(final SoundScene scene, final boolean selected)
        {
            WhiteNoiseDBAsync.sharedInstance().getSounds(scene, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                @Override
                public void onCompleted(List results) {
                    // Only the scene's first sound is used; an empty result passes null, which
                    // toggleSound logs and ignores.
                    SoundInfo sound =  (results.size() > 0) ? (SoundInfo)results.get(0) : null;
                    toggleSound(scene, sound, selected);
                }
            });
        }
    }
}
