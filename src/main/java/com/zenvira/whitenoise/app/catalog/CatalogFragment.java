/*
 * Builds the catalog screen: a tab strip bound to a pager whose four pages (sounds, mixes,
 * playlist, imports) are fragments named by class and created on first request. Launch flags from
 * the fragment arguments are read once in onCreate. In onCreateView they decide which page opens
 * first and whether mix creation starts; without them the page follows the engine's active list.
 * The nested adapter keeps tab descriptions in insertion order and caches one fragment per tab id,
 * so the page indices used when selecting a tab are the order of the addTab calls.
 */
package com.zenvira.whitenoise.app.catalog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.s_2;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;

import base.BaseFragment;
import lists.CatalogImports;
import lists.CatalogList;
import mix.MixCreateHelper;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CatalogFragment extends BaseFragment {
    /**
     * Set from the arguments only on a fresh creation and cleared once onCreateView has acted on
     * them, so a restored or re-created view does not reopen mix creation or jump to imports
     * again.
     */
    private boolean launchMixCreate = false;
    private boolean launchImports = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Skipped when state is being restored, since the earlier instance already handled the
        // request.
        if (args != null && savedInstanceState == null) {
            launchMixCreate = args.getBoolean("launch_mix_create");
            launchImports = args.getBoolean("launch_imports");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.fragmentCatalog, container, false);

        ViewPager viewPager = rootView.findViewById(Ids.viewPager);
        TabLayout tabLayout = findTabLayout();

        // Paired with cleanupToolbar in onDestroyView.
        setupToolbar();

        // If either view is missing, no tabs are built and the launch flags stay set for a later
        // view.
        if ((viewPager != null) && (tabLayout != null)) {
            tabLayout.C();

            // Create the adapter that will return a fragment for each of the sections
            CatalogPagerAdapter sectionsPagerAdapter = new CatalogPagerAdapter(getContext(), getChildFragmentManager());

            viewPager.setAdapter(sectionsPagerAdapter);
            tabLayout.setupWithViewPager(viewPager);

            // One Bundle is reused for all four tabs, and TabInfo copies it. Each tab therefore
            // keeps the listType it had when added: the sounds tab keeps "SoundTab" even though
            // the bundle ends up holding "ImportsTab".
            Bundle tabArgs = new Bundle();

            tabArgs.putString("listType", "SoundTab");
            sectionsPagerAdapter.addTab(new TabInfo("SoundTab", getString(Strings.sounds), CatalogList.class.getName(), tabArgs));

            tabArgs.putString("listType", "MixTab");
            sectionsPagerAdapter.addTab(new TabInfo("MixTab", getString(Strings.mixes), CatalogList.class.getName(), tabArgs));

            tabArgs.putString("listType", "PlaylistTab");
            sectionsPagerAdapter.addTab(new TabInfo("PlaylistTab", getString(Strings.playlist), CatalogList.class.getName(), tabArgs));

            tabArgs.putString("listType", "ImportsTab");
            sectionsPagerAdapter.addTab(new TabInfo("ImportsTab", getString(Strings.imports), CatalogImports.class.getName(), tabArgs));

            // Display any requested tabs or mixes
            if (launchMixCreate) {
                // Page indices follow the addTab order above: 0 sounds, 1 mixes, 2 playlist, 3
                // imports. Reordering the tabs means changing these numbers too.
                viewPager.setCurrentItem(1, false);
                MixCreateHelper.launchMixCreate(getActivity(), null);
            } else if (launchImports) {
                viewPager.setCurrentItem(3, false);
            } else {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
                String currentListTitle = engine.getActiveList();
                if (currentListTitle != null) {
                    // A "favorites" active list maps to the sounds page. A title matching none of
                    // these leaves the current page unchanged.
                    if (currentListTitle.equalsIgnoreCase("sounds") || currentListTitle.equalsIgnoreCase("favorites")) {
                        viewPager.setCurrentItem(0, false);
                    } else if (currentListTitle.equalsIgnoreCase("mixes")) {
                        viewPager.setCurrentItem(1, false);
                    } else if (currentListTitle.equalsIgnoreCase("playlist")) {
                        viewPager.setCurrentItem(2, false);
                    }
                }
            }

            // Cleared so that a later onCreateView for this instance opens the default page
            // instead of repeating the request.
            launchMixCreate = false;
            launchImports = false;
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Undoes setupToolbar from onCreateView before the view goes away.
        cleanupToolbar();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Frees cached images whenever the screen stops.
        PicassoHelper.clearMemoryCache();
    }

    /**
     * Describes one tab: the id used as the fragment cache key, the tab title, the fragment class
     * to instantiate and the arguments it receives.
     */
    private static class TabInfo {
        String id = "";
        String title = "";
        String className = "";
        Bundle arguments = null;

        TabInfo(String id, String title, String className, Bundle args) {
            this.id = id;
            this.title = title;
            this.className = className;
            arguments = new Bundle();
            arguments.putAll(args);
        }
    }

    private static class CatalogPagerAdapter extends s_2 {
        private Context context;
        /**
         * Keyed by TabInfo.id, so a second tab reusing an id would be served the first tab's
         * fragment.
         */
        private Map<String, Fragment> fragmentCache;
        private ArrayList<TabInfo> tabs;

        CatalogPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
            this.fragmentCache = new HashMap<>();
            this.tabs = new ArrayList<>();
        }

        @Override
        public int d() {
            return tabs.size();
        }

        @Override
        public CharSequence f(int position) {
            // Positions outside the tab list get an empty title rather than an exception.
            if ((position < tabs.size()) && (position >= 0)) {
                return tabs.get(position).title;
            }

            return "";
        }

        @Override
        public Fragment t(int position) {
            if ((position < tabs.size()) && (position >= 0)) {
                TabInfo tabInfo = tabs.get(position);
                // Each tab's fragment is instantiated once per adapter and reused on later
                // requests for that position. A tab with an empty class name yields null, and
                // nothing is cached for it.
                Fragment rootFragment = fragmentCache.get(tabInfo.id);
                if (rootFragment == null) {
                    String className = tabInfo.className;
                    if ((className != null) && (className.length() > 0)) {
                        Log.d("CatalogFragment", "Creating new fragment with name: " + tabInfo.className);
                        rootFragment = Fragment.instantiate(context, tabInfo.className, tabInfo.arguments);
                        fragmentCache.put(tabInfo.id, rootFragment);
                    }
                }

                return rootFragment;
            }

            // Out-of-range positions yield null.
            return null;
        }

        /**
         * Appends at the end, so a tab's page index equals the number of tabs added before it.
         */
        void addTab(TabInfo tab) {
            tabs.add(tab);
            j();
        }
    }
}
