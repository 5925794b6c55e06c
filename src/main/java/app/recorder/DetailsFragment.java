/*
 * Edits the title and description of a recording and saves it as a sound scene. The data lives in
 * the RecorderActivity's metadata DataMap, which text watchers keep up to date as the user types.
 * Until the user edits the description, each title change regenerates it from the title, any
 * stored location and today's date. Next checks that there is a title and stops recording. It then
 * builds a SoundInfo, reusing the first sound of the activity's scene when there is one, and moves
 * recording.wnd and recording.jpg to files named after the uid. Finally it installs the scene
 * asynchronously and finishes the activity when that completes. The busy flag ignores back and
 * next taps while a save is running.
 */
package app.recorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.library.ResourceIds;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import plist.DataMap;

public class DetailsFragment extends Fragment {
    /**
     * Becomes true once the user types a non-empty description that was not auto-filled; it is
     * stored in metadata so fillDescription can restore it.
     */
    private boolean descriptionEdited = false;
    /**
     * Set just before a description is changed in code, so the description watcher stores the text
     * without marking it user-edited; the watcher clears it after each change.
     */
    private boolean autoFilling = false;
    /**
     * True from the start of a save until it fails or the install callback runs; while true, back
     * and next taps are ignored.
     */
    private boolean busy = false;
    /**
     * Taken from the activity in onStart; when non-null, saving reuses its uid, version and first
     * sound.
     */
    private SoundScene scene = null;

    /**
     * Returns null when pLength is 0 or less, and callers then skip setFilters;
     * createLengthFilter(64) gives one LengthFilter capping input at 64 characters.
     */
    private InputFilter[] createLengthFilter(int pLength) {
        InputFilter[] filters = null;

        if (pLength > 0) {
            filters = new InputFilter[]{
                    new InputFilter.LengthFilter(pLength),
            };
        }

        return filters;
    }

    private DataMap getRecorderData() {
        return ((RecorderActivity)getActivity()).getMetadata();
    }

    /**
     * Returns false, so refreshLocationLabel changes nothing and onCreateView hides the location
     * group.
     */
    private boolean isLocationEnabled() {
        return false;
    }

    private void refreshLocationLabel() {
        View view = getView();
        if (view == null)
            return;

        // Update location label
        if (isLocationEnabled()) {
            String value = DictionaryObject.getStringForKey(((RecorderActivity) getActivity()).getMetadata(), "location");
            if (value == null || value.length() <= 0) {
                value = getString(ResourceIds.string.recorder_no_location);
            }

            final TextView locationLabel = view.findViewById(ResourceIds.id.LocationLabel);
            locationLabel.setText(value);
        }
    }

    /**
     * Returns early if there is no view, a field is missing, or there is nothing to write.
     * Otherwise it either composes a fresh description or restores the stored one, depending on
     * the persisted edit flag.
     */
    private void fillDescription() {
        View view = getView();
        if (view == null) {
            return;
        }

        final EditText titleField = view.findViewById(ResourceIds.id.TitleField);
        final EditText descriptionField = view.findViewById(ResourceIds.id.DescriptionField);

        if (titleField == null || descriptionField == null) {
            return;
        }

        DataMap data = getRecorderData();

        // Re-read from metadata on each call, so the flag survives the fragment's view being
        // rebuilt while the activity keeps its map.
        descriptionEdited = DictionaryObject.getBoolForKey(data, "descriptionEdited", false);
        Log.d("DetailsFragment", "Restored description edited property as: " + descriptionEdited);
        if (!descriptionEdited) {
            // Generate description
            String title = DictionaryObject.getStringForKey(data, "label");
            if (title == null || title.length() <= 0) {
                return;
            }

            String location = DictionaryObject.getStringForKey(data, "location");

            // Uses the FULL date style of the default locale for the moment of filling, not the
            // time of recording.
            DateFormat inFormat = DateFormat.getDateInstance(DateFormat.FULL);
            String dateString = inFormat.format(new Date());

            String description;
            if (location == null || location.length() <= 0) {
                // Arguments go in the order title, date, or title, location, date, which must
                // match the placeholders in the two string resources.
                description = String.format(getString(ResourceIds.string.recorder_default_description), title, dateString);
            } else {
                description = String.format(getString(ResourceIds.string.recorder_default_description_with_location), title, location, dateString);
            }

            // Set right before setText so the watcher records this text as automatic.
            autoFilling = true;
            descriptionField.setText(description);
        } else {
            // Pull existing description if we have it
            String description = DictionaryObject.getStringForKey(data, "description");
            // An empty stored description leaves the field untouched and autoFilling unchanged.
            if (description == null || description.length() <= 0) {
                return;
            }

            autoFilling = true;
            descriptionField.setText(description);
        }
    }

    public void onBackClicked(View view) {
        if (busy) {
            Log.d("DetailsFragment", "Ignoring tap, busy = true");
            return;
        }

        ((RecorderActivity) getActivity()).onBack(view);
    }

