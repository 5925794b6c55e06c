/*
 * Holds one statistics record that is filled from a cursor row or from ContentValues, merged with
 * other records for the same id, and written back as two separate column sets, one for the stats
 * table and one for the events table. merge sets two private change flags, one per table, that
 * tell a caller which of statValues() and eventValues() has new data. Nothing in this class clears
 * them, so once set they stay set for the object's life. validStat and validEvent follow the same
 * split: an event also needs a date.
 */
package com.zenvira.whitenoise.library.database.model.shared;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.database.DBUtils;

import java.util.Locale;

/**
 * Play statistics for one sound or mix. The stat part (plays, total, upload, updated) is the
 * running sum kept in the stats table; the event part (date, minutes, flags) is one listening
 * session kept in the events table. name, type and color come from the joined sounds row.
 */
public class WNStatsData {
    public static final String TAG = "WNStatsData";

    // Members
    public String   id = "";
    public String   date = "";
    public long     minutes = 0;
    public long     flags = 0;
    public long     plays = 0;
    public long     total = 0;
    public long     upload = 0;
    public String   updated = "";
    public String   name = "";
    public int      type = 0;
    public int      color = 0;
    public int      rating = 0;

    /**
     * _changedStat is set when sums are added or updated is taken; _changedEvent is set when date,
     * minutes, flags or rating change.
     */
    private boolean _changedStat = false;
    private boolean _changedEvent = false;

