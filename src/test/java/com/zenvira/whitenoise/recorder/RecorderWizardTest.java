/*
 * Runs the recorder wizard end to end from the options dialog. A microphone is faked, and
 * ShadowAudioRecord is fed a 300 Hz tone. The sound, photo, map and details pages are worked in
 * turn until the activity finishes and the new scene heads "sounds". It is then played from the
 * catalog and reopened for editing from its details dialog, and the edit keeps the title and cuts
 * a long one to 64 characters. A second test takes the camera path for the photo. page finds a
 * wizard page in the fragment tree, and row finds a scene's list position. Started activities are
 * not run by Robolectric, so each is built from the intent it recorded.
 */
package com.zenvira.whitenoise.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.HoloCircularProgressBar;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.ResourceIds;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.imports.SceneListFragment;
import app.recorder.DetailsFragment;
import app.recorder.RecorderMapFragment;
import app.recorder.RecordingFragment;
import app.res.BlockIds;
import app.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class RecorderWizardTest {

    @Test
    public void optionsDialogRecordsPreviewsAndSavesASoundThatPlaysAndEditsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch, so the app sees a microphone and RECORD_AUDIO already granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A running sample index kept across reads, so the sine goes on with no phase jump
            // between buffers.
            long at;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at++) {
                    // A 300 Hz tone at amplitude 8000, sampled at 44100 per second.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 300 * at / 44100.0));
                }
                try {
                    // Sleeps for the buffer's real length, so the recorded time follows the clock.
                    // For example, 4410 samples sleep 100 ms.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every read reports the full requested size.
                return size;
            }
        });
        long[] loudBytes = AppRun.loudBytes();

        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        AppUtils.showOptionsDialog(main, false);
        AppRun.idleFor(200);
        ShadowDialog.getLatestDialog().findViewById(BlockIds.recorderButton).performClick();
        // The options dialog's recorder button only records an intent, so RecorderActivity is
        // built from it here.
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        View sound = page(recorder, RecordingFragment.class).getView();
        sound.findViewById(ResourceIds.id.RecordButton).performClick();
        // The warning about Do Not Disturb: record without silencing the phone.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        // After the warning is dismissed, the button has to be pressed again to start recording.
        AppRun.idleFor(200);
        sound.findViewById(ResourceIds.id.RecordButton).performClick();
        HoloCircularProgressBar progress = sound.findViewById(ResourceIds.id.ProgressBar);
        // Waits for the red bar and progress × 60 ≥ 2.5, that is, progress of at least about
        // 0.0417.
        AppRun.idleUntil(() -> progress.getProgressColor() == Color.RED && progress.getProgress() * 60 >= 2.5);
        // The third press stops recording, and the engine then plays the take as the scene with
        // filename "recording".
        sound.findViewById(ResourceIds.id.RecordButton).performClick();
        AppRun.idleUntil(() -> engine.isPlaying() && loudBytes[0] > 0);
        assertEquals("recording", engine.getPlayingScene().filename);
        sound.findViewById(ResourceIds.id.NextButton).performClick();
        AppRun.idleFor(500);

        View photo = page(recorder, PhotoFragment.class).getView();
        // A gallery that answers without a photo shows an error instead of crashing.
        photo.findViewById(R.id.PhotoView).performClick();
        // A RESULT_OK reply with an empty intent carries no data Uri, and it must produce the
        // photo-failed alert.
        shadowOf(recorder).receiveResult(shadowOf(recorder).peekNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        AppRun.idleFor(200);
        assertEquals(recorder.getString(R.string.error_recorder_photo_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        photo.findViewById(R.id.PhotoView).performClick();
        Intent picker = shadowOf(recorder).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A real 320×240 JPEG in the cache directory, handed back as a file Uri in the result
        // data.
        File image = new File(recorder.getCacheDir(), "porch.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(recorder).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        AppRun.idleFor(200);
        // The picked image is copied into the data directory as recording.jpg.
        assertTrue(new File(Utils.getDataDirWithFile(recorder, "recording.jpg")).exists());
        photo.findViewById(R.id.NextButton).performClick();
        AppRun.idleFor(500);

        // The map page is passed over with Next.
        page(recorder, RecorderMapFragment.class).getView().findViewById(ResourceIds.id.NextButton).performClick();
        AppRun.idleFor(500);

        View details = page(recorder, DetailsFragment.class).getView();
        ((EditText) details.findViewById(ResourceIds.id.TitleField)).setText("Rain on the porch");
        details.findViewById(ResourceIds.id.NextButton).performClick();
        // Finishing marks that the save on the details page is done.
        AppRun.idleUntil(recorder::isFinishing);

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SoundScene saved = (SoundScene) db.getGroup("sounds").get(0);
        assertEquals("Rain on the porch", saved.name);
        // The .wnd and .jpg are named after this SoundInfo's filename.
        SoundInfo info = db.getSounds(saved).get(0);
        assertTrue(new File(Utils.getDataDirWithFile(main, info.filename + ".wnd")).exists());
        assertTrue(new File(Utils.getDataDirWithFile(main, info.filename + ".jpg")).exists());
        // Stopped first, so the next wait for playing only passes after the catalog tap.
        engine.stopSound();
        AppRun.idleUntil(() -> !engine.isPlaying());

        main.getWindow().getDecorView().findViewWithTag("ACTION_MANAGE").performClick();
        AppRun.idleUntil(() -> StartApp.find(main.getSupportFragmentManager(), SceneListFragment.class) != null);
        ListView list = StartApp.find(main.getSupportFragmentManager(), SceneListFragment.class).getListView();
        // row gives -1 until the saved scene shows up in the adapter.
        AppRun.idleUntil(() -> row(list, saved.uid) >= 0);
        int at = row(list, saved.uid);
        View row = list.getAdapter().getView(at, null, list);
        // Reset so that only output from the catalog tap counts.
        loudBytes[0] = 0;
        list.performItemClick(row, at, list.getAdapter().getItemId(at));
        AppRun.idleUntil(() -> engine.isPlaying() && loudBytes[0] > 0);
        assertEquals(saved.uid, engine.getPlayingScene().uid);

        // Edited again from its details dialog, the recording opens the recorder with its details.
        row.findViewById(BlockIds.detailsButton).performClick();
        // The dialog is found by its tag, and the wait lasts until its view exists and the edit
        // button is visible.
        AppRun.idleUntil(() -> {
            Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("SoundDetailsDialog");
            return dialog != null && dialog.getView() != null
                    && dialog.getView().findViewById(BlockIds.idBlockEditButton).getVisibility() == View.VISIBLE;
        });
        main.getSupportFragmentManager().findFragmentByTag("SoundDetailsDialog").getView().findViewById(BlockIds.idBlockEditButton).performClick();
        // The edit button starts the recorder with the scene uid in the "soundId" extra.
        Intent editing = shadowOf(main).getNextStartedActivity();
        assertEquals(saved.uid, editing.getStringExtra("soundId"));
        RecorderActivity again = Robolectric.buildActivity(RecorderActivity.class, editing).setup().get();
        assertTrue(again.isEditing());
        // In edit mode the pager holds 3 pages and the photo page is the resumed one. The test
        // also checks that the recording is back in the data directory as recording.wnd.
        assertEquals(3, ((androidx.viewpager.widget.ViewPager) again.findViewById(ResourceIds.id.ViewPager)).getAdapter().getCount());
        assertTrue(page(again, PhotoFragment.class).isResumed());
        assertTrue(new File(Utils.getDataDirWithFile(again, "recording.wnd")).exists());
        // Two steps go from the photo page through the map page to details.
        again.goNextPage();
        again.goNextPage();
        AppRun.idleFor(500);
        assertEquals("Rain on the porch",
                ((EditText) page(again, DetailsFragment.class).getView().findViewById(ResourceIds.id.TitleField)).getText().toString());

        // A title longer than the field allows is saved cut to its first 64 characters.
        String longTitle = "Rain on the porch, then thunder rolling over the hills until midnight.";
        View editDetails = page(again, DetailsFragment.class).getView();
        ((EditText) editDetails.findViewById(ResourceIds.id.TitleField)).setText(longTitle);
        editDetails.findViewById(ResourceIds.id.NextButton).performClick();
        AppRun.idleUntil(again::isFinishing);
        // substring(0, 64) would throw if longTitle were shorter than 64 characters.
        assertEquals(longTitle.substring(0, 64), db.getScene(saved.uid).name);
    }

    /** A photo taken with the camera shows on the photo page and is kept as the recording's photo. */
    @Test
    public void cameraPhotoIsKeptAsTheRecordingPhoto() throws Exception {
        // With a camera present, tapping the photo shows a choice dialog, and item 0 leads to
        // ACTION_IMAGE_CAPTURE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        StartApp.launch();
        // Built with no intent, so it is not editing, and one goNextPage reaches the photo page.
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        recorder.goNextPage();
        AppRun.idleFor(500);

        View photo = page(recorder, PhotoFragment.class).getView();
        photo.findViewById(R.id.PhotoView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(recorder).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera reply carries no data, so the test writes the image where the app reads it,
        // recording_temp.jpg in the data directory, before the null result arrives.
        try (FileOutputStream out = new FileOutputStream(Utils.getDataDirWithFile(recorder, "recording_temp.jpg"))) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(recorder).receiveResult(camera, Activity.RESULT_OK, null);
        AppRun.idleFor(200);
        assertTrue(new File(Utils.getDataDirWithFile(recorder, "recording.jpg")).exists());
        // After a photo is set, the title label switches to the set-focus prompt.
        assertEquals(recorder.getString(R.string.recorder_set_focus),
                ((TextView) photo.findViewById(R.id.TitleLabel)).getText().toString());
    }

    /**
     * Searches the whole fragment tree, and returns null while the page has not been created.
     */
    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        return StartApp.find(activity.getSupportFragmentManager(), type);
    }

    /**
     * A linear scan that skips any item that is not a SoundScene, and returns -1 when no scene has
     * the uid.
     */
    private static int row(ListView list, String uid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SoundScene && uid.equals(((SoundScene) item).uid)) {
                return i;
            }
        }
        return -1;
    }
}
