/*
 * Wraps one sound's property-list dictionary, inherited from DictionaryObject, with typed getters
 * that supply defaults and setters that clamp playback and placement values before storing them.
 * It also holds fields kept outside the dictionary: a mix ID, a stream index and optional
 * localized title, label and description. The text getters prefer a non-empty localized string
 * over the stored one. Identity is the pair of uid and mix ID compared without case, so the same
 * sound can appear more than once in a mix under different mix IDs. Instances cross a Parcel as
 * the dictionary's XML property list followed by the extra fields, in a fixed order.
 */
package com.zenvira.whitenoise.common.compat;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.DictionaryObject;

import java.util.Locale;
import java.util.Random;

import plist.DataMap;
import plist.PListParser;

public class SoundInfoCompat extends DictionaryObject implements Comparable<SoundInfoCompat>, Parcelable {

    /**
     * Format codes for sound files; nothing in this class reads them.
     */
    public static final int SOUND_TYPE_CAF = 0x00;
    public static final int SOUND_TYPE_WAV = 0x01;
    public static final int SOUND_TYPE_WND = 0x02;
    public static final int SOUND_TYPE_UNKNOWN = 0x03;

    public static final String TAG = "SoundInfo";

    /**
     * Kept empty rather than null by setMixId, since equals and hashCode call methods on it; it is
     * not part of the dictionary, so getDictionary() does not include it.
     */
    private String mMixId = "";
    /**
     * Stays -1 until setStreamIndex assigns one; the copy constructor and the Parcel carry it, the
     * dictionary does not.
     */
    private int mStreamIndex = -1;
    /**
     * Localized overrides; when null or empty, the matching getter falls back to the dictionary.
     */
    private String mLocalizedTitle;
    private String mLocalizedLabel;
    private String mLocalizedDescription;

    public SoundInfoCompat() {
    }

    /**
     * Copy constructor used for copy items
     * @param other An existing instance to copy from
     */
    public SoundInfoCompat(SoundInfoCompat other)
    {
        // Copies every entry of the other sound's dictionary into this instance's map, so setters
        // called on the copy replace entries only in this map.
        mDictionary.putAll(other.getDictionary());

        mMixId = other.getMixId();
        mStreamIndex = other.getStreamIndex();
        // The getters return effective text, so a value the other sound only had in its dictionary
        // becomes a localized override here. For example, a stored title with no localized title
        // is copied into mLocalizedTitle.
        mLocalizedTitle = other.getTitle();
        mLocalizedLabel = other.getLabel();
        mLocalizedDescription = other.getDescription();
    }

    public SoundInfoCompat(DataMap dict) {
        super(dict);
    }

