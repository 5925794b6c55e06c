/*
 * Holds one scheduled timer event as a key-value dictionary, set up either as a daily clock time
 * (hour and minute plus a weekday repeat mask) or as a countdown in seconds, and derives its next
 * fire time, sort time, pre-alert time and display strings from those values. Constructors fill
 * the dictionary and call refreshDates, which computes both stored times through calculateDate;
 * the sort and fire getters recompute and store a value whenever the stored one is zero or
 * negative. The running and triggered flags live outside the dictionary and travel only through
 * the Parcel form, which toIntentExtras and fromIntentExtras wrap as a byte array so an event can
 * be carried on an Intent.
 */
package com.zenvira.whitenoise.library.events;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.NSObject;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.localization.Localization;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import plist.DataMap;
import plist.PListParser;

public class Event extends DictionaryObject implements Parcelable, Comparable<Event> {

    public static final String TAG = "WhiteNoise.Event";

    public static final String KEY_HOUR = "hour";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_SORT_DATE = "sortDate";
    public static final String KEY_FIRE_DATE = "fireDate";
    public static final String KEY_COUNTDOWN = "countdown";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_NAME = "name";
    public static final String KEY_UID = "uid";
    public static final String KEY_TAG = "tag";
    public static final String KEY_PRE_ALERT = "preAlert";
    public static final String KEY_POST_ALERT = "postAlert";
    public static final String KEY_REPEAT_SCHEDULE = "repeatSchedule";
    public static final String KEY_DESCRIPTION_OVERRIDE = "descriptionOverride";
    public static final String KEY_ADD_TO_SCHEDULER = "addToScheduler";
    public static final String KEY_BUNDLE = "bundle";
    public static final String KEY_SNOOZE = "snooze";

    // Extras can be stored under two keys: the compat key eventExtras or dictionary
    public static final String KEY_EVENT_EXTRAS = "dictionary";
    public static final String KEY_EVENT_EXTRAS_COMPAT = "eventExtras";

    public static final String INTENT_TAG_PRE_FIRE = "EVENT_PRE_FIRE";
    public static final String INTENT_TAG_FIRE = "EVENT_FIRE";
    /**
     * Bundle key for the marshalled Parcel bytes; the writer and the reader both use the class
     * name, so renaming the class changes the key.
     */
    public static final String INTENT_EXTRAS_NAME = Event.class.getName();

    /**
     * Runtime-only flag: it is not stored in the dictionary, so it survives a Parcel round trip
     * but is reset to false by every other constructor.
     */
    private boolean mTriggered;
    private boolean mRunning;

    // Uses a clean parse of a Parcel containing a serialized Event to convert back into an Event.
    public static Event fromIntentExtras(Intent queryIntent) {
        // A null intent or missing bytes yields an empty event instead of null, so callers get an
        // object whose sort date is still computed by the DataMap constructor.
        if ( queryIntent == null ) {
            return new Event(new DataMap());
        }

        byte[] eventData = queryIntent.getByteArrayExtra(INTENT_EXTRAS_NAME);

        if ( eventData == null || eventData.length == 0 ) {
            Log.e(TAG, "No Event data found in intent.");
            return new Event(new DataMap());
        }

        // The bytes are loaded into a pooled Parcel and rewound to position 0 so CREATOR reads
        // from the start; the parcel is recycled once the event is built.
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(eventData, 0, eventData.length);
        parcel.setDataPosition(0);
        Event event = Event.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        return event;
    }

    // Allows Event to be serialized into a Parcel and added as extras on a query intent
    public static Bundle toIntentExtras(Event event) {
        Bundle bundle = new Bundle();
        if ( event == null )
            return bundle;

        // Serializes through writeToParcel, so the byte layout is the XML dictionary string
        // followed by the two-flag boolean array, which the Parcel constructor reads back in that
        // same order.
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0); // Initialize marshalled structure
        bundle.putByteArray(INTENT_EXTRAS_NAME, parcel.marshall());

