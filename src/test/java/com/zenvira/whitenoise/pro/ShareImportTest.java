/*
 * Exports the built-in mix as a .wna archive through the email share action, deletes the mix, and
 * imports the archive back through the splash, as another app's view intent would. It then imports
 * the same file again to get the scene-exists warning and an overwrite, and imports a file that is
 * not a zip to check the error. One listener collects every result and exception in arrival order,
 * so each step waits for the list to grow by one and reads its own index.
 */
package com.zenvira.whitenoise.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareImportTest {

    @Test
    public void builtInMixExportsToWnaThatImportsBackAndBrokenArchivesAreRefused() throws Exception {
        CoreActivity main = (CoreActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        List<Object> results = new ArrayList<>();
        main.addImportListener(new WhiteNoiseShare.ImportCompleteListener() {
            public void onImportComplete(WhiteNoiseShare.ImportConfig config) { results.add(config); }
            public void onImportException(Exception e) { results.add(e); }
            public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> list) { }
        });

        String email = main.getString(R.string.share_email_sound);
        SoundScene sound = engine.getPlayItem().scene();
        // The email action is offered for the mix and not for a single sound.
        assertFalse(WhiteNoiseShare.getShareActionsForScene(main, sound).contains(email));
        SoundScene mix = db.getScenesByType(1).get(0);
        assertTrue(WhiteNoiseShare.getShareActionsForScene(main, mix).contains(email));

        WhiteNoiseShare.performShareAction(main, email, mix);
        // The start is waited for, since it need not happen within performShareAction.
        AppRun.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri wna = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(wna.getPath().endsWith(WhiteNoiseShare.createShareName(mix, ".wna")));
        try (InputStream in = main.getContentResolver().openInputStream(wna); ZipInputStream zip = new ZipInputStream(in)) {
            // The archive's first entry must be a .plist whose text includes the mix uid.
            ZipEntry first = zip.getNextEntry();
            assertTrue(first.getName().endsWith(".plist"));
            assertTrue(new String(zip.readAllBytes(), "UTF-8").contains(mix.uid));
        }

        engine.deleteScene(mix);
        // Deleting the mix first makes the next import a fresh one rather than a clash.
        AppRun.idleUntil(() -> db.getScene(mix.uid) == null);
        // Another app opens the file by the type it was shared with: Android resolves the splash,
        // which hands the file on to the main activity on top.
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(wna, shared.getType());
        ResolveInfo handler = main.getPackageManager().resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainSplashActivity.class.getName(), handler.activityInfo.name);
        Activity splash = Robolectric.buildActivity(MainSplashActivity.class, open).setup().get();
        AppRun.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The intent the splash started is delivered to the running main through onNewIntent, as
        // when main is on top.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(splash).getNextStartedActivity());
        AppRun.idleUntil(() -> results.size() == 1);
        assertEquals(WhiteNoiseShare.IMPORT_OK, ((WhiteNoiseShare.ImportConfig) results.get(0)).result());
        assertEquals(mix.name, db.getScene(mix.uid).name);
        // The restored mix is back in the mixes group as well as in the scene table.
        assertTrue(db.getGroup("mixes").contains(mix));

        importAndConfirm(main, wna);
        AppRun.idleUntil(() -> results.size() == 2);
        // A second import of the same uid arrives as an ImportException carrying the scene-exists
        // warning, and the alert names the mix.
        assertEquals(WhiteNoiseShare.IMPORT_WARNING_SCENE_EXISTS, ((WhiteNoiseShare.ImportException) results.get(1)).getImportConfig().result());
        assertEquals(main.getString(R.string.warning_scene_exists, mix.name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Accepting the warning reruns the import with overwrite set, which produces the third
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> results.size() == 3);
        assertTrue(((WhiteNoiseShare.ImportConfig) results.get(2)).overwrite());
        assertEquals(WhiteNoiseShare.IMPORT_OK, ((WhiteNoiseShare.ImportConfig) results.get(2)).result());

        File broken = new File(main.getCacheDir(), "Broken.wna");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Any bytes that are not a zip archive will do; the import finds no sound info and
            // reports error_sound_info_missing.
            out.write("not a zip archive".getBytes("UTF-8"));
        }
        importAndConfirm(main, Uri.fromFile(broken));
        AppRun.idleUntil(() -> results.size() == 4);
        // The listener's exception and the alert shown to the user carry the same message.
        assertEquals(main.getString(R.string.error_sound_info_missing), ((Exception) results.get(3)).getMessage());
        assertEquals(main.getString(R.string.error_sound_info_missing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * askImport shows a confirmation dialog first, and the import starts from its positive button.
     */
    private static void importAndConfirm(CoreActivity main, Uri uri) {
        main.askImport(uri.getLastPathSegment(), uri);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
