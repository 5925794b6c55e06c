/*
 * Checks that the first start fills the scene library from the built-in catalog, and that the
 * result survives closing and reopening the database. The engine fills the library in the
 * background, so the test waits for the mixes and playlist groups before reading. It then compares
 * scene names by type before and after reopening.
 */
package com.zenvira.whitenoise.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogFirstRunTest {

    @Test
    public void firstRunFillsTheLibraryFromTheCatalogAndKeepsIt() {
        AppRun.engine();
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        AppRun.idleUntil(() -> db.getGroup("mixes") != null && db.getGroup("playlist") != null);

        SceneGroup sounds = db.getGroup("sounds");
        assertNotNull(sounds);
        List<String> names = names(db.getScenesByType(0));
        assertTrue(names.containsAll(List.of("White Noise", "Pink Noise", "Brown Noise", "Ocean Waves")));
        // Type 1 holds exactly one scene on a fresh library, the single mix the catalog brings.
        assertEquals(1, db.getScenesByType(1).size());

        // Opened again, as at the next start, the library is read back from the file.
        db.close();
        assertTrue(db.open(RuntimeEnvironment.getApplication()));
        assertEquals(names, names(db.getScenesByType(0)));
        assertNotNull(db.getGroup("mixes"));
    }

    /**
     * Keeps the list order, so the comparison after reopening checks order as well as content.
     */
    private static List<String> names(List<SoundScene> scenes) {
        List<String> names = new ArrayList<>();
        for (SoundScene scene : scenes) {
            names.add(scene.name);
        }
        return names;
    }
}
