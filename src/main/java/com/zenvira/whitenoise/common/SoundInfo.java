/*
 * Wraps one sound's settings, held as key/value entries in the inherited mDictionary. Typed
 * getters supply defaults, and setters clamp values into fixed ranges before storing them. A mix
 * id, localized title, label and description, and a stream index live in fields outside the
 * dictionary; getTitle and getLabel prefer the localized text. Identity is the uid plus mix id
 * compared without case, shared by equals and hashCode, while sorting uses the label. Parceling
 * writes the dictionary as an XML property list followed by the fields, and the private Parcel
 * constructor reads them back in the same order.
 */
package com.zenvira.whitenoise.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.NSDictionary;
import com.zenvira.library.Log;

import java.util.Locale;
import java.util.Random;

import plist.DataMap;
import plist.PListParser;

public class SoundInfo extends DictionaryObject implements Comparable<SoundInfo>, Parcelable {
    public static final String TAG = "SoundInfo";

    /**
     * Starts empty, and setMixId turns null into empty, because equals and hashCode call string
     * methods on this value.
     */
    private String mMixId = "";
    private String mLocalizedTitle;
    private String mLocalizedLabel;
    private String mLocalizedDescription;
    /**
     * Stays -1 until setStreamIndex assigns a value. It is not stored in the dictionary but is
     * carried through copies and parcels.
     */
    private int mStreamIndex = -1;

    public static final int SOUND_TYPE_CAF = 0;
    public static final int SOUND_TYPE_WAV = 1;
    public static final int SOUND_TYPE_WND = 2;
    public static final int SOUND_TYPE_UNKNOWN = 3;

    public SoundInfo() {
        super();
    }

    public SoundInfo(NSDictionary dictionary) {
        super(dictionary);
    }

    public SoundInfo(SoundInfo copy) {
        mDictionary.putAll(copy.getDictionary());
        mMixId = copy.getMixId();
        mStreamIndex = copy.getStreamIndex();
        // Title and label are copied through their getters, which resolve fallbacks. A source with
        // no localized title and a dictionary title "Rain" gives this copy a localized title of
        // "Rain".
        mLocalizedTitle = copy.getTitle();
        mLocalizedLabel = copy.getLabel();
        mLocalizedDescription = copy.getDescription();
    }

    public String getFilename() {
        String name = getStringForKey("filename", "");
        // Without a stored filename, falls back to a dot followed by the uid; uid "abc" gives
        // ".abc".
        if ((name == null) || (name.length() == 0)) {
            name = "." + getUUID();
        }

        return name;
    }

    public String getGeneratorColor() {
        return getStringForKey("generatorColor", "");
    }

    public int getGeneratorHighPass() {
        // This getter and the two below read a stored float and truncate it toward zero with the
        // cast, so 1200.7 becomes 1200.
        return (int) getFloatForKey("generatorHighPass", 0);
    }

    public int getGeneratorLowPass() {
        return (int) getFloatForKey("generatorLowPass", 0);
    }

    public int getGeneratorRawColor() {
        return (int) getFloatForKey("generatorRawColor", 0);
    }

    public String getMixId() {
        return mMixId;
    }

    public int getMode() {
        return getIntForKey("mode", 0);
    }

    public float getPitch() {
        return getFloatForKey("pitch", 0);
    }

    public float getRadius() {
        return getFloatForKey("radius", 0);
    }

    public int getSoundIndex() {
        return getIntForKey("packSoundIndex");
    }

    public String getSource() {
        return getStringForKey("source", "");
    }

    public float getSpeed() {
        return getFloatForKey("speed", 0);
    }

    public int getStreamIndex() {
        return mStreamIndex;
    }

    public String getUUID() {
        return getStringForKey("uid", "");
    }

    public String getTitle() {
        String name = "";

        // First check if the scene has an set a title name
        if ((mLocalizedTitle != null) && (mLocalizedTitle.length() > 0)) {
            name = mLocalizedTitle;
        } else if ((mLocalizedLabel != null) && (mLocalizedLabel.length() > 0)) {
            name = mLocalizedLabel;
        } else {

            // The order is localized title, localized label, dictionary "title", then getLabel.
            // getLabel's localized check has already failed at this point, so it yields the
            // dictionary "label".
            name = getStringForKey("title", "");
            if ((name == null) || (name.length() == 0)) {
                name = getLabel();
            }
        }

        return name;
    }

