/*
 * Hosts the noise, beat and tone generator tabs on one screen over the WhiteNoiseGenerator from
 * getInstance. Selecting a tab builds a new fragment for it, hands the fragment to setGenerator,
 * stores the tab under genSelectedTab and stops any running playback; onCreate reopens the stored
 * tab. While the activity lives it listens to the generator, keeps scene playback off and forces
 * disable_remote_controls on, then restores the saved setting in onDestroy. Back and Up also stop
 * playback before finishing, and the save menu item asks the current fragment to prepare a
 * session.
 */
package com.zenvira.whitenoise.generator;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.ResourceIds;

import app.generator.GeneratorState;
import app.generator.SharedAppSettings;

public class GeneratorInAppActivity extends GeneratorCoreActivity implements TabLayout.OnTabSelectedListener {
    /**
     * The fragment most recently chosen by selectTab. It stays null until a known tag is selected,
     * and saveGenerator skips it while it is null.
     */
    private GeneratorCoreFragment currentFragment;

    private SharedAppSettings preferences;

    /**
     * The value of disable_remote_controls read in onCreate and written back in onDestroy.
     */
    private boolean savedRemoteControlState = false;

    /**
     * Shared by Back and Up, so leaving the activity always stops playback first.
     */
    private void exitActivity() {
        stopServiceIfRunning();
        finish();
    }

    /**
     * Only the menu calls this, with isQuickSave false.
     */
    private void saveGenerator(boolean isQuickSave) {
        if (currentFragment != null) {
            WhiteNoiseGenerator gen = WhiteNoiseGenerator.getInstance(this);
            currentFragment.prepareSession(gen, isQuickSave, true);
        }

        refreshView();
    }

    /**
     * Each call builds a new fragment, even for the tab already shown. An unknown tag is logged
     * and leaves currentFragment and the generator unchanged. selectTabAt keeps the TabLayout in
     * step without re-entering onTabSelected.
     */
    private void selectTab(String tag) {
        if (tag == null) {
            return;
        }

        BeatGeneratorFragment control_beat = null;
        ToneFragment control_tone = null;
        NoiseFragment control_noise = null;

        GeneratorCoreFragment frag = null;
        if (tag.equalsIgnoreCase("NoiseTab")) {
            control_noise = NoiseFragment.newInstance(true, false);
            selectTabAt(0);
            frag = control_noise;
        } else if (tag.equalsIgnoreCase("BeatTab")) {
            control_beat = BeatGeneratorFragment.newInstance(true, true);
            selectTabAt(1);
            frag = control_beat;
        } else if (tag.equalsIgnoreCase("ToneTab")) {
            control_tone = ToneFragment.newInstance(true, true);
            selectTabAt(2);
            frag = control_tone;
        } else {
            Log.e("GeneratorInAppActivity", "Unknown tab selected: " + tag);
        }

        if(frag != null) {
            this.currentFragment = frag;
            this.setGenerator(frag);
        }
    }

    private void setupTabs() {
        // The order of insertion defines the tab indices. The tags are the strings selectTab and
        // onTabSelected compare against.
        TabLayout tabGroup = findViewById(ResourceIds.id.tabGroup);
        if (tabGroup != null) {
            tabGroup.addTab(tabGroup.newTab()
                    .setText(ResourceIds.string.generator_title_noise)
                    .setTag("NoiseTab"));
            tabGroup.addTab(tabGroup.newTab()
                    .setText(ResourceIds.string.generator_title_beat)
                    .setTag("BeatTab"));
            tabGroup.addTab(tabGroup.newTab()
                    .setText(ResourceIds.string.generator_title_tone)
                    .setTag("ToneTab"));
            // The listener is added after the tabs, so TabLayout's automatic selection of the
            // first tab added does not reach onTabSelected.
            tabGroup.addOnTabSelectedListener(this);
        }
    }


    /**
     * Stops playback only if it is playing, then refreshes the view either way.
     */
    private void stopServiceIfRunning() {
        WhiteNoiseGenerator nwg = WhiteNoiseGenerator.getInstance(this);

        // Stop playback
        if (nwg.isPlaying()) {
            nwg.togglePlayback(true);
        }

        refreshView();
    }

