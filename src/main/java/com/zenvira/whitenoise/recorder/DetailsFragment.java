/*
 * Holds the recorder's details step, which shows title and description fields filled from the
 * activity's sound dictionary. When the dictionary does not mark the description as edited, it
 * generates one from the title, any location and today's date. saveSound reads the title and
 * description from that dictionary, not from the fields. It checks the title and works out the
 * uid, then copies the dictionary into a SoundInfo. It moves the recording and photo to files
 * named after the sound, puts the scene at the top of the "sounds" list and plays it. The busy
 * flag blocks repeated save and back taps; onStart and onStop clear it.
 */
package com.zenvira.whitenoise.recorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dd.plist.NSDictionary;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.AutoResizeTextView;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.text.DateFormat;
import java.util.Date;

public class DetailsFragment extends Fragment {

    /**
     * Restored from the "descriptionEdited" dictionary key and written back into the saved sound.
     */
    boolean descriptionEdited = false;
    boolean descriptionAutoFilled = false;

    private boolean busy = false;

    /**
     * Taken from the activity in onStart; a non-null value means an existing scene is being edited
     * instead of a new sound being created.
     */
    private SoundScene scene = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.recorder_details, container, false);

        //init title field
        EditText titleField = (EditText) view.findViewById(R.id.TitleField);
        EditText descriptionField = (EditText) view.findViewById(R.id.DescriptionField);

        AutoResizeTextView tipLabel = (AutoResizeTextView) view.findViewById(R.id.TipLabel);
        tipLabel.setMinTextSize(12.0f);

        // This first fill may be replaced by restoreDescription once the view exists.
        NSDictionary dictionary = getRecorderDictionary();
        String title = DictionaryObject.getStringForKey(dictionary, "label");
        if(title != null) {
            titleField.setText(title);
        }

        String description = DictionaryObject.getStringForKey(dictionary, "description");
        if(description != null) {
            descriptionField.setText(description);
        }

        // Titles are limited to 64 characters and descriptions to 1024. createLengthFilters
        // returns null for a length of zero or less, hence the null checks.
        InputFilter[] filters = createLengthFilters(64);
        if(filters != null) {
            titleField.setFilters(filters);
        }
        titleField.addTextChangedListener(new TitleWatcher(this));

        InputFilter[] filters2 = createLengthFilters(1024);
        if(filters2 != null) {
            descriptionField.setFilters(filters2);
        }
        descriptionField.addTextChangedListener(new DescriptionWatcher(this));

        Button backButton = (Button) view.findViewById(R.id.BackButton);
        backButton.setOnClickListener(new BackClickListener(this));

        Button nextButton = (Button) view.findViewById(R.id.NextButton);
        nextButton.setOnClickListener(new NextClickListener(this));

        //init location view
        RelativeLayout locationGroup = (RelativeLayout) view.findViewById(R.id.LocationGroup);
        // The location row and its click listener exist only when isLocationEnabled is true;
        // otherwise the row is removed from the layout with GONE.
        boolean locationEnabled = isLocationEnabled();
        if(locationEnabled) {
            locationGroup.setVisibility(View.VISIBLE);

            Button locationButton = (Button) view.findViewById(R.id.LocationButton);
            locationButton.setOnClickListener(new LocationClickListener(this));
        }
        else {
            locationGroup.setVisibility(View.GONE);
        }

        String titleStr = getString(R.string.sound_details);

        TextView screenTitle = (TextView) view.findViewById(R.id.TitleLabel);
        screenTitle.setText(titleStr);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clearing busy here and in onStop means a flag left set by an earlier save cannot block
        // taps after the fragment comes back on screen.
        busy = false;

        RecorderActivity activity = (RecorderActivity) getActivity();

        // The existence check is only logged; nothing here depends on it.
        boolean exists = Utils.fileExists(Utils.getDataDirWithFile(activity, "recording.wnd"));

        Log.d("DetailsFragment", "DetailsFragment started. Recording exists= " + exists);

        //Grab a local reference to the scene record if this view is showing a scene
        scene = activity.getScene();

        // Runs from onStart because the view now exists; restoreDescription and
        // updateLocationLabel both do nothing while getView is null.
        restoreDescription();
        updateLocationLabel();

        TMAnalytics.setCurrentScreen("Recorder: Details");
    }

    @Override
    public void onStop() {
        super.onStop();

        busy = false;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Rebuilds the description each time the page becomes visible, so a generated text
        // reflects the current dictionary values.
        if(isVisibleToUser) {
            restoreDescription();
        }
    }

    private void updateLocationLabel() {

        View view = getView();
        if(view == null) {
            return;
        }

        boolean locationEnabled = isLocationEnabled();
        if(locationEnabled) {

            RecorderActivity activity = (RecorderActivity) getActivity();
            NSDictionary dictionary = activity.getSoundDictionary();
            String locationTitle = DictionaryObject.getStringForKey(dictionary, "location");
            // A missing or empty location shows the "no location" string.
            if(locationTitle == null || locationTitle.length() <= 0) {
                locationTitle = getString(R.string.recorder_no_location);
            }

            TextView locationLabel = (TextView) view.findViewById(R.id.LocationLabel);
            locationLabel.setText(locationTitle);
        }
    }

    final void restoreDescription() {

        View view = getView();
        if(view == null) {
            return;
        }

        EditText titleField = (EditText) view.findViewById(R.id.TitleField);
        EditText descriptionField = (EditText) view.findViewById(R.id.DescriptionField);

        if(titleField != null && descriptionField != null) {

            NSDictionary dictionary = getRecorderDictionary();
            // Defaults to false when the key is absent, so a new recording always gets a generated
            // description.
            descriptionEdited = DictionaryObject.getBoolForKey(dictionary, "descriptionEdited", false);

            Log.d("DetailsFragment", "Restored description edited property as: " + descriptionEdited);

            // When the description is unedited, it is regenerated on every call; an empty title
            // leaves the field's current text unchanged.
            if(!descriptionEdited){

                String title = DictionaryObject.getStringForKey(dictionary, "label");
                if(title != null && title.length() > 0) {

                    String location = DictionaryObject.getStringForKey(dictionary, "location");

                    //generate a readable default description
                    String date = DateFormat.getDateInstance(DateFormat.LONG).format(new Date());
                    String recordedTxt;
                    if(location != null && location.length() > 0) {
                        // The two format strings take their arguments in different orders: title,
                        // location, date, or title, date.
                        recordedTxt = String.format(getString(R.string.recorder_default_description_with_location), title, location, date);
                    }
                    else {
                        recordedTxt = String.format(getString(R.string.recorder_default_description), title, date);
                    }

                    descriptionAutoFilled = true;

                    descriptionField.setText(recordedTxt);
                }
            }
            else {
                // An edited but empty saved description leaves the field's current text in place.
                String desc = DictionaryObject.getStringForKey(dictionary, "description");
                if(desc != null && desc.length() > 0) {
                    descriptionAutoFilled = true;
                    descriptionField.setText(desc);
                }
            }
        }
    }

    /**
     * Requires the fragment to be attached to a RecorderActivity, since the result of getActivity
     * is cast and used without a check.
     */
    final NSDictionary getRecorderDictionary() {
        RecorderActivity activity = (RecorderActivity) getActivity();
        return activity.getSoundDictionary();
    }

    /**
     * Returns false when busy, when the title is missing, or when moving the recording fails.
     * Returns true once the scene has been inserted and playback started.
     */
    public boolean saveSound(View v) {

        if(busy) {
            Log.d("DetailsFragment", "Ignoring tap, busy = true");
            return false;
        }

        NSDictionary dictionary = getRecorderDictionary();
        String title = DictionaryObject.getStringForKey(dictionary, "label");
        String description = DictionaryObject.getStringForKey(dictionary, "description");

        // Trimming first means a title made only of spaces counts as missing and brings up the
        // error dialog.
        if(title != null) {
            title = title.trim();
        }

        if(description != null) {
            description = description.trim();
        }

        if (title == null || title.length() <= 0) {

            Log.d("DetailsFragment", "No title found, showing error dialog.");

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.error));
            alert.setMessage(R.string.error_recorder_missing_title);
            alert.setPositiveButton(R.string.ok, null);
            alert.create().show();
            return false;
        }

        // Set before beginSave, so a second tap during the save is ignored.
        busy = true;

        RecorderActivity activity = (RecorderActivity) getActivity();

        activity.beginSave();

        String uuid = DictionaryObject.getStringForKey(dictionary, "uid");
        dictionary.c("uid");

        // A new uid is generated only when the dictionary has none; an existing scene's UUID
        // replaces either one below.
        if(uuid == null || uuid.length() <= 0) {
            Log.d("DetailsFragment", "No uid found, generating new uid...");
            uuid = Utils.genUUID();
        }

        // New sounds get version 2; an edited scene keeps its own version and UUID.
        int version = 2;
        SoundInfo sound = null;

        //Are we working with a new or existing sound?
        if(scene != null) {

            version = scene.getVersion();
            uuid = scene.getUUID();

            //Reuse the existing sound info object in case we are replacing it
            sound = (SoundInfo) scene.getAllSounds().get(0);
        }

        //A valid sound is required
        if(sound == null) {
            sound = SoundInfoUtils.createNewSoundInfo(activity, "recorder");
        }

        //Apply our changes to the sound info object's dictionary
        //Migrate all entries from our recorder object
        sound.getDictionary().putAll(dictionary);

        //Then apply the uid to the right place
        sound.getDictionary().a("uid", uuid);

        sound.getDictionary().a("label", title);
        sound.getDictionary().a("description", description);
        sound.getDictionary().a("filename", "." + sound.getUUID());
        sound.getDictionary().a("descriptionEdited", Boolean.valueOf(descriptionEdited));

        if(!sound.getDictionary().a("language")) {

            String langId = Utils.getCurrentLanguageId();
            // An empty language id is not stored.
            if (!langId.isEmpty()) {
                sound.getDictionary().a("language", langId);
            }
        }

        //Move the recording to the sound's filename
        String recordingPath = Utils.getDataDirWithFile(activity, "recording.wnd");
        String filePath = Utils.getDataDirWithFile(activity, sound.getFilename() + ".wnd");

        // A missing recording is only logged; a failed move stops the save, so the recording is
        // kept.
        boolean fileExists = Utils.fileExists(recordingPath);
        if(fileExists) {
            if(!Utils.fileMove(recordingPath, filePath)) {
                Log.e("DetailsFragment", "Failed to copy recording to final directory!");
                // On failure the save is closed and busy is cleared so the user can try again, and
                // the recording stays where it was.
                activity.finishSave();
                busy = false;
                return false;
            }
            else {
                Log.d("DetailsFragment", "Copied sound to " + filePath);
            }
        }
        else {
            Log.d("DetailsFragment", "No recording found, skipping copy.");
        }

        //Replace photo
        SoundInfoUtils.removeCachedImages(activity, sound);
        String photoPath = Utils.getDataDirWithFile(activity, "recording.jpg");
        String photoFinalPath = Utils.getDataDirWithFile(activity, sound.getFilename() + ".jpg");
        if(Utils.fileExists(photoPath)) {
            if(!Utils.fileMove(photoPath, photoFinalPath)) {
                Log.e("DetailsFragment", "Failed to copy photo to final directory!");
            }
            else {
                Log.d("DetailsFragment", "Copied photo to " + photoFinalPath);
            }
        }
        else {
            Log.d("DetailsFragment", "No recording photo found, skipping copy.");
        }

        SoundScene sceneToCopy = new SoundScene(sound);
        sceneToCopy.setVersion(version);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        // Removing and then inserting at index 0 puts this scene first in the "sounds" list; the
        // playback below depends on it being at that index.
        engine.removeScene(sceneToCopy, false);
        engine.insertScene(sceneToCopy, 0, "sounds");

        TMAnalytics.logEvent("recorder", "sound_saved", "");

        //Close activity
        activity.finish();
        activity.finishSave();
        activity.closeRecorder();

        //Play the first sound of the default list
        engine.setActiveList("sounds");
        engine.setActiveIndex(0);
        engine.playSound();

        return true;
    }

    /**
     * Builds a single length filter, or returns null for a non-positive length so callers skip
     * setFilters.
     */
    private InputFilter[] createLengthFilters(int length) {
        if(length > 0) {
            InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(length)};
            return filters;
        }
        else {
            return null;
        }
    }

    private boolean isLocationEnabled() {
        return false;
    }

    public void onBackTapped(View view) {
        // Back taps are ignored during a save, matching saveSound's guard.
        if(busy) {
            Log.d("DetailsFragment", "Ignoring tap, busy = true");
            return;
        }

        RecorderActivity activity = (RecorderActivity) getActivity();
        activity.onBack(view);
    }

    public void onNextTapped(View view) {

    }

}