    public String getDescription() {
        String description = "";

        // First check if the scene has a localized description
        if ((mLocalizedDescription != null) && (mLocalizedDescription.length() > 0)) {
            description = mLocalizedDescription;
        } else {
            description = getStringForKey("description", "");
        }

        return description;
    }

    public String getLabel() {
        String name = "";

        if ((mLocalizedLabel != null) && (mLocalizedLabel.length() > 0)) {
            name = mLocalizedLabel;
        } else {
            name = getStringForKey("label", "");
        }

        return name;
    }

    public float getVolume() {
        // Defaults to 1.0, the top of the range setVolume allows, unlike the zero defaults of most
        // other numeric getters.
        return getFloatForKey("volume", 1.0f);
    }

    public float getXPos() {
        return getFloatForKey("x", 0.0f);
    }

    public float getYPos() {
        return getFloatForKey("y", 0.0f);
    }

    public float getZPos() {
        return getFloatForKey("z", 0.0f);
    }

    public int getTintColor() {
        // Masks off the top byte, so 0xFF336699 reads as 0x336699 and callers get only the low 24
        // bits of whatever was stored.
        return getIntForKey("tint") & 0x00FFFFFF;
    }

    public float getFocusX() {
        return getFloatForKey("focusX", 0.5f);
    }

    public float getFocusY() {
        return getFloatForKey("focusY", 0.5f);
    }

    public boolean isFavorite() {
        return getBoolForKey("favorite");
    }

    public void setMixId(String id) {
        mMixId = (id == null) ? "" : id;
    }

    public void setMode(int mode) {
        // Only 0 and 1 are kept: 5 becomes 1 and -2 becomes 0.
        if (mode < 0) {
            mode = 0;
        } else if (mode > 1) {
            mode = 1;
        }

        mDictionary.put("mode", mode);
    }

    public void setPitch(float pitch) {
        // Pitch is held in [-1, 1]. Radius, speed and volume below use [0, 1], and positions x, y
        // and z use [-1, 1].
        if (pitch < -1.0f) {
            pitch = -1.0f;
        } else if (pitch > 1.0f) {
            pitch = 1.0f;
        }

        mDictionary.put("pitch", pitch);
    }

    public void setRadius(float radius) {
        if (radius < 0.0f) {
            radius = 0.0f;
        } else if (radius > 1.0f) {
            radius = 1.0f;
        }

        mDictionary.put("radius", radius);
    }

    public void setSoundIndex(int index) {
        // Negative indices are stored as 0; there is no upper bound.
        if (index < 0) {
            index = 0;
        }

        mDictionary.put("packSoundIndex", index);
    }

    public void setSpeed(float speed) {
        if (speed < 0.0f) {
            speed = 0.0f;
        } else if (speed > 1.0f) {
            speed = 1.0f;
        }

        mDictionary.put("speed", speed);
    }

    public void setStreamIndex(int index) {
        // Unclamped and kept outside the dictionary, so it is not part of the property list and is
        // parceled separately.
        mStreamIndex = index;
    }

    public void setVolume(float volume) {
        if (volume > 1.0f) {
            volume = 1.0f;
        } else if (volume < 0.0f) {
            volume = 0.0f;
        }

        mDictionary.put("volume", volume);
    }

    public void setXPos(float x) {
        if (x < -1.0f) {
            x = -1.0f;
        } else if (x > 1.0f) {
            x = 1.0f;
        }

        mDictionary.put("x", x);
    }

    public void setYPos(float y) {
        if (y < -1.0f) {
            y = -1.0f;
        } else if (y > 1.0f) {
            y = 1.0f;
        }

        mDictionary.put("y", y);
    }

    public void setZPos(float z) {
        if (z < -1.0f) {
            z = -1.0f;
        } else if (z > 1.0f) {
            z = 1.0f;
        }

        mDictionary.put("z", z);
    }

