/*
 * Adds two sounds and a mix to the "playlist" group through the create editor. It then moves the
 * mix to the head of the new entries and stores the reordered group. Playback is started on the
 * mix and advanced once, and must land on the entry that followed the mix. It ends by checking
 * that a cap equal to the current size stops playlist creation.
 */
package com.zenvira.whitenoise.app.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Window;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.zenvira.whitenoise.pro.StartApp;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.res.BlockIds;
import app.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PlaylistPlayTest {

    @Test
    public void pickedSoundsAndMixPlayInTheirReorderedTurn() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        int before = WhiteNoiseDB.sharedInstance().getGroup("playlist").size();

        AppUtils.navigateToNewPlaylist(main);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof PlaylistCreateFragment);
        PlaylistCreateFragment editor = (PlaylistCreateFragment) StartApp.shown(main);
        ListView list = editor.getListView();
        AppRun.idleUntil(() -> list.getCount() > 5);
        AppRun.idleFor(1000);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, list.getCount() - 1, list.getCount() - 1);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(BlockIds.idBlockSave));
        AppRun.idleUntil(() -> WhiteNoiseDB.sharedInstance().getGroup("playlist").size() == before + 3);

        SceneGroup playlist = WhiteNoiseDB.sharedInstance().getGroup("playlist");
        // The "playlist" group must report type 3.
        assertEquals(3, playlist.type);
        // The last picker row comes in as a mix at position before + 2.
        assertTrue(playlist.get(before + 2).isMix());
        // Moving before + 2 to before turns new entries [A, B, M] into [M, A, B], so the entry
        // after the mix is A.
        playlist.move(before + 2, before);
        playlist.save();
        // The reordered group is both saved and put back into the database before playback reads
        // it.
        WhiteNoiseDB.sharedInstance().putGroup(playlist);

        String mix = playlist.get(before).uid;
        String next = playlist.get(before + 1).uid;
        // Starts playback in the "playlist" group at the mix's uid.
        engine.changeGroupId("playlist", mix, true, null);
        AppRun.idleUntil(() -> engine.isPlaying() && mix.equals(engine.getPlayingScene().uid));
        engine.nextScene(true);
        AppRun.idleUntil(() -> engine.isPlaying() && next.equals(engine.getPlayingScene().uid));

        WhiteNoiseEngine.Config.maxPlaylistItems = before + 3;
        // With the cap set to the exact item count (before + 3), no further playlist may be
        // created.
        assertFalse(engine.canCreatePlaylist());
    }
}
