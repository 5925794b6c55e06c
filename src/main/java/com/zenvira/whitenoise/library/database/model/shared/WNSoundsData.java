package com.zenvira.whitenoise.library.database.model.shared;

import android.content.ContentValues;
import android.database.Cursor;

import com.dd.plist.NSObject;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.DBUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import plist.DataMap;
import plist.PListParser;

/**
 * One row of the sounds table: a sound, mix, group or alarm. The free-form data column holds a
 * serialized DataMap that is parsed on first use; values() writes the parsed map back, so setData
 * edits are stored with the row.
 */
public abstract class WNSoundsData {
    public static final String TAG = "WNSoundsData";

    // Members
    public String       uid = "";
    public int          type = 0;
    public String       name = "";
    public String       description = "";
    public String       filename = "";
    public String       slug = "";
    public int          color = 0;
    public long         flags = 0;
    public String       created = "";
    public String       updated = "";
    public String       data = "";

    // Play count and minutes joined from the stats table; not stored with the row.
    public transient long plays = 0;
    public transient long minutes = 0;

    /**
     * The parsed form of data. Whoever replaces data directly calls reloadData(), or the old map
     * wins on the next serialize().
     */
    private transient DataMap _dataMap;

    public abstract String serialize();

    public abstract String serialize(DataMap data);

    public abstract String export();