        parcel.recycle();

        return bundle;
    }

    /**
     * Shared by every event: argument 1 is the localized event name and argument 2 the time text,
     * passed as the default for the event_description string in getShortDescription.
     */
    private static String LOCALIZATION_FORMAT = "%1$s at %2$s";

    /**
     * Null or empty formats are ignored, so the previous format stays in effect.
     */
    public static void setLocalizationFormat(String format) {
        if ( format != null && format.length() > 0 )
            LOCALIZATION_FORMAT = format;
    }

    /**
     * Countdown form: hour and minute are stored as 0 and the fire date as -1 before refreshDates,
     * so with a nonzero countdown calculateDate takes its countdown branch and replaces the -1
     * with now plus countdown seconds.
     */
    public Event(int countdown, String name, int tag, int preAlert, int postAlert) {
        super();
        mTriggered = false;
        mRunning = false;

        int hour = 0;
        int minute = 0;
        String uuid = Utils.genUUID();

        DataMap data = getDictionary();
        data.putValue(KEY_UUID, uuid);
        data.putValue(KEY_COUNTDOWN, countdown);
        data.putValue(KEY_FIRE_DATE, -1);
        data.putValue(KEY_HOUR, hour);
        data.putValue(KEY_MINUTE, minute);
        data.putValue(KEY_NAME, name);
        data.putValue(KEY_TAG, tag);
        data.putValue(KEY_PRE_ALERT, preAlert);
        data.putValue(KEY_POST_ALERT, postAlert);
        data.putObject(KEY_EVENT_EXTRAS, new DataMap());

        refreshDates();
    }

    /**
     * Clock-time form: countdown is stored as 0 so calculateDate uses hour and minute; no repeat
     * schedule is set here, so the first fire time is the next occurrence of hour:minute until
     * setRepeatSchedule and refreshDates are called.
     */
    public Event(int hour, int minute, String name, int tag, int preAlert, int postAlert) {
        super();
        mTriggered = false;
        mRunning = false;

        int countdown = 0;
        String uuid = Utils.genUUID();

        DataMap data = getDictionary();
        data.putValue(KEY_UUID, uuid);
        data.putValue(KEY_COUNTDOWN, countdown);
        data.putValue(KEY_FIRE_DATE, -1);
        data.putValue(KEY_HOUR, hour);
        data.putValue(KEY_MINUTE, minute);
        data.putValue(KEY_NAME, name);
        data.putValue(KEY_TAG, tag);
        data.putValue(KEY_PRE_ALERT, preAlert);
        data.putValue(KEY_POST_ALERT, postAlert);
        data.putObject(KEY_EVENT_EXTRAS, new DataMap());

        refreshDates();
    }

    /**
     * Only the sort date is refreshed; the fire date held in the source dictionary is kept, and
     * the runtime flags are not copied.
     */
    public Event(Event event) {
        super(event.getDictionary());
        mTriggered = false;
        mRunning = false;
        refreshSortDate();
    }

    public Event(DataMap data) {
        super(data);
        mTriggered = false;
        mRunning = false;
        refreshSortDate();
    }


    /**
     * A fire date in the extras bundle is applied after the sort date is refreshed, so the event
     * keeps the fire time carried by the intent instead of its stored value.
     */
    public Event(DataMap data, Bundle extras) {
        super(data);
        mTriggered = false;
        mRunning = false;
        refreshSortDate();

        if ( extras != null && extras.containsKey(KEY_FIRE_DATE) )
            setFireDate(extras.getLong(KEY_FIRE_DATE));
    }

    /**
     * Reads in the order writeToParcel writes: the XML property list string, then a two-element
     * boolean array of running and triggered. If anything throws, the error is only logged and the
     * event keeps whatever was loaded, without a refreshed sort date.
     */
    public Event(Parcel source) {
        mTriggered = false;
        mRunning = false;
        try {
            DataMap data = (DataMap) PListParser.parse(source.readString().getBytes());
            getDictionary().putAll(data);

            // Event flags - only save non persistent data
            boolean[] flags = new boolean[2];
            source.readBooleanArray(flags);
            mRunning = flags[0];
            mTriggered = flags[1];
            refreshSortDate();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create event from parcel: " + ex.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole dictionary is written as one XML property list string, so any key added to the
        // dictionary round-trips without changes here.
        dest.writeString(mDictionary.toXMLPropertyList());

        // Event flags - only save non persistent data
        boolean[] bools = new boolean[2];
        bools[0] = mRunning;
        bools[1] = mTriggered;
        dest.writeBooleanArray(bools);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Recomputes from the current time, so a later call can move the sort date forward once a
     * clock time has passed.
     */
    public void refreshSortDate() {
        long date = calculateDate();
        setSortDate(date);
    }

    public void setAddToScheduler(boolean add) {
        getDictionary().putValue(KEY_ADD_TO_SCHEDULER, add);
    }

    public boolean shouldAddToScheduler() {
        return getBoolForKey(KEY_ADD_TO_SCHEDULER, false);
    }

    public void setSnoozeEvent(boolean snooze) {
        getDictionary().putValue(KEY_SNOOZE, snooze);
    }

    public boolean isSnoozeEvent() {
        return getBoolForKey(KEY_SNOOZE, false);
    }

    /**
     * An explicit uid takes precedence; when it is unset or empty the generated uuid is used
     * instead, and equals and hashCode rely on this value.
     */
    public String getUid() {
        String uid = getStringForKey(KEY_UID, "");
        if ( uid == null || uid.length() <= 0) {
            uid = getStringForKey(KEY_UUID, "");
        }
        return uid;
    }

    public void setUid(String uid) {
        getDictionary().putValue(KEY_UID, uid);
    }

    /**
     * Overwrites any stored fire date, including one applied from intent extras.
     */
    public void refreshFireDate() {
        long date = calculateDate();
        setFireDate(date);
    }

    public int getMinute() {
        return getIntForKey(KEY_MINUTE, 0);
    }

    public int getHour() {
        return getIntForKey(KEY_HOUR, 0);
    }

    public int getCountdown() { return getIntForKey(KEY_COUNTDOWN, 0); }

    public int getRepeatSchedule() {
        return getIntForKey(KEY_REPEAT_SCHEDULE, 0);
    }

    public void setRepeatSchedule(int repeatSchedule) {
        getDictionary().putValue(KEY_REPEAT_SCHEDULE, repeatSchedule);
    }

    public int getPreAlert() {
        return getIntForKey(KEY_PRE_ALERT, 0);
    }

    public int getPostAlert() {
        return getIntForKey(KEY_POST_ALERT, 0);
    }

    public String getName() {
        return getStringForKey(KEY_NAME, "");
    }

    public int getTag() {
        return getIntForKey(KEY_TAG, 0);
    }

    /**
     * Sort and fire dates each call calculateDate separately, so for a countdown they can differ
     * by the milliseconds between the two calls.
     */
    public void refreshDates() {
        refreshSortDate();
        refreshFireDate();
    }

    public boolean hasTriggered() {
        return mTriggered;
    }

    public void setTriggered(boolean mTriggered) {
        this.mTriggered = mTriggered;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void setRunning(boolean running) {
        this.mRunning = running;
    }

    public Date getSortDate() {
        long time = getSortDateMillis();
        return new Date(time);
    }

    public void setSortDate(long sortDate) {
        getDictionary().putValue(KEY_SORT_DATE, sortDate);
    }

    /**
     * Zero or negative is treated as unset, as is a missing key; the value is then computed and
     * stored, so this getter can write to the dictionary.
     */
    public long getSortDateMillis() {
        long time = getLongForKey(getDictionary(), KEY_SORT_DATE, 0L);
        if ( time <= 0 ) { //Recalculate if needed
            time = calculateDate();
            setSortDate(time);
        }
        return time;
    }

    /**
     * The constructors' -1 placeholder counts as unset here; a stored date in the past is returned
     * unchanged, so getTimeLeftToFire can go negative.
     */
    public long getFireDateMillis() {
        long time = getLongForKey(getDictionary(), KEY_FIRE_DATE, 0L);
        if ( time <= 0 ) { //Recalculate if needed
            time = calculateDate();
            setFireDate(time);
        }
        return time;
    }

    public Date getFireDate() {
        long time = getFireDateMillis();
        return new Date(time);
    }

    public Date getPreFireDate() {
        long time = getPreFireMillis();
        return new Date(time);
    }

    /**
     * Pre-alert is in seconds: a fire time of 09:00 with preAlert 300 gives 08:55.
     */
    public long getPreFireMillis() {
        int preAlert = getIntForKey(KEY_PRE_ALERT, 0);
        return getFireDateMillis() - (preAlert * 1000L);
    }

    /**
     * Formats the seconds until fire as hh:mm:ss; for example 3725 seconds is 62 minutes, giving
     * 01:02:05. Hours are not wrapped at 24.
     */
    public String getCountdownDescription() {
        int totalTime = getTimeLeftToFire();
        int totalMinutes = totalTime / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        int seconds = totalTime % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    // Used with countdown events to get "x hours y minutes" display
    public String getCountdownTimeString() {
        int countdown = getCountdown();
        // Whole hours, then the leftover minutes; seconds are dropped, so 5400 gives 1 hour 30
        // minutes and 30 gives 0 minutes.
        int hours = ((countdown / 60) / 60);
        int minutes = (countdown - (hours * 3600)) / 60;
        String hourText = Localization.str("hours", "Hours");
        String minuteText = Localization.str("minutes", "Minutes");
        // Singular labels apply only to exactly one; zero hours falls to the minutes-only branch,
        // which prints even when minutes is 0.
        if (hours == 1) {
            hourText = Localization.str("hour", "Hour");
        }
        if (minutes == 1) {
            minuteText = Localization.str("minute", "minute");
        }

        if (hours != 0 && minutes != 0) {
            return "" + hours + " " + hourText + " " + minutes + " " + minuteText;
        } else if (hours != 0) {
            return "" + hours + " " + hourText;
        } else {
            return "" + minutes + " " + minuteText;
        }
    }

    public String getTimeDescription() {
        boolean is24hour = Utils.is24HourTime(AppContext.getApp());
        return getTimeDescription(is24hour);
    }

    /**
     * Locale.US keeps the pattern and the AM/PM text fixed regardless of device language.
     */
    public String getTimeDescription(boolean is24hr) {

        String timeFormatString = "h:mm a";
        if ( is24hr )
            timeFormatString = "HH:mm";

        int timeLeft = getTimeLeftToFire();
        int hoursLeft = ((timeLeft / 60) / 60);
        if ( hoursLeft >= 24 ) //Show Day of Week if 24 or more hours left on timer
            timeFormatString+=" E";

        SimpleDateFormat format = new SimpleDateFormat(timeFormatString, Locale.US);
        Date fire = getFireDate();
        return format.format(fire);
    }

    public String getShortDescription() {
        return getShortDescription(Utils.is24HourTime(AppContext.getApp()));
    }

    /**
     * A non-empty override replaces the whole generated text, including the time.
     */
    public String getShortDescription(boolean is24hr) {
        String overrideDescription = getDescriptionOverride();
        if ( overrideDescription != null && overrideDescription.length() > 0 )
            return overrideDescription;

        String eventName = Localization.name(this);
        String time = getTimeDescription(is24hr);
        return String.format(Localization.str("event_description", LOCALIZATION_FORMAT), eventName, time);
    }

    /**
     * Debug text used by toString; reading the fire date here can store a recomputed date as a
     * side effect.
     */
    public String getDescription() {
        String eventName = getName();
        int eventTag = getTag();
        int countdown = getCountdown();
        Date fireDate = getFireDate();
        int hour = getHour();
        int minute = getMinute();
        int timeLeftToComplete = getTimeLeftToComplete();
        int repeatSchedule = getRepeatSchedule();
        int preAlert = getPreAlert();
        int postAlert = getPostAlert();

        if ( countdown > 0) {
            return "Event " + eventName + " (" + getUid() + ") tag: " + eventTag + " date: " + fireDate + " countdown: " + countdown + " repeat: " + repeatSchedule + " preAlert: " + preAlert + " postAlert: " + postAlert + " timeLeft: " + timeLeftToComplete;
        }else {
            return "Event " + eventName + " (" + getUid() + ") tag: " + eventTag + " date: " + fireDate + " hour: " + hour + " minute: "  + minute  + " repeat: " + repeatSchedule + " preAlert: " + preAlert + " postAlert: " + postAlert + " timeLeft: " + timeLeftToComplete;
        }
    }

    @Override
    public String toString() {
        return getDescription();
    }

    @Override
    public int compareTo(Event another) {

        if ( this == another ) //Same instance
            return 0;

        return this.getSortDate().compareTo(another.getSortDate());
    }

    @Override
    public boolean equals(Object o) {
        if ( o == null )
            return false;

        if ( !(o instanceof Event) )
            return false;

        if ( this == o )
            return true;

        // Equality is by getUid, so copies sharing a uid are equal even when other fields differ.
        return getUid().equals(((Event)o).getUid());
    }

    @Override
    public int hashCode() {
        return getUid().hashCode() * 31;
    }

    /**
     * True when the extras hold an eventAction of 3, 4, 5 or 6; a missing action reads as 0 and is
     * not playable. Calling it can insert an empty extras map.
     */
    public boolean isPlayable() {
        DataMap data = getEventExtras();
        int action = getIntForKey(data, "eventAction", 0);
        return (action == 3 || action == 4 || action == 5 || action == 6);
    }

    public String getDescriptionOverride() {
        return getStringForKey(KEY_DESCRIPTION_OVERRIDE, "");
    }

    public void setDescriptionOverride(String descriptionOverride) {
        getDictionary().putValue(KEY_DESCRIPTION_OVERRIDE, descriptionOverride);
    }

    /**
     * Adds the post-alert seconds to the seconds left until fire.
     */
    public int getTimeLeftToComplete() {
        int postAlert = getPostAlert();
        return getTimeLeftToFire() + postAlert;
    }

    /**
     * Negative once the pre-alert time has passed; EventReceiver uses it to skip alarms that
     * arrive early.
     */
    public int getTimeLeftToPreFire() {
        int prefire = getIntForKey(KEY_PRE_ALERT, 0);
        return getTimeLeftToFire() - prefire;
    }

    /**
     * Seconds from now until the fire time, truncated to int; the call can store a recomputed fire
     * date through getFireDateMillis.
     */
    public int getTimeLeftToFire() {
        Calendar now = Calendar.getInstance();
        return (int) ((getFireDateMillis() - now.getTimeInMillis()) / 1000);
    }

    /**
     * Countdown events fire countdown seconds from now; clock events fire at the next hour:minute
     * whose weekday bit is set in the repeat mask.
     */
    public long calculateDate() {

        int countdown = getIntForKey(KEY_COUNTDOWN, 0);
        if (countdown == 0) { // Using Hour and Minute instead

            //Timer defines local times as HH:mm, countdowns are seconds
            int hour = getIntForKey(KEY_HOUR, 0);
            int minute = getIntForKey(KEY_MINUTE, 0);
            int repeats = getIntForKey(KEY_REPEAT_SCHEDULE, 0);
            boolean foundDay = false;
            long dateMillis = 0;

            // Get current time
            Calendar currentDate = Calendar.getInstance();
            int currentHour = currentDate.get(Calendar.HOUR_OF_DAY);
            int currentMinute = currentDate.get(Calendar.MINUTE);
            int currentDayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);

            // Add currentDate Date Components
            currentDate.set(Calendar.HOUR_OF_DAY, hour);
            currentDate.set(Calendar.MINUTE, minute);
            currentDate.set(Calendar.SECOND, 0);

            // Maps Calendar SUNDAY=1 through SATURDAY=7 to bit index 0 through 6, so bit 0 is
            // Sunday and bit 6 is Saturday.
            int day = currentDayOfWeek - 1;
            int offsetDays = 0;
            // If today's hour:minute has passed or is the current minute, the search starts at
            // tomorrow's index with a one-day offset.
            if (currentHour > hour || (currentHour == hour && currentMinute >= minute)) {
                // Time already passed today, start looking from tomorrow
                day = currentDayOfWeek;
                offsetDays = 1;
            }
            // Checks at most eight days, wrapping the index past Saturday back to Sunday. Example:
            // Wednesday 10:00, target 08:00, mask 2 (Monday bit): start Thursday at offset 1, then
            // Friday, Saturday, Sunday, and Monday is found at offset 5.
            while (offsetDays <= 7) {
                if (day > 6) {
                    day = 0;
                }

                int flag = 1 << day;
                if ((repeats & flag) == 0) {
                    offsetDays++;
                    day++;
                } else {
                    foundDay = true;

                    // Set Time
                    currentDate.set(Calendar.HOUR_OF_DAY, hour);
                    currentDate.set(Calendar.MINUTE, minute);
                    currentDate.set(Calendar.SECOND, 0);

                    // Hour and minute are set on today's date, so adding the offset lands on the
                    // chosen weekday.
                    currentDate.add(Calendar.DATE, offsetDays);
                    Date alarmDate = currentDate.getTime();
                    dateMillis = alarmDate.getTime();
                    break;
                }
            }

            // With no matching bit, such as an empty mask, the nearest hour:minute is used, today
            // or tomorrow.
            if (!foundDay) {
                // Set Time
                currentDate.set(Calendar.HOUR_OF_DAY, hour);
                currentDate.set(Calendar.MINUTE, minute);
                currentDate.set(Calendar.SECOND, 0);

                if (currentHour > hour || (currentHour == hour && currentMinute >= minute)) {
                    currentDate.add(Calendar.DATE, 1);
                }
                Date alarmDate = currentDate.getTime();
                dateMillis = alarmDate.getTime();
            }
            return dateMillis;
        }

        // Countdown branch: the result is now plus countdown seconds, recomputed on each call.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, countdown);

        return now.getTimeInMillis();
    }

    /**
     * Always stored under the primary key; a null map is ignored, and an existing compat entry is
     * left in place but shadowed by the primary key in getEventExtras.
     */
    public void setEventExtras(DataMap data) {
        if ( data != null ) {
            getDictionary().putObject(KEY_EVENT_EXTRAS, data);
        }
    }

    public DataMap getEventExtras() {
        DataMap dic = getDictionary();

        // Fall back to the compat key
        NSObject val = dic.get(KEY_EVENT_EXTRAS);
        if (val == null) {
            val = dic.get(KEY_EVENT_EXTRAS_COMPAT);
        }

        // A missing value or one that is not a DataMap is replaced by a new empty map, which is
        // stored under the primary key and returned.
        if ( val != null && val instanceof DataMap ) {
            return (DataMap)val;
        }
        DataMap result = new DataMap();
        dic.putObject(KEY_EVENT_EXTRAS, result);
        return result;
    }

    /**
     * Private: other classes change the fire date only through refreshFireDate, refreshDates or
     * the Bundle constructor.
     */
    private void setFireDate(long time) {
        getDictionary().putValue(KEY_FIRE_DATE, time);
    }
}
