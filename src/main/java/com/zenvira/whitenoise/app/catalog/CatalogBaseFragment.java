/*
 * A shared base for the catalog screens that decides which tab to show and keeps that choice
 * across recreation. onCreate reads either a saved tab index or one-shot launch flags.
 * onViewStateRestored then turns them into a tab through setPendingTab, which subclasses override
 * to move their own UI. onSaveInstanceState writes the index back. The class also holds the
 * subclass view holder, releasing it when the view is destroyed, and hides the ad banner on start.
 */
package com.zenvira.whitenoise.app.catalog;

import android.os.Bundle;
import android.view.View;

import app.utils.AppUtils;

import com.zenvira.library.CoreApp;
import com.zenvira.whitenoise.app.home.WhiteNoiseFragment;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.ScenePlay;

public abstract class CatalogBaseFragment extends WhiteNoiseFragment {

    /**
     * Subclasses keep their view references here; release is a hook for letting go of listeners
     * before the view is dropped.
     */
    protected static abstract class CatalogViewHolder {

        CatalogViewHolder(View view) {
            rootView = view;
        }

        void release() {
        }

        protected View rootView;
    }

    private CatalogViewHolder viewHolder;
    private boolean launchMixCreate;
    private boolean launchImports;
    /**
     * Index of the tab to show. -1 means no tab has been chosen yet, which makes applyInitialTab
     * derive one.
     */
    private int pendingTab;

    public CatalogBaseFragment() {
        launchMixCreate = false;
        launchImports = false;
        pendingTab = -1;
    }

    // Picks the starting tab from the launch arguments or the current play item.
    private void applyInitialTab() {
        // With no saved index, launch flags win over the current play item. For example,
        // launch_imports gives tab 3, a mixes play item gives tab 1, and a play item of none of
        // the listed kinds leaves no tab set.
        int initialTab = pendingTab;
        if (initialTab < 0) {
            if (launchMixCreate) {
                // Also opens the mix editor for a new mix. The flags are cleared below, so this
                // happens only once.
                setPendingTab(1);
                AppUtils.navigateToMixEditor(getActivity(), null, true);
            } else if (launchImports) {
                setPendingTab(3);
            } else {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
                ScenePlay play = engine.getPlayItem();
                if (play.isSounds() || play.isFavorites()) {
                    initialTab = 0;
                    setPendingTab(initialTab);
                } else if (play.isMixes()) {
                    initialTab = 1;
                    setPendingTab(initialTab);
                } else if (play.isPlaylist()) {
                    initialTab = 2;
                    setPendingTab(initialTab);
                }
            }
            launchMixCreate = false;
            launchImports = false;
            return;
        }
        // A restored index is pushed back through setPendingTab so the subclass override can move
        // its view to that tab.
        setPendingTab(initialTab);
    }

    protected void setPendingTab(int index) {
        pendingTab = index;
    }

    protected void setViewHolder(CatalogViewHolder holder) {
        viewHolder = holder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Saved state takes precedence, so launch arguments are read only on a fresh creation and
        // a recreated fragment does not reopen the mix editor.
        if (savedInstanceState != null) {
            pendingTab = savedInstanceState.getInt("pending_tab", -1);
        } else if (args != null) {
            launchMixCreate = args.getBoolean("launch_mix_create");
            launchImports = args.getBoolean("launch_imports");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pending_tab", pendingTab);
    }

    @Override
    public void onDestroy() {
        pendingTab = -1;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Released before super, while the holder can still reach its views.
        if (viewHolder != null) {
            viewHolder.release();
            viewHolder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.showAdInFragment(this);
        AppUtils.hideAdBanner(getActivity());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the view exists, so subclass setPendingTab overrides can work on their views.
        applyInitialTab();
    }
}
