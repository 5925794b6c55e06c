/*
 * Tracks playback within one SceneGroup: the current scene, busy and playing flags, and whether
 * stepping wraps around. set() chooses a scene, falling back to the group's active scene, then
 * records its uid as the group's active id and saves the group. Next and previous are found by
 * locating the current scene with equals and stepping one slot, wrapping only when looping.
 */
package com.zenvira.whitenoise.library.database.model;

import java.util.ArrayList;
import java.util.List;

public class ScenePlay {
    public static final String TAG = "ScenePlay";

    private boolean _busy;
    private boolean _playing;
    private boolean _looping;
    private boolean _artworkLoading;


    private SceneGroup _group;
    private SoundScene _scene;


    /**
     * Starts from a new empty group and a new scene rather than nulls.
     */
    public ScenePlay() {
        _busy = false;
        _playing = false;
        _looping = false;
        _artworkLoading = false;
        _group = new SceneGroup();
        _scene = new SoundScene();
        _busy = false;
        _playing = false;
        _looping = false;
    }


    /**
     * Passing null as the scene makes set() start at the group's active scene and save that
     * choice.
     */
    public ScenePlay(SceneGroup group) {
        _busy = false;
        _playing = false;
        _looping = false;
        _artworkLoading = false;

        set(group, null);
    }


    /**
     * Wraps only when the group has more than one scene and its type is not 3. A group that counts
     * as a playlist only through its uid still loops.
     */
    private void updateLooping() {
        if (_group != null) {
            _looping = _group.size() > 1 && _group.type != 3;
        }
        else {
            _looping = false;
        }
    }


    /**
     * Returns true if the track is going to play
     *
     * @return true if the track is going to play
     */
    public boolean busy() {
        return _busy;
    }



    /**
     * Returns the index of the first scene equal to targetScene, or -1. It compares with
     * SoundScene.equals rather than identity.
     */
    public int find(final SoundScene targetScene) {
        if (_group == null || targetScene == null) {
            return -1;
        }

        SoundScene scene;
        for(int i = 0 ; i< _group.size() ; i++) {
            scene = _group.get(i);
            if ( scene.equals(targetScene)) {
                return i;
            }
        }

        return -1;
    }


    public SoundScene get(int index) {
        if ( _group == null ) {
            return null;
        }

        if ( index < 0 || index >= _group.size() ) {
            return null;
        }
        return _group.get(index);
    }


    public int getCurrentIndex() {
        return find(_scene);
    }



    /**
     * Groups with fewer than two scenes have no next scene, even when looping. A failed
     * getNextIndex gives -1, for which get returns null.
     */
    public SoundScene getNext() {
        if ( _group == null || _group.size() < 2 ) {
            return null;
        }
        return get(getNextIndex());
    }

    /**
     * Example with three scenes and the current one at index 2: when looping, the index wraps to
     * 0. Otherwise index 3 is out of range, get returns null, and -1 comes back.
     */
    public int getNextIndex() {
        int curIndex = find(_scene);
        if (curIndex < 0) {
            return -1;
        }

        SoundScene nextScene;

        curIndex++;
        if ( _looping && curIndex >= _group.size()) {
            curIndex = 0;
        }

        nextScene = get(curIndex);

        if (nextScene == null) {
            return -1;
        }

        return curIndex;
    }




    public SoundScene getPrev() {
        if ( _group == null || _group.size() < 2 ) {
            return null;
        }
        return get(getPrevIndex());
    }

    /**
     * Mirrors getNextIndex: from index 0, looping wraps to size() - 1, and otherwise the result is
     * -1.
     */
    public int getPrevIndex() {
        int curIndex = find(_scene);
        if (curIndex < 0) {
            return -1;
        }

        SoundScene prevScene;

        curIndex--;
        if ( _looping && curIndex < 0) {
            curIndex = _group.size() - 1;
        }

        prevScene = get(curIndex);

        if (prevScene == null) {
            return -1;
        }

        return curIndex;
    }


    public SceneGroup group() {
        return _group;
    }


    public boolean hasNext() {
        return getNext() != null;
    }


    public boolean hasPrev() {
        return getPrev() != null;
    }


    public boolean isFavorites() {
        return (_group != null) && _group.isFavorites();
    }


    public boolean isMixes() {
        return (_group != null) && _group.isMixes();
    }

    public boolean isMusic() {
        return (_group != null) && _group.isMusic();
    }


    public boolean isPlaylist() {
        return (_group != null) && _group.isPlaylist();
    }


    public boolean isSounds() {
        return (_group != null) && _group.isSounds();
    }


    /**
     * Returns whether this scene is looping or not.
     * Multiple scene groups will default to looping.
     *
     * @return true if looping
     */
    public boolean looping() {
        return _looping;
    }


    /**
     * Needs only a current scene with a non-empty uid; the group is not checked.
     */
    public boolean playable() {
        return (_scene != null && _scene.uid.length() > 0);
    }


    /**
     * Returns true if the track is playing or going to play
     *
     * @return true if track is playing
     */
    public boolean playing() {
        return busy() || _playing;
    }


    /**
     * Assumes a non-null group. If the removed scene was current, playback moves to whichever
     * scene the group made active while removing it.
     */
    public void remove(int index) {
        if (index < 0 || index >= _group.size()) {
            return;
        }

        final SoundScene scene = _group.get(index);
        if (scene == null) {
            return;
        }


        _group.remove(index);

        if (scene.equals(_scene)) {
            set(_group.activeScene());
        }

    }


    public void remove(final SoundScene scene) {
        if (scene == null) {
            return;
        }

        _group.remove(scene);
        if (scene.equals(_scene)) {
            set(_group.activeScene());
        }
    }


    public SoundScene scene() {
        if ( _scene == null && _group != null ) {
            _scene = _group.activeScene();
        }
        return _scene;
    }


    public List<SoundScene> scenes() {
        List<SoundScene> list = new ArrayList<SoundScene>();

        if (_group == null) {
            return list;
        }

        SoundScene scene;
        for(int i = 0 ; i < _group.size() ; i++) {
            scene = _group.get(i);
            list.add(scene);
        }
        return list;
    }


    /**
     * A null group is replaced with a new empty SceneGroup, so _group is never null afterwards.
     * Unlike set(SoundScene), the scene is not checked for membership. Its uid becomes the group's
     * active id, the group is saved, and looping is recomputed for the new group.
     */
    public void set(final SceneGroup group, final SoundScene scene) {
        _group = group;
        if (_group == null) {
            _group = new SceneGroup();
        }
        _scene = scene;
        if (_scene == null) {
            _scene = _group.activeScene();
        }

        if (_group != null && _scene != null) {
            _group.setActiveId(_scene.uid);
            _group.save();
        }

        updateLooping();
    }


    /**
     * Needs a non-null group. A null scene, or one not in the group, is replaced by the group's
     * active scene before it is stored as active and saved.
     */
    public void set(final SoundScene scene) {
        _scene = scene;

        if ( scene == null || ! _group.contains(scene) ) {
            _scene = _group.activeScene();
        }

        if ( _scene != null ) {
            _group.setActiveId(_scene.uid);
            _group.save();
        }
        updateLooping();
    }


    public void setPlaying(boolean value) {
        _playing = value;
    }


    public int size() {
        return _group == null ? 0 : _group.size();
    }


    /**
     * Needs a group and a scene that both have non-empty uids. A new SceneGroup starts with an
     * empty uid, so it fails this check.
     */
    public boolean valid() {
        return (_group != null && _group.uid.length() > 0) && (_scene != null && _scene.uid.length() > 0);
    }

}
