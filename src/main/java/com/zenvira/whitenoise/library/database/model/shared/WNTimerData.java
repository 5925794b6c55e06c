/*
 * Holds one timer record as flat fields plus a property-list string in data, and converts it to
 * and from database ContentValues and an exported event map. The data string is parsed on first
 * access into a cached DataMap, which setData edits. Those edits reach the data string only when
 * values() or merge() re-serializes the map. merge folds in another record with the same uid one
 * field at a time through DBUtils.acceptMerge and records in _changed whether anything was taken;
 * callers read changed() and reset it with clearChanged().
 */
package com.zenvira.whitenoise.library.database.model.shared;

import android.content.ContentValues;

import com.dd.plist.NSObject;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.database.DBUtils;

import java.util.HashMap;
import java.util.Locale;

import plist.DataMap;
import plist.PListParser;

public class WNTimerData {
    public static final String TAG = "WNTimerData";

    // Members
    public String       uid;
    public String       name;
    public long         tag;
    public long         countdown;
    public long         hour;
    public long         minute;
    public long         preAlert;
    public long         postAlert;
    public long         repeat;
    public long         flags;
    public String       created;
    public String       updated;
    public String       data;

    /**
     * Set only by merge, which ORs in each accepted field, so a single accepted field keeps it
     * true until clearChanged is called.
     */
    private boolean _changed = false;

    /**
     * Parsed form of data; null means not parsed yet or dropped after a merge replaced data, and
     * transient keeps it out of Java serialization.
     */
    private transient DataMap _dataDictionary;

    // Public
    public boolean changed() {
        return _changed;
    }
    public void clearChanged() {
        _changed = false;
    }

    /**
     * An empty uid, the default from initCommon, marks a record that was never filled.
     */
    public boolean valid() {
        return uid != null && uid.length() > 0;
    }

    public WNTimerData() {
        initCommon();
    }

    /**
     * Every numeric column must be present, because the Long returned by getAsLong is unboxed into
     * a primitive field.
     */
    public WNTimerData(ContentValues values) {
        initCommon();
        if (values != null) {
            uid =  Utils.safeString(values.getAsString("id"));
            name =  Utils.safeString(values.getAsString("name"));
            tag = values.getAsLong("tag");
            countdown = values.getAsLong("countdown");
            hour = values.getAsLong("hour");
            minute = values.getAsLong("minute");
            preAlert = values.getAsLong("preAlert");
            postAlert = values.getAsLong("postAlert");
            repeat = values.getAsLong("repeat");
            flags = values.getAsLong("flags");
            created = Utils.safeString(values.getAsString("created"));
            updated = Utils.safeString(values.getAsString("updated"));
            // The column holds data in escaped form, written by DBUtils.escape in values(), so it
            // is unescaped here before being parsed.
            data = DBUtils.unescape(Utils.safeString(values.getAsString("data")));
        }
    }

    /**
     * Copies the data string but neither the parsed cache nor _changed, so the copy reparses on
     * first access and starts out unchanged.
     */
    public WNTimerData(WNTimerData source) {
        initCommon();
        if (source != null) {
            uid = source.uid;
            name = source.name;
            tag = source.tag;
            countdown = source.countdown;
            hour = source.hour;
            minute = source.minute;
            preAlert = source.preAlert;
            postAlert = source.postAlert;
            repeat = source.repeat;
            flags = source.flags;
            updated = source.updated;
            created = source.created;
            data = source.data;
        }
    }

    public DataMap getData() {
        return getDictionary();
    }

    public String[] dataKeys() {
        return getData().allKeys();
    }

    /**
     * A null or empty key returns false without parsing data.
     */
    public boolean dataContains(String key) {
        if (key != null && key.length() != 0) {
            return getData().containsKey(key);
        }
        return false;
    }

    public int getDataInt(String key, int defaultValue) {
        return DictionaryObject.getIntForKey(getDictionary(), key, defaultValue);
    }

    public long getDataLong(String key, long defaultValue) {
        return DictionaryObject.getLongForKey(getDictionary(), key, defaultValue);
    }

    public float getDataFloat(String key, float defaultValue) {
        return DictionaryObject.getFloatForKey(getDictionary(), key, defaultValue);
    }

    public double getDataDouble(String key, double defaultValue) {
        return DictionaryObject.getDoubleForKey(getDictionary(), key, defaultValue);
    }

    public boolean getDataBoolean(String key, boolean defaultValue) {
        return DictionaryObject.getBoolForKey(getDictionary(), key, defaultValue);
    }

    public String getDataString(String key, String defaultValue) {
        return DictionaryObject.getStringForKey(getDictionary(), key, defaultValue);
    }

    /**
     * Returns null for a missing key; otherwise toJavaObject converts the plist value into an
     * ordinary Java type.
     */
    public Object getDataObject(String key) {
        Object result = null;
        NSObject value = getDictionary().get(key);
        if (value != null)
            result = value.toJavaObject();
        return result;
    }

    /**
     * Renames repeat to repeatSchedule and turns bit 1 of flags into the addToScheduler boolean.
     */
    public DataMap exportEvent() {
        DataMap exportMap = new DataMap();
        exportMap.put("uid", uid);
        exportMap.put("name", name);
        exportMap.put("tag", tag);
        exportMap.put("countdown", countdown);
        exportMap.put("hour", hour);
        exportMap.put("minute", minute);
        exportMap.put("preAlert", preAlert);
        exportMap.put("postAlert", postAlert);
        exportMap.put("repeatSchedule", repeat);
        exportMap.put("addToScheduler", hasFlag(1L));

        // Tries the "dictionary" key first, then "eventExtras", and falls back to an empty map, so
        // the exported "dictionary" entry is never null.
        Object eventExtras = getDataObject("dictionary");
        if (eventExtras == null)
            eventExtras = getDataObject("eventExtras");
        if (eventExtras == null)
            eventExtras = new HashMap<>();
        exportMap.put("dictionary", eventExtras);

        return exportMap;
    }

