/*
 * Models a sound scene, either a single sound or a mix, as a property-list dictionary from
 * DictionaryObject plus an ordered list of SoundInfoCompat entries. Each method here that adds,
 * removes or replaces sounds then calls regenerateTitles. That method rebuilds the cached label,
 * title, description and legacy filename from the sounds with distinct uids. Mix descriptions
 * depend on two static prefixes shared by all instances. The list goes into the dictionary's
 * "soundArray" key only when exporting or serializing, and a Parcel carries the dictionary XML and
 * the list separately.
 */
package com.zenvira.whitenoise.common.compat;

import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.NSObject;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import plist.DataMap;
import plist.PListArray;
import plist.PListParser;

/**
 * A SoundSceneCompat is a collection of one or more sounds that together make up a sound mix or sound
 */
public class SoundSceneCompat extends DictionaryObject implements Parcelable, Comparable<SoundSceneCompat> {

    public static final String TAG = "SoundScene";
    public static final int TYPE_SOUND = 0;
    public static final int TYPE_MIX = 1;
    /**
     * Ordered list of sounds; it may hold the same uid more than once under different mix IDs.
     */
    private ArrayList<SoundInfoCompat> mSounds;
    /**
     * Derived text set only by regenerateTitles and the copy constructor; it is neither stored in
     * the dictionary nor parceled.
     */
    private String mLabel = "";
    private String mTitle = "";
    private String mDescription = "";
    private String mLegacyFilename = "";

    /**
     * Static, so setLocalizedDescriptionFormat changes mix descriptions for every instance, but
     * only as each one next runs regenerateTitles.
     */
    private static String mLocalizedDescriptionPrefixFormat = "";
    private static String mLocalizedDescriptionLastItemPrefixFormat = "";

    public SoundSceneCompat() {
        mSounds = new ArrayList<SoundInfoCompat>();
        // A new scene gets a fresh uid, version 2, TYPE_SOUND, a 600 play length and the current
        // GMT date string. The list is empty, so regenerateTitles leaves all cached text empty.
        setUUID(Utils.genUUID());
        setMissingCount(0);
        setVersion(2);
        setContentType(TYPE_SOUND);
        setPlayLength(600);
        setFavorite(false);
        setModifyDate(Utils.getGMTDateString());
        regenerateTitles();
    }

    public SoundSceneCompat(Parcel in) {
        try {
            mDictionary = (DataMap) PListParser.parse(in.readString().getBytes());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create dictionary from parcel: " + ex.getMessage());
        }

        mSounds = new ArrayList<SoundInfoCompat>();
        // Reads with SoundInfoCompat's class loader so its CREATOR can be found; this must follow
        // the dictionary string, mirroring writeToParcel.
        in.readList(mSounds, SoundInfoCompat.class.getClassLoader());
        // Label, title and description were not parceled, so they are rebuilt here.
        regenerateTitles();
    }

    public SoundSceneCompat(SoundInfoCompat sound) {
        mSounds = new ArrayList<SoundInfoCompat>();
        // Stores a copy, so later changes to the caller's sound do not reach the scene.
        mSounds.add(new SoundInfoCompat(sound));

        setPlayLength(600);
        setModifyDate(Utils.getGMTDateString());
        setVersion(2);
        // The tint arrives masked to 24 bits. The scene takes the sound's uid, so the two share an
        // identifier. contentType is not set here, so getContentType returns whatever getIntForKey
        // gives for an absent key.
        setTintColor(sound.getTintColor());
        setUUID(sound.getUUID());
        setMissingCount(0);
        regenerateTitles();
    }

    /**
     * Copy constructor used for copying items
     */
    public SoundSceneCompat(SoundSceneCompat other) {
        // After the dictionary entries are copied, each sound is copied so the two scenes share no
        // SoundInfoCompat objects. The setters below re-store the same values, except the missing
        // count, which is reset to 0.
        mDictionary.putAll(other.getDictionary());
        mLabel = other.getLabel();
        mDescription = other.getDescription();
        mTitle = other.getTitle();

        mSounds = new ArrayList<SoundInfoCompat>();
        for (SoundInfoCompat sound : other.getAllSounds()) {
            mSounds.add(new SoundInfoCompat(sound));
        }

        setModifyDate(other.getModifyDate());
        setVersion(other.getVersion());
        setTintColor(other.getTintColor());
        setMissingCount(0);
        setUUID(other.getUUID());

        // Overwrites the label, description and title copied above with values derived from the
        // copied sounds.
        regenerateTitles();
    }

