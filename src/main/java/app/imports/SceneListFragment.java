/*
 * Shows one group of scenes (sounds, mixes or the playlist, chosen by the "listType" argument) in
 * a drag-sortable, searchable list. loadGroups fetches the group asynchronously into `group`, and
 * updateList copies it, filtered by the search query, into the SceneAdapter along with the
 * playing-indicator and edit-mode flags. Engine broadcasts either reload the group or just rebind
 * rows, and onViewCreated and onResume load the group when it is still null. Row taps play or
 * pause a scene, adapter row actions toggle favorites or open details, and drops reorder the
 * group, save it and mirror the move into the engine's live play group. viewHolder exists only
 * between onCreateView and onDestroyView, so most methods return early while it is null.
 */
package app.imports;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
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
import com.zenvira.library.views.dragsortview.DragSortController;
import com.zenvira.library.views.dragsortview.DragSortListView;
import com.zenvira.library.views.dragsortview.ListRearrangeController;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class SceneListFragment extends ListFragment implements EngineBroadcastReceiver.EngineBroadcastListener, WhiteNoiseShare.ImportCompleteListener {

    /**
     * Views and helpers of the current fragment view; null before onCreateView and after
     * onDestroyView.
     */
    private ViewHolder viewHolder;
    /**
     * Started in onCreate and stopped in onDestroy, so broadcasts arrive even while the view is
     * destroyed.
     */
    private EngineBroadcastReceiver receiver;
    /**
     * First group returned by the database for this tab; null until the load finishes, when it
     * returns no groups, and after onDestroy.
     */
    private SceneGroup group;
    /**
     * One of "SoundTab", "MixTab" or "PlaylistTab", compared case-insensitively; onCreate defaults
     * it to "SoundTab".
     */
    private String listType = "";
    private String searchQuery = "";
    /**
     * True while a getGroups request is pending; it makes loadGroups ignore further calls and
     * makes the empty view show the loading text.
     */
    private boolean loading = false;
    /**
     * Follows the search view's focus; while true, the empty view shows search messages and rows
     * are not in edit mode.
     */
    private boolean searchActive = false;
    /**
     * Set in onCreate so that the first finished load scrolls the list to the scene the engine is
     * playing, once.
     */
    private boolean needsScrollToActive = false;

    /**
     * Built in onCreateView for each new view, so the adapter, SearchView and menu provider belong
     * to that view and are dropped with it.
     */
    class ViewHolder {

        View root;
        SearchView searchView;
        DragSortListView list;
        TextView emptyText;
        SceneAdapter adapter;
        MenuProvider menuProvider;

        ViewHolder(View view) {
            this.root = view;
            this.list = view.findViewById(android.R.id.list);
            this.emptyText = view.findViewById(android.R.id.empty);
            this.adapter = new SceneAdapter(view.getContext());
            this.searchView = new SearchView(view.getContext());
            // Registered in onViewCreated with the view lifecycle at RESUMED, so the menu shows
            // only while the view is resumed and is removed when the view is destroyed.
            this.menuProvider = new MenuProvider() {
                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    // The add action depends on the tab; the item counts as handled even when
                    // listType matches none of the three tabs.
                    if(id == BlockIds.addItem) {
                        if(isSoundTab()) {
                            AppUtils.showOptionsDialog(getActivity(), true);
                        } else if(isMixTab()) {
                            AppUtils.navigateToMixEditor(getActivity(), null, true);
                        } else if(isPlaylistTab()) {
                            AppUtils.navigateToNewPlaylist(getActivity());
                        }
                        return true;
                    } else if(id == BlockIds.searchItem) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                    menuInflater.inflate(MenuRes.sceneListMenu, menu);
                    final MenuItem searchItem = menu.findItem(BlockIds.searchItem);
                    if(searchItem != null) {
                        // Kept in the bar rather than the overflow menu, so the embedded
                        // SearchView stays visible.
                        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        searchItem.setActionView(searchView);
                    }
                }
            };
        }
    }

    private boolean isMixTab() {
        return listType.equalsIgnoreCase("MixTab");
    }

    private boolean isPlaylistTab() {
        return listType.equalsIgnoreCase("PlaylistTab");
    }

    private boolean isSoundTab() {
        return listType.equalsIgnoreCase("SoundTab");
    }

    /**
     * Requests this tab's groups from the database and installs the first one; a call made while a
     * request is pending is ignored.
     */
    private void loadGroups() {
        if(loading) {
            return;
        }

        // Maps the tab to its database group identifier; an unknown listType leaves it empty.
        String groupIdentifier = "";
        if(isSoundTab()) {
            groupIdentifier = "sounds";
        } else if(isMixTab()) {
            groupIdentifier = "mixes";
        } else if (isPlaylistTab()) {
            groupIdentifier = "playlist";
        }

        // Set before the header update so the empty view shows the loading text while the request
        // runs.
        loading = true;
        updateHeaderText();
        final SceneListFragment self = this;
        WhiteNoiseDBAsync.sharedInstance().getGroups(groupIdentifier, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List list) {
                // When the load finishes before the view exists, updateList and
                // scrollToActiveScene return early, and onViewCreated later sees `group` set and
                // calls updateList itself.
                self.group = list.size() > 0 ? (SceneGroup) list.get(0) : null;
                self.updateList();
                // Cleared only after the list is filled, so the header switches from the loading
                // text to the empty-list text in the same pass.
                self.loading = false;
                self.updateHeaderText();
                // Acts only on the first load, because scrollToActiveScene clears
                // needsScrollToActive.
                self.scrollToActiveScene();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets focusable children inside rows, such as the favorite check box and the details
        // button, take focus alongside row clicks.
        this.viewHolder.list.setItemsCanFocus(true);
        this.viewHolder.list.setOnItemClickListener(new ItemClickListener(this));
        this.viewHolder.list.setOnItemLongClickListener(new ItemLongClickListener(this));
        this.viewHolder.list.setDropListener(new DropListener(this));

        // The controller starts drags from each row's drag handle and serves as both the touch
        // listener and the float view manager.
        DragSortController controller = new ListRearrangeController(this.viewHolder.list, BlockIds.dragHandle);
        controller.setDragInitMode(2);
        this.viewHolder.list.setOnTouchListener(controller);
        this.viewHolder.list.setFloatViewManager(controller);

        // `group` is kept across view recreation and cleared only in onDestroy, so a new view
        // reuses it instead of loading it again.
        if(this.group != null) {
            this.updateList();
        } else {
            this.loadGroups();
        }

        // The import listener added here is removed in onDestroyView.
        CoreActivity activity = (CoreActivity)getActivity();
        if(activity != null) {
            activity.addImportListener(this);
            activity.addMenuProvider(viewHolder.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }
    }

    /**
     * Inflates the layout, builds the ViewHolder and wires the search and row listeners; the
     * header update at the end already reflects a load started in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.sceneListFragment, container, false);

        this.viewHolder = new ViewHolder(view);

        // onQueryTextChange stores the trimmed text and refreshes on each call. onQueryTextSubmit
        // only hides the keyboard and leaves the query unchanged.
        this.viewHolder.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke trims and stores the query, then rebuilds the rows, so "  rain "
                // searches for "rain".
                SceneListFragment.this.searchQuery = s.trim();
                SceneListFragment.this.refreshView();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                Context context = SceneListFragment.this.getContext();
                if(SceneListFragment.this.viewHolder != null && context != null) {
                    InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(manager != null) {
                        manager.hideSoftInputFromWindow(SceneListFragment.this.viewHolder.searchView.getWindowToken(), 0);
                    }
                }
                return true;
            }
        });
        // Focus changes drive search mode: gaining focus enters it, and losing focus leaves it and
        // clears the query.
        this.viewHolder.searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));
        this.viewHolder.searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Row actions from the adapter reach onRowButtonClick through this listener.
        this.viewHolder.adapter.setListener(new RowActionListener(this));
        this.setListAdapter(this.viewHolder.adapter);

        this.updateHeaderText();

        return this.viewHolder.root;
    }

    /**
     * Leaving search mode here clears the query, so the rows rebuilt in the next onResume show the
     * whole group.
     */
    @Override
    public void onStop() {
        this.setSearchMode(false);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before reading the arguments so the fragment still has a tab when there are no
        // arguments.
        this.listType = "SoundTab";
        Bundle args = getArguments();
        if(args != null) {
            this.listType = args.getString("listType", "SoundTab");
        }

        // Data-changing actions reload the group and REFRESH_VIEWS only rebinds rows; see
        // onReceiveEngineBroadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_VIEWS");
        filter.addAction("SCENE_ADDED");
        filter.addAction("SCENE_REMOVED");
        filter.addAction("STATS_UPDATED");
        this.receiver = EngineBroadcastReceiver.newReceiver(this, filter);
        this.receiver.startListening(getContext());

        // Set before the first load so that load's callback scrolls to the active scene.
        this.needsScrollToActive = true;
        this.loadGroups();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads the group if it is still missing, otherwise rebinds rows so play state and
        // favorites changed while stopped are shown.
        if(this.group == null) {
            this.loadGroups();
        } else {
            this.updateList();
        }
    }

    /**
     * Clears the group and stops the receiver; setting the receiver to null makes a repeated call
     * skip stopListening.
     */
    @Override
    public void onDestroy() {
        this.group = null;
        if(this.receiver != null) {
            this.receiver.stopListening(getContext());
            this.receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Leaves search mode while viewHolder is still set, so the search view is collapsed and the
     * keyboard hidden before the holder is dropped.
     */
    @Override
    public void onDestroyView() {
        CoreActivity activity = (CoreActivity)getActivity();
        if(activity != null) {
            activity.removeImportListener(this);
        }
        setSearchMode(false);
        this.viewHolder = null;
        super.onDestroyView();
    }

    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig config) {
    }

    @Override
    public void onImportException(Exception exception) {
    }

    @Override
    public void onImportBatchComplete(List configs) {
    }

    /**
     * A null action is ignored; SCENE_ADDED, SCENE_REMOVED and STATS_UPDATED refetch the group
     * from the database, while REFRESH_VIEWS rebinds rows from the group already held.
     */
    @Override
    public void onReceiveEngineBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null) {
            return;
        }

        if(action.equalsIgnoreCase("SCENE_ADDED") || action.equalsIgnoreCase("SCENE_REMOVED") || action.equalsIgnoreCase("STATS_UPDATED")) {
            this.loadGroups();
        } else if(action.equalsIgnoreCase("REFRESH_VIEWS")) {
            this.refreshView();
        }
    }

    /**
     * Entering search mode only sets the flag; leaving it also clears the query, collapses the
     * search view and hides the keyboard. The rows are not rebuilt here, so a caller that needs a
     * refresh does it itself.
     */
    private void setSearchMode(boolean searchMode) {
        this.searchActive = searchMode;
        if(!this.searchActive) {
            this.searchQuery = "";
            if (this.viewHolder != null) {
                this.viewHolder.searchView.setIconified(true);
                InputMethodManager manager = (InputMethodManager)this.viewHolder.root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(manager != null) {
                    manager.hideSoftInputFromWindow(this.viewHolder.root.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Search focus is treated as expand or collapse, and the rows are rebuilt to match the new
     * mode.
     */
    private void onSearchExpandChanged(View view, boolean expanded) {
        setSearchMode(expanded);
        this.refreshView();
    }

    private void refreshView() {
        this.updateList();
        this.updateHeaderText();
    }

    /**
     * Picks the empty-view text. A search for "rain" in the mix tab shows the mixes format filled
     * with "rain"; a playlist search or an empty query shows the generic no-results text. Outside
     * search, the sound tab shows the loading text even after loading ends.
     */
    private void updateHeaderText() {
       if(this.viewHolder == null) {
           return;
       }

       if(this.searchActive) {
           if(this.searchQuery != null && this.searchQuery.length() > 0) {
               String format;
               if(isSoundTab()) {
                   format = String.format(getString(PanelIds.searchNoSoundsFormat), this.searchQuery);
               } else if(isMixTab()) {
                   format = String.format(getString(PanelIds.searchNoMixesFormat), this.searchQuery);
               } else {
                   format = getString(PanelIds.searchNoResults);
               }
               viewHolder.emptyText.setText(format);
           } else {
               String searchText = getString(PanelIds.searchNoResults);
               viewHolder.emptyText.setText(searchText);
           }
       } else {
           if(loading) {
               viewHolder.emptyText.setText(PanelIds.loading);
           } else {
               if(isPlaylistTab()) {
                   viewHolder.emptyText.setText(PanelIds.emptyPlaylists);
               } else if(isMixTab()) {
                   viewHolder.emptyText.setText(PanelIds.emptyMixes);
               } else if(isSoundTab()) {
                   viewHolder.emptyText.setText(PanelIds.loading);
               } else {
                   viewHolder.emptyText.setText(PanelIds.emptyList);
               }
           }
       }
    }

    /**
     * Flips the favorite state only for SoundScene items; for other items it just rebuilds the
     * rows. The effect sound plays only when setFavorite reports success. The rebind then resets
     * each check box from the engine with its listener detached, so the reset does not fire this
     * method again.
     */
    private void toggleFavoriteAt(int position) {
        if(viewHolder == null) return;

        Object item = viewHolder.adapter.getItem(position);
        if (item instanceof SoundScene) {
            SoundScene scene = (SoundScene) item;
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getContext());
            if (!engine.isFavorite(scene)) {
                if (engine.setFavorite(scene, true)) {
                    engine.playSoundEffect("enable.wav");
                }
            } else {
                if(engine.setFavorite(scene, false)) {
                    engine.playSoundEffect("disable.wav");
                }
            }
        }

        this.refreshView();
    }

    /**
     * Plays the tapped scene; a null item, which getItem returns when the adapter is empty, is
     * logged and ignored.
     */
    private void playSceneAt(int position) {
        if(viewHolder == null) return;

        SoundScene scene = (SoundScene)viewHolder.adapter.getItem(position);
        if(scene == null) {
            Log.e("CatalogListFragment", "Invalid position selected: " + position);
            return;
        }

        // Uses the same tab-to-group mapping as loadGroups, so it must match the uids the engine
        // uses for those groups.
        String groupId = "";
        if(isSoundTab()) {
            groupId = "sounds";
        } else if(isMixTab()) {
            groupId = "mixes";
        } else if(isPlaylistTab()) {
            groupId = "playlist";
        }

        // Check if selected item is currently playing.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        ScenePlay playItem = engine.getPlayItem();
        // Tapping the scene the engine already holds in this same group toggles play and pause;
        // any other tap switches the engine to this group, starting at the tapped scene's uid.
        if(playItem.valid() && playItem.scene().equals(scene) && playItem.group().uid.equals(groupId) ) {
            engine.togglePlay();
        } else {
            engine.changeGroupId(groupId, scene.uid,true, null);
        }

        this.refreshView();
    }

    /**
     * Always returns false, so long presses are never consumed.
     */
    private boolean handleLongPress(Adapter adapter, int position) {
        return false;
    }

    /**
     * Opens the details screen for a scene or a group; other items do nothing.
     */
    private void openSceneInfo(int position) {
        if(viewHolder == null) return;

        Object item = viewHolder.adapter.getItem(position);
        if (item instanceof SoundScene) {
            SoundScene scene = (SoundScene) item;
            AppUtils.showSoundDetails(getActivity(), scene);
        } else if (item instanceof SceneGroup) {
            SceneGroup group = (SceneGroup)item;
            AppUtils.showSoundDetails(getActivity(), group);
        }

    }

    /**
     * Dispatches by view id: the adapter passes the check box on a favorite change and the details
     * button on a click.
     */
    private void onRowButtonClick(View view, int position) {
        if (view.getId() == BlockIds.favoriteCheck) {
            this.toggleFavoriteAt(position);
        } else if (view.getId() == BlockIds.detailsButton) {
            this.openSceneInfo(position);
        }
    }

    private void onRowClick(AdapterView parent, View view, int position, long id) {
        this.playSceneAt(position);
    }

    private boolean onRowLongClick(AdapterView parent, View view, int position, long id) {
        return this.handleLongPress(parent.getAdapter(), position);
    }

    /**
     * Reorders the group after a drag. Playlist rows are never moved, and a drop to the same
     * position does nothing. Drops are ignored while a query is set, because the positions then
     * refer to the filtered list and not to the group.
     */
    private void onRowMoved(int from, int to) {
        if(this.group == null) {
            return;
        }

        if(isPlaylistTab()) {

            // You can't move the playlist item.
            return;

        } else {

            // Move the object in the group and save.
            if(from == to) return;
            if(searchQuery != null && searchQuery.length() > 0) return;

            // The group is moved and saved, then also written through putGroup below; that
            // callback marks the engine's scenes as changed.
            this.group.move(from, to);
            this.group.save();

            // Adjust the active groups play order.
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getActivity());
            ScenePlay playItem = engine.getPlayItem();
            // Runs only when the engine plays an equal group held as a separate object: the move
            // is copied there, for example moving index 2 to 0, so its play order follows the UI.
            // If the engine holds this very object, the move above has already changed it.
            if (playItem.group().equals(this.group) && playItem.group() != this.group) {
                // The playlist is currently playing so we need to update its internal list of
                // scenes that it will play.  Only do this if the current UI isn't referencing
                // the live current group to avoid messing up the current play order.
                playItem.group().move(from, to);
            }

            this.updateList();
            WhiteNoiseDBAsync.sharedInstance().putGroup(this.group, new GroupSaveCallback(this));
        }
    }

    /**
     * Selects the engine's active scene once, and only when this group is the one playing. The
     * flag is cleared only once both the view and the group exist.
     */
    private void scrollToActiveScene() {
        if(viewHolder == null) return;

        if(this.needsScrollToActive && this.group != null) {
            this.needsScrollToActive = false;

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getActivity());
            ScenePlay play = engine.getPlayItem();
            if(group.equals(play.group())) {
                SoundScene activeScene = play.group().activeScene();
                if(activeScene != null) {
                    int index = (int)group.find(activeScene);
                    viewHolder.list.setSelection(index);
                }
            }
        }
    }

    /**
     * Rebuilds the adapter rows: all of the group's entries in order when the query is empty,
     * otherwise the group's search results, and no rows when the group is null.
     */
    public void updateList() {

        if(viewHolder == null) return;

        List<Object> objects = new ArrayList<>();
        if(this.group != null) {
            if(this.searchQuery != null && this.searchQuery.length() > 0) {
                objects.addAll(this.group.search(this.searchQuery));
            } else {
                int count = this.group.size();
                for(int i = 0; i < count; i++) {
                    objects.add(this.group.get(i));
                }
            }
        }

        // The indicator shows only when the engine's play item is valid and matches the tab: group
        // uid "sounds" or "favorites" for sounds, "mixes" or "favorites" for mixes, and group type
        // 3 for the playlist.
        boolean showPlayingIndicator = false;
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.getActivity());
        ScenePlay playItem = engine.getPlayItem();
        if(isSoundTab()) {
            showPlayingIndicator = playItem.valid() && (playItem.group().uid.equals("sounds") || playItem.group().uid.equals("favorites"));
        } else if(isMixTab()) {
            showPlayingIndicator = playItem.valid() && (playItem.group().uid.equals("mixes") || playItem.group().uid.equals("favorites"));
        } else if(isPlaylistTab()) {
            showPlayingIndicator = playItem.valid() && playItem.group().type == 3;
        }

        // Durations are never shown here; edit mode, which shows the drag handles, is on only
        // outside search and outside the playlist tab.
        viewHolder.adapter.setItems(objects, showPlayingIndicator, false, !this.searchActive && !isPlaylistTab());

        // Drag auto-scroll speed grows with the overflow: 50 rows of 60px give 3000, and with a
        // 1000px list (3000-1000)/1.5 ≈ 1333 becomes a speed of 1.333. With 10 rows, 600-1000 is
        // negative and is raised to 500, giving 0.5.
        float dimen = this.getResources().getDimension(DimenIds.listItemHeight) * objects.size();

        float maxSpeed = (dimen - viewHolder.list.getHeight()) / 1.5f;
        if(maxSpeed < 500) maxSpeed = 500;
        viewHolder.list.setMaxScrollSpeed(maxSpeed / 1000f);
        // Dragging is off while a query is set, matching the guard in onRowMoved.
        viewHolder.list.setDragEnabled((searchQuery == null || searchQuery.length() == 0) ? true : false);
        viewHolder.list.requestLayout();
    }

    /**
     * Each nested listener below holds the fragment and forwards to one of its private handlers,
     * so the handlers stay private.
     */
    static class DropListener implements DragSortListView.DropListener {
        final SceneListFragment fragment;

        DropListener(SceneListFragment fragment) {
            super();
            this.fragment = fragment;
        }

        /**
         * The drag list reports a drop with its start and end positions, which onRowMoved applies
         * to the group.
         */
        public void drop(int from, int to) {
            this.fragment.onRowMoved(from, to);
        }
    }

    static class ItemClickListener implements AdapterView.OnItemClickListener {
        final SceneListFragment fragment;

        ItemClickListener(SceneListFragment fragment) {
            super();
            this.fragment = fragment;
        }

        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            this.fragment.onRowClick(adapterView, view, position, id);
        }
    }

    static class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        final SceneListFragment fragment;

        ItemLongClickListener(SceneListFragment fragment) {
            super();
            this.fragment = fragment;
        }

        public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
            return this.fragment.onRowLongClick(adapterView, view, position, id);
        }
    }

    static class RowActionListener implements SceneAdapter.ItemActionListener {
        final SceneListFragment fragment;

        RowActionListener(SceneListFragment fragment) {
            super();
            this.fragment = fragment;
        }

        public void onItemAction(View view, int i) {
            this.fragment.onRowButtonClick(view, i);
        }
    }

    /**
     * Search focus is passed on as the expanded state of the search view.
     */
    static class SearchFocusListener implements View.OnFocusChangeListener {
        final SceneListFragment fragment;

        SearchFocusListener(SceneListFragment fragment) {
            super();
            this.fragment = fragment;
        }

        public void onFocusChange(View view, boolean hasFocus) {
            this.fragment.onSearchExpandChanged(view, hasFocus);
        }
    }

    /**
     * After putGroup finishes, tells the engine that scenes changed; the returned Long is not
     * used.
     */
    static class GroupSaveCallback extends WhiteNoiseDBAsync.DatabaseResultCallback<Long> {
        final SceneListFragment fragment;

        GroupSaveCallback(SceneListFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void onCompleted(Long l) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this.fragment.getActivity());
            engine.markScenesChanged();
        }
    }

}
