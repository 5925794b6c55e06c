/*
 * Models a saved mix of sounds. Its persisted data map holds a "soundArray" of per-sound
 * dictionaries, while `_sounds` holds in-memory SoundInfo objects. `load` builds `_sounds` from a
 * list and then `prepare` copies each stored dictionary's position, volume and playback settings
 * onto the sound at the same index. `save` goes the other way, rebuilding "soundArray" from a
 * list. Both only act when `type` is 1. `export` combines the scene's own fields with each loaded
 * sound's export dictionary into one serialized map.
 */
package com.zenvira.whitenoise.library.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.util.ArrayList;
import java.util.List;

import plist.PListArray;
import plist.DataMap;

public class SoundScene extends WNSoundsData implements Comparable<SoundScene>{

    public final static String TAG = "SoundScene";
    /**
     * Filled only by `load` and emptied by `release`, so `isLoaded` can be false for a scene that
     * still has sounds stored in its data map.
     */
    private final transient ArrayList<SoundInfo> _sounds = new ArrayList<SoundInfo>();
    public transient String groupId = "";
    public transient int playDuration = 600;

    public static SoundScene fromCursor(Cursor cursor) {
        SoundScene ss = new SoundScene();
        setValues(ss, cursor);
        return ss;
    }

    public static SoundScene fromValues(ContentValues values) {
        SoundScene ss = new SoundScene();
        setValues(ss, values);
        return ss;
    }

