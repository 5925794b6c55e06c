/*
 * Shows one catalog tab (sounds, mixes or the playlist, picked by the "listType" argument) as a
 * list whose rows come from the shared WhiteNoiseEngine under a matching list key. Each refresh
 * rebuilds the adapter's content from the engine, narrowed by the current search query, and also
 * updates the empty-list text. Taps play or pause a scene; option and edit callbacks from the
 * adapter's listener objects open menus, editors or a duration picker; drag-and-drop reorders rows
 * when the layout supplies a DragSortListView. Between onStart and onStop a receiver listens for
 * "REFRESH_VIEWS" broadcasts and refreshes the list on each one.
 */
package com.zenvira.whitenoise.app.catalog;

import android.app.AlertDialog;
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
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.zenvira.library.Log;
import com.zenvira.library.views.DurationPickerDialog;
import com.zenvira.library.views.dragsortview.DragSortController;
import com.zenvira.library.views.dragsortview.DragSortListView;
import com.zenvira.library.views.dragsortview.ListRearrangeController;
import com.zenvira.whitenoise.app.AppHelpers;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.events.EngineBroadcastReceiver;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import com.zenvira.whitenoise.resources.DimenResources;
import com.zenvira.whitenoise.resources.IdResources;
import com.zenvira.whitenoise.resources.LayoutResources;
import com.zenvira.whitenoise.resources.MenuResources;
import com.zenvira.whitenoise.resources.StringResources;

import java.util.ArrayList;
import java.util.List;

public class CatalogListFragment extends ListFragment implements EngineBroadcastReceiver.EngineBroadcastListener {

	/**
	 * Tab name compared case-insensitively by the isXxxTab helpers; onCreate replaces this empty
	 * default, so every other method sees a real tab name or whatever the argument held.
	 */
	private String listType = "";
	private EngineBroadcastReceiver engineReceiver;
	SearchView searchView;
	/**
	 * When true, row actions are hidden in updateList and the empty view shows search-specific
	 * text.
	 */
	boolean searching;
	/**
	 * Current search text; onDestroyView clears it so a recreated view starts unfiltered.
	 */
	String query = "";

	private SceneListAdapter sceneAdapter;

	/**
	 * Builds the option labels for one scene and shows them in a dialog. The same label list and
	 * share actions go to SceneMenuListener, so the listener can match the tapped position or
	 * label back to an action.
	 */
	private void showSceneMenu(SoundScene scene, int location) {

		final String cancel = getString(StringResources.options);
		final String edit = getString(StringResources.edit);
		final String editMix = getString(StringResources.edit_mix);
		final String editRecording = getString(StringResources.edit_recording);
		final String remove = getString(StringResources.remove);
		final String setDuration = getString(StringResources.event_set_duration);
		final String soundDetails = getString(StringResources.sound_details);
		final String downloadOriginal = getString(StringResources.download_original);

		FragmentActivity context = getActivity();

		List<CharSequence> items = new ArrayList<CharSequence>();
		List<String> shareActions = WhiteNoiseShare.getShareActionsForScene(context, scene);

		// Playlist rows only offer a duration change and removal; the other tabs build their list
		// from the scene's kind and permissions below.
		if (isPlaylistTab()) {
			items.add(setDuration);
			items.add(remove);
		} else {
			if (scene.isMix()) {
				items.add(editMix);
			} else {

				// A plain sound gets an edit entry only if it is a recording that can also be
				// edited, matching the checks in onSceneEdit.
				if (SoundInfoUtils.isRecording(context, scene)) {
					if (SoundInfoUtils.canEdit(context, scene)) {
						items.add(editRecording);
					}
				}

			}

			boolean isRemote = SoundInfoUtils.isMarketSound(scene);
			// Market sounds and stock sounds both get a details entry.
			if (isRemote == true || SoundInfoUtils.isStockSound(context, scene)) {
				items.add(soundDetails);
			}

			String url = SoundInfoUtils.getUpgradeUrl(scene);
			// An upgrade counts only when the URL is non-null and non-empty, and the download
			// entry is offered only for stock sounds.
			boolean hasUpgrade = (url != null && url.length() > 0);
			if (SoundInfoUtils.isStockSound(context, scene) && hasUpgrade == true) {
				items.add(downloadOriginal);
			}

			if (shareActions.size() > 0) {
				items.addAll(shareActions);
			}

			// Removal sits last and appears only when the scene may be deleted or shared, the same
			// check removeScene applies on the sound tab.
			if (SoundInfoUtils.canDeleteOrShare(context, scene)) {
				items.add(remove);
			}
		}

		final CharSequence[] itemslist = items.toArray(new CharSequence[items.size()]);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(cancel);

		builder.setItems(itemslist, new SceneMenuListener(this, items, shareActions, scene, edit, editMix, editRecording, remove, location, setDuration, soundDetails, context, downloadOriginal));

		final AlertDialog alert = builder.create();
		alert.show();

	}

