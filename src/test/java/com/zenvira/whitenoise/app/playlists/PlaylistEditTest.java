/*
 * Saves three new playlist entries through the create editor, then opens the playlist editor.
 * There it gives the first new entry a one-minute play duration through the time picker, plays
 * that entry and waits until playback moves on to the next one. It then removes the third new
 * entry through its row action. Finally it lowers the item cap and checks that opening the
 * playlist shows the limit message instead. rowAction builds a row view, clicks its action button
 * and returns the options dialog.
 */
package com.zenvira.whitenoise.app.playlists;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.res.BlockIds;
import app.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEditTest {

    @Test
    public void editorSetsPlayDurationThatMovesPlaybackOnRemovesAndShowsTheCap() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        // The existing entry count. The three new entries land at positions before, before + 1 and
        // before + 2.
        int before = WhiteNoiseDB.sharedInstance().getGroup("playlist").size();

        AppUtils.navigateToNewPlaylist(main);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof PlaylistCreateFragment);
        ListView picker = ((PlaylistCreateFragment) StartApp.shown(main)).getListView();
        AppRun.idleUntil(() -> picker.getCount() > 5);
        AppRun.idleFor(1000);
        // Rows 1, 2 and the last row are picked, so the picker needs more than five rows.
        picker.performItemClick(null, 1, 1);
        picker.performItemClick(null, 2, 2);
        picker.performItemClick(null, picker.getCount() - 1, picker.getCount() - 1);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(BlockIds.idBlockSave));
        AppRun.idleUntil(() -> WhiteNoiseDB.sharedInstance().getGroup("playlist").size() == before + 3);
        // The editor closes itself once the write has called back.
        AppRun.idleUntil(() -> !(StartApp.shown(main) instanceof PlaylistCreateFragment));

        AppUtils.navigateToPlaylistById(main, "playlist");
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof PlaylistEditFragment);
        ListView list = ((PlaylistEditFragment) StartApp.shown(main)).getListView();
        AppRun.idleUntil(() -> list.getCount() == before + 3);

        // Row action -> "Play Duration" -> 0:01 in the duration picker.
        rowAction(list, before).clickOnItem(0);
        TimePickerDialog duration = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime(0, 1) is 0 hours and 1 minute, which is stored as a playDuration of 60
        // seconds.
        duration.updateTime(0, 1);
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> WhiteNoiseDB.sharedInstance().getGroup("playlist").get(before).playDuration == 60);

        SceneGroup playlist = WhiteNoiseDB.sharedInstance().getGroup("playlist");
        String first = playlist.get(before).uid;
        String next = playlist.get(before + 1).uid;
        // The click is given a freshly built row view for that position.
        list.performItemClick(list.getAdapter().getView(before, null, list), before, list.getItemIdAtPosition(before));
        AppRun.idleUntil(() -> engine.isPlaying() && first.equals(engine.getPlayingScene().uid));
        // The set minute runs on the scheduler's real-time timer.
        AppRun.idleFor(200_000);
        AppRun.idleUntil(() -> engine.isPlaying() && next.equals(engine.getPlayingScene().uid));

        // Option 1 removes the row. The database and the list must both drop to before + 2.
        rowAction(list, before + 2).clickOnItem(1);
        AppRun.idleUntil(() -> WhiteNoiseDB.sharedInstance().getGroup("playlist").size() == before + 2);
        assertEquals(before + 2, list.getCount());

        // The cap is set to exactly the current size. For example, with before = 4 the cap is 6,
        // the dialog reads "A playlist can hold up to 6 items.", and the editor stays shown.
        WhiteNoiseEngine.Config.maxPlaylistItems = before + 2;
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(BlockIds.showPlaylist));
        AppRun.idleFor(500);
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A playlist can hold up to " + (before + 2) + " items.", shadowOf(limit).getMessage().toString());
        assertEquals(PlaylistEditFragment.class, StartApp.shown(main).getClass());
    }

    /** Clicks the row's action button and returns the options dialog it opens. */
    private static ShadowAlertDialog rowAction(ListView list, int position) {
        // getView is called with a null convertView, so a new row view is inflated just to carry
        // the click.
        list.getAdapter().getView(position, null, list).findViewById(BlockIds.actionButton).performClick();
        AppRun.idleFor(300);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }
}