    /**
     * Returns false when busy, when the title is empty or when the recording file cannot be moved.
     * Returns true once the async install has started, before it has finished.
     */
    public boolean onNextClicked(View view) {
        if (busy) {
            Log.d("DetailsFragment", "Ignoring tap, busy = true");
            return false;
        }

        // Set before any work so a second tap during the async install is ignored.
        busy = true;
        DataMap data = this.getRecorderData();
        // Read from metadata rather than the fields; the watchers keep the two in step.
        String title = DictionaryObject.getStringForKey(data, "label");
        String description = DictionaryObject.getStringForKey(data, "description");

        if (title != null) {
            title = title.trim();
        }

        if (description != null) {
            description = description.trim();
        }

        // A title that is empty after trimming shows an error dialog and clears busy so the user
        // can retry.
        if (title == null || title.length() <= 0) {
            Log.d("DetailsFragment", "No title found, showing error dialog.");
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(ResourceIds.string.error));
            alert.setMessage(ResourceIds.string.error_recorder_missing_title);
            alert.setPositiveButton(ResourceIds.string.ok, null);
            alert.create().show();
            busy = false;
            return false;
        }

        final RecorderActivity activity = (RecorderActivity) getActivity();
        // Recording is stopped before recording.wnd is looked up and moved below.
        activity.stopRecordingSound();

        String uid = DictionaryObject.getStringForKey(data, "uid");
        // Removed so the metadata copy loop cannot overwrite the uid chosen here, such as a
        // scene's uid, with the stored one.
        data.remove("uid");

        if (uid == null || uid.length() == 0) {
            Log.d("DetailsFragment", "No uid found, generating new uid...");
            uid = Utils.genUUID();
        }

        // New recordings get version 2; an existing scene keeps its own version, or 0 if it has
        // none.
        int version = 2;
        SoundInfo soundInfo = null;

        if (scene != null) {
            version = scene.getDataInt("version", 0);

            // Pull the uid
            uid = scene.uid;

            // Fetch sound info
            List<SoundInfo> sounds = WhiteNoiseDB.sharedInstance().getSounds(scene);
            // Only the first sound of the scene is reused; any others are not touched here.
            if (sounds.size() > 0) {
                soundInfo = sounds.get(0);
            }
        }

        // Create a new sound info if none exists
        if (soundInfo == null) {
            // Reached for new recordings, and for scenes that have no sounds.
            soundInfo = SoundInfoUtils.createNewSoundInfo(activity, "recorder");
        }

        // Setup standard sound info fields
        soundInfo.uid = uid;
        soundInfo.setData("uid", soundInfo.uid);

        soundInfo.name = title;
        soundInfo.setData("label", title);

        soundInfo.description = description;
        soundInfo.setData("description", description);

        // For a uid u the filename is ".u", giving final files ".u.wnd" and ".u.jpg".
        String soundToken = "." + soundInfo.uid;
        // The assignment inside the call sets both the filename field and its data entry.
        soundInfo.setData("filename", soundInfo.filename = soundToken);

        // Every remaining metadata key is copied after the fields above, so a metadata value
        // replaces any entry already set under the same key.
        for (String key : data.keys()) {
            soundInfo.setData(key, data.get(key));
        }
        // Written after the loop so the fragment's current flag wins over any copy in metadata.
        soundInfo.setData("descriptionEdited", this.descriptionEdited);


        // date takes the creation time, while updated is set to now on every save.
        soundInfo.setData("date", soundInfo.created);
        soundInfo.updated = DBUtils.getNowSqlDateString();

        // If no language is set, pull the current one set
        if (!soundInfo.dataContains("language")) {
            String lang = Utils.getCurrentLanguageId();
            // An empty language id is skipped, so no language key is written.
            if (!lang.isEmpty()) {
                soundInfo.setData("language", lang);
            }
        }

        // Move recording to data dir
        String src = Utils.getDataDirWithFile(activity, "recording.wnd");

        String dst = Utils.getDataDirWithFile(activity, soundInfo.filename + ".wnd");

        // A missing recording is not an error; the save goes on without an audio file.
        if (Utils.fileExists(src)) {
            // A failed move stops the save, so the temporary recording is kept.
            if (!Utils.fileMove(src, dst)) {
                Log.e("DetailsFragment", "Failed to copy recording to final directory!");
                busy = false;
                return false;
            } else {
                Log.d("DetailsFragment", "Copied sound to " + dst);
            }
        } else {
            Log.d("DetailsFragment", "No recording found, skipping copy.");
        }

        // Remove cached images of the sound
        SoundInfoUtils.removeCachedImages(activity, soundInfo.filename);

        // Move photo to data dir
        src = Utils.getDataDirWithFile(activity, "recording.jpg");
        dst = Utils.getDataDirWithFile(activity, soundInfo.filename + ".jpg");

