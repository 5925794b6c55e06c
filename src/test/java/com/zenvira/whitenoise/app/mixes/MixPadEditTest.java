/*
 * End-to-end check that pad edits reach playback. It builds and saves a two-sound mix, so the pad
 * opens. It drags the first sound's icon and checks the sound's coordinates moved, then taps the
 * icon and sets the volume about 30% along the seek bar. After leaving the pad it polls the
 * database until the new volume is stored. From the manage screen it plays a plain sound and then
 * the mix's row, and checks that the played copy carries the moved position and new volume. drag
 * synthesises gestures; matches and click pick list rows by uid or by the "sounds" keyword; find
 * searches the fragment tree.
 */
package com.zenvira.whitenoise.app.mixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.imports.SceneListFragment;
import app.res.BlockIds;
import app.res.PanelIds;
import app.utils.AppUtils;
import common.app.res.values.IdResources;

@RunWith(RobolectricTestRunner.class)
public class MixPadEditTest {

    @Test
    public void soundMovedOnThePadAndTurnedDownIsSavedAndPlayedFromTheMixesList() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);

        AppUtils.navigateToMixEditor(main, null, true);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof MixCreateFragment);
        ListView picker = ((MixCreateFragment) StartApp.shown(main)).getListView();
        AppRun.idleUntil(() -> picker.getCount() > 2);
        picker.performItemClick(null, 0, 0);
        AppRun.idleUntil(engine::isPlaying);
        picker.performItemClick(null, 1, 1);
        AppRun.idleUntil(() -> engine.getPlayingScene().size() == 2);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(BlockIds.menuSave));
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof MixPadFragment && engine.isPlaying()
                && engine.getPlayingScene().isMix());
        // The saved mix's uid is the key for the database reload and for finding its row in the
        // manage lists.
        String uid = engine.getPlayingScene().uid;

        MixPadView pad = main.findViewById(PanelIds.mix_pad_view);
        // The pad fills soundItems after it is shown, so wait for both sounds.
        AppRun.idleUntil(() -> pad.soundItems.size() == 2);
        SoundItem item = pad.soundItems.get(0);
        SoundInfo sound = item.soundInfo;
        float x = item.iconBounds.centerX(), y = item.iconBounds.centerY();
        // sound is the same SoundInfo the item holds, so reading x and y again after the drag
        // shows whatever the pad wrote into it.
        float oldX = sound.x, oldY = sound.y;
        // The drag moves the icon by a sixth of the pad's width and an eighth of its height, in
        // four steps.
        drag(pad, x, y, x + pad.getWidth() / 6f, y + pad.getHeight() / 8f, 4);
        float movedX = sound.x, movedY = sound.y;
        // A delta of 0.01 means the coordinate must differ from the old one by more than 0.01.
        assertNotEquals(oldX, movedX, 0.01f);
        assertNotEquals(oldY, movedY, 0.01f);

        x = item.iconBounds.centerX();
        y = item.iconBounds.centerY();
        // A drag of zero distance with one move is a tap on the icon, which opens the sound's
        // settings dialog.
        drag(pad, x, y, x, y, 1);
        AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MixSettingsDialog);
        MixSettingsDialog dialog = (MixSettingsDialog) ShadowDialog.getLatestDialog();
        SeekBar volume = dialog.findViewById(BlockIds.volumeSeekBar);
        // The x position is 30% along the track inside the padding. For example, width 300 with 20
        // px padding on each side gives 20 + 260 * 0.3 = 98.
        float tap = volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) * 0.3f;
        // With zero moves, drag sends only a down and an up at the same point, a plain tap on the
        // seek bar.
        drag(volume, tap, volume.getHeight() / 2f, tap, volume.getHeight() / 2f, 0);
        // Progress is read as hundredths. The tap must have written the same value into the
        // sound's volume.
        float newVolume = volume.getProgress() / 100f;
        assertEquals(newVolume, sound.volume, 0.001f);
        // A tap at 30% must land below half volume.
        assertTrue(newVolume < 0.5f);
        dialog.onBackPressed();

        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idleUntil(() -> !(StartApp.shown(main) instanceof MixPadFragment));
        // Each poll reloads the scene and its sounds from the database until the edited sound's
        // stored volume is within 0.001 of the new one.
        AppRun.idleUntil(() -> {
            SoundScene saved = WhiteNoiseDB.sharedInstance().getScene(uid);
            saved.load(WhiteNoiseDB.sharedInstance().getSounds(saved));
            return saved.sounds().stream().anyMatch(s -> s.uid.equals(sound.uid) && Math.abs(s.volume - newVolume) < 0.001f);
        });

        main.getWindow().getDecorView().findViewWithTag("ACTION_MANAGE").performClick();
        TabLayout tabs = main.findViewById(IdResources.tabLayout);
        // Wait until the manage screen's tab bar has its four tabs.
        AppRun.idleUntil(() -> tabs != null && tabs.getTabCount() == 4);
        // A plain sound first, so the mix is loaded anew when its row is played.
        tabs.getTabAt(0).select();
        AppRun.idleUntil(() -> find(main.getSupportFragmentManager(), "sounds") != null);
        click(find(main.getSupportFragmentManager(), "sounds").getListView(), "sounds");
        AppRun.idleUntil(() -> engine.isPlaying() && engine.getPlayingScene().isSound());
        tabs.getTabAt(1).select();
        // find only returns a resumed list that contains the mix, so this waits for the mixes tab
        // to show its rows.
        AppRun.idleUntil(() -> find(main.getSupportFragmentManager(), uid) != null);
        click(find(main.getSupportFragmentManager(), uid).getListView(), uid);
        AppRun.idleUntil(() -> engine.isPlaying() && uid.equals(engine.getPlayingScene().uid)
                && engine.getPlayItem().group().isMixes());
        // get throws if the played mix lacks the edited sound.
        SoundInfo played = engine.getPlayingScene().sounds().stream().filter(s -> s.uid.equals(sound.uid)).findFirst().get();
        assertEquals(movedX, played.x, 0.001f);
        assertEquals(movedY, played.y, 0.001f);
        assertEquals(newVolume, played.volume, 0.001f);
    }

    /**
     * Sends a down at the start point, then `moves` evenly spaced moves 20 ms apart, then an up at
     * 100 ms, and idles 500 ms. Positions follow step / moves. For example, moves 4 from x 100 to
     * 140 gives 110, 120, 130 and 140.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY, int moves) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= moves; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / moves, fromY + (toY - fromY) * step / moves, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        AppRun.idleFor(500);
    }

    private static void click(ListView list, String uid) {
        for (int i = 0; i < list.getCount(); i++) {
            if (matches(list.getItemAtPosition(i), uid)) {
                // The child index is the adapter position minus the first visible position.
                // Nothing is clicked if no row matches.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
    }

    private static boolean matches(Object row, String uid) {
        // && binds tighter than ||, so a row matches on an equal uid, or, when the key is
        // "sounds", on any scene that is a plain sound.
        return row instanceof SoundScene && (uid.equals(((SoundScene) row).uid) || "sounds".equals(uid) && ((SoundScene) row).isSound());
    }

    /**
     * Depth-first search. A resumed SceneListFragment holding a matching row is returned.
     * Otherwise every fragment's child manager is searched, and null comes back when nothing
     * matches.
     */
    private static SceneListFragment find(FragmentManager manager, String uid) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof SceneListFragment && fragment.isResumed()) {
                ListView list = ((SceneListFragment) fragment).getListView();
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    if (matches(list.getItemAtPosition(i), uid)) {
                        return (SceneListFragment) fragment;
                    }
                }
            }
            SceneListFragment child = find(fragment.getChildFragmentManager(), uid);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