    private void selectTabAt(int idx) {
        TabLayout tabGroup = findViewById(ResourceIds.id.tabGroup);
        if (tabGroup == null) {
            return;
        }

        // Removing the listener around select stops onTabSelected from calling selectTab again,
        // which would build a second fragment and stop playback. When onTabSelected calls
        // selectTab, the tab is already selected, so nothing happens here.
        if (tabGroup.getSelectedTabPosition() != idx) {
            TabLayout.Tab tab = tabGroup.getTabAt(idx);
            if (tab != null) {
                tabGroup.removeOnTabSelectedListener(this);
                tab.select();
                tabGroup.addOnTabSelectedListener(this);
            }
        }
    }

    @Override
    public void onFinished(WhiteNoiseGenerator sender, GeneratorState state) {
        super.onFinished(sender, state);

        // Closes only when the finished state has a zero result, a scene, and is not a preview.
        if (state.getResult() == 0 && state.getScene() != null && !state.isPreview()) {
            finish();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onStarted(WhiteNoiseGenerator sender, GeneratorState state) {
        super.onStarted(sender, state);

        // Refreshes so the view reflects that playback has started.
        refreshView();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onAppEnteredBackground() {
        super.onAppEnteredBackground();

        WhiteNoiseGenerator nwg = WhiteNoiseGenerator.getInstance(this);
        if (nwg.isPlaying()) {
            // Passes false here, while stopServiceIfRunning passes true.
            nwg.togglePlayback(false);
        }
    }

    @Override
    public void onBackPressed() {
        this.exitActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate runs with these
        // views already inflated.
        setContentView(ResourceIds.layout.generator_inapp_activity);

        super.onCreate(savedInstanceState);

        preferences = SharedAppSettings.getInstance(this);

        // Setup page events
        setupTabs();

        // If no saved tab state, default to first tab
        String tabItem = preferences.getStringForKey("genSelectedTab", "NoiseTab");
        // The tabs must exist before this, because selectTab moves the selection by index. The
        // default NoiseTab is index 0, which TabLayout already selects.
        this.selectTab(tabItem);

        // Setup toolbar
        Toolbar toolbar = findViewById(ResourceIds.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(ResourceIds.string.generator_title);
        }
        this.showInAppMediaBar();

        TextView timerLabel = findViewById(ResourceIds.id.timerLabel);
        if (timerLabel != null) {
            timerLabel.setVisibility(TextView.GONE);
        }

        // Turn off scene playback
        WhiteNoiseGenerator nwg = WhiteNoiseGenerator.getInstance(this);
        nwg.setScenePlayback(false);
        // Pairs with removeListener in onDestroy.
        nwg.addListener(this);

        // Disable remote controls while open; the previous setting is restored in onDestroy
        AppSettings settings = AppSettings.sharedInstance(this);
        savedRemoteControlState = settings.getBooleanForKey("disable_remote_controls", false);
        settings.setBooleanForKey("disable_remote_controls", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(ResourceIds.menu.menu_generator, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        WhiteNoiseGenerator nwg = WhiteNoiseGenerator.getInstance(this);
        nwg.removeListener(this);

        AppSettings settings = AppSettings.sharedInstance(this);
        settings.setBooleanForKey("disable_remote_controls", savedRemoteControlState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up and save are handled here, and any other item goes to the base class.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.exitActivity();
            return true;
        } else if (id == ResourceIds.id.Menu_Save) {
            saveGenerator(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume, locking the screen to portrait in either direction as the sensor
        // reports.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Object tag = tab.getTag();
        if (tag == null) {
            return;
        }

        String tabName = (String) tag;
        // The preference is written after selectTab, so the next onCreate reopens this tab.
        if (tabName.equalsIgnoreCase("NoiseTab")) {
            selectTab("NoiseTab");
            this.preferences.setStringForKey("genSelectedTab", "NoiseTab");
        } else if (tabName.equalsIgnoreCase("BeatTab")) {
            selectTab("BeatTab");
            this.preferences.setStringForKey("genSelectedTab", "BeatTab");
        } else if (tabName.equalsIgnoreCase("ToneTab")) {
            selectTab("ToneTab");
            this.preferences.setStringForKey("genSelectedTab", "ToneTab");
        } else {
            Log.e("GeneratorInAppActivity", "Unknown tab selected: " + tag);
        }

        // Runs for every selected tab, including one with an unknown tag.
        stopServiceIfRunning();
    }

}
