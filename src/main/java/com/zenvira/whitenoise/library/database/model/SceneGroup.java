/*
 * Keeps an ordered, in-memory list of SoundScene objects for one group, plus the uid of its active
 * scene, on top of the stored fields inherited from WNSoundsData. The list and the active id are
 * transient. save() writes them into the group's data map as "sceneArray" entries of uid and
 * playDuration plus an "active" key, then re-serializes that map. When no id is set in memory,
 * activeScene() falls back to the stored "active" value. add, insert and the copy constructor make
 * the first scene active when none is set, and remove hands the active id to another scene before
 * dropping the active one.
 */
package com.zenvira.whitenoise.library.database.model;

import android.content.ContentValues;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.localization.Localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import plist.DataMap;
import plist.PListArray;

public class SceneGroup extends WNSoundsData implements Comparable<SceneGroup> {
    public static final String TAG = "SceneGroup";

    /**
     * An empty string means no active scene has been chosen in memory. setActiveId stores null as
     * empty, so checks test for both.
     */
    private transient String _activeId = "";
    private transient final List<SoundScene> _scenes = new ArrayList<SoundScene>();


    public SceneGroup() {
        super();
        initCommon();
    }

    /**
     * Adding the other group's scenes one by one first makes the first scene active. The other
     * group's active id then replaces that choice when it is non-empty.
     */
    public SceneGroup(final SceneGroup other) {
        super();
        initCommon();
        if (other != null) {
            uid = other.uid;
            type = other.type;
            name = other.name;
            flags = other.flags;
            color = other.color;
            description = other.description;
            created = other.created;
            updated = other.updated;
            for(int i = 0 ; i < other.size(); i++) {
                add(other.get(i));
            }
            if (other._activeId != null && other._activeId.length() > 0) {
                setActiveId(other._activeId);
            }
        }
    }

    public static SceneGroup fromValues(final ContentValues values) {
        final SceneGroup group = new SceneGroup();
        WNSoundsData.setValues(group, values);
        return group;
    }

    private void initCommon() {
        uid = "";
        // Type 2 is the default, and isPlaylist only treats type 3 as a playlist, so a new group
        // is not a playlist unless its uid says so.
        type = 2;
        name = "";
        flags = 0;
        color = 0;
        description = "";
        filename = "";
        created = "";
        updated = "";
    }

	/**
	 * Returns null for an empty group. Otherwise it returns the scene whose uid matches the active
	 * id, loading that id from the stored "active" key if none is set. Playlist groups skip the
	 * lookup, and an id matching no scene also falls back; both return the first scene.
	 */
	public SoundScene activeScene() {
        if ( _scenes.size() == 0 ) {
            return null;
        }

        if ( _activeId == null || _activeId.length() == 0) {
            _activeId = getDataString("active", "");
        }

        if ( ! isPlaylist() ) {
            final SoundScene scene = getByUid(_activeId);
            if (scene != null) {
                return scene;
            }
        }

        return _scenes.get(0);
    }


	public void add(final SoundScene scene) {
        if (scene == null) {
            return;
        }

        // When contains already reports this scene, it is still appended, but it first gets a
        // fresh groupId from Utils.genUUID.
        if(_scenes.contains(scene)) {
            scene.groupId = Utils.genUUID();
        }

        _scenes.add(scene);

        // Only a group with no active id picks one here, and it always picks the first scene;
        // later adds leave the choice alone.
        if ( _activeId == null || _activeId.length() == 0) {
            final SoundScene activeScene = _scenes.get(0);
            if (activeScene != null) {
                setActiveId(activeScene.uid);
            }
        }
    }


    @Override
    public int compareTo(SceneGroup sceneGroup) {
        return name.compareTo(sceneGroup.name);
    }


	public boolean contains(final SoundScene scene) {
        if (scene == null) {
            return false;
        }

        return (find(scene) >= 0);
    }