    public void setTintColor(int color) {
        // Drops the top byte before storing, so the stored tint has no bits above the low 24.
        mDictionary.put("tint", color & 0x00FFFFFF);
    }

    public void setLocalizedTitle(String title) {
        mLocalizedTitle = title;
    }

    public void setLocalizedLabel(String label) {
        mLocalizedLabel = label;
    }

    public void setLocalizedDescription(String desc) {
        mLocalizedDescription = desc;
    }

    public void setRandomX() {
        float heading = (float) ((new Random(System.currentTimeMillis())).nextInt() * Math.PI / 2);
        // Math.random() is in [0, 1), so the modulo leaves it unchanged and pos falls in [0.3,
        // 0.4). The cosine then scales it into (-0.4, 0.4), well inside the clamp range.
        float pos = (float) ((Math.random() % 5.0) + 3.0f) / 10.0f;
        float x = (float) (Math.cos(heading) * pos);
        setXPos(x);
    }

    public void setRandomY() {
        // Works like setRandomX but projects the heading onto y with sine.
        float heading = (float) ((new Random(System.currentTimeMillis())).nextInt() * Math.PI / 2);
        float pos = (float) ((Math.random() % 5.0) + 3.0f) / 10.0f;
        float y = (float) (Math.sin(heading) * pos);
        setYPos(y);
    }

    public boolean equals(Object object) {
        boolean b = false;

        if (object instanceof SoundInfo) {
            SoundInfo other = (SoundInfo) object;
            // Both uid and mix id must match ignoring case, so one uid in two different mixes
            // gives unequal objects.
            if ((getUUID().equalsIgnoreCase(other.getUUID())) && (getMixId().equalsIgnoreCase(other.getMixId()))) {
                b = true;
            }
        }

        return b;
    }

    public int hashCode() {
        // Both keys are folded to one case form, so variants such as "AbC" and "abc" hash alike,
        // as the case-insensitive equals requires.
        return 31 * foldCase(getUUID()).hashCode() + foldCase(getMixId()).hashCode();
    }

    private static String foldCase(String value) {
        // Locale.ROOT keeps the folding independent of the device language.
        return value.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
    }

    public void resetForMix() {
        setVolume(1.0f);
        setRadius(0.5f);
        setPitch(0f);
        setSpeed(0.5f);
        setXPos(0f);
        setYPos(0f);
        setZPos(0f);

        setMode(0);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in the private Parcel constructor: dictionary XML,
        // mix id, the three localized strings, then stream index.
        out.writeString(mDictionary.toXMLPropertyList());
        out.writeString(mMixId);
        out.writeString(mLocalizedTitle);
        out.writeString(mLocalizedLabel);
        out.writeString(mLocalizedDescription);
        out.writeInt(mStreamIndex);
    }

    public static final Parcelable.Creator<SoundInfo> CREATOR = new Parcelable.Creator<SoundInfo>() {
        public SoundInfo createFromParcel(Parcel in) {

            return new SoundInfo(in);
        }

        public SoundInfo[] newArray(int size) {
            return new SoundInfo[size];
        }

    };

    private SoundInfo(Parcel parcel) {
        try {
            // Parses the XML back into a DataMap. If parsing or any read throws, the error is
            // logged, reading stops, and the remaining fields keep their initial values.
            mDictionary = (DataMap) PListParser.parse(parcel.readString().getBytes());
            mMixId = parcel.readString();
            mLocalizedTitle = parcel.readString();
            mLocalizedLabel = parcel.readString();
            mLocalizedDescription = parcel.readString();
            mStreamIndex = parcel.readInt();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create dictionary from parcel: " + ex.getMessage());
        }
    }

    public int compareTo(SoundInfo other) {
        // Orders by label with case-sensitive String.compareTo, not by the uid and mix id that
        // equals uses, so "Rain" sorts before "rain".
        String thisTitle = getLabel();
        String otherTitle = other.getLabel();

        return thisTitle.compareTo(otherTitle);
    }
}
