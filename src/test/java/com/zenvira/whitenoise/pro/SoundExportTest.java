/*
 * Takes a sound made in the generator through the email share and back in by import. The generator
 * screen saves a new scene, the email action shows the large-backup warning and then starts a
 * chooser whose stream is a .wna zip, and the test reads that zip's entries. The scene is then
 * deleted and the zip imported again, and the engine must play it with output. An import listener
 * adds each finished config or exception to one list, and the waits poll that list.
 */
package com.zenvira.whitenoise.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.generator.GeneratorInAppActivity;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.ResourceIds;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SoundExportTest {

    @Test
    public void generatedSoundExportsToWnaThatImportsBackAndPlays() throws Exception {
        // launch follows the launcher's chain of started activities and returns the one it settles
        // on. The cast to CoreActivity is needed for addImportListener and askImport.
        CoreActivity main = (CoreActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        // Holds configs and exceptions alike, so the single size check further down sees either
        // outcome. After a failed import, get(0) is an Exception and the ImportConfig cast throws.
        List<Object> results = new ArrayList<>();
        main.addImportListener(new WhiteNoiseShare.ImportCompleteListener() {
            public void onImportComplete(WhiteNoiseShare.ImportConfig config) { results.add(config); }
            public void onImportException(Exception e) { results.add(e); }
            public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> list) { }
        });
        // The test sets element 0 back to 0 before playback and then waits for it to rise above
        // zero.
        long[] loudBytes = AppRun.loudBytes();

        GeneratorInAppActivity generator = Robolectric.buildActivity(GeneratorInAppActivity.class).setup().get();
        // Save is pressed only once the generator's preview .wnd exists in its data directory.
        AppRun.idleUntil(() -> new File(Utils.getDataDirWithFile(generator, ".generator_preview.wnd")).exists());
        // The uid at the head of "sounds" is taken before saving, so the next wait sees the new
        // scene replace it at index 0. This needs the group to be non-empty.
        String before = db.getGroup("sounds").get(0).uid;
        generator.onOptionsItemSelected(new RoboMenuItem(ResourceIds.id.Menu_Save));
        AppRun.idleUntil(() -> !before.equals(db.getGroup("sounds").get(0).uid));
        SoundScene sound = db.getScene(db.getGroup("sounds").get(0).uid);
        File audio = new File(Utils.getDataDirWithFile(main, sound.filename + ".wnd"));
        assertTrue(audio.exists());

        String email = main.getString(R.string.share_email_sound);
        // The email action must be among the scene's share actions before it is run by its label.
        assertTrue(WhiteNoiseShare.getShareActionsForScene(main, sound).contains(email));
        WhiteNoiseShare.performShareAction(main, email, sound);
        String large = main.getString(R.string.error_large_backup_message);
        // String.valueOf turns a null message into the text "null", so the wait keeps polling
        // instead of throwing.
        AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && large.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Confirming the warning lets the export go on to the chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the .wna Uri is that inner
        // intent's EXTRA_STREAM.
        Uri wna = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(wna.getPath().endsWith(WhiteNoiseShare.createShareName(sound, ".wna")));
        List<String> entries = new ArrayList<>();
        // ZipInputStream yields entries in stored order, so entries.get(0) is the first one
        // written.
        try (InputStream in = main.getContentResolver().openInputStream(wna); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        // The plist has to come first, and the audio is stored under the bare .wnd file name.
        assertTrue(entries.get(0).endsWith(".plist"));
        assertTrue(entries.contains(audio.getName()));

        engine.deleteScene(sound);
        // Both the database record and the file must be gone, so the import has to recreate them.
        AppRun.idleUntil(() -> db.getScene(sound.uid) == null && !audio.exists());
        main.askImport(wna.getLastPathSegment(), wna);
        // askImport asks first, and only the positive button starts the import.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> results.size() == 1);
        // A failed import would make this cast throw rather than fail the assertion.
        assertEquals(WhiteNoiseShare.IMPORT_OK, ((WhiteNoiseShare.ImportConfig) results.get(0)).result());
        assertNotNull(db.getScene(sound.uid));
        // The re-imported scene keeps its old uid and is back at the head of "sounds".
        assertEquals(sound.uid, db.getGroup("sounds").get(0).uid);
        assertTrue(audio.exists());

        // Reset so that only output produced after the import counts.
        loudBytes[0] = 0;
        AppRun.idleUntil(() -> engine.isPlaying() && loudBytes[0] > 0);
        assertEquals(sound.filename, engine.getPlayingScene().get(0).filename);
    }
}