    @Override
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }


        if (!(o instanceof SceneGroup)) {
            return false;
        }

        SceneGroup other = (SceneGroup)o;

        // Equality rests only on uid, so two groups with the same uid but different scenes are
        // equal.
        return uid.equals(other.uid);
    }


    @Override
    public String export() {
        return "";
    }


	/**
	 * Returns the index from List.indexOf widened to long, or -1 for a null or absent scene.
	 */
	public long find(final SoundScene scene) {
        if ( scene == null ) {
            return -1;
        }
        return _scenes.indexOf(scene);
    }


	public SoundScene get(int index) {
        if ( index < 0 || index >= _scenes.size() ) {
            return null;
        }
        return _scenes.get(index);
    }


	/**
	 * A linear scan that returns the first scene with this uid. A null or empty uid returns null
	 * without scanning.
	 */
	public SoundScene getByUid(String uid) {
        if ( uid == null || uid.length() == 0 ) {
            return null;
        }

        SoundScene scene;
        for(int i = 0; i < _scenes.size(); i++) {
            scene = _scenes.get(i);
            if (scene.uid.equals(uid)) {
                return scene;
            }
        }
        return null;
    }


    /**
     * Unlike add, a scene already in the list is ignored. The index goes straight to List.add, so
     * it must lie between 0 and size(), or IndexOutOfBoundsException is thrown.
     */
    public void insert(final SoundScene scene, int index) {
        if ( scene == null ) {
            return;
        }

        if(!_scenes.contains(scene)) {
            _scenes.add(index, scene);

            if ( _activeId == null || _activeId.length() == 0) {
                final SoundScene activeScene = _scenes.get(0);
                if (activeScene != null) {
                    setActiveId(activeScene.uid);
                }
            }
        }
    }


	public boolean isFavorites() {
        return uid.equals("favorites");
    }


	public boolean isMixes() {
        return uid.equals("mixes");
    }


	public boolean isMusic() {
        return uid.equals("music");
    }


    @Override
	public boolean isPlaylist() {
        // Either the reserved uid or type 3 marks a playlist, which makes activeScene() ignore the
        // stored active id.
        return uid.equals("playlist") || (type == 3);
    }


	public boolean isSounds() {
        return uid.equals("sounds");
    }


	/**
	 * Merges only groups with the same uid. Each scene of other that is missing here is inserted
	 * at its index in other. Example: this [A] merged with other [B, A, C] inserts B at 0 giving
	 * [B, A], skips A, then inserts C at 2 giving [B, A, C]. save() runs even when nothing was
	 * inserted.
	 */
	public boolean mergeScenes(final SceneGroup other) {
        if (other == null || other.size() == 0) {
            return false;
        }

        if ( ! uid.equals(other.uid)) {
            Log.e(TAG, String.format(Locale.US, "Illegal scene merge: Mismatching uids. (%s : %s)", uid, other.uid));
            return false;
        }


        SoundScene scene;
        boolean changed = false;

        for(int i = 0 ; i < other.size(); i++) {

            scene = other.get(i);
            if ( ! contains(scene) ) {
                insert(scene, i);
                changed = true;
            }

        }

        save();

        return changed;
    }


	/**
	 * Both indices must be valid. Each scene between them slides one slot toward from, then the
	 * moved scene lands at to: [A, B, C, D] with from 1 and to 3 becomes [A, C, D, D], then [A, C,
	 * D, B]. The change stays in memory until save() runs.
	 */
	public void move(final int from, final int to) {
        if (from == to) {
            return;
        }

        final int step = from < to ? 1 : -1;
        final SoundScene scene = get(from);


        int i = from;
        while (i != to) {
            _scenes.set(i, _scenes.get(i + step));
            i = i + step;
        }

        _scenes.set(to, scene);

        Log.d(TAG,"Moved scene: " + scene.name + "("+scene.uid+") from: " + from + " to: " + to);
    }


    public void remove(int index) {
        if ( index >= 0 && index < _scenes.size() ) {
            final SoundScene scene = get(index);
            remove(scene);
        }
    }


	/**
	 * The active id moves before removal: to the second scene if the removed one is first,
	 * otherwise to the first, or to empty when no other scene exists. List.remove drops only the
	 * first equal entry.
	 */
	public void remove(final SoundScene scene) {
        if (scene == null) {
            return;
        }

        final SoundScene activeScene = activeScene();

        if ( activeScene != null && activeScene.equals(scene) ) {
            final SoundScene defaultScene = scene.equals(get(0)) ? get(1) : get(0);
            if (defaultScene != null) {
                setActiveId(defaultScene.uid);
            }
            else {
                setActiveId("");
            }
        }

        _scenes.remove(scene);
    }


    public void removeAll() {
        _scenes.clear();
    }


    /**
     * Rebuilds the persisted scene list from the in-memory order, so moves, inserts and removals
     * reach the stored data only when this runs.
     */
    public void save() {
        final DataMap map = getData();
        final PListArray sceneIds = new PListArray(_scenes.size());
        DataMap mapItem;

        for(int i = 0 ; i < _scenes.size(); i++) {

            final SoundScene entry = _scenes.get(i);

            mapItem = new DataMap();
            mapItem.put("uid", entry.uid);
            mapItem.put("playDuration", entry.playDuration);

            sceneIds.set(i, mapItem);

        }

        map.put("active", _activeId);
        map.putArray("sceneArray", sceneIds);

        data = serialize();
        resetLocalization();
    }


	public List<SoundScene> scenes() {
        // Returns a copy, so callers can reorder it without changing this group's order.
        return new ArrayList<SoundScene>(_scenes);
    }

	/**
	 * A null or empty query returns every scene. Otherwise the query is lowercased and split on
	 * spaces. A token equal to the string Localization.str returns for "fav" is removed and limits
	 * results to favorites. The remaining tokens are rejoined with single spaces and must occur as
	 * one substring of the scene's lowercased localized name.
	 */
	public List<SoundScene> search(final String oldQuery) {
        final List<SoundScene> results = new ArrayList<SoundScene>();
        if (oldQuery == null || oldQuery.length() == 0) {
            results.addAll(_scenes);
            return results;
        }


        final String query = oldQuery.toLowerCase();
        final String favQuery = Localization.str("fav", "fav");


        // Find the favorites query
        final String[] searchTokens = query.split(" ");
        final List<String> filteredSearchTokens = new ArrayList<String>(searchTokens.length);
        filteredSearchTokens.addAll(Arrays.asList(searchTokens));

        boolean favoritesFilter = false;
        if (filteredSearchTokens.contains(favQuery)) {
            filteredSearchTokens.remove(favQuery);
            favoritesFilter = true;
        }


        StringBuilder finalSearchQuery = new StringBuilder();
        for (String token : filteredSearchTokens) {

            if (finalSearchQuery.length() > 0) {
                finalSearchQuery.append(" ");
            }

            finalSearchQuery.append(token);

        }

        boolean pushTrack;
        for (SoundScene scene : _scenes) {

            if (favoritesFilter) {

                if (!scene.isFavorite()) {
                    continue;
                }


                if (query.length() == 0) {
                    // Found a favorite and only favorite was specified
                    results.add(scene);
                    continue;
                }

            }

            pushTrack = false;
            final String sceneName = scene.localizedName().toLowerCase();

            if ( sceneName.contains(finalSearchQuery)) {
                pushTrack = true;
            }

            if (pushTrack) {
                results.add(scene);
            }

        }

        return results;
    }


    @Override
    public String serialize() {
        return getData().toJson();
    }


    @Override
    public String serialize(final DataMap data) {
        return (data == null ? new DataMap() : data).toJson();
    }

	/**
	 * Null is stored as empty, so the length checks elsewhere never meet null.
	 */
	public void setActiveId(final String id) {
        _activeId = id;
        if (_activeId == null) {
            _activeId = "";
        }
    }

    /**
     * Groups with zero or one scene stay as they are. Otherwise it makes len swaps between two
     * randomly chosen slots, which may be the same slot.
     */
    public void shuffle() {
        int len = size();
        if (len <= 1) {
            return;
        }

        Random rnd = new Random();
        SoundScene scene = _scenes.get(len-1);

        for(int i = 0; i < len; i++) {
            Collections.swap(_scenes, rnd.nextInt(len), rnd.nextInt(len));
        }

        // Keep the former last scene from staying last
        SoundScene finalScene = _scenes.get(len-1);
        if (scene == finalScene) {
            // nextInt(len - 1) yields only slots 0 to len-2, so this swap always moves the former
            // last scene out of the last slot.
            Collections.swap(_scenes, len -1, rnd.nextInt(len - 1));
        }
    }

    public int size() {
        return _scenes.size();
    }

}
