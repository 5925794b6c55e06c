/*
 * Opens the generator screen, waits for its preview file, and plays the preview through the shared
 * engine. It then saves and checks that the noise becomes the first sound of the "sounds" group
 * with its file on disk, and that the screen closes.
 */
package com.zenvira.whitenoise.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.ResourceIds;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GeneratorSaveTest {

    @Test
    public void previewPlaysThroughTheEngineAndSaveAddsTheNoiseToTheSounds() {
        WhiteNoiseEngine engine = AppRun.engine();
        long[] loudBytes = AppRun.loudBytes();
        GeneratorInAppActivity generator = Robolectric.buildActivity(GeneratorInAppActivity.class).setup().get();
        AppRun.idleUntil(() -> new File(Utils.getDataDirWithFile(generator, ".generator_preview.wnd")).exists());

        generator.findViewById(R.id.previewButton).performClick();
        AppRun.idleUntil(() -> engine.isPlaying() && loudBytes[0] > 0);
        // The playing scene's first item is the preview, named without its .wnd extension.
        assertEquals(".generator_preview", engine.getPlayingScene().get(0).filename);

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        // The first entry's uid is kept so the wait can tell when the saved sound lands in front
        // of it.
        String before = db.getGroup("sounds").get(0).uid;
        generator.onOptionsItemSelected(new RoboMenuItem(ResourceIds.id.Menu_Save));
        AppRun.idleUntil(() -> !before.equals(db.getGroup("sounds").get(0).uid));
        SoundInfo saved = db.getSounds(db.getGroup("sounds").get(0)).get(0);
        assertEquals("noise", saved.getDataString("generatorType", ""));
        // The saved file follows the preview's naming: its filename plus .wnd in the data dir.
        assertTrue(new File(Utils.getDataDirWithFile(generator, saved.filename + ".wnd")).exists());
        assertTrue(generator.isFinishing());
    }
}
