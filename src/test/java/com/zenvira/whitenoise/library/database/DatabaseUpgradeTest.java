package com.zenvira.whitenoise.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvira.library.Log;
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
        Context app = RuntimeEnvironment.getApplication();
        Log.removeLogger("WNLogger");
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        db.close();
        File file = app.getDatabasePath("whitenoise.db");
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();

        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE sounds (id TEXT NOT NULL PRIMARY KEY, type NUMBER DEFAULT 0, color NUMBER DEFAULT 0)");
        old.execSQL("CREATE TABLE whitenoise_stats (id TEXT)");
        old.execSQL("INSERT INTO sounds (id, type) VALUES ('old-uid', 0)");
        old.setVersion(2);
        old.close();

        assertTrue(db.open(app));

        SoundScene scene = db.getScene("old-uid");
        assertNotNull(scene);
        assertEquals("", scene.name);
        assertEquals(0, scene.flags);
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = upgraded.rawQuery("SELECT name FROM sqlite_master WHERE name='whitenoise_stats'", null)) {
            assertFalse(c.moveToFirst());
        }
        assertEquals(5, upgraded.getVersion());
        upgraded.close();
    }
}