	private boolean isPlaylistTab() {
		return listType.equalsIgnoreCase("PlaylistTab");
	}

	private boolean isSoundTab() {
		return listType.equalsIgnoreCase("SoundTab");
	}

	/**
	 * Rebuilds the rows and then the empty-view text from the current query; both steps return
	 * quietly when the fragment has no view.
	 */
	final void refreshView() {
		updateList(query);
		updateEmptyView(query);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tab falls back to "SoundTab" both when there are no arguments and when the arguments
		// lack the key.
		listType = "SoundTab";

		Bundle args = getArguments();
		if (args != null) {
			listType = args.getString("listType", "SoundTab");
		}

		// Without this call onCreateOptionsMenu would never run, so the add, shuffle and search
		// items would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (isPlaylistTab()) {
			inflater.inflate(MenuResources.catalog_playlist, menu);
		} else {
			inflater.inflate(MenuResources.catalog, menu);
		}

		// The search item, when the inflated menu has one, is forced into the bar and given the
		// SearchView built in onCreateView.
		MenuItem searchItem = menu.findItem(IdResources.searchItem);
		if (searchItem != null) {
			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			searchItem.setActionView(searchView);

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		// A new SearchView is built for each view creation, with listeners that report query and
		// focus changes back to this fragment.
		searchView = new SearchView(inflater.getContext());

		SearchView.OnQueryTextListener queryListener = new SearchQueryListener(this);
		searchView.setOnQueryTextListener(queryListener);

		SearchView.OnFocusChangeListener focusListener = new SearchFocusListener(this);
		searchView.setOnQueryTextFocusChangeListener(focusListener);

		searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

		return inflater.inflate(LayoutResources.catalog_list_fragment, parent, false);
	}

