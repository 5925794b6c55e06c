/*
 * Represents one sound: the stored fields from WNSoundsData, plus transient mix settings (volume,
 * pitch, speed, radius, mode, position) and a playback stream index that live outside data.
 * exportDictionary() merges those settings and any missing required keys into one DataMap.
 * Equality uses uid together with mixId, so one sound placed in two mixes counts as two distinct
 * entries.
 */
package com.zenvira.whitenoise.library.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.util.Random;

import plist.DataMap;

public class SoundInfo extends WNSoundsData implements Comparable<SoundInfo> {
    public static final String TAG = "SoundInfo";
    private static final Random RANDOM = new Random();
    // Drawn anew by setRandomPos, so x and y share one angle and each sound gets its own
    private transient long randomSeed = RANDOM.nextLong();


    public transient float volume = 1.0f;
    public transient float pitch = 0.0f;
    public transient float speed = 0.0f;
    public transient float radius = 0.0f;
    public transient int mode = 0;
    public transient float x = 0.0f;
    public transient float y = 0.0f;
    public transient float z = 0.0f;
    public transient String mixId = "";

    /**
     * Real time vars
     * <p/>
     * These vars are used during playback to keep track of the sounds current status within a scene group
     */

    public transient int streamIndex = -1;

    public SoundInfo() {
        super();
    }


    /**
     * The stored data is copied by serializing other's data map to JSON. All transient mix and
     * playback fields are copied as well.
     */
    public SoundInfo(final SoundInfo other) {
        super();
        if (other != null) {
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
            data = other.serialize();

            mixId = other.mixId;
            streamIndex = other.streamIndex;
            volume = other.volume;
            pitch = other.pitch;
            speed = other.speed;
            radius = other.radius;
            mode = other.mode;
            x = other.x;
            y = other.y;
            z = other.z;
        }
    }


    public static SoundInfo fromCursor(final Cursor cursor) {
        final SoundInfo sound = new SoundInfo();
        WNSoundsData.setValues(sound, cursor);
        return sound;
    }


    public static SoundInfo fromValues(final ContentValues values) {
        final SoundInfo sound = new SoundInfo();
        WNSoundsData.setValues(sound, values);
        return sound;
    }


    @Override
    public int compareTo(SoundInfo soundInfo) {
        return name.compareTo(soundInfo.name);
    }


    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof SoundInfo)) {
            return false;
        }

        SoundInfo other = (SoundInfo) o;

        return uid.equals(other.uid) && mixId.equals(other.mixId);
    }


    @Override
    public String export() {
        return getData().toJson();
    }


    /**
     * Fills uid, filename, label and description from the fields when data lacks them, logging a
     * warning for each, and fills tint from color without a warning. It then writes the current
     * mix settings into the data map and returns a new DataMap holding its entries.
     */
    public DataMap exportDictionary() {

        if (!dataContains("uid")) {
            Log.w(TAG,"WARNING: Exported sound data missing required uid.");
            setData("uid", uid);
        }

        if (!dataContains("filename")) {
            Log.w(TAG,"WARNING: Exported sound data missing required filename.");
            setData("filename", filename);
        }

        if (!dataContains("label")) {
            Log.w(TAG,"WARNING: Exported sound data missing required label.");
            setData("label", name);
        }

        if (!dataContains("description")) {
            Log.w(TAG,"WARNING: Exported sound data missing required description.");
            setData("description", description);
        }

        if (!dataContains("tint")) {
            setData("tint", color);
        }

        DataMap data = getData();
        data.put("x", x);
        data.put("y", y);
        data.put("z", z);
        data.put("volume", volume);
        data.put("pitch", pitch);
        data.put("speed", speed);
        data.put("radius", radius);
        data.put("mode", mode);

        final DataMap outData = new DataMap();
        outData.putAll(data);

        return outData;
    }


    /**
     * Falls back to 0.5 when data has no "focusX"; focusY does the same for "focusY".
     */
    public float focusX() {
        return getDataFloat("focusX", 0.5f);
    }


    public float focusY() {
        return getDataFloat("focusY", 0.5f);
    }


    public void reset() {
        volume = 1.0f;
        radius = 0.f;
        speed = 0.f;
        pitch = 0.f;
        x = 0.f;
        y = 0.f;
        z = 0.f;
        mode = 0;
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
     * Unlike reset(), this sets radius and speed to 0.5 instead of 0.
     */
    public void setDefaultMix() {
        reset();
        volume = 1.0f;
        radius = 0.5f;
        speed = 0.5f;
        pitch = 0.0f;
        mode = 0;
        x = 0;
        y = 0;
        z = 0;
    }

    public void setRandomPos() {
        randomSeed = RANDOM.nextLong();
        setRandomX();
        setRandomY();
    }

    /**
     * Math.random() is below 1, so % 5.0 leaves it unchanged and dis lies in [0.3, 0.4); a draw of
     * 0.25 gives (0.25 + 3.0) / 10 = 0.325. Calling this alone keeps the previous angle and
     * redraws only the distance.
     */
    public void setRandomX() {
        float ang = (float) ((new Random(randomSeed).nextInt()) * (Math.PI / 2.0));
        float dis = (float) (Math.random() % 5.0 + 3.0) / 10.0f;
        x = (float) (dis * Math.cos(ang));
    }

    /**
     * Uses the same seeded angle as setRandomX but draws its own distance, so x and y need not lie
     * on one circle.
     */
    public void setRandomY() {
        float ang = (float) ((new Random(randomSeed).nextInt()) * (Math.PI / 2.0));
        float dis = (float) (Math.random() % 5.0 + 3.0) / 10.0f;
        y = (float) (dis * Math.sin(ang));
    }


    /**
     * Reads "packSoundIndex" from data, defaulting to 0.
     */
    public int soundIndex() {
        return getDataInt("packSoundIndex", 0);
    }
}