    public static void setValues(WNSoundsData item, Cursor cursor) {
        if (item == null || cursor == null) {
            return;
        }

        int index;
        if ((index = cursor.getColumnIndex("id")) >= 0) item.uid = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("type")) >= 0) item.type = cursor.getInt(index);
        if ((index = cursor.getColumnIndex("name")) >= 0) item.name = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("description")) >= 0) item.description = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("filename")) >= 0) item.filename = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("slug")) >= 0) item.slug = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("color")) >= 0) item.color = cursor.getInt(index);
        if ((index = cursor.getColumnIndex("flags")) >= 0) item.flags = cursor.getLong(index);
        if ((index = cursor.getColumnIndex("created")) >= 0) item.created = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("updated")) >= 0) item.updated = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("data")) >= 0) item.data = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("plays")) >= 0) item.plays = cursor.getLong(index);
        if ((index = cursor.getColumnIndex("minutes")) >= 0) item.minutes = cursor.getLong(index);
        item._dataMap = null;
    }

    public static void setValues(WNSoundsData item, ContentValues values) {
        if (item == null || values == null) {
            return;
        }

        if (values.containsKey("id")) item.uid = Utils.safeString(values.getAsString("id"));
        if (values.containsKey("type")) item.type = getInt(values, "type");
        if (values.containsKey("name")) item.name = Utils.safeString(values.getAsString("name"));
        if (values.containsKey("description")) item.description = Utils.safeString(values.getAsString("description"));
        if (values.containsKey("filename")) item.filename = Utils.safeString(values.getAsString("filename"));
        if (values.containsKey("slug")) item.slug = Utils.safeString(values.getAsString("slug"));
        if (values.containsKey("color")) item.color = getInt(values, "color");
        if (values.containsKey("flags")) item.flags = getLong(values, "flags");
        if (values.containsKey("created")) item.created = Utils.safeString(values.getAsString("created"));
        if (values.containsKey("updated")) item.updated = Utils.safeString(values.getAsString("updated"));
        if (values.containsKey("data")) item.data = Utils.safeString(values.getAsString("data"));
        if (values.containsKey("plays")) item.plays = getLong(values, "plays");
        if (values.containsKey("minutes")) item.minutes = getLong(values, "minutes");
        item._dataMap = null;
    }

    private static int getInt(ContentValues values, String key) {
        Integer value = values.getAsInteger(key);
        return value != null ? value : 0;
    }

    private static long getLong(ContentValues values, String key) {
        Long value = values.getAsLong(key);
        return value != null ? value : 0;
    }

    public ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("id", Utils.safeString(uid));
        values.put("type", type);
        values.put("name", Utils.safeString(name));
        values.put("description", Utils.safeString(description));
        values.put("filename", Utils.safeString(filename));
        values.put("slug", Utils.safeString(slug));
        values.put("color", color);
        values.put("flags", flags);
        values.put("created", Utils.safeString(created));
        values.put("updated", Utils.safeString(updated));
        // An unparsed data string is stored as it is; a parsed map is written back first.
        if (_dataMap != null) {
            data = serialize();
        }
        values.put("data", Utils.safeString(data));
        return values;
    }

    public boolean valid() {
        return uid != null && uid.length() > 0;
    }

    // Data
    public DataMap getData() {
        if (_dataMap == null) {
            if (data != null && data.length() > 0) {
                try {
                    NSObject root = PListParser.parse(data.getBytes(StandardCharsets.UTF_8));
                    if (root instanceof DataMap) {
                        _dataMap = (DataMap) root;
                    } else {
                        Log.e(TAG, "Data of " + uid + " is not a dictionary.");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to parse data of " + uid + ": " + ex.getMessage());
                }
            }

            if (_dataMap == null) {
                _dataMap = new DataMap();
            }
        }
        return _dataMap;
    }

    /**
     * Drops the parsed map so it is built again from the data string.
     */
    public void reloadData() {
        _dataMap = null;
        getData();
    }

    public void setData(String key, Object val) {
        // Null values are ignored, so this can add or replace a key but never remove one.
        if (key == null || val == null) {
            return;
        }
        getData().put(key, val);
    }

    public boolean dataContains(String key) {
        if (key != null && key.length() != 0) {
            return getData().containsKey(key);
        }
        return false;
    }

    public String[] dataKeys() {
        return getData().allKeys();
    }

    public Object getDataObject(String key) {
        NSObject value = getData().get(key);
        return value != null ? value.toJavaObject() : null;
    }

    public String getDataString(String key, String defaultValue) {
        return DictionaryObject.getStringForKey(getData(), key, defaultValue);
    }

    public int getDataInt(String key, int defaultValue) {
        return DictionaryObject.getIntForKey(getData(), key, defaultValue);
    }

    public float getDataFloat(String key, float defaultValue) {
        return DictionaryObject.getFloatForKey(getData(), key, defaultValue);
    }

    public double getDataDouble(String key, double defaultValue) {
        return DictionaryObject.getDoubleForKey(getData(), key, defaultValue);
    }

    public boolean getDataBoolean(String key, boolean defaultValue) {
        return DictionaryObject.getBoolForKey(getData(), key, defaultValue);
    }

    // Flags: 1 stock, 2 market, 4 favorite, 512 hidden
    public boolean addFlag(long flag) {
        long result = flags | flag;
        if (result != flags) {
            flags = result;
            return true;
        }
        return false;
    }

    public boolean delFlag(long flag) {
        long result = flags & ~flag;
        if (result != flags) {
            flags = result;
            return true;
        }
        return false;
    }

    public boolean isFavorite() {
        return WhiteNoiseDefs.Flags.hasFlag(flags, 4L);
    }

    // Types: 0 sound, 1 mix, 2 group, 3 playlist, 4 alarm
    public boolean isSound() {
        return type == 0;
    }

    public boolean isMix() {
        return type == 1;
    }

    public boolean isPlaylist() {
        return type == 3;
    }

    public boolean isAlarm() {
        return type == 4;
    }

    // Names
    /**
     * The "label" data entry (a sound's short name), else name.
     */
    public String label() {
        String label = getDataString("label", "");
        return label.length() > 0 ? label : name;
    }

    /**
     * The "title" data entry, else the label.
     */
    public String title() {
        String title = getDataString("title", "");
        return title.length() > 0 ? title : label();
    }

    /**
     * The name shared items are known by: the "shareName" data entry, else name.
     */
    public String shareName() {
        String shareName = getDataString("shareName", "");
        return shareName.length() > 0 ? shareName : name;
    }

    /**
     * The stored text is shown as it is; no per-item translations exist, so nothing is cached.
     */
    public String localizedName() {
        return name != null && name.length() > 0 ? name : title();
    }

    public String localizedDescription() {
        return description != null ? description : "";
    }

    public String localizedLabel() {
        return label();
    }

    /**
     * Called when names, sounds or the locale change. The localized getters read the current
     * values on every call, so there is nothing to drop.
     */
    public void resetLocalization() {
    }

    public String describe() {
        return String.format(Locale.US, "%s (uid: %s type: %d flags: %d)", name, uid, type, flags);
    }

    /**
     * Takes the other record's non-empty values, for the same uid only. Returns true when any
     * field changed.
     */
    public boolean merge(WNSoundsData item) {
        if (item == null) {
            return false;
        }

        if (!uid.equals(item.uid)) {
            Log.e(TAG, String.format(Locale.US, "Illegal merge operation on mismatching uid: %s vs %s", uid, item.uid));
            return false;
        }

        boolean changed = false;

        if (DBUtils.acceptMerge(type, item.type)) {
            type = item.type;
            changed = true;
        }

        if (DBUtils.acceptMerge(name, item.name)) {
            name = item.name;
            changed = true;
        }

        if (DBUtils.acceptMerge(description, item.description)) {
            description = item.description;
            changed = true;
        }

        if (DBUtils.acceptMerge(filename, item.filename)) {
            filename = item.filename;
            changed = true;
        }

        if (DBUtils.acceptMerge(slug, item.slug)) {
            slug = item.slug;
            changed = true;
        }

        // Any colour is taken, 0 included, which asks for a fresh colour from the picture.
        if (DBUtils.acceptMerge(color, item.color, Integer.MIN_VALUE)) {
            color = item.color;
            changed = true;
        }

        if (DBUtils.acceptMerge(flags, item.flags, 0L)) {
            flags = item.flags;
            changed = true;
        }

        if (DBUtils.acceptMerge(created, item.created)) {
            created = item.created;
            changed = true;
        }

        if (DBUtils.acceptMerge(updated, item.updated)) {
            updated = item.updated;
            changed = true;
        }

        // Both sides are rebuilt from their parsed maps first, so pending setData edits take part.
        data = serialize();
        String itemData = item.serialize();
        if (DBUtils.acceptMerge(data, itemData)) {
            data = itemData;
            _dataMap = null;
            changed = true;
        }

        return changed;
    }
}