    /**
     * Reads whichever stats, events and joined sounds columns the row holds: sound_name,
     * sound_type and sound_color fill name, type and color.
     */
    public static WNStatsData fromCursor(Cursor cursor) {
        WNStatsData stat = new WNStatsData();
        // A null cursor gives an empty record whose id is "", which valid() rejects.
        if (cursor == null) {
            return stat;
        }

        int index;
        // Missing columns keep their defaults, so a stats-only row leaves date "" and validEvent()
        // false.
        if ((index = cursor.getColumnIndex("id")) >= 0) stat.id = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("date")) >= 0) stat.date = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("minutes")) >= 0) stat.minutes = cursor.getLong(index);
        if ((index = cursor.getColumnIndex("flags")) >= 0) stat.flags = cursor.getLong(index);
        if ((index = cursor.getColumnIndex("plays")) >= 0) stat.plays = cursor.getLong(index);
        if ((index = cursor.getColumnIndex("total")) >= 0) stat.total = cursor.getLong(index);
        if ((index = cursor.getColumnIndex("upload")) >= 0) stat.upload = cursor.getLong(index);
        if ((index = cursor.getColumnIndex("updated")) >= 0) stat.updated = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("rating")) >= 0) stat.rating = cursor.getInt(index);
        if ((index = cursor.getColumnIndex("sound_name")) >= 0) stat.name = Utils.safeString(cursor.getString(index));
        if ((index = cursor.getColumnIndex("sound_type")) >= 0) stat.type = cursor.getInt(index);
        if ((index = cursor.getColumnIndex("sound_color")) >= 0) stat.color = cursor.getInt(index);
        return stat;
    }

    public static WNStatsData fromContentValues(ContentValues values) {
        WNStatsData stat = new WNStatsData();
        if (values == null) {
            return stat;
        }

        // Unlike fromCursor, every key is read; absent numeric keys become 0 through getLong.
        stat.id = Utils.safeString(values.getAsString("id"));
        stat.date = Utils.safeString(values.getAsString("date"));
        stat.minutes = getLong(values, "minutes");
        stat.flags = getLong(values, "flags");
        stat.plays = getLong(values, "plays");
        stat.total = getLong(values, "total");
        stat.upload = getLong(values, "upload");
        stat.updated = Utils.safeString(values.getAsString("updated"));
        // rating, sound_type and sound_color are read as long and narrowed to int.
        stat.rating = (int) getLong(values, "rating");
        stat.name = Utils.safeString(values.getAsString("sound_name"));
        stat.type = (int) getLong(values, "sound_type");
        stat.color = (int) getLong(values, "sound_color");
        return stat;
    }

    /**
     * getAsLong gives null for an absent key or a value it cannot convert, and both read as 0
     * here.
     */
    private static long getLong(ContentValues values, String key) {
        Long value = values.getAsLong(key);
        return value != null ? value : 0;
    }

    public boolean valid() {
        return id != null && id.length() > 0;
    }

    public boolean validStat() {
        return valid();
    }

    public boolean validEvent() {
        return valid() && date != null && date.length() > 0;
    }

    public boolean changed() {
        return _changedStat || _changedEvent;
    }

    public boolean changedStat() {
        return _changedStat;
    }

    public boolean changedEvent() {
        return _changedEvent;
    }

    /**
     * Only the stats-table columns are written; session and joined sound fields need eventValues()
     * or are not stored at all.
     */
    public ContentValues statValues() {
        ContentValues values = new ContentValues();
        values.put("id", Utils.safeString(id));
        values.put("updated", Utils.safeString(updated));
        values.put("plays", plays);
        values.put("total", total);
        values.put("upload", upload);
        return values;
    }

    public ContentValues eventValues() {
        ContentValues values = new ContentValues();
        values.put("id", Utils.safeString(id));
        values.put("date", Utils.safeString(date));
        values.put("minutes", minutes);
        values.put("flags", flags);
        values.put("rating", rating);
        return values;
    }

    /**
     * Adds the other stat's plays, total and upload to the running sums and takes its session
     * (date, minutes, flags). Only the same id merges. Returns changed().
     */
    public boolean merge(WNStatsData item) {
        if (item == null) {
            return false;
        }

        if (!id.equals(item.id)) {
            Log.e(TAG, String.format(Locale.US, "Illegal merge operation on mismatching id: %s vs %s", id, item.id));
            return false;
        }

        // The sums are added, not replaced: plays 3 merged with plays 2 gives 5. Merging the same
        // record twice counts it twice. A record with all three at zero adds nothing and leaves
        // the stat flag untouched.
        if (item.plays != 0 || item.total != 0 || item.upload != 0) {
            plays += item.plays;
            total += item.total;
            upload += item.upload;
            _changedStat = true;
        }

        if (DBUtils.acceptMerge(updated, item.updated)) {
            updated = item.updated;
            _changedStat = true;
        }

        if (DBUtils.acceptMerge(date, item.date)) {
            date = item.date;
            _changedEvent = true;
        }

        if (DBUtils.acceptMerge(minutes, item.minutes)) {
            minutes = item.minutes;
            _changedEvent = true;
        }

        if (DBUtils.acceptMerge(flags, item.flags, 0L)) {
            flags = item.flags;
            _changedEvent = true;
        }

        // name, type and color belong to the joined sounds row and appear in neither values set,
        // so taking them sets no change flag. type and color are taken only when the other side's
        // value is non-zero.
        if (DBUtils.acceptMerge(name, item.name)) {
            name = item.name;
        }

        if (item.type != 0) {
            type = item.type;
        }

        if (item.color != 0) {
            color = item.color;
        }

        // A zero rating never overwrites, so merging cannot clear a rating. Equal ratings do not
        // count as a change.
        if (item.rating != 0 && item.rating != rating) {
            rating = item.rating;
            _changedEvent = true;
        }

        // This is also true when an earlier merge set a flag, even if this call changed nothing.
        return changed();
    }

    /**
     * This changes flags without setting _changedEvent, so changedEvent() does not report a flag
     * added here.
     */
    public boolean addFlag(long flag) {
        long result = flags | flag;
        if (result != flags) {
            flags = result;
            return true;
        }
        return false;
    }

    public String describe() {
        return String.format(Locale.US, "%s (id: %s plays: %d total: %d upload: %d date: %s minutes: %d flags: %d)", name, id, plays, total, upload, date, minutes, flags);
    }
}
