/*
 * Builds a version 2 database file by hand and opens it through WhiteNoiseDB to check the upgrade
 * to version 5. The old stats table must be dropped, and an old sounds row must gain the new
 * columns with empty defaults. A ContextWrapper redirects getDatabasePath into a cache folder, so
 * the old file is the one the open finds and the app's own database file is left alone.
 */
package com.zenvira.whitenoise.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void versionTwoFileLosesItsOldStatsTableAndGainsTheNewSoundColumns() {
        // The old file lies in a folder of its own; the app's log lines stop reaching the database
        // first, so that no queued log write opens the app's own file in between.
        Log.removeLogger("WNLogger");
        AppRun.idleFor(500);
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "old-databases");
        // The test relies on WhiteNoiseDB resolving its file by getDatabasePath("whitenoise.db")
        // on the context it is given.
        Context inDir = new ContextWrapper(app) {
            @Override
            public File getDatabasePath(String name) {
                return new File(dir, name);
            }
        };
        File file = inDir.getDatabasePath("whitenoise.db");
        dir.mkdirs();

        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The old schema has only id, type and color, so the name and flags read back later must
        // come from columns the upgrade adds.
        old.execSQL("CREATE TABLE sounds (id TEXT NOT NULL PRIMARY KEY, type NUMBER DEFAULT 0, color NUMBER DEFAULT 0)");
        old.execSQL("CREATE TABLE whitenoise_stats (id TEXT)");
        old.execSQL("INSERT INTO sounds (id, type) VALUES ('old-uid', 0)");
        // The file's user version of 2 is what the open compares against to run the upgrade steps.
        old.setVersion(2);
        old.close();

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        assertTrue(db.open(inDir));

        SoundScene scene = db.getScene("old-uid");
        assertNotNull(scene);
        assertEquals("", scene.name);
        assertEquals(0, scene.flags);
        // A separate read-only connection reads sqlite_master and the version straight from the
        // file, apart from the app's own connection.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = upgraded.rawQuery("SELECT name FROM sqlite_master WHERE name='whitenoise_stats'", null)) {
            assertFalse(c.moveToFirst());
        }
        assertEquals(5, upgraded.getVersion());
        upgraded.close();
    }
}
