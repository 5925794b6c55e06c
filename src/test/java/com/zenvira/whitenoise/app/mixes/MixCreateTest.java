/*
 * Drives the new-mix editor. Picking one sound and saving must leave the editor open. Picking a
 * second sound and saving must add exactly one type-1 scene to the database and play it as a mix
 * in the mixes group. The test then opens an existing saved mix for editing and checks its
 * sound-count label and action-bar title. save stands in for choosing the save item from the
 * options menu, then idles one second so the outcome can settle.
 */
package com.zenvira.whitenoise.app.mixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.res.BlockIds;
import app.res.PanelIds;
import app.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MixCreateTest {

    @Test
    public void twoPickedSoundsBecomeAPlayingMixAndOneIsRefused() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        // Count of type-1 scenes before anything is created. The saved mix must raise it by
        // exactly one.
        int mixes = WhiteNoiseDB.sharedInstance().getScenesByType(1).size();
        // The first type-1 scene, taken before the new mix exists, is the mix edited at the end.
        // get(0) throws if the list is empty.
        SoundScene other = WhiteNoiseDB.sharedInstance().getScenesByType(1).get(0);

        AppUtils.navigateToMixEditor(main, null, true);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof MixCreateFragment);
        ListView list = ((MixCreateFragment) StartApp.shown(main)).getListView();
        // At least three rows must be present so that positions 0 and 1 can be clicked.
        AppRun.idleUntil(() -> list.getCount() > 2);

        list.performItemClick(null, 0, 0);
        // The first pick starts playback, so the save waits until the engine plays.
        AppRun.idleUntil(engine::isPlaying);
        save(main);
        // One sound is not enough for a mix, so save must keep the editor shown.
        assertTrue(StartApp.shown(main) instanceof MixCreateFragment);

        list.performItemClick(null, 1, 1);
        // After the second pick the playing scene holds two sounds, which is what lets the next
        // save succeed.
        AppRun.idleUntil(() -> engine.getPlayingScene().size() == 2);
        save(main);
        AppRun.idleUntil(() -> engine.isPlaying() && engine.getPlayItem().group().isMixes()
                && engine.getPlayingScene().isMix() && engine.getPlayingScene().size() == 2);
        assertEquals(mixes + 1, WhiteNoiseDB.sharedInstance().getScenesByType(1).size());
        assertTrue(engine.getPlayItem().group().contains(engine.getPlayingScene()));

        // A saved mix that is not playing opens for editing with its own sounds counted.
        AppUtils.navigateToNewMix(main, other);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof MixCreateFragment);
        AppRun.idleFor(1000);
        int size = WhiteNoiseDB.sharedInstance().getSounds(other).size();
        TextView count = main.findViewById(BlockIds.soundCount);
        // The label reads "<sounds> of <max> Sounds". For example, a mix of 3 sounds with a cap of
        // 5 shows "3 of 5 Sounds".
        assertEquals(size + " of " + engine.getMaxSoundsPerMix() + " Sounds", count.getText().toString());
        assertEquals(main.getString(PanelIds.mixTitleEdit), ((AppCompatActivity) main).getSupportActionBar().getTitle());
    }

    private static void save(FragmentActivity main) {
        // Passing FEATURE_OPTIONS_PANEL routes the fake item as if it had been picked from the
        // options menu.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(BlockIds.menuSave));
        AppRun.idleFor(1000);
    }
}