    @Override
    public int compareTo(SoundInfoCompat o) {
        // Orders by effective label, so a localized label is used when set; String.compareTo is
        // case-sensitive.
        return getLabel().compareTo(o.getLabel());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SoundInfoCompat) {
            SoundInfoCompat other = (SoundInfoCompat) obj;
            // Equal only when both uid and mix ID match ignoring case, so a copy given a new mix
            // ID counts as a different sound.
            return getUUID().equalsIgnoreCase(other.getUUID()) && getMixId().equalsIgnoreCase(other.getMixId());
        }
        return false;
    }

    public String getDescription() {
        if (mLocalizedDescription != null && mLocalizedDescription.length() > 0) {
            return mLocalizedDescription;
        }
        return getStringForKey("description", "");
    }

    public String getFilename() {
        String uuid = getStringForKey("filename", "");
        // With no filename stored, the name is a dot plus the uid; for example, uid "abc" gives
        // ".abc".
        if (uuid == null || uuid.length() == 0) {
            return "." + getUUID();
        }
        return uuid;
    }

    public float getFocusX() {
        return getFloatForKey("focusX", 0.5f);
    }

    public float getFocusY() {
        return getFloatForKey("focusY", 0.5f);
    }

    public String getGeneratorColor() {
        return getStringForKey("generatorColor", "");
    }

    public int getGeneratorHighPass() {
        // The value is stored as a float, and the cast drops the fraction toward zero; for
        // example, 1234.9 gives 1234 and -0.7 gives 0.
        return (int) getFloatForKey("generatorHighPass", 0.0f);
    }

    public int getGeneratorLowPass() {
        return (int) getFloatForKey("generatorLowPass", 0.0f);
    }

    public int getGeneratorRawColor() {
        return (int)getFloatForKey("generatorRawColor", 0.0f);
    }

    public String getLabel() {
        if (mLocalizedLabel != null && mLocalizedLabel.length() > 0) {
            return mLocalizedLabel;
        }
        return getStringForKey("label", "");
    }

    public String getMixId() {
        return mMixId;
    }

    public int getMode() {
        return getIntForKey("mode", 0);
    }

    public float getPitch() {
        return getFloatForKey("pitch", 0f);
    }

    public float getRadius() {
        return getFloatForKey("radius", 0f);
    }

    public int getSoundIndex() {
        // Uses the one-argument lookup, so the value for an absent key is whatever
        // DictionaryObject supplies.
        return getIntForKey("packSoundIndex");
    }

    public String getSource() {
        return getStringForKey("source", "");
    }

    public float getSpeed() {
        return getFloatForKey("speed", 0f);
    }

    public int getStreamIndex() {
        return mStreamIndex;
    }

    public int getTintColor() {
        // Keeps only the low 24 bits, which drops any alpha byte; for example, 0xFF336699 gives
        // 0x336699.
        return getIntForKey("tint") & 0xFFFFFF;
    }

    public String getTitle() {
        // Falls back in order: localized title, localized label, stored title, then getLabel. At
        // that last step getLabel can only yield the stored label or an empty string.
        if (mLocalizedTitle != null && mLocalizedTitle.length() > 0) {
            return mLocalizedTitle;
        }

        if (mLocalizedLabel != null && mLocalizedLabel.length() > 0) {
            return mLocalizedLabel;
        }

        String amount = getStringForKey("title", "");
        if (amount == null || amount.length() == 0) {
            return getLabel();
        }
        return amount;
    }

    public String getUUID() {
        return getStringForKey("uid", "");
    }

    public float getVolume() {
        float amount = getFloatForKey("volume", 1f);
        return amount;
    }

    public float getXPos() {
        return getFloatForKey("x", 0f);
    }

    public float getYPos() {
        return getFloatForKey("y", 0f);
    }

    public float getZPos() {
        return getFloatForKey("z", 0f);
    }

    @Override
    public int hashCode() {
        // Both parts are case-folded, so strings that differ only in letter case, such as "AB" and
        // "ab", hash alike, matching the case-insensitive equals.
        return 31 * foldCase(getUUID()).hashCode() + foldCase(getMixId()).hashCode();
    }

    private static String foldCase(String value) {
        // Locale.ROOT avoids locale-specific mappings such as the Turkish dotted i.
        return value.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
    }

    public boolean isFavorite() {
        return getBoolForKey("favorite");
    }

    public void resetForMix() {
        // Each value goes through its clamping setter; favorite, uid, tint, sound index and mix ID
        // are left as they were.
        setVolume(1.0f);
        setRadius(0.5f);
        setPitch(0);
        setSpeed(0.5f);
        setXPos(0);
        setYPos(0);
        setZPos(0);
        setMode(0);
    }

    public void setLocalizedDescription(String description) {
        mLocalizedDescription = description;
    }

    public void setLocalizedLabel(String label) {
        mLocalizedLabel = label;
    }

    public void setLocalizedTitle(String title) {
        mLocalizedTitle = title;
    }

    public void setMixId(String mixId) {
        // Null becomes empty so equality and hashing never dereference a null mix ID.
        mMixId = mixId == null ? "" : mixId;
    }

    public void setMode(int mode) {
        // Only modes 0 and 1 are stored; for example, 5 becomes 1 and -2 becomes 0.
        if (mode < 0) {
            mode = 0;
        } else if (mode > 1) {
            mode = 1;
        }
        mDictionary.putValue("mode", mode);
    }

    public void setPitch(float pitch) {
        // Pitch is held in [-1, 1], while speed and radius use [0, 1].
        if (pitch < -1f) {
            pitch = -1f;
        } else if (pitch > 1f) {
            pitch = 1f;
        }
        mDictionary.putValue("pitch", pitch);
    }

    public void setRadius(float radius) {
        if (radius < 0) {
            radius = 0;
        } else if (radius > 1f) {
            radius = 1f;
        }
        mDictionary.putValue("radius", radius);
    }

    public void setRandomX() {
        float angle = (float) ((new Random(System.currentTimeMillis())).nextInt() * (Math.PI / 2));
        // Math.random() is below 1, so the distance falls in [0.3, 0.4). The stored x is that
        // distance times the cosine of the angle, clamped by setXPos.
        float distance = (((float) (Math.random() % 5 + 3.0f)) / (10));
        setXPos((float) (distance * Math.cos(angle)));
    }

    public void setRandomY() {
        float angle = (float) ((new Random(System.currentTimeMillis())).nextInt() * (Math.PI / 2));
        // Same distance range as setRandomX, but the sine of the angle gives the y coordinate.
        float distance = (((float) (Math.random() % 5 + 3.0f)) / (10));
        setYPos((float) (distance * Math.sin(angle)));
    }

    public void setSoundIndex(int index) {
        // Negative indices are stored as 0; there is no upper bound.
        if (index < 0) {
            index = 0;
        }
        mDictionary.putValue("packSoundIndex", index);
    }

    public void setSpeed(float speed) {
        if (speed < 0) {
            speed = 0;
        } else if (speed > 1f) {
            speed = 1f;
        }
        mDictionary.putValue("speed", speed);
    }

    public void setStreamIndex(int mStreamIndex) {
        this.mStreamIndex = mStreamIndex;
    }

    public void setTintColor(int color) {
        // Masked to 24 bits, the same form getTintColor returns.
        mDictionary.putValue("tint", color & 0xFFFFFF);
    }

    public void setUUID(String uuid) {
        // Null becomes empty so uid comparisons in equals and hashCode can call methods on it.
        uuid = uuid == null ? "" : uuid;
        mDictionary.putValue("uid", uuid);
    }

    public void setVolume(float volume) {
        // Volume is kept in [0, 1]; for example, 1.3 stores 1.0 and -0.2 stores 0.
        if (volume > 1.0f) {
            volume = 1.0f;
        } else if (volume < 0f) {
            volume = 0f;
        }
        mDictionary.putValue("volume", volume);
    }

    public void setXPos(float x) {
        if (x < -1.0f) {
            x = -1.0f;
        } else if (x > 1.0f) {
            x = 1.0f;
        }
        mDictionary.putValue("x", x);
    }

    public void setYPos(float y) {
        if (y < -1.0f) {
            y = -1.0f;
        } else if (y > 1.0f) {
            y = 1.0f;
        }
        mDictionary.putValue("y", y);
    }

    public void setZPos(float z) {
        if (z < -1.0f) {
            z = -1.0f;
        } else if (z > 1.0f) {
            z = 1.0f;
        }
        mDictionary.putValue("z", z);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in the Parcel constructor: dictionary XML, mix ID,
        // localized title, label and description, then stream index.
        out.writeString(mDictionary.toXmlPropertyList());
        out.writeString(mMixId);
        out.writeString(mLocalizedTitle);
        out.writeString(mLocalizedLabel);
        out.writeString(mLocalizedDescription);
        out.writeInt(mStreamIndex);
    }

    public static final Parcelable.Creator<SoundInfoCompat> CREATOR = new Parcelable.Creator<SoundInfoCompat>() {
        @Override
        public SoundInfoCompat createFromParcel(Parcel in) {
            return new SoundInfoCompat(in);
        }

        @Override
        public SoundInfoCompat[] newArray(int size) {
            return new SoundInfoCompat[size];
        }
    };

    private SoundInfoCompat(Parcel in) {
        try {
            // Parses the XML written by writeToParcel back into a DataMap, which replaces the
            // inherited dictionary.
            mDictionary = (DataMap) PListParser.parse(in.readString().getBytes());
            mMixId = in.readString();
            mLocalizedTitle = in.readString();
            mLocalizedLabel = in.readString();
            mLocalizedDescription = in.readString();
            mStreamIndex = in.readInt();
        } catch (Exception ex) {
            // A failure is only logged; fields not yet read keep their initial values (mix ID
            // empty, stream index -1), and the object is still returned.
            Log.e(TAG, "Failed to create dictionary from parcel: " + ex.getMessage());
        }
    }
}
