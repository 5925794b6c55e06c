/*
 * Drives the main playback screen. It shows a looping ViewPager2 carousel of the scenes in the
 * engine's current play item, along with play/pause, previous/next, favorite and info buttons, a
 * volume bar, a list of scheduled events and toolbar badges. The shared WhiteNoiseEngine holds the
 * state: refreshView reads its play item and pushes it into the views, while syncPagerAdapter and
 * syncSceneFromPager keep the pager and the engine's selected scene aligned in both directions.
 * LayoutHolder owns the inflated views and paging state, and it is rebuilt inside the FrameLayout
 * wrapper from onCreateView whenever the configuration changes. An auto-sleep timer, restarted by
 * touches, paging and control use, opens the sleep screen after the configured delay, and touches
 * while sleep is active wake it again.
 */
package com.zenvira.whitenoise.app.home;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import ads.AdController;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.main.CarouselPagerUtils;
import app.main.EventComparator;
import app.main.MainActivityBase;
import app.main.SceneListAdapter;
import app.res.BlockIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.PanelIds;
import settings.SettingsStore;
import app.utils.AppUtils;

import com.zenvira.library.AppRater;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.ThemedImageButton;
import com.zenvira.library.views.carousel.CarouselAdapter;
import com.zenvira.whitenoise.app.WNToolbar;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.MarketEngine;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main screen showing the scenes of the current sound group in a paging carousel together with the playback
 * controls. A compact layout is used on short screens.
 */
public class HomeFragment extends WhiteNoiseFragment {

    /**
     * Keeps the toolbar's second badge in step with post broadcasts. It shows the badge under the
     * same condition refreshView uses (a new post and no post sound) and ignores every broadcast
     * when AppUtils.isNboUser is true.
     */
    private class PostReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are dropped here, because the comparisons below call a
            // method on the action.
            if (action == null) {
                return;
            }

            if (AppUtils.isNboUser()) {
                return;
            }

