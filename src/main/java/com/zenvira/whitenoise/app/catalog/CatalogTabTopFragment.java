/*
 * A catalog screen that pages through four tabs (sounds, mixes, playlist, imports) in a ViewPager2
 * linked to the host's tab layout. onCreateView builds TopTabViews, attaches a TabLayoutMediator
 * to that layout and adds one TabInfo per tab to a FragmentStateAdapter. The adapter creates each
 * tab's fragment by class name, with that tab's own arguments. Swipes record the tab through the
 * base class, and tab requests from the base class move the pager. The tab bar and ad banner are
 * shown on start, and the tab bar is hidden when the view goes.
 */
package com.zenvira.whitenoise.app.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zenvira.whitenoise.app.playlists.PlaylistEditFragment;

import app.imports.ImportFragment;
import app.imports.SceneListFragment;
import app.main.CarouselPagerUtils;
import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.PanelIds;
import app.utils.AppUtils;

import java.util.ArrayList;

public class CatalogTabTopFragment extends CatalogBaseFragment {

    /**
     * Describes one tab. The arguments are copied at construction, so later changes to the
     * caller's bundle do not reach this tab.
     */
    private static class TabInfo
    {
        String tabId;
        String title;
        String className;
        Bundle arguments;

        TabInfo(String id, String title, String fragmentClass, Bundle bundle) {
            tabId = id;
            this.title = title;
            className = fragmentClass;
            arguments = new Bundle();
            arguments.putAll(bundle);
        }
    }

    private static class TabPagerAdapter extends FragmentStateAdapter {

        private final FragmentManager fragmentManager;
        /**
         * A raw list holding TabInfo entries, cast back on each read.
         */
        private final ArrayList tabs;

        TabPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
            this.fragmentManager = fragmentManager;
            tabs = new ArrayList();
        }

        String getTabTitle(int position) {
            TabInfo info = (TabInfo) tabs.get(position);
            return info.title;
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        @Override
        public Fragment createFragment(int position) {
            TabInfo info = (TabInfo) tabs.get(position);

            FragmentFactory factory = fragmentManager.getFragmentFactory();
            // Builds the fragment from the stored class name through the manager's
            // FragmentFactory, then gives it that tab's copied arguments.
            Fragment fragment = factory.instantiate(getClass().getClassLoader(), info.className);
            fragment.setArguments(info.arguments);

            return fragment;
        }

        void addTab(TabInfo tabInfo) {
            tabs.add(tabInfo);
            // Notifying the insertion lets the pager and the attached mediator pick up the new
            // tab.
            notifyItemInserted(tabs.size() - 1);
        }
    }

    /**
     * An inner class rather than a static one, because it uses the fragment's child fragment
     * manager, its lifecycle and the base setPendingTab.
     */
    class TopTabViews extends CatalogViewHolder {
        ViewPager2 pager;
        TabPagerAdapter adapter;
        ViewPager2.OnPageChangeCallback pageCallback;
        TabLayoutMediator tabMediator;

        protected TopTabViews(View view) {
            super(view);
            pager = view.findViewById(BlockIds.catalogViewPager);
            pageCallback = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Calls the base setter, not this class's override, so recording a swipe does
                    // not move the pager again.
                    CatalogTabTopFragment.super.setPendingTab(position);
                    super.onPageSelected(position);
                }
            };
            pager.registerOnPageChangeCallback(pageCallback);
            // The adapter is set here in the constructor, before attachTabs, because
            // TabLayoutMediator needs the pager's adapter when it attaches.
            adapter = new TabPagerAdapter(getChildFragmentManager(), getLifecycle());
            pager.setAdapter(adapter);
        }

        /**
         * Static entry point that TopTabConfigurator uses to set a tab's text.
         */
        public static void configureTab(TopTabViews views, TabLayout.Tab tab, int index) {
            views.bindTabTitle(tab, index);
        }

        private void bindTabTitle(TabLayout.Tab tab, int index) {
            tab.setText(adapter.getTabTitle(index));
        }

        @Override
        void release() {
            super.release();
            pager.unregisterOnPageChangeCallback(pageCallback);
            pager = null;
            if (tabMediator != null) {
                tabMediator.detach();
            }
            tabMediator = null;
            adapter = null;
            rootView = null;
        }

        void attachTabs(TabLayout layout) {
            tabMediator = new TabLayoutMediator(layout, pager, new TopTabConfigurator(this));
            tabMediator.attach();
        }
    }

    private TopTabViews views;

    @Override
    protected void setPendingTab(int index) {
        super.setPendingTab(index);
        // Moves the pager to the index through CarouselPagerUtils. This reads views.pager, so a
        // view must exist when it is called; applyInitialTab calls it from onViewStateRestored.
        CarouselPagerUtils.setLoopedCurrentItem(views.pager, index, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.catalogTabTop, container, false);
        setViewHolder(views = new TopTabViews(v));

        TabLayout tabs = getTabLayout();
        // No tabs are added when the layout has no pager or the host supplies no tab layout.
        if (views.pager != null && tabs != null) {
            // Clears tabs left from any earlier view before the mediator fills the layout again.
            tabs.removeAllTabs();
            views.attachTabs(tabs);

            // Sound List Fragment
            Bundle bundle = new Bundle();
            // One bundle is reused and only grows, and each TabInfo copies it as it stands. As a
            // result, the playlist tab gets playlist_id plus listType MixTab, and the imports tab
            // gets listType ImportsTab plus playlist_id.
            bundle.putString("listType", "SoundTab");
            views.adapter.addTab(new TabInfo("SoundTab", getString(PanelIds.soundsTitle), SceneListFragment.class.getName(), bundle));

            // Mix List Fragment
            bundle.putString("listType", "MixTab");
            views.adapter.addTab(new TabInfo("MixTab", getString(PanelIds.mixesTitle), SceneListFragment.class.getName(), bundle));

            // Playlist Edit Fragment
            bundle.putString("playlist_id", "playlist");
            views.adapter.addTab(new TabInfo("PlaylistTab", getString(PanelIds.playlistTabTitle), PlaylistEditFragment.class.getName(), bundle));

            // Imports List Fragment
            bundle.putString("listType", "ImportsTab");
            views.adapter.addTab(new TabInfo("ImportsTab", getString(PanelIds.importsTitle), ImportFragment.class.getName(), bundle));
        }

        return views.rootView;
    }

    @Override
    public void onDestroyView() {
        // Hidden before views is cleared and before the base class releases the holder.
        hideTabBar();
        views = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // The base onStart hides the ad banner, so this later call leaves the banner shown on this
        // screen.
        super.onStart();
        AppUtils.showAdBanner(getActivity());
        showTabBar();
    }
}