    /**
     * A null value is ignored, so a key cannot be removed this way; the change stays in the cached
     * map until serialize output is written back into data.
     */
    public void setData(String key, Object val) {
        if (val == null)
            return;
        getDictionary().put(key, val);
    }

    public String serialize() {
        return getData().toPropertyListString();
    }

    /**
     * ORs the bits in and reports whether anything changed, e.g. flags 0b0101 with flag 0b0100
     * stays 0b0101 and returns false, while flag 0b0010 gives 0b0111 and returns true; _changed is
     * not touched.
     */
    public boolean addFlag(long flag) {
        long result = flags | flag;
        if (result != flags) {
            flags = result;
            return true;
        }
        return false;
    }

    /**
     * Clears the bits and reports whether anything changed, e.g. flags 0b0111 with flag 0b0010
     * gives 0b0101 and returns true.
     */
    public boolean delFlag(long flag) {
        long result = flags & ~flag;
        if (result != flags) {
            flags = result;
            return true;
        }
        return false;
    }

    public boolean hasFlag(long flag) {
        return WhiteNoiseDefs.Flags.hasFlag(flags, flag);    // Check the given flag against our db flags
    }

    /**
     * uid must not be null. The return value is changed(), so it also reports changes left over
     * from earlier merges that were not cleared.
     */
    public boolean merge(WNTimerData item) {
        if (item == null)
            return false;

        if (!uid.equals(item.uid)) {
            Log.e(TAG, String.format(Locale.US, "Illegal merge operation on mismatching uid: %s vs %s", uid, item.uid));
            return false;
        }

        boolean accept = DBUtils.acceptMerge(name, item.name);
        _changed |= accept;
        if (accept)
            name = item.name;

        accept = DBUtils.acceptMerge(tag, item.tag);
        _changed |= accept;
        if (accept)
            tag = item.tag;

        accept = DBUtils.acceptMerge(countdown, item.countdown);
        _changed |= accept;
        if (accept)
            countdown = item.countdown;

        accept = DBUtils.acceptMerge(hour, item.hour);
        _changed |= accept;
        if (accept)
            hour = item.hour;

        accept = DBUtils.acceptMerge(minute, item.minute);
        _changed |= accept;
        if (accept)
            minute = item.minute;

        accept = DBUtils.acceptMerge(preAlert, item.preAlert);
        _changed |= accept;
        if (accept)
            preAlert = item.preAlert;

        accept = DBUtils.acceptMerge(postAlert, item.postAlert);
        _changed |= accept;
        if (accept)
            postAlert = item.postAlert;

        accept = DBUtils.acceptMerge(repeat, item.repeat);
        _changed |= accept;
        if (accept)
            repeat = item.repeat;

        accept = DBUtils.acceptMerge(created, item.created);
        _changed |= accept;
        if (accept)
            created = item.created;

        accept = DBUtils.acceptMerge(updated, item.updated);
        _changed |= accept;
        if (accept)
            updated = item.updated;

        // Both sides are re-serialized from their parsed maps so that unsaved setData edits take
        // part in the comparison; this also rewrites the argument's data field.
        data = serialize();
        item.data = item.serialize();

        accept = DBUtils.acceptMerge(data, item.data);
        _changed |= accept;
        if (accept) {
            data = item.data;
            // The cache is dropped and rebuilt from the accepted string so later reads see the
            // merged data instead of the old map.
            _dataDictionary = null;
            getData();
        }

        // Flags are merged last and, unlike the other fields, pass an extra 0L argument to
        // acceptMerge.
        accept = DBUtils.acceptMerge(flags, item.flags, 0L);
        _changed |= accept;
        if (accept)
            flags = item.flags;

        return changed();
    }

    public ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("id", Utils.safeString(uid));
        values.put("name", Utils.safeString(name));
        values.put("tag", tag);
        values.put("countdown", countdown);
        values.put("hour", hour);
        values.put("minute", minute);
        values.put("preAlert", preAlert);
        values.put("postAlert", postAlert);
        values.put("repeat", repeat);
        values.put("flags", flags);
        values.put("created", Utils.safeString(created));
        values.put("updated", Utils.safeString(updated));
        // Refreshes data from the parsed map before escaping, so the stored column includes
        // setData edits and the data field is updated as a side effect.
        values.put("data", DBUtils.escape((data = serialize())));
        return values;
    }

    // Private
    private void initCommon() {
        uid = "";
        name = "";
        tag = 0;
        countdown = 0;
        hour = 0;
        minute = 0;
        preAlert = 0;
        postAlert = 0;
        repeat = 0;
        flags = 0;
        updated = "";
        created = "";
        data = "";
    }

    /**
     * Parses lazily and never returns null. A parse error, including a result that is not a
     * DataMap, is caught and logged, and an empty DataMap is used instead. data is converted with
     * the platform default charset.
     */
    private DataMap getDictionary() {
        if (_dataDictionary == null) {
            try {
                _dataDictionary = (DataMap)PListParser.parse(data.getBytes());
            }
            catch(Exception ex) {
                Log.e(TAG, "Failed to parse property list data: " + ex.getMessage());
            }

            if (_dataDictionary == null) {
                _dataDictionary = new DataMap();
            }
        }

        return _dataDictionary;
    }
}
