/*
 * A catalog screen that shows one of four child fragments (sounds, mixes, playlist, imports) in a
 * container above a bottom navigation bar. Menu selections and base-class tab requests both end in
 * selectTab. selectTab records the tab index, swaps the matching child fragment into the
 * container, sets the action bar title and, when asked, syncs the selected menu item. Child
 * fragments are created on first use and reused until this fragment is destroyed. The bar's height
 * and labels follow the orientation.
 */
package com.zenvira.whitenoise.app.catalog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.playlists.PlaylistEditFragment;

import app.imports.CatalogTabMenuListener;
import app.imports.ImportFragment;
import app.imports.SceneListFragment;
import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.PanelIds;

public class CatalogTabBottomFragment extends CatalogBaseFragment {

    private static class BottomTabViews extends CatalogViewHolder {
        ViewGroup fragmentContainer;
        BottomNavigationView navigationView;

        BottomTabViews(View view) {
            super(view);
            fragmentContainer = view.findViewById(BlockIds.catalogFragmentContainer);
            navigationView = view.findViewById(BlockIds.catalogBottomNavigation);
        }
    }

    /**
     * Static entry point so the menu listener can reach the private handleMenuItem.
     */
    public static boolean onMenuItemSelected(CatalogTabBottomFragment fragment, MenuItem item) {
        return fragment.handleMenuItem(item);
    }

    private BottomTabViews views;
    private Fragment soundFragment;
    private Fragment mixFragment;
    private Fragment playlistFragment;
    private Fragment importsFragment;

    /**
     * Despite the parameter name, this takes a menu id. Each id gets one fragment, built on the
     * first request and reused afterwards; an unknown id returns null.
     */
    private Fragment createTabFragment(@IdRes int index) {
        if (index == BlockIds.menuSounds) {
            if (soundFragment == null) {
                Bundle args = new Bundle();
                args.putString("listType", "SoundTab");
                soundFragment = new SceneListFragment();
                soundFragment.setArguments(args);
            }

            return soundFragment;
        } else if (index == BlockIds.menuMixes) {
            if (mixFragment == null) {
                Bundle args = new Bundle();
                args.putString("listType", "MixTab");

                mixFragment = new SceneListFragment();
                mixFragment.setArguments(args);
            }

            return mixFragment;

        } else if (index == BlockIds.menuPlaylist) {
            if (playlistFragment == null) {
                Bundle args = new Bundle();
                args.putString("playlist_id", "playlist");

                playlistFragment = new PlaylistEditFragment();
                playlistFragment.setArguments(args);
            }

            return playlistFragment;
        } else if (index == BlockIds.menuImports) {
            if (importsFragment == null) {
                importsFragment = new ImportFragment();
            }

            return importsFragment;
        }

        return null;
    }

    private boolean handleMenuItem(MenuItem menuItem) {
        int index;

        // Maps the menu id to a tab index, and any unknown id counts as sounds (0).
        int menuId = menuItem.getItemId();
        if (menuId == BlockIds.menuSounds) {
            index = 0;
        } else if (menuId == BlockIds.menuMixes) {
            index = 1;
        } else if (menuId == BlockIds.menuPlaylist) {
            index = 2;
        } else if (menuId == BlockIds.menuImports) {
            index = 3;
        } else {
            index = 0;
        }

        // selectMenu is false because the navigation view has already selected this item.
        selectTab(index, false);

        // Returning true lets the navigation view show the item as selected.
        return true;
    }

    private void selectTab(int index, boolean selectMenu) {
        final int panelId;
        final String tag;
        final int menuId;

        // Calls the base setter directly, because this class's override calls back into selectTab.
        super.setPendingTab(index);

        // Without a view, only the index is kept; onViewStateRestored applies it once the view
        // exists.
        if (views == null)
            return;

        // Any index other than 1, 2 or 3 falls back to sounds, for example -1 or 4.
        if (index == 1) {
            panelId = PanelIds.mixesTitle;
            menuId = BlockIds.menuMixes;
            tag = "MixTab";
        } else if (index == 2) {
            panelId = PanelIds.playlistTitle;
            menuId = BlockIds.menuPlaylist;
            tag = "PlaylistTab";
        } else if (index == 3) {
            panelId = PanelIds.importsTitle;
            menuId = BlockIds.menuImports;
            tag = "ImportsTab";
        } else {

            // Default
            panelId = PanelIds.soundsTitle;
            menuId = BlockIds.menuSounds;
            tag = "SoundTab";
        }

        Fragment fragment = createTabFragment(menuId);
        if (fragment != null) {

            FragmentManager manager = getChildFragmentManager();
            // replace removes whichever child fragment is in the container and adds this one,
            // tagged with the tab name.
            manager.beginTransaction()
                    .replace(BlockIds.catalogFragmentContainer, fragment, tag)
                    .commit();
            setActionBarTitle(getString(panelId));

        }

        // Skipped when the item is already selected, so the menu is not re-selected from code.
        if (selectMenu && views.navigationView.getSelectedItemId() != menuId) {
            views.navigationView.setSelectedItemId(menuId);
        }

    }

    @Override
    protected void setPendingTab(int index) {
        super.setPendingTab(index);
        // Records the index in the base class and then moves the UI to that tab.
        selectTab(index, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (views == null) {
            return;
        }

        // Landscape shrinks the bar to 40 dp without labels; other orientations get 56 dp with
        // labels.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            views.navigationView.getLayoutParams().height = Math.round(Utils.getPixelsForDensity(getContext(), 40));
            views.navigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
        } else {
            views.navigationView.getLayoutParams().height = Math.round(Utils.getPixelsForDensity(getContext(), 56));
            views.navigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.catalogTabBottom, container, false);
        // views must be assigned before the configuration call below, which returns early while it
        // is null.
        setViewHolder(views = new BottomTabViews(v));

        // Starts with the current orientation's layout; later rotations are handled in onConfigurationChanged.
        onConfigurationChanged(getResources().getConfiguration());
        views.navigationView.setOnItemSelectedListener(new CatalogTabMenuListener(this));

        return views.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cached child fragments are dropped so they are not reused after destruction.
        soundFragment = null;
        mixFragment = null;
        playlistFragment = null;
        importsFragment = null;

    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so selectTab and onConfigurationChanged stop touching the
        // destroyed view.
        views = null;
        super.onDestroyView();
    }
}