    /**
     * Returns null when "soundArray" is absent, the index is outside 0..size-1, or a cast fails; a
     * failed cast is logged.
     */
    private DataMap getSoundData(int index) {
        try {
            PListArray soundArray = (PListArray) getData().get("soundArray");
            if (soundArray != null && index >= 0 && index < soundArray.size()) {
                return (DataMap) soundArray.get(index);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to find soundArray in data: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Never returns null. When "soundArray" is absent, the new empty array is not attached to the
     * data map, so edits to it are not stored.
     */
    private PListArray getSoundDataArray() {
        DataMap data = getData();
        PListArray array = null;
        if ( data.containsKey("soundArray")) {
            array = (PListArray) data.get("soundArray");
        }
        if ( array == null ) {
            array = new PListArray();
        }
        return array;
    }

    /**
     * Matching is by position, not by search. For example, with stored uids [A, B] and sounds [A,
     * C], A gets its stored settings, and C is skipped and keeps the values it was copied with.
     * When type is not 1, every sound is reset instead.
     */
    private void prepare(List<SoundInfo> sounds) {
        if ( sounds == null )
            return;

        int len = sounds.size();
        for ( int i = 0; i < len; i++ ) {
            SoundInfo si = sounds.get(i);
            if ( type == 1 ) {
                DataMap dic = getSoundData(i);
                if (dic == null) {
                    Log.w(TAG, "Sound data not found for sound: " + si.describe());
                    continue;
                }
                String uid = DictionaryObject.getStringForKey(dic, "uid", "");
                // An empty or different uid at this index means the stored settings belong to
                // another sound, so they must not be applied.
                if (uid.length() <= 0 || !uid.equals(si.uid))
                    continue;

                si.x = DictionaryObject.getFloatForKey(dic, "x", 0.0f);
                si.y = DictionaryObject.getFloatForKey(dic, "y", 0.0f);
                si.z = DictionaryObject.getFloatForKey(dic, "z", 0.0f);
                si.volume = DictionaryObject.getFloatForKey(dic, "volume", 1.0f);
                si.pitch = DictionaryObject.getFloatForKey(dic, "pitch", 0.0f);
                si.speed = DictionaryObject.getFloatForKey(dic, "speed", 0.5f);
                si.radius = DictionaryObject.getFloatForKey(dic, "radius", 0.5f);
                si.mode = DictionaryObject.getIntForKey(dic, "mode", 0);
            }
            else {
                si.reset();
            }
        }
    }

    public SoundScene() {
        uid = "";
        type = 0;
        name = "";
        description = "";
        filename = "";
        color = 0;
        flags = 0;
        created = DBUtils.getNowSqlDateString();
        updated = DBUtils.getNowSqlDateString();
        data = "";
        groupId = "";
    }

    /**
     * Copies the metadata and the serialized data. If the other scene has loaded sounds, they are
     * written into this scene's "soundArray" (type 1 only) and then reloaded, so both the stored
     * and in-memory forms match the source.
     */
    public SoundScene(SoundScene other) {
        uid = other.uid;
        type = other.type;
        name = other.name;
        description = other.description;
        filename = other.filename;
        slug = other.slug;
        color = other.color;
        flags = other.flags;
        created = other.created;
        updated = other.updated;
        playDuration = other.playDuration;
        data = other.serialize();
        groupId = other.groupId;

        // If the other one was already loaded, then push it up as well.
        if ( other.isLoaded() ) {
            ArrayList<SoundInfo> sounds = other.sounds();
            save(sounds);
            load(sounds);
        }
    }

    /**
     * Builds a one-sound scene that takes over the sound's identity and metadata. A null sound
     * leaves every field at its declared default, so `uid` stays null and `valid` returns false.
     */
    public SoundScene(SoundInfo sound) {

        if ( sound != null ) {
            uid = sound.uid;
            created = sound.created;
            updated = sound.updated;
            type = sound.type;
            name = sound.name;
            description = sound.description;
            filename = sound.filename;
            slug = sound.slug;
            flags = sound.flags;
            color = sound.color;
            data = sound.serialize();
            playDuration = 600;
            groupId = "";

            ArrayList<SoundInfo> sounds = new ArrayList<SoundInfo>(1);
            sounds.add(sound);
            load(sounds);
        }
    }

    @Override
    public boolean valid() {
        return ( uid != null && uid.length() > 0 );
    }

    public int count() {
        if ( _sounds == null )
            return 0;
        return _sounds.size();
    }

    /**
     * An empty scene reads as unloaded even right after `load` with an empty list.
     */
    public boolean isLoaded() {
        return (_sounds.size() > 0);
    }

    /**
     * Searches the loaded sounds when there are any, and otherwise the stored "soundArray". Null
     * or empty uids never match, and stored entries with no uid are skipped.
     */
    public boolean contains(String uid) {
        if ( uid == null || uid.length() == 0 ) {
            return false;
        }

        if ( isLoaded() ) {
            for ( SoundInfo info : _sounds ) {
                if ( info.uid.equals(uid) ) {
                    return true;
                }
            }
        }
        else {
            PListArray array = getSoundDataArray();
            int len = array.size();
            for ( int i = 0; i < len; i++ ) {
                DataMap blob = (DataMap) array.get(i);
                String suid = DictionaryObject.getStringForKey(blob, "uid", "");
                if ( suid.length() > 0 ) {
                    if ( suid.equals(uid) ) {
                        return true;
                    }
                }
            }

        }

        return false;

    }

    /**
     * Counts loaded sounds whose filename is the marker "missing"; it returns 0 before `load`.
     */
    public int missingCount() {
        if ( _sounds == null )
            return 0;

        int count = 0;
        for ( SoundInfo inf : _sounds ) {
            if ( "missing".equals(inf.filename) )
                count++;
        }
        return count;
    }

    /**
     * Only for type 1 scenes. Each incoming sound's settings are copied onto every loaded sound
     * that `equals` it, so repeated entries all receive the same values. Sounds with no match are
     * ignored.
     */
    public void update(List<SoundInfo> sounds) {
        if ( sounds == null )
            return;

        if ( this.type == 1 ) {
            int lena = sounds.size();
            for ( int a = 0; a < lena; a++ ) {
                SoundInfo ss = sounds.get(a);

                int lenb = _sounds.size();
                for ( int b = 0; b < lenb; b++ ) {
                    SoundInfo sound = _sounds.get(b);
                    if ( sound.equals(ss) ) {
                        sound.x = ss.x;
                        sound.y = ss.y;
                        sound.z = ss.z;
                        sound.volume = ss.volume;
                        sound.pitch = ss.pitch;
                        sound.speed = ss.speed;
                        sound.radius = ss.radius;
                        sound.mode = ss.mode;
                    }
                }
            }
        }
    }

    /**
     * An out-of-range index is silently ignored. The list's size does not change.
     */
    public void replace(int index, SoundInfo sound) {
        if ( index < 0 || index >= size() )
            return;

        _sounds.set(index, sound);
    }

    /**
     * A null list stores an empty "soundArray". Each dictionary keeps the uid, name and share name
     * next to the settings that `prepare` later reads back by the same keys.
     */
    public void save(List<SoundInfo> sounds) {
        if ( this.type == 1 ) {

            if ( sounds == null ) {
                sounds = new ArrayList<SoundInfo>();
            }

            PListArray array = new PListArray(sounds.size());
            int len = sounds.size();
            for (int i = 0; i < len; i++) {
                SoundInfo sound = sounds.get(i);
                DataMap blob = new DataMap();
                blob.put("uid", sound.uid);
                blob.put("name", sound.name);
                blob.put("shareName", sound.shareName());
                blob.put("x", sound.x);
                blob.put("y", sound.y);
                blob.put("z", sound.z);
                blob.put("volume", sound.volume);
                blob.put("pitch", sound.pitch);
                blob.put("speed", sound.speed);
                blob.put("radius", sound.radius);
                blob.put("mode", sound.mode);
                array.set(i, blob);
            }

            setData("soundArray", array);
            resetLocalization();
        }
    }

    /**
     * A null list leaves the loaded sounds untouched. Otherwise each sound is rebuilt with `new
     * SoundInfo`, so `prepare` changes those new objects and not the caller's list.
     */
    public void load(List<SoundInfo> sounds) {
        if ( sounds == null )
            return;

        _sounds.clear();

        int len = sounds.size();
        for ( int i = 0; i < len; i++ ) {
            SoundInfo si = sounds.get(i);
            SoundInfo ss = new SoundInfo(si);
            // A sound equal to one already added gets a fresh mixId, so the same sound can appear
            // twice in a mix and still be told apart.
            if ( _sounds.contains(ss) ) {
                ss.mixId = Utils.genUUID();
            }
            _sounds.add(ss);
        }

        prepare(_sounds);
    }

    /**
     * Reads the stored "soundArray", not the loaded list, so it works before `load`. Empty uids
     * are skipped and repeated uids are kept.
     */
    public List<String> soundIds() {
        List<String> uids = new ArrayList<>();
        PListArray soundArray = (PListArray) getData().get("soundArray");
        if ( soundArray != null ) {
            int len = soundArray.size();
            for ( int i = 0; i < len; i++ ) {
                DataMap sound = (DataMap) soundArray.get(i);
                String uid = DictionaryObject.getStringForKey(sound, "uid", "");
                if ( uid == null || uid.length() <= 0 )
                    continue;

                uids.add(uid);
            }
        }
        return uids;
    }

    /**
     * The returned list is new, but its elements are the same SoundInfo objects the scene holds.
     */
    public ArrayList<SoundInfo> sounds() {
        return new ArrayList<>(_sounds);
    }

    /**
     * Keeps the first loaded sound for each uid, in load order; later sounds with the same uid are
     * dropped.
     */
    public List<SoundInfo> uniqueSounds() {
        List<SoundInfo> unique = new ArrayList<>(size());
        int len = _sounds.size();
        for ( int i = 0; i < len; i++ ) {
            SoundInfo sound = _sounds.get(i);
            SoundInfo inSound = DBUtils.getSoundFrom(unique, sound.uid);
            if ( inSound == null ) {
                unique.add(sound);
            }
        }
        return unique;
    }

    public SoundInfo get(int index) {
        if ( index < 0 || index >= _sounds.size() )
            return null;
        return _sounds.get(index);
    }

    public int size() {
        return _sounds.size();
    }

    /**
     * Edits the stored dictionaries in place. Sounds already loaded keep their old uid until the
     * scene is reloaded.
     */
    public void remap(String oldUid, String newUid) {
        PListArray soundArray = getSoundDataArray();
        int len = soundArray.size();
        for ( int i = 0; i < len; i++ ) {
            DataMap data = (DataMap) soundArray.get(i);
            if ( oldUid.equals(DictionaryObject.getStringForKey(data, "uid", "")) ) {
                data.put("uid", newUid);
            }
        }
    }

    public SoundInfo getMatching(SoundInfo info) {
        if ( info == null )
            return null;

        int len = _sounds.size();
        for ( int i = 0; i < len; i++ ) {
            SoundInfo sound = _sounds.get(i);
            if ( sound.equals(info) ) {
                return sound;
            }
        }

        return null;
    }

    public SoundInfo getByUid(String uid) {
        if ( _sounds == null || uid == null || uid.length() == 0 )
            return null;

        int len = _sounds.size();
        for ( int i = 0; i < len; i++ ) {
            SoundInfo sound = get(i);
            if ( sound != null && sound.uid.equals(uid) )
                return sound;
        }
        return null;
    }

    public void release() {
        _sounds.clear();
    }

    /**
     * Two scenes are equal when both `uid` and `groupId` match, so one scene can appear once in
     * each group.
     */
    @Override
    public boolean equals(Object other) {
        if ( other == null )
            return false;

        if ( !(other instanceof SoundScene) )
            return false;

        SoundScene fav = (SoundScene)other;
        return uid.equals(fav.uid) && groupId.equals(fav.groupId);
    }

    /**
     * Sorting is by name only, so scenes with the same name compare as 0 even when their uids
     * differ.
     */
    @Override
    public int compareTo(SoundScene other) {
        return name.compareTo(other.name);
    }

    /**
     * Only the given map is serialized; null yields an empty map's serialization.
     */
    @Override
    public String serialize(DataMap blob) {
        if ( blob == null )
            blob = new DataMap();

        return blob.serialize();
    }

    @Override
    public String serialize() {
        return getData().serialize();
    }

    /**
     * Works on the loaded sounds. If none are loaded, it logs a warning and exports an empty
     * "soundArray".
     */
    @Override
    public String export() {

        if ( !isLoaded() ) {
            Log.w(TAG, "WARNING: Exporting SoundScene with unloaded sounds.");
        }

        // Export the scene first.
        DataMap scene = new DataMap();

        // Find the best version
        int maxVersion = getDataInt("version", -1);
        // The version is the highest of the scene's and every loaded sound's. For example, scene
        // -1 with sounds 1 and 3 gives 3. If no positive version is found, 2 is used.
        for ( int i = 0; i < _sounds.size(); i++ ) {
            int sndVer = _sounds.get(i).getDataInt("version", -1);
            if ( sndVer > maxVersion ) {
                maxVersion = sndVer;
            }
        }
        if ( maxVersion <= 0 ) {
            maxVersion = 2;
        }

        scene.put("version", maxVersion);
        scene.put("uid", uid);
        scene.put("contentType", type);
        scene.put("tint", color);
        // The modify date falls back from updated to created to the current time, so "modifyDate"
        // is never empty.
        String mod = updated;
        if ( mod.length() == 0 ) {
            mod = created;
        }
        if ( mod.length() == 0 ) {
            mod = DBUtils.getNowSqlDateString();
        }
        scene.put("modifyDate", mod);
        // Flag bit 2 is exported as "market" and bit 1 as "stock". The keys are written only when
        // their bit is set.
        if ( WhiteNoiseDefs.Flags.hasFlag(flags, 2L) ) {
            scene.put("market", 1);
        }
        if ( WhiteNoiseDefs.Flags.hasFlag(flags, 1L) ) {
            scene.put("stock", 1);
        }
        PListArray sounds = new PListArray(_sounds.size());
        int len = _sounds.size();
        for ( int i = 0; i < len; i++ ) {
            SoundInfo si = _sounds.get(i);
            // Invalid sounds get no dictionary but keep their index, so the array's positions
            // still follow `_sounds`.
            if ( si.valid() ) {
                DataMap info = si.exportDictionary();
                sounds.set(i, info);
            }
        }
        scene.putObject("soundArray", sounds);
        return serialize(scene);
    }

}
