/*
 * Converts compat sound, scene and timer models into database models, and supplies the helpers
 * those conversions use: merge tests, SQL escaping, lookups by uid and date handling. Dates are
 * normalized to the SQL form yyyy-MM-dd HH:mm:ss in GMT. parseDate tries several input formats in
 * turn and reformats the first match through getSqlDateFromDate. The SQL formatter and the format
 * list are lazily built statics shared by all callers.
 */
package com.zenvira.whitenoise.library.database;

import android.content.Context;
import android.database.DatabaseUtils;

import com.dd.plist.NSObject;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.compat.SoundInfoCompat;
import com.zenvira.whitenoise.common.compat.SoundParser;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;
import com.zenvira.whitenoise.library.events.Event;
import plist.DataMap;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DBUtils {

    public final static String TAG = "DBUtils";

    /**
     * Created on first use by getSqlDateFormatter and also stored as the last entry of _formats,
     * so the GMT zone set by the SQL date methods applies to both uses.
     */
    private static SimpleDateFormat _sqlDateFormatter;
    private static ArrayList<SimpleDateFormat> _formats;

    /**
     * Accepts rhs only if it differs from lhs and is at least 1: acceptMerge(5, 0) is false,
     * acceptMerge(5, 7) is true, and acceptMerge(7, 7) is false.
     */
    public static boolean acceptMerge(long lhs, long rhs) {
        return acceptMerge(lhs, rhs, 1);
    }

    public static boolean acceptMerge(long lhs, long rhs, long min) {
        return (lhs != rhs && rhs >= min);
    }

    public static boolean acceptMerge(String lhs, String rhs) {
        return acceptMerge(lhs, rhs, 1);
    }

    /**
     * Accepts rhs only if it is non-null, at least minLen characters long and not equal to lhs.
     * With the default minLen of 1 an empty rhs is rejected, and a null lhs never blocks a
     * non-empty rhs.
     */
    public static boolean acceptMerge(String lhs, String rhs, int minLen) {
        return !(rhs == null || rhs.length() < minLen || rhs.equals(lhs));
    }

    public static SoundScene convertScene(SoundSceneCompat model) {

        SoundScene scene = new SoundScene();
        scene.uid = model.getUUID();
        scene.type = model.getContentType();
        scene.name = model.isMix() ? model.getLabel() : model.getTitle();
        scene.description = model.getDescription();
        scene.filename = model.getFilename();
        scene.color = model.getTintColor();
        scene.playDuration = model.getPlayLength();

        // Gather sound data
        List<SoundInfo> sounds = new ArrayList<SoundInfo>();
        // Every sound is converted up front because both content-type branches below load the
        // scene from this list.
        for (int i = 0; i < model.getSoundCount(); ++i) {
            sounds.add(convertSound(model.getSound(i)));
        }

        // Create slug
        scene.slug = SoundInfoUtils.createSlug(scene);

        // Content type 0 is a single sound: the filename and flags come from its first sound, and
        // the list must hold at least one entry or sounds.get(0) throws.
        if (model.getContentType() == 0) {

            SoundInfoCompat soundInfo = model.getSound(0);
            if (soundInfo != null) {
                scene.filename = soundInfo.getFilename();

                if (soundInfo.getBoolForKey("stock")) {
                    scene.addFlag(1);
                }

                if (soundInfo.getBoolForKey("market")) {
                    scene.addFlag(2);
                }
            }

            SoundInfo first = sounds.get(0);
            scene.load(sounds);
            // The scene takes over the first sound's serialized data, so reloadData works from
            // that sound's dictionary.
            scene.data = first.data;
            scene.reloadData();
        } else if (model.getContentType() == 1) {

            // Content type 1 is a mix: the market flag is read from the scene itself, and the data
            // is the scene's serialized export dictionary.
            if (model.getBoolForKey("market", false)) {
                scene.addFlag(2);
            }

            scene.data = scene.serialize(model.makeExportPListDictionary());
            scene.reloadData();

            // Commit scene and all sounds
            scene.save(sounds);

            // Reload scene
            scene.load(sounds);
        }

        // Set other scene data
        scene.setData("version", model.getVersion());
        scene.setData("shareName", model.getStringForKey("shareName", ""));

        if (model.isFavorite()) {
            scene.addFlag(4);
        }

        // The update date comes from modifyDate when it parses, otherwise from the current GMT
        // time.
        scene.updated = getBestUpdateDate(model);
        if (scene.updated.length() == 0) {
            scene.updated = getNowSqlDateString();
        }

        // The create date is searched in the scene's own data first, then in the compat model, and
        // as a last resort the update date is copied.
        scene.created = getBestCreateDate(scene);

        if (scene.created.length() == 0) {
            scene.created = getBestCreateDate(model);
        }

        if (scene.created.length() == 0) {
            scene.created = scene.updated;
        }

        return scene;
    }

    public static SoundInfo convertSound(SoundInfoCompat soundInfo) {
        SoundInfo sound = new SoundInfo();

        sound.uid = soundInfo.getUUID();
        sound.type = 0;
        sound.name = soundInfo.getTitle();
        sound.description = soundInfo.getDescription();
        sound.filename = soundInfo.getFilename();
        sound.color = soundInfo.getTintColor();

        sound.x = soundInfo.getXPos();
        sound.y = soundInfo.getYPos();
        sound.z = soundInfo.getZPos();

        sound.volume = soundInfo.getVolume();
        sound.pitch = soundInfo.getPitch();
        sound.speed = soundInfo.getSpeed();
        sound.radius = soundInfo.getRadius();
        sound.mode = soundInfo.getMode();

        // Flag 1 marks stock sounds and flag 2 marketplace sounds; missing keys default to false.
        boolean stock = soundInfo.getBoolForKey("stock", false);
        if (stock) {
            sound.addFlag(1);
        }

        boolean marketplace = soundInfo.getBoolForKey("market", false);
        if (marketplace) {
            sound.addFlag(2);
        }

        sound.data = sound.serialize(soundInfo.getDictionary());

        return sound;
    }

    public static WNTimerData convertTimer(Event timer) {

        WNTimerData model = new WNTimerData();
        // A null timer yields a WNTimerData that keeps only its default field values.
        if (timer != null) {

            model.uid = timer.getUid();
            model.name = timer.getName();
            model.tag = timer.getTag();
            model.countdown = timer.getCountdown();

            model.hour = timer.getHour();
            model.minute = timer.getMinute();

            model.preAlert = timer.getPreAlert();
            model.postAlert = timer.getPostAlert();

            model.repeat = timer.getRepeatSchedule();

            model.created = getNowSqlDateString();
            model.updated = getNowSqlDateString();

            DataMap data = timer.getDictionary();
            // Every non-null dictionary entry is copied as its plain Java equivalent via
            // toJavaObject; null entries are skipped.
            for (String s : data.keys()) {
                NSObject value = data.get(s);
                if (value != null) {
                    model.setData(s, value.toJavaObject());
                }
            }

            if (timer.shouldAddToScheduler()) {
                model.addFlag(1L);
            } else {
                model.delFlag(1L);
            }
        }

        return model;
    }

    public static String escape(String a) {
        // Null or empty input gives an empty string rather than a quoted literal. Otherwise
        // sqlEscapeString wraps the text in single quotes and doubles inner ones, so it's becomes
        // 'it''s'.
        return (a != null && a.length() != 0) ? DatabaseUtils.sqlEscapeString(a) : "";
    }

    /**
     * Looks for a create date under date, then recordDate, then recordingDate. A String is
     * normalized through parseDate and a Date is formatted directly; any other type, or a null
     * model, gives an empty string.
     */
    public static String getBestCreateDate(SoundSceneCompat model) {

        if (model != null) {
            Object obj = model.getObjectForKey("date");
            if (obj == null) {
                obj = model.getObjectForKey("recordDate");
            }

            if (obj == null) {
                obj = model.getObjectForKey("recordingDate");
            }

            if (obj instanceof String) {
                return parseDate((String)obj);
            } else if (obj instanceof Date) {
                return getSqlDateFromDate((Date)obj);
            }
        }

        return "";
    }

    /**
     * Uses the same key order and result rules as the compat overload, but reads from the scene's
     * stored data.
     */
    public static String getBestCreateDate(SoundScene model) {

        if (model != null) {
            Object obj = model.getDataObject("date");
            if (obj == null) {
                obj = model.getDataObject("recordDate");
            }

            if (obj == null) {
                obj = model.getDataObject("recordingDate");
            }

            if (obj instanceof String) {
                return parseDate((String)obj);
            } else if (obj instanceof Date) {
                return getSqlDateFromDate((Date)obj);
            }
        }

        return "";
    }

    /**
     * Reads only modifyDate, with the same String, Date and empty-string handling as the
     * create-date lookups.
     */
    public static String getBestUpdateDate(SoundSceneCompat model) {

        if (model != null) {
            Object obj = model.getObjectForKey("modifyDate");
            if (obj instanceof String) {
                return parseDate((String)obj);
            } else if (obj instanceof Date) {
                return getSqlDateFromDate((Date)obj);
            }
        }

        return "";
    }

    private static List<SimpleDateFormat> getDateFormats() {
        if (_formats == null) {
            _formats = new ArrayList<SimpleDateFormat>();
            // Long weekday, month, day and year form, with English names forced by Locale.US.
            _formats.add(new SimpleDateFormat("EEEE',' MMMM dd',' yyyy", Locale.US));
            // ISO form with a literal Z; the GMT zone is set explicitly because the quoted Z is
            // not parsed as a zone.
            _formats.add(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US));
            _formats.get(1).setTimeZone(TimeZone.getTimeZone("GMT"));
            // The SQL formatter goes last so parseDate can trim longer strings to its 19
            // characters before trying it.
            _formats.add(getSqlDateFormatter());
        }

        return _formats;
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss string as GMT; on any failure, including null input, it logs
     * the error and returns null.
     */
    public static Date getDateFromSqlDate(String a) {

        Date result = null;
        try {
            DateFormat formatter = getSqlDateFormatter();
            if (formatter == null) {
                formatter = DateFormat.getDateTimeInstance();
            }

            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            result = formatter.parse(a);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse date string: " + e.getMessage());
        }

        return result;
    }

    /**
     * Linear search returning the first group whose uid matches. A null list or a null or empty
     * uid gives null, and every element's uid must be non-null.
     */
    public static SceneGroup getGroupFrom(List<SceneGroup> models, String groupUid) {

        if (models != null && groupUid != null && groupUid.length() != 0) {
            for (SceneGroup model : models) {
                if (model.uid.equals(groupUid)) {
                    return model;
                }
            }
        }

        return null;
    }

    /**
     * Returns -1 when the map is null or the key is absent, because unboxing the missing value
     * throws and the exception is swallowed. A stored -1 looks the same to the caller.
     */
    public static <T> long getLongValueFrom(HashMap<T, Long> map, T key) {
        long value = -1;
        try {
            value = map.get(key);
        }catch (Exception e) {
            //NOOP
        }
        return value;
    }

    public static String getNowSqlDateString() {
        return getSqlDateFromDate(Utils.getGMTDate());
    }

    public static SoundScene getSceneFrom(List<SoundScene> models, String uid) {

        if (models != null && uid != null && uid.length() != 0) {
            for (SoundScene model : models) {
                if (model.uid.equals(uid)) {
                    return model;
                }
            }
        }

        return null;
    }

    public static SoundInfo getSoundFrom(List<SoundInfo> models, String uid) {

        if (models != null && uid != null && uid.length() != 0) {
            for (SoundInfo model : models) {
                if (model.uid.equals(uid)) {
                    return model;
                }
            }
        }

        return null;
    }

    public static SimpleDateFormat getSqlDateFormatter() {

        if (_sqlDateFormatter == null ) {
            _sqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }

        return _sqlDateFormatter;
    }

    /**
     * Null gives an empty string, and so does a formatting failure, which is logged. The shared
     * formatter is switched to GMT before formatting, so the output is GMT time.
     */
    public static String getSqlDateFromDate(Date a) {
        String result = "";
        if (a == null) {
            return result;
        }


        try {
            DateFormat formatter = getSqlDateFormatter();
            if (formatter == null) {
                formatter = DateFormat.getDateTimeInstance();
            }

            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            result = formatter.format(a);
        } catch (Exception e) {
            Log.e(TAG, "Failed to format SQL date: " + e.getMessage());
        }
        return result;
    }

    /**
     * Tries the plist parser first and falls back to the XML parser only when the plist yields no
     * scenes; the result is returned in a new ArrayList.
     */
    public static ArrayList<SoundSceneCompat> loadScenesFromFile(String path) {
        Log.d(TAG, "Attempting to load " + path);

        CoreApp context = CoreApp.getApp();
        ArrayList<SoundSceneCompat> models = SoundParser.parseSoundSceneCompatsPList(context, path);

        if (models.size() == 0) {
            Log.i(TAG, "Load plist " + path + " failed.  Fallback to xml format.");
            models = SoundParser.parseSoundSceneCompats(context, path);
        }

        return new ArrayList<SoundSceneCompat>(models);
    }

    /**
     * Reads the bundled mix list; on any open or parse failure the error is logged and the
     * returned list is empty.
     */
    public static ArrayList<SoundSceneCompat> loadStockMixes() {

        ArrayList<SoundSceneCompat> models = new ArrayList<SoundSceneCompat>();
        Context context = CoreApp.getApp();
        InputStream stream = null;
        try {
            stream = context.getAssets().open("sounds/mixes.plist");
            models.addAll(SoundParser.parseSceneArrayPropertyList(stream));
        } catch (Exception e) {
            Log.e(TAG, "Failed to open mixes.plist from assets: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(stream);
        }

        return models;
    }

    /**
     * Wraps each music entry, a single sound, in its own SoundSceneCompat; a failure part-way
     * keeps the scenes wrapped so far.
     */
    public static ArrayList<SoundSceneCompat> loadStockMusic() {

        ArrayList<SoundSceneCompat> models = new ArrayList<SoundSceneCompat>();
        Context context = CoreApp.getApp();
        InputStream stream = null;
        try {
            stream = context.getAssets().open("sounds/music.plist");
            ArrayList<SoundInfoCompat> infos = SoundParser.parseScenePropertyList(stream);
            for (SoundInfoCompat compat : infos) {
                models.add(new SoundSceneCompat(compat));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open music.plist from assets: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(stream);
        }

        return models;
    }

    public static ArrayList<SoundSceneCompat> loadStockSounds() {

        ArrayList<SoundSceneCompat> models = new ArrayList<SoundSceneCompat>();
        Context context = CoreApp.getApp();
        InputStream stream = null;
        try {
            stream = context.getAssets().open("sounds/sounds.plist");
            ArrayList<SoundInfoCompat> infos = SoundParser.parseScenePropertyList(stream);
            for (SoundInfoCompat compat : infos) {
                models.add(new SoundSceneCompat(compat));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open sounds.plist from assets: " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(stream);
        }

        return models;
    }

    /**
     * Tries each format from getDateFormats in order and reformats the first successful parse as a
     * GMT SQL string; unparseable, null or empty input gives an empty string.
     */
    private static String parseDate(String a) {
        if (a == null || a.length() == 0) {
            return "";
        }

        List<SimpleDateFormat> formats = getDateFormats();

        Date candidate = null;
        for (int i = 0 ; i < formats.size(); ++i) {
            try {
                SimpleDateFormat formatter = _formats.get(i);
                String date = a;
                // Only the SQL format, last in the list, is tried on a trimmed copy: a
                // 23-character value with fractional seconds is cut to its first 19 characters,
                // exactly yyyy-MM-dd HH:mm:ss.
                if (i == formats.size() - 1 && date.length() > 19) {
                    date = date.substring(0, 19);
                }

                Date cp = formatter.parse(date);
                if (cp != null) {
                    candidate = cp;
                    break;
                }
            } catch(Exception e) {
                //NOOP
            }
        }

        return candidate != null ? getSqlDateFromDate(candidate) : "";
    }

    /**
     * Strips one pair of single quotes only when they are the first and last characters. Inner
     * doubled quotes are left as they are, so 'it''s' becomes it''s, and a lone quote is returned
     * unchanged.
     */
    public static String unescape(String a) {
        if (a == null || a.length() == 0) {
            return "";
        }

        String result = a;
        int start = a.indexOf("'");
        int end = a.lastIndexOf("'");

        if (start == 0 && end == a.length() - 1 && end > start) {
            result = a.substring(start + 1, end);
        }

        return result;
    }
}
