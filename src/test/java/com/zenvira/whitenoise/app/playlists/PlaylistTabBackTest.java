/*
 * Opens the catalog from the home screen's ACTION_MANAGE button, selects the third tab and then
 * the first, and checks that a single back press returns to HomeFragment rather than stepping back
 * through the tabs.
 */
package com.zenvira.whitenoise.app.playlists;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.whitenoise.app.catalog.CatalogTabTopFragment;
import com.zenvira.whitenoise.app.home.HomeFragment;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import common.app.res.values.IdResources;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTabBackTest {

    @Test
    public void backFromTheSoundsTabAfterThePlaylistTabLeavesTheSoundList() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();
        main.getWindow().getDecorView().findViewWithTag("ACTION_MANAGE").performClick();
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof CatalogTabTopFragment);
        TabLayout tabs = main.findViewById(IdResources.tabLayout);
        // Tab 2 and then tab 0 build the history that one back press must not unwind tab by tab.
        tabs.getTabAt(2).select();
        AppRun.idleFor(500);
        tabs.getTabAt(0).select();
        AppRun.idleFor(500);

        main.getOnBackPressedDispatcher().onBackPressed();
        AppRun.idleFor(500);
        assertTrue(StartApp.shown(main) instanceof HomeFragment);
    }
}