            // Actions are matched case-insensitively against the two actions registered in
            // registerPostReceiver.
            if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.ACTION_NEW_POST")) {
                MarketEngine engine = MarketEngine.sharedInstance(context);
                if (engine.hasNewPost() && !engine.havePostSound()) {
                    // A broadcast can arrive after the view is torn down, so the badge is only
                    // touched while the holder exists.
                    if (viewHolder != null) {
                        viewHolder.toolbar.setSecondBadgeVisible(true);
                    }
                }

            } else if (action.equalsIgnoreCase("com.zenvira.whitenoise.app.ACTION_READ_POST")) {
                if (viewHolder != null) {
                    viewHolder.toolbar.setSecondBadgeVisible(false);
                }
            }
        }
    }

    /**
     * Holds the views of one inflated layout plus the pager's paging state. A new instance is made
     * for each layout, and the old one must go through releaseViewHolder so its page callback is
     * unregistered.
     */
    private class LayoutHolder {
        View root;
        ViewPager2 pager;
        CarouselAdapter adapter;
        MenuProvider menuProvider;
        ThemedImageButton nextButton;
        ThemedImageButton prevButton;
        ThemedImageButton playPauseButton;
        ThemedImageButton favoriteButton;
        ThemedImageButton infoButton;
        ViewGroup indicatorContainer;
        ViewGroup eventContainer;
        ViewGroup eventList;
        ImageView expandArrow;
        AppCompatSeekBar volumeBar;
        WNToolbar toolbar;
        TextView nameText;
        TextView emptyText;
        ViewGroup bannerContainer;
        TextView bannerText;
        ViewPager2.OnPageChangeCallback pageListener;
        /**
         * Last scroll state reported by the page callback. Button-driven page changes and the
         * pager's current-item correction only run while this is idle.
         */
        int pageState = ViewPager2.SCROLL_STATE_IDLE;
        /**
         * While true, onPageSelected is ignored. setCurrentPage clears it only around a
         * non-animated jump, so selections from swipes and smooth scrolls are left to the
         * idle-state handler.
         */
        boolean suppressPageEvents = true;
        /**
         * Decides the event container's top margin and the arrow rotation; the list starts
         * expanded.
         */
        boolean infoExpanded = true;

        LayoutHolder(View root) {
            this.root = root;
            pager = root.findViewById(BlockIds.scenePager);
            // The pager must be looked up first, because the carousel adapter is attached to it
            // here.
            setupCarousel();

            // The menu is built fresh each time onCreateMenu runs, so the missing-sounds entry
            // reflects the scene playing at that moment.
            menuProvider = new MenuProvider() {
                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
                    inflater.inflate(MenuRes.homeMenu, menu);
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(HomeFragment.this.getAppContext());
                    ScenePlay play = engine.getPlayItem();
                    SoundScene scene = play.scene();
                    // The missing-sounds entry is removed when there is no scene or when the scene
                    // has no missing sounds.
                    if (scene == null) {
                        menu.removeItem(BlockIds.menuMissingSounds);
                    } else {
                        if (!SoundInfoUtils.hasMissingSounds(HomeFragment.this.getAppContext(), scene)) {
                            menu.removeItem(BlockIds.menuMissingSounds);
                        }
                    }
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem item) {
                    WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(HomeFragment.this.getAppContext());
                    ScenePlay play = engine.getPlayItem();
                    int menuId = item.getItemId();
                    // Each handled item returns true to stop further dispatch; ids that match no
                    // branch fall through to return false.
                    if (menuId == BlockIds.menuOpen) {
                        AppUtils.openFromMenu(HomeFragment.this.getActivity());
                        return true;
                    } else if (menuId == BlockIds.menuRate) {
                        AppRater rater = AppRater.sharedInstance(HomeFragment.this.getAppContext());
                        rater.rateApp(HomeFragment.this.getActivity());
                        return true;
                    } else if (menuId == BlockIds.menuQuit) {
                        Log.d("HomeFragment", "Exiting app from menu quit button.");
                        // Quitting is delegated to the app through an engine notification rather
                        // than finishing the activity here.
                        engine.notifyApp("EXIT_APP", null);
                        return true;
                    } else if (menuId == BlockIds.menuMissingSounds) {
                        checkMissingSounds();
                    } else if (menuId == BlockIds.menuShare) {
                        SoundScene scene = play.scene();
                        WhiteNoiseShare.showShareActions(HomeFragment.this.getActivity(), scene);
                        TMAnalytics.logEvent("ui_action", "button_press", "share_button");
                        return true;
                    }

                    return false;
                }
            };

            indicatorContainer = root.findViewById(BlockIds.indicatorContainer);
            nameText = root.findViewById(BlockIds.sceneNameText);
            nextButton = root.findViewById(BlockIds.nextButton);
            prevButton = root.findViewById(BlockIds.prevButton);
            playPauseButton = root.findViewById(BlockIds.playPauseButton);
            favoriteButton = root.findViewById(BlockIds.favoriteButton);
            infoButton = root.findViewById(BlockIds.infoButton);
            volumeBar = root.findViewById(BlockIds.volumeBar);
            toolbar = root.findViewById(BlockIds.toolbar);
            eventContainer = root.findViewById(BlockIds.eventContainer);
            eventList = root.findViewById(BlockIds.eventList);
            expandArrow = root.findViewById(BlockIds.eventArrow);
            emptyText = root.findViewById(BlockIds.emptyText);
            bannerContainer = root.findViewById(BlockIds.bannerContainer);
            bannerText = root.findViewById(BlockIds.bannerText);
        }

        void setupCarousel() {
            // Setup pager and adapter
            final SceneListAdapter sceneListAdapter = new SceneListAdapter(HomeFragment.this.getActivity());
            adapter = new CarouselAdapter(HomeFragment.this.getActivity(), sceneListAdapter, true);
            // Stable ids are off, so notifyDataSetChanged in syncPagerAdapter does not try to
            // match pages by id.
            adapter.setHasStableIds(false);
            pager.setAdapter(adapter);
        }

        ViewPager2.OnPageChangeCallback getPageListener() {
            // Created once and cached. This lets detachPageListener unregister the same object
            // attachPageListener registered; a fresh instance would not be found, and the old
            // callback would stay attached.
            if (pageListener == null) {
                pageListener = new ViewPager2.OnPageChangeCallback() {

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                        pageState = state;
                        // Reaching idle after a swipe or smooth scroll is when the page the user
                        // landed on is pushed to the engine.
                        if (state == ViewPager2.SCROLL_STATE_IDLE) {
                            syncSceneFromPager();
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                        // Any pager movement counts as activity and postpones auto sleep.
                        resetAutoSleepTimer();
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        // Only a non-animated jump from setCurrentPage gets past this check. The
                        // scroll state is idle during that jump, so the new page is synced at
                        // once.
                        if (suppressPageEvents) {
                            return;
                        }
                        if (pageState == ViewPager2.SCROLL_STATE_IDLE) {
                            resetAutoSleepTimer();
                            syncSceneFromPager();
                        }
                    }
                };
            }

            return pageListener;
        }

        int getCurrentPage() {
            // Returns the position in the scene list, not the looped adapter position; ScenePlay
            // indexes use this position.
            return CarouselPagerUtils.getCurrentSourcePosition(pager);
        }

        void attachPageListener() {
            pager.registerOnPageChangeCallback(getPageListener());
        }

        void setCurrentPage(int position, boolean animate) {
            // An animated jump leaves selection events blocked and is synced when scrolling
            // returns to idle. A non-animated jump unblocks them only for the duration of this
            // call.
            if (!animate) {
                // Page selection is only handled while jumping without animation
                suppressPageEvents = false;
                CarouselPagerUtils.setLoopedCurrentItem(pager, position, false);
                suppressPageEvents = true;
            } else {
                CarouselPagerUtils.setLoopedCurrentItem(pager, position, true);
            }
        }

        void setLooping(boolean loop) {
            // The adapter is only changed when the requested looping value differs from the
            // current one.
            if (adapter.isLooping() != loop) {
                adapter.setLooping(loop);
            }
        }

        void jumpToPage(int index) {
           // Repositions without clearing suppressPageEvents. Unlike a non-animated
           // setCurrentPage, the resulting selection is not pushed to the engine.
           CarouselPagerUtils.resetLoopedCurrentItem(pager, index);
        }

        void detachPageListener() {
            pager.unregisterOnPageChangeCallback(getPageListener());
        }
    }

    /**
     * Null whenever no view exists. Most methods return early on null, so callbacks that arrive
     * after onDestroyView do nothing.
     */
    private LayoutHolder viewHolder;
    /**
     * The handler and the runnable are both set while the auto-sleep timer is armed and both null
     * otherwise; start, cancel and reset rely on this pairing.
     */
    private Handler handler;
    private Runnable autoSleepRunnable;
    private GestureDetector gestureDetector;
    /**
     * Written by the background task in updateNewImportsFlag and read for the first toolbar badge
     * and when opening the sound list.
     */
    private boolean hasNewImports = false;
    private PostReceiver postReceiver;

    @UiThread
    private void onPrevClicked(View v) {
        Log.d("HomeFragment", "User tapped prev button");
        showPrevScene();
        TMAnalytics.logEvent("ui_action", "button_press", "prev_button");
    }

    @UiThread
    private void onPlayPauseClicked(View v) {
        Log.d("HomeFragment", "User tapped play / pause button");
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        // Toggles based on the engine's own playing state, then refreshes so the icon switches
        // between play and pause.
        if (engine.isPlaying()) {
            engine.stopSound();
            TMAnalytics.logEvent("ui_action", "button_press", "pause_button");
        } else {
            engine.playSound();
            TMAnalytics.logEvent("ui_action", "button_press", "play_button");
        }
        refreshView();
        resetAutoSleepTimer();
    }

    @UiThread
    private void onNextClicked(View v) {
        Log.d("HomeFragment", "User tapped next button");
        showNextScene();
        TMAnalytics.logEvent("ui_action", "button_press", "next_button");
    }

    @UiThread
    private void onFavoriteClicked(View v) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        SoundScene scene;
        scene = engine.getPlayItem().scene();
        if (scene != null) {
            // The sound effect plays only when setFavorite reports success. With no current scene
            // the tap does nothing at all.
            if (!engine.isFavorite(scene)) {
                if (engine.setFavorite(scene, true)) {
                    engine.playSoundEffect("enable.wav");
                }

            } else {
                if (engine.setFavorite(scene, false)) {
                    engine.playSoundEffect("disable.wav");
                }
            }

            refreshView();
        }
    }

    @UiThread
    private void onInfoClicked(View v) {
        FragmentActivity activity = getActivity();
        // Details are only shown when the host activity is a MainActivityBase, which
        // showSoundDetails takes.
        if (activity instanceof MainActivityBase) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
            ScenePlay play = engine.getPlayItem();
            SoundScene scene = play.scene();
            AppUtils.showSoundDetails(((MainActivityBase) activity), scene);
        }
    }

    @UiThread
    private void onAutoSleepTimer() {
        Log.d("HomeFragment", "Auto sleep timer triggered.");
        fadeInSleepView();
    }

    @UiThread
    private boolean onRootTouch(@NonNull View v, MotionEvent event) {
        // Every touch on the root counts as activity, including touches consumed below.
        resetAutoSleepTimer();
        float x = event.getX();
        float y = event.getY();

        boolean consumed = false;
        // Touches inside the 100 by 100 pixel square at the top-left skip the gesture detector.
        // For example, a touch at (50, 80) goes straight to the sleep and click handling, while
        // one at (50, 150) is offered to the detector first.
        if (x > 100 || y > 100) {
            consumed = gestureDetector.onTouchEvent(event);
        }

        // While the sleep screen is active, any touch not claimed by a gesture wakes it and counts
        // as consumed.
        if (SleepActivity.isActive) {
            if (!consumed) {
                wakeFromSleep();
                consumed = true;
            }
        }

        if (!consumed) {
            // Unconsumed releases are reported through performClick, so click handling and
            // accessibility click events still happen.
            if (event.getAction() == MotionEvent.ACTION_UP) {
               return v.performClick();
            }
        }

        return consumed;
    }

    @UiThread
    private boolean onGestureTouch(@NonNull View v, MotionEvent event) {
        // Attached to the pager's inner RecyclerView. Returning true for a recognised gesture
        // keeps that event from the RecyclerView's own touch handling; other events still reach
        // it.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        if (MotionEvent.ACTION_UP == event.getAction()) {
            return v.performClick();
        }

        return false;
    }

    @UiThread
    private void onRotationAnimated(ValueAnimator animation) {
        // Each frame of animateInfoArrow's float animator is applied as the arrow's X rotation.
        float animatedValue = (float)animation.getAnimatedValue();
        viewHolder.expandArrow.setRotationX(animatedValue);
    }

    private void checkNewImports() {
        // The import check runs in a background task. The completion callback rechecks the holder
        // because the view may have been destroyed in the meantime.
        BackgroundTask.run(this::updateNewImportsFlag, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                if (viewHolder != null) {
                    viewHolder.toolbar.setFirstBadgeVisible(hasNewImports);
                }
            }
        });
    }

    private void updateEventList() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        AppSettings settings = SettingsStore.getInstance(CoreApp.getApp());
        EventScheduler scheduler = engine.getEventScheduler();
        ScenePlay p = engine.getPlayItem();
        // Only for group type 3 are events tagged 2 listed, and they come first in scheduler
        // order. Events tagged 1 follow, sorted with EventComparator.
        boolean isSleep = p.group().type == 3;
        List<Event> disabled;
        List<Event> enabled;

        ArrayList<Event> listEvents = new ArrayList<>();
        if (isSleep) {
            disabled = scheduler.getEventsWithTag(2);
            listEvents.addAll(disabled);
        }

        enabled = scheduler.getEventsWithTag(1);
        Collections.sort(enabled, new EventComparator());
        listEvents.addAll(enabled);
        LayoutInflater inflater = getLayoutInflater();
        // An empty list hides the whole container and drops the old rows, so stale events never
        // reappear.
        if (listEvents.isEmpty()) {
            viewHolder.eventContainer.setVisibility(View.GONE);
            viewHolder.eventList.removeAllViews();

        } else {
            viewHolder.eventContainer.setVisibility(View.VISIBLE);
            viewHolder.eventList.removeAllViews();

            // Hide the arrow if there is only a single event
            viewHolder.expandArrow.setVisibility(listEvents.size() == 1 ? View.INVISIBLE : View.VISIBLE);

            boolean is24hour = settings.getBooleanForKey("time24Hour", false);
            // At most five rows are shown; the child count starts at zero after removeAllViews
            // above. Each row is inserted at index 0, so the on-screen order is the reverse of
            // listEvents and the last listed event ends up on top.
            for (int i = 0; i < listEvents.size() && (viewHolder.eventList.getChildCount() < 5); ++i) {
                RelativeLayout newEvent = (RelativeLayout) inflater.inflate(LayoutIds.homeEventItem, viewHolder.eventList, false);
                TextView title = newEvent.findViewById(BlockIds.eventTitle);
                String eventText = listEvents.get(i).getShortDescription(is24hour);
                title.setText(eventText);

                // Each new item is added at the top of the list
                viewHolder.eventList.addView(newEvent, 0);
            }

            // Calculate the offset for the event layout container based on how many
            // items are in the list. Assume that all items will have the same height.
            // The offset is applied as the top margin while the list is expanded.
            int itemHeight = -35;
            // With three rows this is (3 - 1) * -35 = -70 dp, converted to pixels for the screen
            // density, so the expanded container is shifted up by two rows. A single row gives 0.
            float newHeight = (viewHolder.eventList.getChildCount() - 1) * itemHeight;
            int offset = (int) Utils.getPixelsForDensity(HomeFragment.this.getActivity(), newHeight);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.eventContainer.getLayoutParams();
            // The margin follows the current expanded state, so a refresh keeps the list as the
            // user left it.
            if (viewHolder.infoExpanded) {
                params.setMargins(0, offset, 0, 0);
            } else {
                params.setMargins(0, 0, 0, 0);
            }

            viewHolder.eventContainer.setLayoutParams(params);
            // The arrow snaps to the current state without animating, since this runs on every
            // refresh.
            animateInfoArrow(false);
            // The listener is replaced on every refresh and captures this refresh's params and
            // offset, so a toggle always uses the latest row count.
            viewHolder.eventContainer.setOnClickListener(v -> toggleEventList(params, offset, v));
        }
    }

    @UiThread
    private void syncSceneFromPager() {
        if (viewHolder == null) {
            return;
        }

        // Synchronize the selected item in the pager with the sound engine
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(HomeFragment.this.getActivity());
        ScenePlay play = engine.getPlayItem();
        SoundScene engineScene = play.scene();
        // The engine's scene is turned into an index within the play item so it can be compared
        // with the pager's source position.
        int engineIndex = play.find(engineScene);

        int newIndex = viewHolder.getCurrentPage();
        // Equal indexes mean the pager already shows the engine's scene, so nothing is changed or
        // refreshed.
        if (engineIndex != newIndex) {
            // The current playing state is passed as the auto-play flag when switching to the
            // scene at the pager's index within the same group.
            boolean autoPlay = engine.isPlaying();
            SoundScene newScene = play.get(newIndex);
            // If the play item has no scene at that index, the engine is left unchanged but the
            // view is still refreshed.
            if (newScene != null) {
                engine.changeGroup(play.group(), newScene, autoPlay, null);
            }

            refreshView();
        }
    }

    @UiThread
    private void syncPagerAdapter() {
        if (viewHolder == null) {
            return;
        }

        SceneListAdapter pagerAdapter = (SceneListAdapter) viewHolder.adapter.getSourceAdapter();
        final FragmentActivity activity = HomeFragment.this.getActivity();
        // Falls back to the application object when the fragment has no activity, since
        // getActivity can then be null.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity != null ? activity : CoreApp.getApp());
        ScenePlay play = engine.getPlayItem();
        List<SoundScene> engineScenes = play.scenes();
        String currentFilter = pagerAdapter.getFilter();
        String newFilter = play.group().uid;
        int newIndex = play.find(play.scene());

        // The adapter is rebuilt when its filter differs from the group uid, when the scene count
        // differs, or when the engine reports changed scenes; otherwise the existing pages are
        // kept.
        if (!currentFilter.equalsIgnoreCase(newFilter)
                || pagerAdapter.getItemCount() != engineScenes.size()
                || engine.haveScenesChanged()) {
            Log.d("HomeFragment", "Refreshing pager adapter that is out of sync with engine.");
            pagerAdapter.updateItems(newFilter, play.scenes());
            viewHolder.adapter.notifyDataSetChanged();
            engine.getPlayItem();
            // After a rebuild, the looping setting follows the play item. Changing it shifts the
            // adapter's positions, so the pager is re-placed on the engine's scene without pushing
            // that back to the engine.
            if (viewHolder.adapter.isLooping() != play.looping()) {
                Log.d("HomeFragment", "Syncing pager's loop setting.");
                viewHolder.setLooping(play.looping());
                viewHolder.jumpToPage(newIndex);
            }
        }

        // The current item is only corrected while the pager is idle, so a swipe in progress is
        // not interrupted. The jump is non-animated, so its selection callback runs
        // syncSceneFromPager, which only acts if the page it then reads differs from the engine's
        // scene.
        if (viewHolder.pageState == ViewPager2.SCROLL_STATE_IDLE) {
            if (viewHolder.getCurrentPage() != newIndex) {
                Log.d("HomeFragment", "Syncing pager's current item to index: " + newIndex);
                viewHolder.setCurrentPage(newIndex, false);
            }
        }
    }

    @UiThread
    private void updateTintColors() {
        if (viewHolder == null) {
            return;
        }

        // Failures while computing or applying the tint are logged and swallowed, so refreshView
        // continues with the event list and menu.
        try {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
            ScenePlay play = engine.getPlayItem();
            SoundScene scene = play.scene();

            int color;
            if (scene != null) {
                color = SoundInfoUtils.getTintColorForScene(HomeFragment.this.getActivity(), scene);

            } else {
                // Set color to white by default
                color = -1;
            }

            viewHolder.toolbar.setTintColor(color);
            viewHolder.nextButton.setTintColor(color);
            viewHolder.prevButton.setTintColor(color);
            viewHolder.playPauseButton.setTintColor(color);
            viewHolder.favoriteButton.setTintColor(color);
            viewHolder.infoButton.setTintColor(color);
        } catch (Exception e) {
            Log.e("HomeFragment", "Error setting tint color: " + e.getMessage());
        }
    }

    @UiThread
    private void updateVolumeBar() {
        if (viewHolder == null) {
            return;
        }

        int volume = AppUtils.getVolumePercent();
        viewHolder.volumeBar.setProgress(volume);
    }

    @UiThread
    private void resetAutoSleepTimer() {
        // Does nothing unless the timer is armed, so activity never starts a timer that was
        // cancelled for pause or sleep. Otherwise the countdown starts over.
        if (autoSleepRunnable == null || handler == null) {
            return;
        }

        cancelAutoSleepTimer();
        startAutoSleepTimer();
    }

    @UiThread
    private void setupExtras() {
    }

    private void setupGestureDetector() {
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A single tap wakes the sleep screen when it is active; otherwise the tap is left
                // unhandled.
                if (SleepActivity.isActive) {
                    wakeFromSleep();
                   return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(HomeFragment.this.getActivity());
                ScenePlay play = engine.getPlayItem();
                SoundScene scene = play.scene();
                // With no current scene, the double tap falls back to the default handling, which
                // does not consume it.
                if (scene == null) {
                    return super.onDoubleTap(e);
                }

                // In the sounds group, a recording that can be edited opens the recorder with the
                // scene's uid; any other sound opens the share actions.
                if ("sounds".equals(play.group().uid)) {
                    boolean isRecording = SoundInfoUtils.isRecording(HomeFragment.this.getActivity(), scene);
                    boolean canEdit = SoundInfoUtils.canEdit(HomeFragment.this.getActivity(), scene);
                    if (isRecording && canEdit) {
                        Intent intent = new Intent(HomeFragment.this.getActivity(), RecorderActivity.class);
                        intent.putExtra("soundId", scene.uid);
                        HomeFragment.this.startActivity(intent);

                    } else {
                        WhiteNoiseShare.showShareActions(HomeFragment.this.getActivity(), scene);
                    }

                    return true;

                } else if ("mixes".equals(play.group().uid)) {
                    if (!engine.isPlaying()) {
                        // Reactivate the mix if the sound was stopped already
                        engine.playSound();
                    }

                    AppUtils.navigateToMixEditor(HomeFragment.this.getActivity(), scene, false);

                } else {
                    // Groups other than sounds and mixes open the sound list.
                    AppUtils.openSoundList(HomeFragment.this.getActivity(), false, false);
                }

                return true;
            }
        });
    }

    private void registerPostReceiver() {
        // Registers at most once because of the null check, even though setupViews calls this
        // again after each configuration change. No receiver is registered when isNboUser is true.
        if (!AppUtils.isNboUser()) {
            if (postReceiver == null) {
                postReceiver = new PostReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.zenvira.whitenoise.app.ACTION_NEW_POST");
                filter.addAction("com.zenvira.whitenoise.app.ACTION_READ_POST");
                // Registered with the local broadcast manager, so only broadcasts sent inside this
                // app reach the receiver.
                LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(postReceiver, filter);
            }
        }
    }

    private void setupButtons() {
        if (viewHolder == null) {
            return;
        }

        viewHolder.nextButton.setOnClickListener(this::onNextClicked);
        viewHolder.prevButton.setOnClickListener(this::onPrevClicked);
        viewHolder.playPauseButton.setOnClickListener(this::onPlayPauseClicked);

        SettingsStore store = SettingsStore.getInstance(HomeFragment.this.getActivity());
        // The stored volume (50 when unset) is applied to the device each time the buttons are set
        // up, and the bar is then refreshed from the device.
        int value = store.getIntForKey("device_volume", 50);
        viewHolder.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the device volume. setProgress calls from updateVolumeBar
                // arrive with fromUser false and cause no feedback.
                if (fromUser) {
                    resetAutoSleepTimer();
                    AppUtils.setDeviceVolume(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        AppUtils.setDeviceVolume(value);
        updateVolumeBar();

        viewHolder.infoButton.setOnClickListener(this::onInfoClicked);
        viewHolder.favoriteButton.setOnClickListener(this::onFavoriteClicked);
    }

    @UiThread
    private void setupViews() {
        if (viewHolder == null) {
            return;
        }

        // The gesture detector must exist before the touch listeners below call it. The pager is
        // positioned before the page callback is attached, so the initial placement is not pushed
        // back to the engine.
        setupGestureDetector();
        setupPager();
        setupButtons();
        setupItemClickListener();

        // Various extras and features
        setupExtras();
        registerPostReceiver();

        viewHolder.root.setOnTouchListener(this::onRootTouch);
        viewHolder.attachPageListener();
        // ViewPager2 hands its touches to its inner RecyclerView, so the detector listens there.
        viewHolder.pager.getChildAt(0).setOnTouchListener(this::onGestureTouch);
        refreshView();

        // The debug banner appears only when an ad controller exists and the service_banner_debug
        // setting is on; otherwise the banner area is hidden.
        AppSettings settings = AppSettings.sharedInstance(HomeFragment.this.getActivity());
        boolean isDebugMode = settings.getBooleanForKey("service_banner_debug", false);
        AdController adController = AppContext.getAdController();
        if (adController != null && isDebugMode) {
            viewHolder.bannerContainer.setVisibility(View.VISIBLE);
            adController.showDebugInfo(viewHolder.bannerText);

        } else {
            viewHolder.bannerContainer.setVisibility(View.GONE);
        }
    }

    private void setupPager() {
        if (viewHolder == null) {
            return;
        }

        // Keeps one page built on each side of the visible one.
        viewHolder.pager.setOffscreenPageLimit(1);
        // Loads the engine's scenes into the adapter before jumping, so the start index refers to
        // the current list.
        syncPagerAdapter();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(HomeFragment.this.getActivity());
        ScenePlay play = engine.getPlayItem();
        SoundScene start = play.scene();
        int startIndex = play.find(start);
        viewHolder.jumpToPage(startIndex);
    }

    private void setupItemClickListener() {
        if (viewHolder == null) {
            return;
        }

        viewHolder.toolbar.setOnItemClickListener(this::handleAction);
    }

    @UiThread
    private void startAutoSleepTimer() {
        // Returns early if the timer is already armed, so repeated calls never stack callbacks.
        if (autoSleepRunnable != null && handler != null) {
            return;
        }

        SettingsStore store = SettingsStore.getInstance(HomeFragment.this.getActivity());
        // Nothing is scheduled when auto sleep is off or the sleep screen is already showing.
        if (!store.isAutoSleepEnabled()) {
           return;
        }

        if (SleepActivity.isActive) {
            return;
        }

        int delay = store.getAutoSleepDelay();
        handler = new Handler(Looper.getMainLooper());
        autoSleepRunnable = this::onAutoSleepTimer;
        // The delay is multiplied by 1000L into milliseconds using long arithmetic. For example, a
        // delay of 30 posts the callback 30000 ms later.
        handler.postDelayed(autoSleepRunnable, 1000L * delay);
    }

    @UiThread
    private void cancelAutoSleepTimer() {
        if (autoSleepRunnable == null || handler == null) {
            return;
        }

        // Clearing both fields marks the timer as disarmed, which resetAutoSleepTimer and
        // startAutoSleepTimer both check.
        handler.removeCallbacks(autoSleepRunnable);
        autoSleepRunnable = null;
        handler = null;
    }

    @UiThread
    private void animateInfoArrow(boolean animated) {
        if (viewHolder == null) {
            return;
        }

        float targetRotation;
        // Expanded maps to 0 degrees and collapsed to 180, which flips the arrow upside down.
        if (viewHolder.infoExpanded) {
            targetRotation = 0f;

        } else {
            targetRotation = 180f;
        }

        float currentRotation = viewHolder.expandArrow.getRotationX();
        if (animated) {
            // Starts from the arrow's present rotation and runs for 200 ms, the same duration as
            // the margin animation in toggleEventList.
            ValueAnimator animator = ValueAnimator.ofFloat(currentRotation, targetRotation);
            animator.setDuration(200);
            animator.addUpdateListener(this::onRotationAnimated);
            animator.start();

        } else {
            viewHolder.expandArrow.setRotationX(targetRotation);
        }
    }

    @UiThread
    private void showNextScene() {
        if (viewHolder == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        ScenePlay play = engine.getPlayItem();
        // Nothing happens when the play item has no next scene, when the pager is mid-scroll, or
        // when the next index is negative.
        if (!play.hasNext()) {
            return;
        }

        if (viewHolder.pageState != ViewPager2.SCROLL_STATE_IDLE) {
            return;
        }

        int nextIndex = play.getNextIndex();
        if (nextIndex < 0) {
            return;
        }

        // A target of index 0 is reached with an instant jump, which setCurrentPage syncs to the
        // engine at once. Any other target scrolls smoothly and is synced when scrolling settles.
        boolean withAnimation = (nextIndex != 0);
        viewHolder.setCurrentPage(nextIndex, withAnimation);
    }

    @UiThread
    private void showPrevScene() {
        if (viewHolder == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        ScenePlay play = engine.getPlayItem();
        if (!play.hasPrev()) {
            return;
        }

        if (viewHolder.pageState != ViewPager2.SCROLL_STATE_IDLE) {
            return;
        }

        int prevIndex = play.getPrevIndex();
        if (prevIndex < 0) {
            return;
        }

        // Mirrors showNextScene, but here the last index, play.size() - 1, is the instant jump.
        // For example, with four scenes a target of 3 jumps while a target of 1 scrolls.
        boolean smoothScroll = prevIndex != (play.size() - 1);
        viewHolder.setCurrentPage(prevIndex, smoothScroll);
    }

    private void unregisterPostReceiver() {
        if (postReceiver != null) {
            LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(postReceiver);
            postReceiver = null;
        }
    }

    private void releaseViewHolder() {
        // Detaches the page callback before dropping the holder, so the old pager stops calling
        // into the fragment.
        if (viewHolder != null) {
            viewHolder.detachPageListener();
            viewHolder = null;
        }
    }

    @UiThread
    private void fadeInSleepView() {
        // Returns at once if the sleep screen is already up. The timer cancelled below is armed
        // again by wakeFromSleep.
        if (SleepActivity.isActive) {
            return;
        }

        // Cancel the auto sleep timer and show the sleep view
        Log.d("HomeFragment", "Fade in sleep view");
        cancelAutoSleepTimer();

        AppUtils.navigateToSleep(HomeFragment.this.getActivity());
   }

    @UiThread
    private void wakeFromSleep() {
        // Only acts while sleep is active: it closes the sleep screen, rearms auto sleep and
        // refreshes the controls.
        if (SleepActivity.isActive) {
            AppUtils.finishSleepActivity();
            startAutoSleepTimer();
            refreshView();
        }
    }

    private int layoutForScreen(Configuration newConfig) {
        // Screens 320 dp tall or less get the compact layout; for example, 320 dp is compact and
        // 321 dp is standard.
        if (newConfig.screenHeightDp <= 320) {
            return LayoutIds.homeFragmentCompact;
        } else {
            return LayoutIds.homeFragment;
        }
    }

    private void updateNewImportsFlag() {
        // Runs in the background task started by checkNewImports; the result is read in that
        // task's completion callback.
        hasNewImports = WhiteNoiseShare.hasNewImportsAvailable(CoreApp.getApp());
    }

    @UiThread
    private void animateMargins(RelativeLayout.LayoutParams params, ValueAnimator va) {
        // Each frame writes the animated value as the top margin and reapplies the params so the
        // layout updates.
        int animatedValue = (int)va.getAnimatedValue();
        params.setMargins(0, animatedValue, 0, 0);
        viewHolder.eventContainer.setLayoutParams(params);
    }

    @UiThread
    private void toggleEventList(RelativeLayout.LayoutParams params, int offset, View v) {
        if (viewHolder == null) {
            return;
        }

        // The state is flipped first so the target margin and the arrow both use the new value.
        // The margin then animates over 200 ms from its current value to the offset when
        // expanding, or to 0 when collapsing.
        viewHolder.infoExpanded = !viewHolder.infoExpanded;
        int targetMargin;
        int currentMargin;
        currentMargin = params.topMargin;
        targetMargin = viewHolder.infoExpanded ? offset : 0;

        ValueAnimator animator = ValueAnimator.ofInt(currentMargin, targetMargin);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> animateMargins(params, animation));
        animator.start();
        animateInfoArrow(true);
    }

    @UiThread
    private void handleAction(String action) {
        // Actions are compared exactly, and unknown strings are ignored.
        if (action.equals("ACTION_CREATE")) {
            TMAnalytics.logEvent("ui_action", "button_press", "add_button");
            AppUtils.showOptionsDialog(HomeFragment.this.getActivity(), false);

        } else if (action.equals("ACTION_MARKET")) {
            TMAnalytics.logEvent("ui_action", "button_press", "market_button");
            AppUtils.openMarketOrDownload(HomeFragment.this.getActivity());

        } else if (action.equals("ACTION_MANAGE")) {
            TMAnalytics.logEvent("ui_action", "button_press", "catalog_button");
            // The current import flag is passed to the sound list and then cleared.
            AppUtils.openSoundList(HomeFragment.this.getActivity(), false, hasNewImports);
            hasNewImports = false;

        } else if (action.equals("ACTION_TIMERS")) {
            TMAnalytics.logEvent("ui_action", "button_press", "timer_button");
            AppUtils.navigateToTimers(HomeFragment.this.getActivity());

        } else if (action.equals("ACTION_SLEEP")) {
            TMAnalytics.logEvent("ui_action", "button_press", "sleep_button");
            fadeInSleepView();
        }
    }

    @Override
    protected void onSchedulerEvent(Event event, int type) {
        super.onSchedulerEvent(event, type);
        // Scheduler events and engine state changes both trigger a full refresh, which also
        // rebuilds the event list.
        refreshView();
    }

    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        refreshView();
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Volume keys are consumed here: they step the volume through AppUtils and update the bar.
        // Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AppUtils.increaseVolume(false);
            updateVolumeBar();
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AppUtils.decreaseVolume(false);
            updateVolumeBar();
            return true;

        } else {
            return super.onKey(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Reset the cached localization of the current scene
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        ScenePlay play = engine.getPlayItem();
        if (play.scene() != null) {
            play.scene().resetLocalization();
        }

        Log.d("HomeFragment", "Configuration changed to: " + newConfig);
        if (viewHolder != null) {
            // Recreate the fragment's layout for the new configuration
            ViewGroup container = (FrameLayout)viewHolder.root;
            if (container != null) {
                // The old holder is released before its views are removed, which detaches its page
                // callback. A new holder with a new carousel adapter then binds the new layout,
                // and setupViews reattaches listeners to the same root.
                releaseViewHolder();
                container.removeAllViews();

                Log.d("HomeFragment", "Recreating view for configuration change.");

                container.addView(LayoutInflater.from(getContext()).inflate(layoutForScreen(newConfig), container, false));
                viewHolder = new LayoutHolder(container);
                setupViews();
                AppUtils.showAdInFragment(this);
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.hideAdBanner(HomeFragment.this.getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is wrapped in a FrameLayout that becomes the fragment's view, so
        // onConfigurationChanged can swap the inner layout without replacing the view.
        View v = inflater.inflate(layoutForScreen(getResources().getConfiguration()), container, false);
        ViewGroup group = new FrameLayout(inflater.getContext());
        group.addView(v);
        viewHolder = new LayoutHolder(group);
        return viewHolder.root;
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered together with the view, and the holder is released so later
        // callbacks see null and return.
        unregisterPostReceiver();
        releaseViewHolder();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer only runs while the fragment is resumed: it is cancelled here and when state
        // is saved, and armed again in onResume.
        cancelAutoSleepTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        startAutoSleepTimer();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        cancelAutoSleepTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.showAdInFragment(this);
        AppUtils.hideAdBanner(HomeFragment.this.getActivity());
        // Each start also refreshes the controls from the engine, picking up changes made while
        // the fragment was stopped.
        refreshView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reset the cached localization of the current scene
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getAppContext());
        final ScenePlay play = engine.getPlayItem();
        if (play.scene() != null) {
            play.scene().resetLocalization();
        }

        final CoreActivity activity = (CoreActivity)getActivity();
        if (activity != null) {
            // Setup the menu provider here
            activity.addMenuProvider(viewHolder.menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        }

        setupViews();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After state restore, the adapter and volume bar are brought back in line with the engine
        // and the device.
        syncPagerAdapter();
        updateVolumeBar();
    }

    @UiThread
    @Override
    protected void refreshView() {
        if (viewHolder == null) {
            return;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        ScenePlay play = engine.getPlayItem();
        boolean isPlaying = engine.isPlaying();
        boolean isGroupPlaying = play.playing();

        int resId;
        // The pause icon shows when either the engine or the play item reports playing.
        if (isPlaying || isGroupPlaying) {
            resId = DrawableIds.icPause;

        } else {
            resId = DrawableIds.icPlay;
        }

        viewHolder.playPauseButton.setImageResource(resId);

        int groupType = play.group().type;
        // For group type 3, each button follows its own direction. For other groups, both buttons
        // are enabled if either direction exists. Disabled buttons are drawn at half opacity.
        if (groupType == 3) {
            boolean hasNext = play.hasNext();
            boolean hasPrev = play.hasPrev();
            viewHolder.nextButton.setEnabled(hasNext);
            viewHolder.nextButton.setAlpha(hasNext ? 1.0f : 0.5f);
            viewHolder.prevButton.setEnabled(hasPrev);
            viewHolder.prevButton.setAlpha(hasPrev ? 1.0f : 0.5f);

        } else {
            boolean hasNext = play.hasNext() || play.hasPrev();
            viewHolder.nextButton.setEnabled(hasNext);
            viewHolder.nextButton.setAlpha(hasNext ? 1.0f : 0.5f);
            viewHolder.prevButton.setEnabled(hasNext);
            viewHolder.prevButton.setAlpha(hasNext ? 1.0f : 0.5f);
        }

        String message;
        // When the engine is not initialised, the not-ready message is used and the title is left
        // untouched. Otherwise the title and empty message are chosen by group type 3 first, then
        // by the mixes and favorites uids, then a default.
        if (!engine.isInitialized()) {
            message = String.format("%1$s\n\n%2$s", getString(PanelIds.notReadyTitle), getString(PanelIds.notReadyMessage));
        } else {
            if (play.group().type == 3) {
                setActionBarTitle(getString(PanelIds.specialGroupTitle));
                message = String.format("%1$s\n\n%2$s", getString(PanelIds.specialGroupEmptyTitle), getString(PanelIds.specialGroupEmptyMessage));
            } else {
                if (play.group().uid.equals("mixes")) {
                    setActionBarTitle(getString(PanelIds.mixesTitle));
                    message = String.format("%1$s\n\n%2$s", getString(PanelIds.mixesEmptyTitle), getString(PanelIds.mixesEmptyMessage));
                } else if (play.group().uid.equals("favorites")) {
                    setActionBarTitle(getString(PanelIds.favoritesTitle));
                    message = String.format("%1$s\n\n%2$s", getString(PanelIds.favoritesEmptyTitle), getString(PanelIds.favoritesEmptyMessage));
                } else {
                    setActionBarTitle(getString(PanelIds.defaultTitle));
                    message = String.format("%1$s\n\n%2$s", getString(PanelIds.defaultEmptyTitle), getString(PanelIds.defaultEmptyMessage));
                }
            }
        }

        // Set the message text
        viewHolder.emptyText.setText(message);

        String header;
        // The message is always set but only shown when the play item is empty; in that case the
        // indicators, name and pager are hidden.
        if (play.size() == 0) {
            viewHolder.emptyText.setVisibility(View.VISIBLE);
            viewHolder.indicatorContainer.setVisibility(View.INVISIBLE);
            viewHolder.nameText.setVisibility(View.GONE);
            viewHolder.pager.setVisibility(View.GONE);

        } else {
            WNSoundsData data = play.scene();
            // A null scene shows an empty name.
            header = (data != null) ? data.localizedName() : "";
            viewHolder.nameText.setText(header);
            viewHolder.indicatorContainer.setVisibility(View.VISIBLE);
            viewHolder.nameText.setVisibility(View.VISIBLE);
            viewHolder.pager.setVisibility(View.VISIBLE);
            viewHolder.emptyText.setVisibility(View.GONE);
        }

        // Uses the same badge rule as PostReceiver, so the badge is correct even if a broadcast
        // arrived while no view existed.
        if (AppUtils.isNboUser()) {
            viewHolder.toolbar.setSecondBadgeVisible(false);

        } else {
            MarketEngine marketEngine = MarketEngine.sharedInstance(CoreApp.getApp());
            boolean hasNewPost = false;
            if (marketEngine.hasNewPost() && !marketEngine.havePostSound()) {
                hasNewPost = true;
            }

            viewHolder.toolbar.setSecondBadgeVisible(hasNewPost);
        }

        resId = engine.isFavorite(play.scene()) ? DrawableIds.icFavoriteOn : DrawableIds.icFavoriteOff;
        viewHolder.favoriteButton.setImageResource(resId);

        // These run on every refresh: the background import badge check, pager sync, tints, the
        // event list and invalidateMenu.
        checkNewImports();
        syncPagerAdapter();
        updateTintColors();
        updateEventList();
        invalidateMenu();
    }
}