        if (Utils.fileExists(src)) {
            // Unlike the recording, a failed photo move is only logged and the save continues.
            if (!Utils.fileMove(src, dst)) {
                Log.e("DetailsFragment", "Failed to copy photo to final directory!");
            } else {
                Log.d("DetailsFragment", "Copied photo to " + dst);
            }
        } else {
            Log.d("DetailsFragment", "No recording photo found, skipping copy.");
        }

        final SoundScene scene = new SoundScene(soundInfo);
        // Carries over the version chosen above: 2 for a new recording, or the scene's own.
        scene.setData("version", version);

        // Install scene
        WhiteNoiseEngine.sharedInstance(activity).installSceneAsync(scene, true, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                TMAnalytics.logEvent("recorder", "sound_saved", "");
                Log.d("DetailsFragment", "SHARE DEBUG: Saved recording with data:\n" + scene.export());
                activity.removeTempSounds();
                activity.removeTempPhotos();
                activity.finish();
                busy = false;
            }
        });

        return true;
    }

    public void onLocationClicked(View view) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fills the fields from metadata, caps the title at 64 and the description at 1024
        // characters, attaches watchers and wires the buttons.
        final LinearLayout view = (LinearLayout) inflater.inflate(ResourceIds.layout.recorder_details, container, false);

        final TextView titleField = view.findViewById(ResourceIds.id.TitleField);
        final TextView descriptionField = view.findViewById(ResourceIds.id.DescriptionField);

        final AutoResizeTextView tipLabel = view.findViewById(ResourceIds.id.TipLabel);
        tipLabel.setMinTextSize(12);

        DataMap data = getRecorderData();

        // Pull label
        String label = DictionaryObject.getStringForKey(data, "label");
        if (label != null) {
            // The watchers are added after these setText calls, so restoring the saved text
            // neither rewrites metadata nor marks the description as edited.
            titleField.setText(label);
        }

        // Pull description
        String description = DictionaryObject.getStringForKey(data, "description");
        if (description != null) {
            descriptionField.setText(description);
        }

        // Install filters
        InputFilter[] filters;
        filters = createLengthFilter(64);
        if (filters != null) {
            titleField.setFilters(filters);
        }

        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of inserted characters. A change that inserts more than 64 at
                // once is not copied into metadata.
                if (count > 64)
                    return;

                // Every title change is stored as the label; while the description is still
                // automatic, it is regenerated from the new title.
                getRecorderData().put("label", s.toString());

                if (!descriptionEdited) {
                    // Cleared afterwards in case fillDescription returns before setting text, so
                    // the next description change still counts as a user edit.
                    autoFilling = true;
                    fillDescription();
                    autoFilling = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        filters = createLengthFilter(1024);
        if (filters != null) {
            descriptionField.setFilters(filters);
        }
        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same guard as the title watcher, with the description's 1024-character cap.
                if (count > 1024)
                    return;

                DataMap data = getRecorderData();
                String text = s.toString();
                // Stored on every change, auto-filled or typed.
                data.put("description", text);

                // Only typed, non-empty text marks the description edited; clearing the field
                // afterwards leaves the flag true.
                if (!autoFilling && text.length() > 0) {
                    descriptionEdited = true;
                    data.put("descriptionEdited", descriptionEdited);
                }

                // Cleared after every change, so a single auto-fill excuses only one change.
                autoFilling = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        final Button backBtn = view.findViewById(ResourceIds.id.BackButton);
        backBtn.setOnClickListener(new BackClickListener(this));

        final Button nextBtn = view.findViewById(ResourceIds.id.NextButton);
        nextBtn.setOnClickListener(new NextClickListener(this));

        // Show the location button only when location is enabled
        final RelativeLayout locationButtonLayout = view.findViewById(ResourceIds.id.LocationGroup);
        // Always takes the hidden branch while isLocationEnabled returns false.
        if (isLocationEnabled()) {
            locationButtonLayout.setVisibility(View.VISIBLE);

            final Button locationBtn = view.findViewById(ResourceIds.id.LocationButton);
            locationBtn.setOnClickListener(new LocationClickListener(this));
        } else {
            locationButtonLayout.setVisibility(View.GONE);
        }

        String title = getString(ResourceIds.string.sound_details);

        final TextView titleLabel = view.findViewById(ResourceIds.id.TitleLabel);
        titleLabel.setText(title);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        RecorderActivity activity = (RecorderActivity) getActivity();
        Log.d("DetailsFragment", "DetailsFragment started. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(activity, "recording.wnd")));

        // The scene is taken before fillDescription runs, so onNextClicked sees the activity's
        // current scene.
        scene = activity.getScene();

        // Generate description
        fillDescription();

        refreshLocationLabel();

        TMAnalytics.setCurrentScreen("Recorder: Details");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fills the description again each time the fragment is marked visible, picking up
        // metadata changed since onStart.
        if (isVisibleToUser) {
            // Generate description
            fillDescription();
        }
    }
}