	@Override
	public void onDestroyView() {
		// Drops the view-bound search widget and clears the filter, so a later view starts with
		// the full list.
		searchView = null;
		query = "";

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		int itemId = item.getItemId();

		// The add item opens a different flow per tab; an unknown tab does nothing but still
		// consumes the click.
		if (itemId == IdResources.addSoundItem) {

			if (isSoundTab()) {
				AppHelpers.addSound(getActivity(), true);
			} else if (isMixTab()) {
				AppHelpers.openMixEditor(getActivity(), null);
			} else if (isPlaylistTab()) {
				AppHelpers.addPlaylist(getActivity());
			}

			return true;
		} else if (itemId == IdResources.shuffleItem) {

			shuffleScenes();

			return true;
		} else if (itemId == IdResources.searchItem) {

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onReceiveEngineBroadcast(Context context, Intent intent) {

		String action = intent.getAction();
		// Broadcasts without an action are ignored; only "REFRESH_VIEWS", matched
		// case-insensitively, triggers a refresh.
		if (action == null) {
			return;
		}

		if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
			refreshView();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Refreshing first picks up any engine changes made while the fragment was stopped, before
		// new broadcasts start to arrive.
		refreshView();

		IntentFilter filter = new IntentFilter();
		filter.addAction("REFRESH_VIEWS");

		// A fresh receiver is made on every start and released in onStop, so listening only lasts
		// while the fragment is started.
		engineReceiver = EngineBroadcastReceiver.newReceiver(this, filter);
		engineReceiver.startListening(getContext());

	}

	@Override
	public void onStop() {
		super.onStop();

		if (engineReceiver != null) {
			engineReceiver.stopListening(getContext());
			engineReceiver = null;
		}

	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		ListView list = getListView();
		list.setItemsCanFocus(true);
		list.setOnItemClickListener(new ItemClickListener(this));
		list.setOnItemLongClickListener(new ItemLongClickListener(this));

		// Drag reordering is wired up only when the inflated layout uses DragSortListView; drags
		// start from the view with the dragHandle id.
		if (list instanceof DragSortListView) {

			DragSortListView rearrangeList = (DragSortListView) list;

			DragSortListView.DropListener dropListener = new RearrangeDropListener(this);
			rearrangeList.setDropListener(dropListener);

			DragSortController rearrangeController = new ListRearrangeController(rearrangeList, IdResources.dragHandle);
			rearrangeController.setDragInitMode(2);
			rearrangeList.setOnTouchListener(rearrangeController);
			rearrangeList.setFloatViewManager(rearrangeController);

		}

	}

	/**
	 * Only the playlist is shuffled; on the sound and mix tabs this does nothing and the view is
	 * not refreshed.
	 */
	private void shuffleScenes() {

		String listType = getListKey();
		if (listType.equalsIgnoreCase("playlist")) {
			WhiteNoiseEngine.sharedInstance(getActivity()).shuffleList(listType);
			refreshView();
		}

	}

	final void onSceneOptions(SoundScene scene, int location) {
		showSceneMenu(scene, location);
	}

	/**
	 * Flips the favorite state; the matching sound effect plays only when the engine reports the
	 * add or remove succeeded, and the list refreshes either way.
	 */
	private void toggleFavorite(SoundScene scene, int location) {

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getContext());

		if (engine.isFavorite(scene)) {
			if (engine.removeFavorite(scene)) {
				engine.playSoundEffect("disable.wav");
			}
		} else {
			if (engine.addFavorite(scene)) {
				engine.playSoundEffect("enable.wav");
			}
		}

		refreshView();
	}

	/**
	 * Edit means a different thing per tab: on the mix tab it opens the mix editor, but only for
	 * scenes whose content type is 1.
	 */
	final void onSceneEdit(SoundScene scene) {

		if (isMixTab()) {

			if (scene.getContentType() == 1) {
				AppHelpers.editMix(getActivity(), scene);
			}

		} else if (isPlaylistTab()) {

			// Splits the play length as seconds into whole hours and leftover minutes, dropping
			// seconds: 5430 gives hours = 1, length2 = 1830, minutes = 30.
			int length = scene.getPlayLength();
			int hours = (length / 60) / 60;
			int length2 = length - ((hours * 60) * 60);
			int minutes = length2 / 60;

			DurationPickerDialog picker = new DurationPickerDialog(getActivity(), new DurationSetListener(this, scene), hours, minutes, true);
			picker.show();

		} else if (isSoundTab()) {

			// Editing a sound needs both a recording and edit permission; either failure only logs
			// and returns.
			if (!SoundInfoUtils.isRecording(getActivity(), scene)) {
				Log.e("CatalogListFragment", "Edit sound failed. Scene is not a recording or can't be edited.");
				return;
			}

			if (!SoundInfoUtils.canEdit(getActivity(), scene)) {
				Log.e("CatalogListFragment", "Edit sound failed. Scene is not a recording or can't be edited.");
				return;
			}

			Intent intent = new Intent(getActivity(), RecorderActivity.class);
			intent.putExtra("soundId", scene.getUUID());
			startActivity(intent);

		}

	}

	/**
	 * Fills the adapter from the engine's list for this tab. A query equal to the localized "fav"
	 * string shows the whole favorites list instead of a title filter, and any other non-empty
	 * query keeps titles containing it.
	 */
	private void updateList(String query) {

		if (getView() == null) {
			return;
		}

		ListView list = getListView();

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
		List<SoundScene> scenes = engine.getScenesForList(getListKey());

		if (query != null && query.length() > 0) {

			if (query.equalsIgnoreCase(getString(StringResources.fav))) {
				scenes = engine.getScenesForList("favorites");
			} else {
				scenes = filterScenes(scenes, query);
			}
		}

		boolean active = false;
		boolean playlist = false;

		// The active flag tells the adapter whether the engine is playing from this tab's list;
		// the sound and mix tabs also count an active favorites list.
		if (isSoundTab()) {
			if (engine.isSoundListActive() || engine.isFavoriteListActive()) {
				active = true;
			}
		} else if (isMixTab()) {
			if (engine.isMixListActive() || engine.isFavoriteListActive()) {
				active = true;
			}
		} else if (isPlaylistTab()) {

			if (engine.isPlayListActive()) {
				active = true;
			}

			playlist = true;

		}

		// The adapter and its three listeners are created once, on the first refresh with a view,
		// and later refreshes only push new data into it.
		if (sceneAdapter == null) {

			sceneAdapter = new SceneListAdapter(getActivity());

			ListAdapter listAdapter = sceneAdapter;
			setListAdapter(listAdapter);

			sceneAdapter.setFavoriteListener(new SceneFavoriteListener(this));
			sceneAdapter.setEditListener(new SceneEditListener(this));
			sceneAdapter.setOptionsListener(new SceneOptionsListener(this));

		}

		boolean actionsVisible = searching ? false : true;

		sceneAdapter.setScenes(scenes);
		sceneAdapter.setListActive(active);
		sceneAdapter.setPlaylistMode(playlist);
		sceneAdapter.setActionsVisible(actionsVisible);

		// Sets the drag auto-scroll speed from the list's overflow: 20 rows of 48 px in a 400 px
		// list give (960 - 400) / 1.5 = 373, raised to the 500 floor, so speed 0.5; 100 rows give
		// (4800 - 400) / 1.5 = 2933, so speed about 2.93.
		if (list instanceof DragSortListView) {
			final float density = 1.5f;
			float itemHeight = getResources().getDimension(DimenResources.normal_height);
			float totalHeight = itemHeight * scenes.size();
			float maxOverscroll = (totalHeight - getListView().getHeight()) / density;

			if (maxOverscroll < 500) {
				maxOverscroll = 500;
			}

			float finalmaxOverscroll = maxOverscroll / 1000f;
			((DragSortListView) list).setMaxScrollSpeed(finalmaxOverscroll);
		}

	}

	final void onSceneEditOrOptions(SoundScene scene, int location) {

		// Playlist rows get this fragment's dialog; other tabs use the shared scene-actions screen
		// with the delete permission passed in.
		if (isPlaylistTab()) {
			showSceneMenu(scene, location);
		} else {

			boolean deletable = SoundInfoUtils.canDeleteOrShare(getActivity(), scene);
			AppHelpers.showSceneActions(getActivity(), scene, true, deletable);
		}

	}

	private void updateEmptyView(String query) {

		View content = getView();
		if (content == null) {
			return;
		}

		TextView emptyView = (TextView) content.findViewById(android.R.id.empty);
		if (emptyView == null) {
			return;
		}

		// While searching, a non-empty query is placed into a tab-specific message; otherwise the
		// general empty text is shown.
		if (searching) {

			if (query != null && query.length() > 0) {

				String formatted;

				if (isSoundTab()) {
					formatted = String.format(getString(StringResources.catalog_search_empty_sound_message), query);
				} else if (isMixTab()) {
					formatted = String.format(getString(StringResources.catalog_search_empty_mix_message), query);
				} else {
					formatted = String.format(getString(StringResources.catalog_search_empty_default), query);
				}

				emptyView.setText(formatted);
			} else {
				emptyView.setText(getString(StringResources.catalog_search_empty_default));
			}

		} else {

			emptyView.setText(getString(StringResources.android_catalog_empty_message));

		}

	}

	/**
	 * Maps the tab to the engine list key used for loading, shuffling and playing; an unknown tab
	 * gives an empty key.
	 */
	final String getListKey() {

		if (isSoundTab()) {
			return "sounds";
		} else if (isMixTab()) {
			return "mixes";
		} else if (isPlaylistTab()) {
			return "playlist";
		}

		return "";
	}

	private boolean isMixTab() {
		return listType.equalsIgnoreCase("MixTab");
	}

	/**
	 * Plays or pauses the tapped row. Positions past the engine's scene count are action rows
	 * after the scenes: with 10 scenes, position 11 is action index 1, and only the localized
	 * "shuffle" action is handled.
	 */
	private void playItem(Adapter parent, int location) {

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

		int playIndex;
		String playList;

		String listType = getListKey();
		List<SoundScene> scenes = engine.getScenesForList(listType);

		if (location >= scenes.size()) {
			// This is an action
			int index = location - scenes.size();
			String key = sceneAdapter.getAction(index);

			if (key.equalsIgnoreCase(getString(StringResources.shuffle))) {
				shuffleScenes();
			} else {
				String string = "Action '" + key + "' is not supported";
				Log.e("CatalogListFragment", string);
			}

			return;
		}

		Object clicked = parent.getItem(location);
		if (clicked instanceof SoundScene == false) {
			return;
		}

		int currentIndex = engine.getActiveIndex();
		String originalList = engine.getActiveList();
		SoundScene clickedScene = (SoundScene) clicked;

		// The unfiltered engine list and the displayed rows differ in size while filtering, so the
		// tapped position is then mapped back to the scene's index in the engine list.
		int enginePlaylistSize = scenes.size();
		int displayPlaylistSize = sceneAdapter.getCount() - sceneAdapter.getActionCount();

		playIndex = location;
		playList = listType;

		if (enginePlaylistSize != displayPlaylistSize) {
			playIndex = engine.findIndexForScene(clickedScene, listType);
		}

		boolean didPause = false;
		// Tapping the scene that is already active in the same list stops it while it plays; in
		// every other case the list and index are set and playback starts.
		if (originalList.equalsIgnoreCase(playList) && (currentIndex == playIndex)) {

			if (engine.isPlaying()) {
				engine.stopSound();
				didPause = true;
			}

		}

		if (didPause == false) {
			engine.setActiveList(playList);
			engine.setActiveIndex(playIndex);
			engine.playSound();
		}

		refreshView();

	}

	/**
	 * Mixes are removed outright, sounds only after the delete check, and playlist entries by
	 * their row position in the "playlist" list.
	 */
	public void removeScene(SoundScene scene, int location) {

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

		if (isMixTab()) {

			engine.removeScene(scene, true);

		} else if (isSoundTab()) {

			if (!SoundInfoUtils.canDeleteOrShare(getActivity(), scene)) {
				Log.e("CatalogListFragment", "Attempted to remove non removable scene: " + scene.getLabel());
				return;
			}

			engine.removeScene(scene, true);
		} else if (isPlaylistTab()) {
			engine.removeSceneAtIndex(location, "playlist");
		}

		refreshView();

	}

	/**
	 * Keeps scenes whose title contains the query, both lowercased, in their original order.
	 */
	private List<SoundScene> filterScenes(List<SoundScene> originalScenes, String query) {

		List<SoundScene> filtered = new ArrayList<SoundScene>();

		for (int i = 0; i < originalScenes.size(); i++) {

			SoundScene scene = originalScenes.get(i);
			String title = scene.getTitle();

			title = title.toLowerCase();
			query = query.toLowerCase();

			if (title.contains(query)) {
				filtered.add(scene);
			}

		}

		return filtered;
	}

	/**
	 * Reports that no row allows a long click, whatever the arguments.
	 */
	private boolean isLongClickAllowed(Adapter parent, int location) {
		return false;
	}

}
