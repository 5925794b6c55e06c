/*
 * Edits one scheduled timer event as a list of settings rows, each of which opens a dialog that
 * writes back into the fragment's fields. onCreate fills those fields from an Event passed in the
 * arguments or looked up by id, or keeps the defaults for a new timer, and it also localizes the
 * row labels and option arrays. buildRowLabels picks which rows appear from eventAction and
 * alarmType, OptionAdapter draws each row from the current fields, and every picker callback calls
 * refreshList to redraw. The save menu item runs saveTimer, which validates the fields, replaces
 * any earlier event in the engine, schedules the new one and stores it in the database; on success
 * the screen pops back.
 */
package com.zenvira.whitenoise.app.timers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.DurationPickerDialog;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;
import com.zenvira.whitenoise.library.events.Event;

import plist.DataMap;
import com.zenvira.whitenoise.pro.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own row click listener, registered in onViewCreated. Rows are told apart by
 * their label text, not by their position, so every label must differ from the others ignoring
 * case.
 */
public class TimerEditFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Row labels are static, so every instance shares them. onCreate replaces them with localized
     * strings, and getView and onItemClick compare row titles against them.
     */
    private static String typeLabel = "Type";
    private static String timeLabel = "Time";
    private static String eventLabel = "Event";
    private static String fadeLabel = "Fade";
    private static String repeatLabel = "Repeat";

    /**
     * Default option arrays that onCreate replaces with localized ones. The localized fade list
     * has nine entries, and applyFadeSeconds maps their indices to seconds.
     */
    private static String[] fadeOptions = new String[] { "None", "10 Seconds", "30 Seconds", "1 Minute", "5 Minutes" };
    /**
     * Index i of the weekday arrays matches bit i of repeatDays, with Sunday first.
     * loadWeekdayNames refills both arrays from the current locale.
     */
    private static String[] weekdayNames = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    private static String[] shortWeekdayNames = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Sat" };
    private static String[] repeatModes = new String[] { "Never", "Always" };
    private static String[] timeModes = new String[] { "Clock", "Duration" };

    private ViewHolder viewHolder;

    /**
     * The event being edited, or null when adding a new timer. It decides the screen title, and it
     * is removed from the engine before its replacement is scheduled.
     */
    private Event timerEvent;
    /**
     * Action codes as set by the event picker: 1 sound stops, 2 exit app, 3 alarm, 4 play sound, 5
     * play mix, 6 play playlist.
     */
    private int eventAction = 1;
    /**
     * Countdown length in seconds, 20 minutes by default. applyCountdown and saveTimer both keep
     * it at 60 or more.
     */
    private int countdownSeconds = 60 * 20;
    /**
     * Time of day for clock timers. onCreate turns the starting 0:00 into 8:00 before any existing
     * event is loaded.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * Fade length picked in the fade dialog. saveTimer decides from the action whether it becomes
     * the fade-in or the fade-out.
     */
    private int fadeSeconds = 30;
    /**
     * Weekday bitmask running from bit 0 for Sunday to bit 6 for Saturday; 0 means no repeat and
     * 0x7F means every day. In countdown mode the pickers only set 0 or 0x7F.
     */
    private int repeatDays = 0;
    /**
     * Alarm source: 0 is an alarm sound scene, 1 is a sound or mix, and 2 is a music file picked
     * from the device. It matters only while eventAction is 3.
     */
    private int alarmType = 0;
    /**
     * The selected item: a scene uid, a content URI string for music, or "playlist". It is null
     * after an action change until something is picked, and saveTimer rejects that for actions 3
     * to 5.
     */
    private String soundId = "";
    private String musicTitle = "";
    /**
     * True for a countdown timer and false for a time-of-day timer. It switches the time and
     * repeat dialogs and changes how those two rows are shown.
     */
    private boolean countdownMode = false;
    private boolean musicAvailable = false;

    /**
     * DateFormatSymbols arrays are indexed by the Calendar day constants, which run from 1 for
     * Sunday to 7 for Saturday, with index 0 unused. Copying indices 1 to 7 therefore gives
     * positions 0 to 6 that line up with the repeatDays bits.
     */
    private void loadWeekdayNames()
    {
        ArrayList<String> dayNames = new ArrayList<>();
        ArrayList<String> shortDayNames = new ArrayList<>();

        DateFormatSymbols symbols = new DateFormatSymbols();
        String weekdaysShort[] = symbols.getShortWeekdays();
        String weekdays[] = symbols.getWeekdays();
        shortDayNames.add(weekdaysShort[1]);                 dayNames.add(weekdays[1]);                 // Sunday
        shortDayNames.add(weekdaysShort[2]);                 dayNames.add(weekdays[2]);                 // Monday
        shortDayNames.add(weekdaysShort[3]);                 dayNames.add(weekdays[3]);                 // Tuesday
        shortDayNames.add(weekdaysShort[4]);                 dayNames.add(weekdays[4]);                 // Wednesday
        shortDayNames.add(weekdaysShort[5]);                 dayNames.add(weekdays[5]);                 // Thursday
        shortDayNames.add(weekdaysShort[6]);                 dayNames.add(weekdays[6]);                 // Friday
        shortDayNames.add(weekdaysShort[7]);                 dayNames.add(weekdays[7]);                 // Saturday

        weekdayNames = new String[dayNames.size()];
        shortWeekdayNames = new String[shortDayNames.size()];
        weekdayNames = dayNames.toArray(weekdayNames);
        shortWeekdayNames = shortDayNames.toArray(shortWeekdayNames);
    }

    /**
     * Once the database query completes, lists alarm sound scenes (type 4) in a single-choice
     * dialog. The row whose uid matches soundId, compared ignoring case, starts checked; when
     * nothing matches, checked stays -1 and no row is checked.
     */
    private void showSoundScenePicker() {
        WhiteNoiseDBAsync dbAsync = WhiteNoiseDBAsync.sharedInstance();
        dbAsync.getScenesByType(4, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List results) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.timer_alarm_sounds));
                CharSequence[] options = new CharSequence[results.size()];

                int checked = -1;
                for (int i = 0; i < results.size(); i++) {
                    SoundScene scene = (SoundScene)results.get(i);
                    options[i] = scene.localizedName();
                    if (scene.uid.equalsIgnoreCase(soundId)) {
                        checked = i;
                    }
                }

                // The engine is captured here so that the preview started by a tap can be stopped
                // by either OK or cancel.
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                final List scenes = results;
                builder.setPositiveButton(R.string.ok, (dialog, which) -> stopPreview(engine, dialog, which));
                // Cancel passes 0 as which, and stopPreview ignores that value.
                builder.setOnCancelListener(dialog -> stopPreview(engine, dialog, 0));
                builder.setSingleChoiceItems(options, checked, (dialog, which) -> chooseScene(scenes, engine, dialog, which));
                builder.create().show();
            }

            // Each tap previews the scene and stores it at once. OK or dismissing only stops the preview, so the
            // last tapped row is the one kept.
            private void chooseScene(List results, WhiteNoiseEngine engine, DialogInterface dialog, int which) {

                SoundScene scene = (SoundScene)results.get(which);

                // Preview the selected sound
                engine.playEffectScene(scene, 0);

                soundId = scene.uid;
                musicTitle = scene.name;
                refreshList();
            }

            private void stopPreview(WhiteNoiseEngine engine, DialogInterface dialog, int which) {
                engine.stopEffects();
                refreshList();
            }
        });
    }

    /**
     * Runs two queries in sequence, first mixes (type 1) and then playlist groups, so the menu
     * offers only what exists. Because options are added conditionally, an index does not map to a
     * fixed action, which is why applyChoice matches the chosen text instead of its position.
     */
    private void showEventPicker()
    {
        WhiteNoiseDBAsync dbAsync = WhiteNoiseDBAsync.sharedInstance();
        dbAsync.getScenesByType(1, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List results) {
                final List mixes = results;
                dbAsync.getGroups("playlist", new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                    @Override
                    public void onCompleted(List results) {

                        // Only the first playlist group is considered. With no groups, or an empty
                        // first group, the playlist option is left out.
                        SceneGroup playlist = null;
                        if (results.size() > 0) {
                            playlist = (SceneGroup)results.get(0);
                        }

                        ArrayList<String> options = new ArrayList<>();
                        options.add(getString(R.string.event_sound_stops));
                        options.add(getString(R.string.event_exit_app));
                        options.add(getString(R.string.event_sound_alarm));

                        if (musicAvailable) {
                            options.add(getString(R.string.event_music_alarm));
                        }

                        options.add(getString(R.string.event_play_sound));

                        if (mixes.size() > 0) {
                            options.add(getString(R.string.event_play_mix));
                        }

                        // Only show playlist option if it's available
                        if (playlist != null && playlist.size() > 0) {
                            options.add(getString(R.string.event_play_playlist));
                        }

                        String[] choices = options.toArray(new String[0]);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.timer_event);
                        builder.setItems(choices, (dialog, which) -> applyChoice(choices, dialog, which));
                        builder.create().show();
                    }

                    // Any media-based choice clears soundId and musicTitle, so a pick made for an
                    // earlier action never carries over and the user must choose again from the
                    // new row before saving. The playlist action fills both fields itself, so it
                    // needs no further pick. Actions 1 and 2 leave the fields as they are.
                    private void applyChoice(String[] choices, DialogInterface dialog, int which) {

                        String event = choices[which];
                        if (event.equalsIgnoreCase(getString(R.string.event_sound_stops))) {
                            eventAction = 1;
                        }
                        else if (event.equalsIgnoreCase(getString(R.string.event_exit_app))) {
                            eventAction = 2;
                        }
                        else if (event.equalsIgnoreCase(getString(R.string.event_sound_alarm))) {
                            soundId = null;
                            musicTitle = "";
                            eventAction = 3;
                            alarmType = 0;
                        }
                        else if (event.equalsIgnoreCase(getString(R.string.event_music_alarm))) {
                            soundId = null;
                            musicTitle = "";
                            eventAction = 3;
                            alarmType = 2;
                        }
                        else if (event.equalsIgnoreCase(getString(R.string.event_play_sound))) {
                            soundId = null;
                            musicTitle = "";
                            eventAction = 4;
                        }
                        else if (event.equalsIgnoreCase(getString(R.string.event_play_mix))) {
                            soundId = null;
                            musicTitle = "";
                            eventAction = 5;
                        }
                        else if (event.equalsIgnoreCase(getString(R.string.event_play_playlist))) {
                            soundId = "playlist";
                            musicTitle = "Playlist";
                            eventAction = 6;
                        }

                        refreshList();
                    }
                });
            }
        });
    }

    /**
     * The tapped index goes to applyFadeSeconds, which maps it to seconds.
     */
    private void showFadePicker()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.timer_fade);
        builder.setItems(fadeOptions, this::applyFadeSeconds);
        builder.create().show();
    }

    /**
     * Countdown timers get a Never/Always list that maps to 0 or 0x7F. Clock timers get a weekday
     * checklist whose taps update repeatDays at once, so OK needs no listener and only closes the
     * dialog.
     */
    private void showRepeatPicker()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.timer_repeat);
        if (countdownMode) {
            builder.setItems(repeatModes, this::applyRepeatMode);
        }
        else {
            // Bit i of repeatDays marks weekday i, starting at Sunday
            boolean[] checked = new boolean[7];
            for (int i = 0; i < 7; i++) {
                checked[i] = (repeatDays & (1 << i)) != 0;
            }
            builder.setMultiChoiceItems(weekdayNames, checked, this::toggleRepeatDay);
            builder.setPositiveButton(getString(R.string.ok), null);
        }
        builder.create().show();
    }

    /**
     * Opens the picker behind the fourth row. Play sound and play mix go straight to the scene
     * lists. An alarm opens the music file chooser when alarmType is 2, and otherwise a three-way
     * menu handled by handleEventChosen. Other actions have no such row, so reaching here with
     * them only logs a warning.
     */
    private void showSoundActionPicker()
    {
        if (eventAction == 4) {
            showSoundOrMixPicker("sounds");
        }
        else if (eventAction == 5) {
            showSoundOrMixPicker("mixes");
        }
        else if (eventAction == 3) {

            if (alarmType == 2) {
                pickAudioFile();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.timer_choose_alarm));
                builder.setItems(new CharSequence[] { getString(R.string.timer_alarm_sounds), getString(R.string.sounds), getString(R.string.mixes) }, this::handleEventChosen);
                builder.create().show();
            }
        }
        else {
            Log.w("TimerEditFragment", "Failed to show sound dialog for event action: " + eventAction + " alarm type: " + alarmType);
        }

    }

    /**
     * In countdown mode the duration dialog is seeded from countdownSeconds and leftover seconds
     * are dropped: 5400 becomes 1 hour 30 minutes, and 1200 becomes 0 hours 20 minutes. In clock
     * mode the system time picker follows the device's 12 or 24 hour setting.
     */
    private void showTimePicker()
    {
        if (countdownMode) {
            int countdown = countdownSeconds;
            int hours = countdown / 60 / 60;
            int minutes = (countdown - (hours * (60 * 60))) / 60;

            Dialog dialog = new DurationPickerDialog(getActivity(), this::applyCountdown, hours, minutes, true);
            dialog.setTitle(getString(R.string.timer_set_duration));
            dialog.show();
        }
        else {
            boolean use24HourTime = Utils.is24HourTime(getActivity()) || countdownMode;
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), this::applyClock, hour, minute, use24HourTime);
            dialog.show();
        }
    }

    private void showTimeModePicker()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.timer_type));
        builder.setItems(timeModes, this::applyTimeMode);
        builder.create().show();
    }

    /**
     * Opens the system document picker for audio; the chosen URI comes back to onActivityResult.
     */
    private void pickAudioFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // Result arrives in onActivityResult with request code 1000
        startActivityForResult(Intent.createChooser(intent, getString(R.string.music)), 1000);
    }

    /**
     * Maps the collection name to a scene type: "mixes" is 1, "playlist" is 3, and anything else
     * is 0 for single sounds. The selection is stored on each tap, and OK stops any playing
     * effects and redraws the list.
     */
    private void showSoundOrMixPicker(String scenecollection) {

        int scenetype = 0;
        if ("playlist".equals(scenecollection)) {
            scenetype = 3;
        }
        else if ("mixes".equals(scenecollection)) {
            scenetype = 1;
        }

        WhiteNoiseDBAsync dbAsync = WhiteNoiseDBAsync.sharedInstance();
        dbAsync.getScenesByType(scenetype, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
            @Override
            public void onCompleted(List results) {

                String title = getString(R.string.sounds);
                if (scenecollection.equalsIgnoreCase("mixes")) {
                    title = getString(R.string.mixes);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title);
                CharSequence[] options = new CharSequence[results.size()];

                int checked = -1;
                for (int i = 0; i < results.size(); i++) {
                    WNSoundsData data = (SoundScene)results.get(i);
                    options[i] = data.localizedName();
                    // equals against a null soundId is false, so no row starts checked right after
                    // an action change.
                    if (data.uid.equals(soundId)) {
                        checked = i;
                    }
                }

                final List sounds = results;
                builder.setPositiveButton(R.string.ok, (dialog, which) -> stopPreview(dialog, which));
                builder.setSingleChoiceItems(options, checked, (dialog, which) -> chooseSound(sounds, dialog, which));
                builder.create().show();
            }

            private void chooseSound(List results, DialogInterface dialog, int which) {

                WNSoundsData data = (SoundScene)results.get(which);

                soundId = data.uid;
                musicTitle = data.name;
                refreshList();
            }

            private void stopPreview(DialogInterface dialog, int which) {

                WhiteNoiseEngine.sharedInstance(getActivity()).stopEffects();
                refreshList();
            }
        });
    }

    /**
     * Builds the visible rows: type, time and event come first, then at most one source row chosen
     * by eventAction and alarmType, then fade and repeat. For example, action 3 with alarmType 2
     * gives Type, Time, Event, MUSIC, Fade, Repeat, while actions 1, 2 and 6 give five rows. The
     * uppercase keys are not shown as text; getView turns them into localized headings.
     */
    private String[] buildRowLabels()
    {
        ArrayList<String> rows = new ArrayList<>();
        rows.add(typeLabel);

        rows.add(timeLabel);
        rows.add(eventLabel);

        if (eventAction == 3) {
            if (alarmType == 2) {
                rows.add("MUSIC");
            }
            else {
                rows.add("ALARM");
            }
        }
        else if (eventAction == 4) {
            rows.add("SOUND");
        }
        else if (eventAction == 5) {
            rows.add("MIX");
        }

        rows.add(fadeLabel);
        rows.add(repeatLabel);

        return rows.toArray(new String[rows.size()]);
    }

    /**
     * Indices follow the localized fadeOptions built in onCreate: 0 is none, 1 is ten seconds, 3
     * is one minute, 4 to 7 are two to five minutes, and 8 is ten minutes. Index 2, thirty
     * seconds, falls through to the default of 30.
     */
    private void applyFadeSeconds(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case 0: fadeSeconds = 0; break;
            case 1: fadeSeconds = 10; break;
            case 3: fadeSeconds = 60; break;
            case 4: fadeSeconds = 60 * 2; break;
            case 5: fadeSeconds = 60 * 3; break;
            case 6: fadeSeconds = 60 * 4; break;
            case 7: fadeSeconds = 60 * 5; break;
            case 8: fadeSeconds = 60 * 10; break;
            default: fadeSeconds = 30; break;
        }

        refreshList();
    }

    /**
     * Index 0 is Never and clears every bit; any other index sets all seven day bits.
     */
    private void applyRepeatMode(DialogInterface dialog, int which)
    {
        repeatDays = (which == 0 ? 0 : 0x7F);
        refreshList();
    }

    /**
     * The dialog calls this once per tap, so flipping the bit with XOR follows the checkbox. For
     * example, Monday (index 1) on a mask of 0 gives 2, and a second tap gives 0 again.
     */
    private void toggleRepeatDay(DialogInterface dialog, int which, boolean isChecked)
    {
        repeatDays ^= (1 << which);
        refreshList();
    }

    /**
     * Handles the alarm source menu: 0 opens alarm sounds, 1 opens sounds and 2 opens mixes.
     * alarmType is set before the picker opens, so it changes even if the user then backs out
     * without picking anything.
     */
    private void handleEventChosen(DialogInterface dialog, int which)
    {
        if (which == 0) {
            alarmType = 0;
            showSoundScenePicker();
        }
        else if (which == 1) {
            alarmType = 1;
            showSoundOrMixPicker("sounds");
        }
        else if (which == 2) {
            alarmType = 1;
            showSoundOrMixPicker("mixes");
        }
        else if (which == 3) {
            alarmType = 2;
            pickAudioFile();
        }
    }

    /**
     * Stores the duration in seconds with a one-minute floor: 1 hour 5 minutes gives 3900, and 0
     * hours 0 minutes becomes 60.
     */
    private void applyCountdown(TimePicker view, int hours, int minutes)
    {
        countdownSeconds = (hours * (60 * 60)) + (minutes * 60);
        if (countdownSeconds < 60) {
            countdownSeconds = 60;
        }

        refreshList();
    }

    private void applyClock(TimePicker view, int hours, int minutes)
    {
        hour = hours;
        minute = minutes;
        refreshList();
    }

    /**
     * Index 0 is clock and any higher index is countdown. repeatDays is kept as it is, and the
     * repeat row reads it according to the new mode.
     */
    private void applyTimeMode(DialogInterface dialog, int which) {
        countdownMode = which > 0;
        refreshList();
    }

    /**
     * Returns false and shows a message when an alarm, sound or mix event has no selection, which
     * keeps the screen open. It returns true once the new event has been built, added, scheduled
     * and queued for the database, which lets the menu handler pop back.
     */
    private boolean saveTimer()
    {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        // Validation
        if (eventAction == 5) {
            if (soundId != null && soundId.length() > 0) {
                // Good to go!
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.timer_error_no_mix));
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                return false;
            }
        }

        if (eventAction == 4) {
            if (soundId != null && soundId.length() > 0) {
                // Good to go!
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.timer_error_no_sound));
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                return false;
            }
        }

        if (eventAction == 3) {
            if (soundId != null && soundId.length() > 0) {
                // Good to go!
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.timer_error_no_alarm));
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                return false;
            }
        }

        // Delete previous event
        if (timerEvent != null) {
            engine.unscheduleEvent(timerEvent);
            engine.removeEvent(timerEvent);
        }

        // Create the event
        String description = "";
        if (eventAction == 1) {
            description = "Sound Stops";
        }
        else if (eventAction == 3) {
            if (alarmType == 2) {
                description = "Music Alarm";
            }
            else {
                description = "Sound Alarm";
            }
        }
        else if (eventAction == 2) {
            description = "Exit App";
        }
        else if (eventAction == 4) {
            description = "Play Sound";
        }
        else if (eventAction == 5) {
            description = "Play Mix";
        }
        else if (eventAction == 6) {
            description = "Play Playlist";
        }

        // Alarms fade in over fadeSeconds with a fade-out of 3600 seconds. Play actions fade out
        // over fadeSeconds. Stop and exit fade in over fadeSeconds.
        int fadeInSeconds = 0;
        int fadeOutSeconds = 0;
        if (eventAction == 3) {
            fadeInSeconds = fadeSeconds;
            fadeOutSeconds = 3600;
        }
        else if (eventAction == 4 || eventAction == 5 || eventAction == 6) {
            fadeInSeconds = 0;
            fadeOutSeconds = fadeSeconds;
        }
        else {
            fadeInSeconds = fadeSeconds;
            fadeOutSeconds = 0;
        }

        Event event;
        // Countdown events are built from a duration and clock events from hour and minute. The
        // one-minute floor is applied again here.
        if (countdownMode) {

            if (countdownSeconds < 60) {
                countdownSeconds = 60;
            }

            event = new Event(countdownSeconds, description, 1, fadeInSeconds, fadeOutSeconds);
        }
        else {
            event = new Event(hour, minute, description, 1, fadeInSeconds, fadeOutSeconds);
        }

        // The extras map is taken from the event and filled below. These are the same keys that
        // onCreate reads back when the timer is opened again.
        DataMap extras = event.getEventExtras();
        event.setRepeatSchedule(repeatDays);
        event.setAddToScheduler(true);
        event.refreshDates();

        // Store the settings
        extras.putInt("eventAction", eventAction);
        extras.putInt("eventFade", fadeSeconds);

        // Alarm events also store alarmType. The sound id and title are stored only for alarms and
        // play actions.
        if (eventAction == 3) {
            extras.putInt("eventAlarmType", alarmType);
            extras.putString("eventSoundId", soundId);
            extras.putString("eventMusicTitle", musicTitle);
        }
        else if (eventAction == 4 || eventAction == 5 || eventAction == 6) {
            extras.putString("eventSoundId", soundId);
            extras.putString("eventMusicTitle", musicTitle);
        }

        // Add the new event
        engine.addEvent(event);
        engine.scheduleEvent(event);

        // Only non-snooze events are written to the database, through DBUtils.convertTimer; the
        // callback just logs the description.
        if (!event.isSnoozeEvent()) {

            // Save it to the database
            WNTimerData data = DBUtils.convertTimer(event);
            WhiteNoiseDBAsync.sharedInstance().putTimer(data, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                @Override
                public void onCompleted(Long results) {
                    Log.d("TimerEditFragment", "Saved timer to database: " + event.getDescription());
                }
            });
        }

        return true;
    }

    /**
     * Does nothing when there is no view, because database callbacks and dialogs can finish after
     * onDestroyView has cleared viewHolder. Otherwise it rebuilds the row list and hands it to the
     * adapter to redraw.
     */
    private void refreshList()
    {
        if (viewHolder == null) {
            return;
        }

        String[] rows = buildRowLabels();
        viewHolder.adapter.setItems(rows);
    }

    /**
     * The title reads as edit when an existing event was supplied and as add otherwise. Without an
     * activity or an action bar it returns without changing anything.
     */
    private void updateTitle()
    {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity == null)
        {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setTitle(getString(timerEvent != null ? R.string.edit_timer : R.string.add_timer));
    }

    private void popBackStack()
    {
        NavHelper.popBack(NavHelper.findNavController(getView()));
    }

    /**
     * Handles the audio chooser result (request code 1000). A persistable read grant is taken so
     * the URI can be read later; if the provider refuses, the failure is logged and the URI is
     * still stored. soundId becomes the URI string and musicTitle becomes its file name.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == 1000 && result != null)
        {
            Uri audioUri = result.getData();
            if (audioUri != null)
            {
                Log.d("TimerEditFragment", "Selected Music with URI " + audioUri);
                try {
                    getActivity().getContentResolver().takePersistableUriPermission(audioUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                catch (SecurityException e) {
                    Log.w("TimerEditFragment", "Could not keep read access for URI " + audioUri);
                }
                soundId = audioUri.toString();
                musicTitle = Utils.getContentFilename(getActivity(), soundId);
                refreshList();
            }
        }
    }

    /**
     * Resolves the event first from the "event" parcelable and then from "event_id" through the
     * engine; no arguments or no match means a new timer. Labels and option arrays are then
     * localized. For an existing event, the fields are loaded from its extras with defaults of
     * action 1, fade 30 and alarm type 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null)
        {
            // Get the event, or look it up by its id
            timerEvent = arguments.getParcelable("event");
            if (timerEvent == null) {
                String uid = arguments.getString("event_id");
                if (uid != null && uid.length() > 0) {
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
                    timerEvent = engine.getTimerEvent(uid);
                }
            }
        }

        if (timerEvent != null) {
            Log.d("TimerEditFragment", "Editing timer: " + timerEvent.getDescription());
        }

        loadWeekdayNames();

        // The fields start at 0:00 on a new instance, so this sets 8:00 as the default. An
        // existing event overwrites it below.
        if (hour == 0 && minute == 0) {
            hour = 8;
            minute = 0;
        }

        typeLabel = getString(R.string.timer_type);
        timeLabel = getString(R.string.timer_time);
        eventLabel = getString(R.string.timer_event);
        fadeLabel = getString(R.string.timer_fade);
        repeatLabel = getString(R.string.timer_repeat);

        // Localized fade options
        String minutesLabel = getString(R.string.minutes);
        // The order here fixes the indices that applyFadeSeconds maps, nine entries in all.
        fadeOptions = new String[] {
                getString(R.string.fade_none),
                getString(R.string.fade_10_seconds),
                getString(R.string.fade_30_seconds),
                getString(R.string.fade_1_minute),
                String.format(Locale.US, "%d %s", 2, minutesLabel),
                String.format(Locale.US, "%d %s", 3, minutesLabel),
                String.format(Locale.US, "%d %s", 4, minutesLabel),
                String.format(Locale.US, "%d %s", 5, minutesLabel),
                String.format(Locale.US, "%d %s", 10, minutesLabel)
        };

        repeatModes = new String[] { getString(R.string.never), getString(R.string.always) };
        timeModes = new String[] { getString(R.string.timer_type_clock), getString(R.string.timer_type_countdown) };

        musicAvailable = WhiteNoiseEngine.sharedInstance(getActivity()).isMusicAvailable();

        if (timerEvent != null) {
            DataMap extras = timerEvent.getEventExtras();
            eventAction = DictionaryObject.getIntForKey(extras, "eventAction", 1);
            fadeSeconds = DictionaryObject.getIntForKey(extras, "eventFade", 30);
            repeatDays = timerEvent.getRepeatSchedule();
            hour = timerEvent.getHour();
            minute = timerEvent.getMinute();
            countdownSeconds = timerEvent.getCountdown();
            // A stored countdown above zero marks a countdown timer; any other value leaves clock
            // mode.
            countdownMode = countdownSeconds > 0;
            alarmType = DictionaryObject.getIntForKey(extras, "eventAlarmType", 0);
            repeatDays = timerEvent.getRepeatSchedule();
            soundId = DictionaryObject.getStringForKey(extras, "eventSoundId");
            musicTitle = DictionaryObject.getStringForKey(extras, "eventMusicTitle");
        }
    }

    /**
     * Sets the title, inflates the layout and attaches the adapter. The adapter has no rows until
     * onStart calls refreshList.
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        updateTitle();

        View root = inflater.inflate(R.layout.fragment_timer_edit, container, false);
        viewHolder = new ViewHolder(root);
        setListAdapter(viewHolder.adapter);

        return viewHolder.root;
    }

    /**
     * Clearing viewHolder turns refreshList and onItemClick into no-ops once the view is gone.
     */
    @Override
    public void onDestroyView() {
        viewHolder = null;
        super.onDestroyView();
    }

    /**
     * Looks up the clicked row's label and opens the matching dialog. All four source keys open
     * the same picker, which then branches on eventAction.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (viewHolder == null) {
            return;
        }

        String rowTitle = viewHolder.adapter.getItems()[position];

        if (rowTitle.equalsIgnoreCase(typeLabel)) {
            showTimeModePicker();
        }
        else if (rowTitle.equalsIgnoreCase(eventLabel)) {
            showEventPicker();
        }
        else if (rowTitle.equalsIgnoreCase(fadeLabel)) {
            showFadePicker();
        }
        else if (rowTitle.equalsIgnoreCase(repeatLabel)) {
            showRepeatPicker();
        }
        else if (rowTitle.equalsIgnoreCase(timeLabel)) {
            showTimePicker();
        }
        else if (rowTitle.equalsIgnoreCase("SOUND") || rowTitle.equalsIgnoreCase("MUSIC") || rowTitle.equalsIgnoreCase("ALARM") || rowTitle.equalsIgnoreCase("MIX")) {
            showSoundActionPicker();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshList();
    }

    /**
     * The menu provider is tied to the view lifecycle and is active only while resumed, so it goes
     * away with the view. The list click listener is set here because the list view exists by this
     * point.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComponentActivity activity = (CoreActivity)getActivity();
        if (activity != null) {
            activity.addMenuProvider(viewHolder.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        viewHolder.listView.setOnItemClickListener(this);
    }

    /**
     * Holds the views and helpers for one created view. A new one is made in each onCreateView,
     * and it is cleared in onDestroyView.
     */
    class ViewHolder {
        ListView listView;
        OptionAdapter adapter;
        View root;
        MenuProvider menuProvider;

        public ViewHolder(View v) {
            this.root = v;

            this.menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    menuInflater.inflate(R.menu.timer_edit, menu);
                }

                // Save pops the screen only when saveTimer succeeds. Other items return false so
                // that something else may handle them.
                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {

                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.action_save) {
                        boolean success = saveTimer();
                        if (success) {
                            popBackStack();
                        }
                    }
                    else {
                        return false;
                    }

                    return true;
                }
            };

            this.listView = v.findViewById(android.R.id.list);
            this.adapter = new OptionAdapter(v.getContext());
        }
    }

    /**
     * Adapter over the row keys from buildRowLabels. getView reads the fragment's fields directly,
     * so each redraw after notifyDataSetChanged shows their current values.
     */
    private class OptionAdapter extends BaseAdapter
    {
        private String[] items;
        private final Context context;

        public OptionAdapter(Context c)
        {
            this.context = c;
        }

        public String[] getItems()
        {
            return items;
        }

        /**
         * A null array is stored as empty, so later counts read zero rows.
         */
        public void setItems(String[] s)
        {
            items = s;
            if (s == null) {
                items = new String[0];
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            if (items != null) {
                return items.length;
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {

            if (items != null) {
                return items[position];
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.timer_edit_row, parent, false);
            }

            String title = items[position];

            ImageView icon = view.findViewById(R.id.row_icon);
            icon.setImageResource(R.drawable.timer_row_icon);
            icon.setVisibility(View.VISIBLE);

            SwitchCompat toggle = view.findViewById(R.id.row_switch);
            toggle.setVisibility(View.INVISIBLE);

            TextView titleText = view.findViewById(R.id.row_title);
            TextView value = view.findViewById(R.id.row_value);
            value.setText("");

            if (title.equalsIgnoreCase(eventLabel)) {
                titleText.setText(getString(R.string.timer_event));
                if (eventAction == 4) {
                    value.setText(getString(R.string.event_play_sound));
                }
                else if (eventAction == 2) {
                    value.setText(getString(R.string.event_exit_app));
                }
                else if (eventAction == 3) {
                    if (alarmType == 2) {
                        value.setText(getString(R.string.event_music_alarm));
                    }
                    else {
                        value.setText(getString(R.string.event_sound_alarm));
                    }
                }
                else if (eventAction == 1) {
                    value.setText(getString(R.string.event_sound_stops));
                }
                else if (eventAction == 5) {
                    value.setText(getString(R.string.event_play_mix));
                }
                else if (eventAction == 6) {
                    value.setText(getString(R.string.event_play_playlist));
                }
            }
            else if (title.equalsIgnoreCase(fadeLabel)) {
                titleText.setText(getString(R.string.timer_fade));
                if (fadeSeconds == 0) {
                    value.setText(getString(R.string.fade_none));
                }
                else if (fadeSeconds == 10) {
                    value.setText(getString(R.string.fade_10_seconds));
                }
                else if (fadeSeconds == 30) {
                    value.setText(getString(R.string.fade_30_seconds));
                }
                else if (fadeSeconds == 60) {
                    value.setText(getString(R.string.fade_1_minute));
                }
                else if (fadeSeconds > 60) {
                    value.setText(String.format(Locale.US, "%d %s", fadeSeconds / 60, getString(R.string.minutes)));
                }
            }
            else if (title.equalsIgnoreCase(typeLabel)) {
                titleText.setText(getString(R.string.timer_type));
                if (countdownMode) {
                    value.setText(getString(R.string.timer_type_countdown));
                }
                else {
                    value.setText(getString(R.string.timer_type_clock));
                }
            }
            else if (title.equalsIgnoreCase(timeLabel)) {
                titleText.setText(getString(R.string.timer_time));

                if (countdownMode)
                {
                    // Uses the same split as showTimePicker, with singular units for a value of
                    // exactly one: 3660 shows 1 hour 1 minute, 7200 shows 2 hours, and 1200 shows
                    // 20 minutes.
                    int countdown = countdownSeconds;
                    int hours = countdown / 60 / 60;
                    int minutes = (countdown - (hours * (60 * 60))) / 60;

                    String components;
                    String hoursPlural = getString(R.string.hours);
                    String minutesPlural = getString(R.string.minutes);
                    if (hours == 1) {
                        hoursPlural =  getString(R.string.hour);
                    }
                    if (minutes == 1) {
                        minutesPlural = getString(R.string.minute);
                    }

                    if (hours != 0 && minutes != 0) {
                        components = hours + " " + hoursPlural + " " + minutes + " " + minutesPlural;
                    }
                    else if (hours != 0) {
                        components = hours + " " + hoursPlural;
                    }
                    else {
                        components = minutes + " " + minutesPlural;
                    }

                    value.setText(components);
                }
                else {
                    // The clock time is formatted from today's date with the hour and minute set,
                    // so 20:05 shows as 20:05 or 8:05 PM.
                    boolean use24HourTime = Utils.is24HourTime(getActivity());
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);

                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat sdf = new SimpleDateFormat(use24HourTime ? "H:mm" : "h:mm a", Locale.US);
                    value.setText(sdf.format(cal.getTime()));
                }
            }
            else if (title.equalsIgnoreCase(repeatLabel)) {
                titleText.setText(getString(R.string.timer_repeat));
                // In countdown mode any set bit reads as always.
                if (countdownMode) {
                    value.setText(repeatDays > 0 ? getString(R.string.always) : getString(R.string.never));
                }
                else {
                    if (repeatDays == 0) {
                        value.setText(getString(R.string.never));
                    }
                    else if (repeatDays == 0x7F)
                    {
                        value.setText(getString(R.string.every_day));
                    }
                    else if (repeatDays == 65)
                    {
                        // Sunday and Saturday
                        value.setText(getString(R.string.weekends));
                    }
                    else if (repeatDays == 62)
                    {
                        // Monday through Friday
                        value.setText(getString(R.string.weekdays));
                    }
                    else {

                        // Other masks list the short names of the set days, Sunday first, each
                        // followed by a space. For example, 5 (bits 0 and 2) gives Sun and Tue in
                        // English.
                        StringBuilder s = new StringBuilder();
                        for (int i = 0; i < shortWeekdayNames.length; i++) {
                            if ((repeatDays & (1 << i)) != 0) {
                                s.append(shortWeekdayNames[i]);
                                s.append(" ");
                            }
                        }

                        value.setText(s.toString());
                    }
                }
            }
            else if (title.equalsIgnoreCase("SOUND") || title.equalsIgnoreCase("MUSIC") || title.equalsIgnoreCase("MIX") || title.equalsIgnoreCase("ALARM")) {
                // The heading follows the row key, and the value is the stored title or blank.
                String heading = getString(R.string.sound);
                if (title.equalsIgnoreCase("MUSIC")) {
                    heading = getString(R.string.music);
                }
                else if (title.equalsIgnoreCase("MIX")) {
                    heading = getString(R.string.mix);
                }
                else if (title.equalsIgnoreCase("ALARM")) {
                    heading = getString(R.string.alarm);
                }

                titleText.setText(heading);

                if (eventAction == 4 || eventAction == 5) {
                    value.setText((musicTitle != null && musicTitle.length() > 0 ? musicTitle : ""));
                }
                else if (eventAction == 3) {
                    value.setText((musicTitle != null && musicTitle.length() > 0 ? musicTitle : ""));
                }
            }

            return view;
        }
    }
}
