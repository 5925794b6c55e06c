/*
 * Drives the details dialog for a single sound and for a mix, starting from the main screen. After
 * at least 30 s of play and a stop, the dialog for the playing sound shows its name and a
 * statistic of one play and one minute. In the mixes tab of the scene list, copy on the first
 * mix's details adds one mix, and delete on that copy removes it again. Edit then opens
 * MixPadFragment for the original mix and starts playing it. The helpers wait until the dialog's
 * content is visible, and search for the resumed mix list fragment at any depth of nested
 * fragments.
 */
package com.zenvira.whitenoise.app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.whitenoise.app.mixes.MixPadFragment;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.imports.SceneListFragment;
import app.res.BlockIds;
import common.app.res.values.IdResources;
import details.SoundDetailsDialog;

@RunWith(RobolectricTestRunner.class)
public class SoundDetailsTest {

    @Test
    public void detailsOfASoundAndAMixShowStatsCopyDeleteAndEdit() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        // The first click starts play; the second click, once play time reaches 30, stops it, and
        // the next wait expects a stats row for the scene.
        main.findViewById(BlockIds.playPauseButton).performClick();
        AppRun.idleUntil(() -> engine.getPlayTime() >= 30);
        main.findViewById(BlockIds.playPauseButton).performClick();
        AppRun.idleUntil(() -> !WhiteNoiseDB.sharedInstance().getStatsById(engine.getPlayItem().scene().uid).isEmpty());

        main.findViewById(BlockIds.infoButton).performClick();
        View sound = details(main).getView();
        assertEquals("White Noise", text(sound, BlockIds.idBlockName));
        // 30 s of play counts as one play and is shown as a total of 1 minute.
        assertEquals("Listened 1 time for total of 1 minute", text(sound, BlockIds.idBlockStats));
        details(main).dismiss();
        // Waits until the dismissed dialog is gone, so the next call to details cannot pick up the
        // old one.
        AppRun.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("SoundDetailsDialog") == null);

        // The manage action is found by its view tag anywhere under the window.
        main.getWindow().getDecorView().findViewWithTag("ACTION_MANAGE").performClick();
        AppRun.idleUntil(() -> StartApp.find(main.getSupportFragmentManager(), SceneListFragment.class) != null);
        ((TabLayout) main.findViewById(IdResources.tabLayout)).getTabAt(1).select();
        // The number of scenes of type 1 in the database is the count the list's adapter must
        // reach.
        int mixes = WhiteNoiseDB.sharedInstance().getScenesByType(1).size();
        ListView list = mixList(main);
        AppRun.idleUntil(() -> list.getAdapter().getCount() == mixes);
        // The first row is the mix whose details are used for the copy and edit steps.
        SoundScene mix = (SoundScene) list.getAdapter().getItem(0);

        rowDetails(list, 0);
        View view = details(main).getView();
        assertEquals(mix.localizedName(), text(view, BlockIds.idBlockName));
        view.findViewById(BlockIds.idBlockCopyButton).performClick();
        // The copy counts as done only when both the database and the list show one more entry.
        AppRun.idleUntil(() -> WhiteNoiseDB.sharedInstance().getScenesByType(1).size() == mixes + 1
                && list.getAdapter().getCount() == mixes + 1);
        // One more second of idling for work that may still be running after the copy.
        AppRun.idleFor(1000);
        details(main).dismiss();
        AppRun.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("SoundDetailsDialog") == null);
        int copy = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SoundScene scene = (SoundScene) list.getAdapter().getItem(i);
            // The copy is a row with a different uid whose copyUid data names the original; if
            // several rows match, the last one wins.
            if (!scene.uid.equals(mix.uid) && mix.uid.equals(scene.getDataString("copyUid", ""))) {
                copy = i;
            }
        }
        assertTrue(copy >= 0);
        rowDetails(list, copy);
        details(main).getView().findViewById(BlockIds.idBlockDeleteButton).performClick();
        // Deleting the copy brings both counts back to the starting size, and the original must
        // still be first.
        AppRun.idleUntil(() -> WhiteNoiseDB.sharedInstance().getScenesByType(1).size() == mixes
                && list.getAdapter().getCount() == mixes);
        assertEquals(mix.uid, ((SoundScene) list.getAdapter().getItem(0)).uid);

        rowDetails(list, 0);
        details(main).getView().findViewById(BlockIds.idBlockEditButton).performClick();
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof MixPadFragment);
        assertEquals(mix.uid, StartApp.shown(main).getArguments().getString("mix_uid"));
        // Edit must also start playback of the original mix, checked through the playing scene's
        // uid.
        AppRun.idleUntil(() -> engine.isPlaying() && mix.uid.equals(engine.getPlayingScene().uid));
    }

    private static SoundDetailsDialog details(FragmentActivity main) {
        AppRun.idleUntil(() -> {
            Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("SoundDetailsDialog");
            // A dialog counts as ready only when its view exists and its content block is visible;
            // before that, its texts and buttons cannot be relied on.
            return dialog != null && dialog.getView() != null
                    && dialog.getView().findViewById(BlockIds.idBlockContent).getVisibility() == View.VISIBLE;
        });
        return (SoundDetailsDialog) main.getSupportFragmentManager().findFragmentByTag("SoundDetailsDialog");
    }

    private static void rowDetails(ListView list, int position) {
        // Builds a new row view from the adapter rather than taking a list child, so rows outside
        // the visible range work too.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(BlockIds.detailsButton).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ListView mixList(FragmentActivity main) {
        AppRun.idleUntil(() -> mixFragment(main.getSupportFragmentManager()) != null);
        return mixFragment(main.getSupportFragmentManager()).getListView();
    }

    private static SceneListFragment mixFragment(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            // Any other SceneListFragment, or one that is not resumed, is passed over.
            if (fragment instanceof SceneListFragment && fragment.isResumed()
                    && "MixTab".equals(fragment.getArguments().getString("listType"))) {
                return (SceneListFragment) fragment;
            }
            // Searches each fragment's child manager, depth first, before moving on to the next
            // fragment.
            SceneListFragment child = mixFragment(fragment.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
