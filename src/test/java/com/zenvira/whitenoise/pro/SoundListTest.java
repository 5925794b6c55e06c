/*
 * Opens the catalog by clicking the main screen's view tagged ACTION_MANAGE. It checks the tab
 * bar, plays the third row of the sound list and ticks its favourite box. It then feeds the list's
 * SceneAdapter a group plus that scene under different flags to check how rows are built.
 */
package com.zenvira.whitenoise.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.app.catalog.CatalogTabTopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.imports.SceneAdapter;
import app.imports.SceneListFragment;
import app.res.BlockIds;
import common.app.res.values.IdResources;

@RunWith(RobolectricTestRunner.class)
public class SoundListTest {

    @Test
    public void manageOpensTheCatalogWhoseSoundRowsPlayAndMarkFavourites() {
        Activity main = StartApp.launch();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        main.getWindow().getDecorView().findViewWithTag("ACTION_MANAGE").performClick();
        // find searches child fragment managers too, and the wait is needed because the catalog
        // opens after the click.
        AppRun.idleUntil(() -> StartApp.find(((FragmentActivity) main).getSupportFragmentManager(), SceneListFragment.class) != null);
        assertTrue(StartApp.find(((FragmentActivity) main).getSupportFragmentManager(), CatalogTabTopFragment.class).isResumed());

        TabLayout tabs = main.findViewById(IdResources.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(4, tabs.getTabCount());

        SceneListFragment sounds = StartApp.find(((FragmentActivity) main).getSupportFragmentManager(), SceneListFragment.class);
        ListView list = sounds.getListView();
        // More than two rows are needed because index 2 is read, and its type must be 0.
        AppRun.idleUntil(() -> list.getAdapter().getCount() > 2);
        SoundScene scene = (SoundScene) list.getAdapter().getItem(2);
        assertEquals(0, scene.type);
        // The row is built straight from the adapter with no convertView, so it is detached from
        // the ListView. It is still passed to performItemClick and used for the checkbox.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(scene.localizedName(), ((TextView) row.findViewById(BlockIds.title)).getText().toString());

        list.performItemClick(row, 2, list.getAdapter().getItemId(2));
        AppRun.idleUntil(engine::isPlaying);
        // Playback from the list records "sounds" as the playing item's group.
        assertEquals(scene.uid, engine.getPlayingScene().uid);
        assertEquals("sounds", engine.getPlayItem().group().uid);

        // The checkbox changes the engine's favourite state at once, with no idling in between.
        assertFalse(engine.isFavorite(scene));
        ((CheckBox) row.findViewById(BlockIds.favoriteCheck)).performClick();
        assertTrue(engine.isFavorite(scene));

        // Group rows have ids; duration rows hide the favourite check and show the stats line again without durations.
        SceneAdapter adapter = (SceneAdapter) list.getAdapter();
        // The group comes first, so its row at position 0 is checked for an id of 0.
        List<Object> rows = Arrays.asList(engine.getPlayItem().group(), scene);
        // Rebuilt with the second flag true, the scene row at position 1 has its favourite box
        // gone.
        adapter.setItems(rows, true, true, false);
        assertEquals(0, adapter.getItemId(0));
        View timed = adapter.getView(1, null, list);
        assertEquals(View.GONE, timed.findViewById(BlockIds.favoriteCheck).getVisibility());
        adapter.setItems(rows, true, false, false);
        // Passing the earlier view as convertView checks that a reused row shows its subtitle
        // again once the second flag is false.
        assertEquals(View.VISIBLE, adapter.getView(1, timed, list).findViewById(BlockIds.subtitle).getVisibility());
    }
}