    public SoundSceneCompat(DataMap dictionary) {
        super(dictionary);

        mSounds = new ArrayList<SoundInfoCompat>();

        NSObject v = mDictionary.getObject("soundArray");
        // Only a "soundArray" that is a PListArray is read, and each element is cast to DataMap,
        // so a non-dictionary element throws ClassCastException.
        if (v != null && v instanceof PListArray) {
            PListArray array = (PListArray) v;
            for (int i = 0; i < array.count(); i++) {
                DataMap sound = (DataMap) array.objectAtIndex(i);
                // Goes through addSound, so two entries with the same uid and mix ID end up as
                // distinct sounds, the second with a new mix ID. Titles are rebuilt after each add
                // and once more below, which also covers an empty or absent array.
                addSound(new SoundInfoCompat(sound));
            }
        }
        regenerateTitles();
    }

    private boolean containsUnique(List<SoundInfoCompat> list, SoundInfoCompat info) {
        // Matches on uid alone, ignoring case and mix ID; a null list or sound counts as not
        // contained.
        if (list == null || info == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUUID().equalsIgnoreCase(info.getUUID())) {
                return true;
            }
        }
        return false;
    }

    private PListArray extractSoundsToArray() {
        // Each slot holds the sound's dictionary at its list index, so mix IDs, stream indices and
        // localized text are not included.
        PListArray soundArray = new PListArray(mSounds.size());
        int c = 0;
        for (SoundInfoCompat sound : mSounds) {
            soundArray.setValue(c++, sound.getDictionary());
        }
        return soundArray;
    }

    private void regenerateTitles() {
        StringBuilder allTitles = new StringBuilder();
        StringBuilder allNames = new StringBuilder();
        StringBuilder allFiles = new StringBuilder();
        StringBuilder description = new StringBuilder();

        // Uses one entry per uid, so a sound repeated under several mix IDs is named once.
        List<SoundInfoCompat> sounds = getUniqueSounds();

        for (int i = 0; i < sounds.size(); i++) {
            SoundInfoCompat sound = sounds.get(i);
            String title = sound.getTitle();
            String name = sound.getLabel();
            String filename = sound.getFilename();
            String desc = sound.getDescription();

            if (i > 0) {
                allTitles.append(", ");
                allNames.append(", ");
                // Filenames join with a dot, so sounds with filenames ".a" and ".b" give ".a..b".
                allFiles.append(".");
            }
            allTitles.append(title);
            allNames.append(name);
            allFiles.append(filename);

            // Take prefix "Mix of" and last-item prefix "and". Titles A, B, C give "Mix of A, B,
            // and C", and A, B give "Mix of A and B". Without a last-item prefix, every later
            // title is preceded by a comma.
            if (isMix()) {
                if (i == 0) {
                    if (mLocalizedDescriptionPrefixFormat != null && !mLocalizedDescriptionPrefixFormat.isEmpty()) {
                        description.append(mLocalizedDescriptionPrefixFormat);
                        description.append(" ");
                    }
                    description.append(title);
                } else if (i == sounds.size() - 1  && sounds.size() >= 2) {
                    if (mLocalizedDescriptionLastItemPrefixFormat != null && !mLocalizedDescriptionLastItemPrefixFormat.isEmpty()) {
                        // A two-item list puts a space before the last-item prefix; longer lists
                        // put a comma.
                        description.append(sounds.size() == 2 ? " " : ", ");
                        description.append(mLocalizedDescriptionLastItemPrefixFormat);
                        description.append(" ");
                        description.append(title);
                    } else {
                        description.append(", ");
                        description.append(title);
                    }
                } else {
                    description.append(", ");
                    description.append(title);
                }
            } else {
                // For a non-mix, each sound's description is appended with no separator between
                // them.
                description.append(desc);
            }
        }

        mLabel = allNames.toString();
        mTitle = allTitles.toString();
        mLegacyFilename = allFiles.toString();
        mDescription = description.toString();
    }

    public static void setLocalizedDescriptionFormat(String fmt, String lastItemFmt) {
        // Null or empty values are allowed and turn off the matching prefix.
        mLocalizedDescriptionPrefixFormat = fmt;
        mLocalizedDescriptionLastItemPrefixFormat = lastItemFmt;
    }

    public void addAllSounds(List<SoundInfoCompat> sounds) {
        // Unlike addSound, entries already in the list are added as they are, with no new mix ID,
        // so the list can hold two equal entries.
        this.mSounds.addAll(sounds);
        regenerateTitles();
    }

    /**
     * Adds a sound.
     * @param sound the sound to be added
     */
    public void addSound(SoundInfoCompat sound) {

        // Ensures we can add this sound to this mix, if not, generate new mix ID so we can play
        // the same sound in a mix
        if (mSounds.contains(sound)) {
            sound = new SoundInfoCompat(sound);
            sound.setMixId(Utils.genUUID());
        }

        // A new sound is stored as the caller's own instance; only a duplicate is copied, which
        // leaves the caller's object unchanged.
        mSounds.add(sound);
        regenerateTitles();
    }

    @Override
    public int compareTo(SoundSceneCompat o) {
        // Sorts by the cached label, which joins the unique sounds' labels with commas.
        return getLabel().compareTo(o.getLabel());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SoundSceneCompat) {
            SoundSceneCompat other = (SoundSceneCompat) obj;
            // Equality is by uid only and, unlike SoundInfoCompat, is case-sensitive.
            return getUUID().equals(other.getUUID());
        }
        return false;
    }

    public List<SoundInfoCompat> getAllSounds() {
        // Returns the live list; changes made through it do not rebuild the cached titles.
        return mSounds;
    }

    public int getContentType() {
        return getIntForKey("contentType");
    }

    public String getContentTypeName() {
        int type = getContentType();

        switch (type) {
            case TYPE_SOUND:
                return "Sound";
            case TYPE_MIX:
                return "Mix";
        }

        // Any other code is reported with its number; for example, 5 gives "Unknown (5)".
        return "Unknown (" + type + ")";
    }

    public String getDescription() {
        return mDescription;
    }

    public String getFilename() {
        String uuid = getUUID();
        // An empty uid gives an empty name rather than a lone dot.
        if (uuid.length() == 0) {
            return "";
        }
        return "." + uuid;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getLegacyFilename() {
        return mLegacyFilename;
    }

    public int getMissingCount() {
        return getIntForKey("missingcount");
    }
    public String getModifyDate() {
        return getStringForKey("modifyDate", "");
    }
    public int getPlayLength() {
        int playLength = getIntForKey("playDuration");
        // Stored values below 60 or above 86400 read back as 600; for example, 30 gives 600. This
        // matches what setPlayLength would store.
        if (playLength < 60 || playLength > (60 * 60 * 24)) {
            return 600;
        }
        return playLength;
    }

    public SoundInfoCompat getSound(int index) {
        if (mSounds == null) {
            return null;
        }

        // Any index outside 0 to count minus one yields null instead of an exception.
        if (index < 0) {
            return null;
        }
        if (index >= mSounds.size()) {
            return null;
        }

        return mSounds.get(index);
    }

    public int getSoundCount() {
        if (mSounds == null) {
            return 0;
        }
        return mSounds.size();
    }

    public List<SoundInfoCompat> getSoundsEqualToSound(SoundInfoCompat source) {
        List<SoundInfoCompat> list = new ArrayList<SoundInfoCompat>();
        for (int i = 0; i < mSounds.size(); i++) {
            SoundInfoCompat sound = mSounds.get(i);
            // Uses SoundInfoCompat.equals, so a match needs both uid and mix ID, ignoring case.
            if (sound.equals(source)) {
                list.add(sound);
            }
        }
        return list;
    }

    public int getTintColor() {
        return getIntForKey("tint");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUUID() {
        return getStringForKey("uid", "");
    }

    public List<SoundInfoCompat> getUniqueSounds() {
        ArrayList<SoundInfoCompat> list = new ArrayList<SoundInfoCompat>();
        for (int i = 0; i < mSounds.size(); i++) {
            SoundInfoCompat sound = mSounds.get(i);
            // The first sound with each uid is kept, in list order.
            if (!containsUnique(list, sound)) {
                list.add(sound);
            }
        }
        return list;
    }

    public int getVersion() {
        return getIntForKey("version");
    }

    public void incrementMissingCount() {
        int missing = getMissingCount();
        // setMissingCount only floors at 0, so the count has no upper limit here.
        setMissingCount(missing + 1);
    }

    public boolean isFavorite() {
        return getBoolForKey("favorite");
    }

    public boolean isMix() {
        return getContentType() == TYPE_MIX;
    }

    public boolean isSound() {
        return getContentType() == TYPE_SOUND;
    }

    public DataMap makeExportPListDictionary() {
        DataMap dict = new DataMap();

        String[] keys = mDictionary.allKeys();
        // Copies every stored key, then replaces any stored "soundArray" with one built from the
        // current list, so the export reflects sounds changed since loading.
        for (String k : keys) {
            dict.putObject(k, mDictionary.get(k));
        }

        PListArray array = new PListArray(mSounds.size());
        for (int i = 0; i < mSounds.size(); i++) {
            SoundInfoCompat sound = mSounds.get(i);
            array.setValue(i, sound.getDictionary());
        }

        dict.putObject("soundArray", array);
        return dict;
    }

    public void removeAllSounds() {
        mSounds.clear();
        regenerateTitles();
    }

    public void removeSound(SoundInfoCompat sound) {
        // Removes only the first entry equal by uid and mix ID, and nothing if none matches.
        mSounds.remove(sound);
        regenerateTitles();
    }

    public void replaceSound(SoundInfoCompat sound, SoundInfoCompat with) {
        // Does nothing when no entry equals sound. The copy of with takes over the replaced
        // sound's list position, coordinates, volume, pitch, speed, radius and mode; uid, mix ID
        // and the rest come from with.
        if (mSounds.contains(sound)) {
            int index = mSounds.indexOf(sound);
            mSounds.remove(sound);

            SoundInfoCompat clone = new SoundInfoCompat(with);
            clone.setXPos(sound.getXPos());
            clone.setYPos(sound.getYPos());
            clone.setZPos(sound.getZPos());
            clone.setVolume(sound.getVolume());
            clone.setPitch(sound.getPitch());
            clone.setSpeed(sound.getSpeed());
            clone.setRadius(sound.getRadius());
            clone.setMode(sound.getMode());

            mSounds.add(index, clone);
            regenerateTitles();
        }
    }

    public void resetMissingCount() {
        setMissingCount(0);
    }

    public String serializeToPropertyList() {

        try {
            DataMap dict = new DataMap();

            // Copy old keys into new dictionary
            String[] keys = mDictionary.allKeys();
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                dict.putObject(key, mDictionary.get(key));
            }

            // Set all mandatory keys again
            dict.putValue("uid", getUUID());
            dict.putValue("version", getVersion());
            dict.putValue("contentType", getContentType());
            dict.putValue("favorite", isFavorite());
            // Written as a double, whereas setPlayLength stores an int.
            dict.putValue("playDuration", (double) getPlayLength());
            dict.putObject("soundArray", extractSoundsToArray());

            String modifyDate = getModifyDate();
            if (modifyDate != null && modifyDate.length() > 0) {
                // The stored date string must match this pattern in GMT and is written as a plist
                // date. A parse failure lands in the catch, and the method returns null.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                dict.putValue("modifyDate", format.parse(modifyDate));
            }
            // The scene tint is written as stored, without the 24-bit mask SoundInfoCompat
            // applies.
            dict.putValue("tint", getTintColor());

            return dict.toXmlPropertyList();
        } catch (Exception ex) {
            // Any failure while building or writing is only logged, and null is returned.
            Log.e(TAG, "Failed to serialize to plist: " + ex.getMessage());
        }

        return null;
    }

    public void setContentType(int type) {
        mDictionary.putValue("contentType", type);
    }

    public void setFavorite(boolean favorite) {
        mDictionary.putValue("favorite", favorite);
    }

    public void setMissingCount(int amount) {
        // Negative counts are stored as 0.
        if (amount < 0) {
            amount = 0;
        }
        mDictionary.putValue("missingcount", amount);
    }

    public void setModifyDate(String date) {
        mDictionary.putValue("modifyDate", date);
    }

    public void setPlayLength(int playDuration) {
        // Out-of-range durations become 600 rather than the nearest bound; for example, 100000
        // stores 600.
        if (playDuration < (60) || playDuration > (60 * 60 * 24)) {
            playDuration = 600;
        }
        mDictionary.putValue("playDuration", playDuration);
    }

    public void setTintColor(int rgb) {
        mDictionary.putValue("tint", rgb);
    }

    public void setUUID(String UUID) {
        UUID = UUID == null ? "" : UUID;
        mDictionary.putValue("uid", UUID);
    }

    public void setVersion(int i) {
        // Negative versions are stored as 0.
        i = i < 0 ? 0 : i;
        mDictionary.putValue("version", i);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The dictionary XML is written without rebuilding "soundArray"; the current list travels
        // separately, in the order the Parcel constructor reads.
        out.writeString(mDictionary.toXmlPropertyList());
        out.writeList(mSounds);
    }

    public static final Parcelable.Creator<SoundSceneCompat> CREATOR = new Parcelable.Creator<SoundSceneCompat>() {
        @Override
        public SoundSceneCompat createFromParcel(Parcel in) {
            return new SoundSceneCompat(in);
        }

        @Override
        public SoundSceneCompat[] newArray(int size) {
            return new SoundSceneCompat[size];
        }
    };
}
