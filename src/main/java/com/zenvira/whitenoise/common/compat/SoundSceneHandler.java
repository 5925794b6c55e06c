/*
 * Builds scene dictionaries as the parser walks the document. startElement opens a scene or sound
 * map and clears the text buffer, characters collects text, and endElement files the trimmed text
 * under the element's name in the open sound, or else the open scene. Closing a soundinfo appends
 * its map to the scene's sound list; closing a scene packs that list into a PListArray under
 * TAG_SOUNDS and wraps the map in a SoundSceneCompat. mScene, mSound, mSounds and mText are shared
 * by all three callbacks.
 */
package com.zenvira.whitenoise.common.compat;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import plist.DataMap;
import plist.PListArray;

/**
 * SAX handler for the legacy scene XML written by SoundParser.writeSoundSceneCompats:
 * root > SoundSceneCompat > (scene keys, soundArray > soundinfo > sound keys). Each element's
 * text is stored under its name, as a number or boolean for the keys that hold one.
 */
class SoundSceneHandler extends DefaultHandler {

    private static final Set<String> INT_KEYS = new HashSet<>(Arrays.asList(
            SoundParser.TAG_VERSION, SoundParser.TAG_MISSINGCOUNT, SoundParser.TAG_CONTENT_TYPE,
            SoundParser.TAG_PLAYDURATION, SoundParser.TAG_TINT, SoundParser.TAG_SOUNDINDEX, SoundParser.TAG_MODE));

    private static final Set<String> REAL_KEYS = new HashSet<>(Arrays.asList(
            SoundParser.TAG_FOCUSX, SoundParser.TAG_FOCUSY, SoundParser.TAG_XPOS, SoundParser.TAG_YPOS,
            SoundParser.TAG_ZPOS, SoundParser.TAG_VOLUME, SoundParser.TAG_PITCH, SoundParser.TAG_RADIUS,
            SoundParser.TAG_SPEED, "lat", "long", "gpsDistance", SoundParser.TAG_GENERATORRAWCOLOR,
            SoundParser.TAG_GENERATORLOWPASS, SoundParser.TAG_GENERATORHIGHPASS));

    private static final Set<String> BOOL_KEYS = new HashSet<>(Arrays.asList(
            SoundParser.TAG_FAVORITE, SoundParser.TAG_MARKET, SoundParser.TAG_STOCK, "gpsDrop"));

    /**
     * Filled as scenes close, in document order; getSoundScenes returns this list itself.
     */
    private final ArrayList<SoundSceneCompat> mScenes = new ArrayList<SoundSceneCompat>();
    /**
     * Sounds of the scene now open; cleared at each scene start.
     */
    private final List<DataMap> mSounds = new ArrayList<DataMap>();
    /**
     * Reset at every start and end tag, so an element with children keeps only the text after its
     * last child.
     */
    private final StringBuilder mText = new StringBuilder();
    private DataMap mScene;
    private DataMap mSound;

    SoundSceneHandler(Context context) {
    }

    public ArrayList<SoundSceneCompat> getSoundScenes() {
        return mScenes;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = elementName(localName, qName);
        mText.setLength(0);

        if (SoundParser.TAG_SCENE.equals(name)) {
            mScene = new DataMap();
            mSounds.clear();
        } else if (SoundParser.TAG_SOUNDINFO.equals(name) && mScene != null) {
            mSound = new DataMap();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = elementName(localName, qName);
        String text = mText.toString().trim();
        mText.setLength(0);

        if (SoundParser.TAG_SCENE.equals(name)) {
            // A closing scene tag with no open scene adds nothing.
            if (mScene != null) {
                PListArray sounds = new PListArray(mSounds.size());
                for (int i = 0; i < mSounds.size(); i++) {
                    sounds.setValue(i, mSounds.get(i));
                }
                mScene.put(SoundParser.TAG_SOUNDS, sounds);
                mScenes.add(new SoundSceneCompat(mScene));
            }
            mScene = null;
        } else if (SoundParser.TAG_SOUNDINFO.equals(name)) {
            if (mSound != null) {
                mSounds.add(mSound);
            }
            mSound = null;
        } else if (SoundParser.TAG_SOUNDS.equals(name)) {
            // Only holds the soundinfo elements.
        } else if (mSound != null) {
            // While a soundinfo is open, every leaf element goes to the sound, never to the scene.
            putValue(mSound, name, text);
        } else if (mScene != null) {
            putValue(mScene, name, text);
        }
    }

    private static String elementName(String localName, String qName) {
        // qName is preferred; a parser without namespace support may leave localName empty.
        return (qName != null && qName.length() > 0) ? qName : localName;
    }

    /**
     * Numeric and boolean keys are stored typed so the compat getters can read them. Text that
     * does not parse is kept as a string.
     */
    private static void putValue(DataMap dict, String key, String text) {
        // For example, TAG_VOLUME with text "0.5" is stored as Double 0.5, while an int key with
        // text "abc" throws NumberFormatException and is stored as the string "abc".
        try {
            if (INT_KEYS.contains(key)) {
                dict.put(key, Long.parseLong(text));
                return;
            } else if (REAL_KEYS.contains(key)) {
                dict.put(key, Double.parseDouble(text));
                return;
            } else if (BOOL_KEYS.contains(key)) {
                // parseBoolean never throws: any text but "true", in any letter case, becomes
                // false.
                dict.put(key, Boolean.parseBoolean(text));
                return;
            }
        } catch (NumberFormatException e) {
            // Kept as text below.
        }
        // Keys in none of the three sets land here as their trimmed text.
        dict.put(key, text);
    }
}
