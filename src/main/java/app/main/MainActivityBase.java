/*
 * Provides the main screen behavior that subclasses inherit. It inflates the layout, connects the
 * drawer and toolbar to the navigation controller, and forwards lifecycle events to the ad
 * controller. On launch and on each return to the foreground, checkStartupDialogs runs a
 * prioritized chain of one-time prompts: help, debug or import intents, notifications, reminders,
 * stat rating, news and upload notices. The startupHandled flag makes later steps stand down once
 * one acts, and activeDialog stops reminder dialogs from stacking. On Google builds that are not
 * the free version, a progress dialog and a timeout Timer track a purchase restore started from
 * onActivityResult until refreshPurchaseStatus sees updated purchases.
 */
package app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.navigation.DrawerItem;
import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.PanelIds;
import settings.SettingsStore;
import app.utils.AppUtils;

import com.zenvira.library.AppRater;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.NotificationUtils;
import com.zenvira.library.utils.StorageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.home.WhiteNoiseFragment;
import com.zenvira.whitenoise.app.navigation.NavigationActivity;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.common.MarketDataHelper;
import com.zenvira.whitenoise.common.MarketDataReader;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.MarketEngine;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.stats.StatsEngine;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract; setupDrawer, applyWindowStyle, setTintColor, isAppDisabled, checkIntentForImport and
 * the top-level and nested destination hooks come from NavigationActivity or its ancestors, and
 * this class supplies drawer item handling, startup prompts and key routing on top of them.
 */
public abstract class MainActivityBase extends NavigationActivity {

    /**
     * True once some startup step has shown UI or consumed the intent; every later step in
     * checkStartupDialogs checks it and stays silent while it is set. onAppEnteredBackground
     * resets it so the chain runs again on the next foreground.
     */
    private boolean startupHandled;
    /**
     * The reminder dialog currently on screen, or null. The three reminder methods set it and
     * their dismiss listeners clear it; while it is non-null those methods show nothing new and
     * report their step as handled.
     */
    private Dialog activeDialog = null;
    /**
     * Non-null means a restore is in progress, which refreshPurchaseStatus requires before it
     * reports completion.
     */
    private ProgressDialog progressDialog;
    /**
     * Fires the restore timeout alert; replaced on each schedule and cancelled whenever the
     * progress dialog is dismissed.
     */
    private Timer purchaseTimer;

    /**
     * Assigned in onCreate, so every method reading it relies on onCreate having run. Some methods
     * declare a local named settings that hides this field within their scope.
     */
    private SettingsStore settings;

    /**
     * Consumes a deep link whose data parses to method "debug" and command "rate": it marks the
     * rater ready, records an event and clears the intent data. Returns true only in that case; a
     * null intent, null data or any other method or command gives false.
     */
    protected boolean handleDebugIntent(Intent intent)
    {
        if ( intent == null ) return false;
        Uri data = intent.getData();
        if ( data == null ) return false;

        // Entries 0 and 1 are read as method and command, so the parsed result needs at least two
        // entries.
        String[] args = Utils.parseCommand(data);
        String method = args[0];
        String cmd = args[1];

        if(method.equalsIgnoreCase("debug"))
        {
            if(cmd.equalsIgnoreCase("rate"))
            {
                AppRater rater = AppRater.sharedInstance(this);
                rater.setReadyToRate();
                rater.recordEvent(this,true);
                // With the data cleared, a later call with the same intent stops at the null-data
                // check and returns false.
                intent.setData(null);
                return true;
            }
        }

        return false;
    }

    /**
     * Dismiss listener for the timer reminder; clearing activeDialog lets the next reminder be
     * shown on a later pass.
     */
    private void onTimerReminderDismissed(DialogInterface dialogInterface)
    {
        activeDialog = null;
    }

    /**
     * Positive just closes the dialog, negative opens the app's system settings, and neutral
     * stores the ignore flag that makes later restriction checks clear the reminder instead of
     * showing it.
     */
    private void onRestrictionButtonClicked(DialogInterface dialog, int which) {
        switch(which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                // Continue, do nothing
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Open settings
                Utils.showAppSystemSettings(this);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                settings.setBooleanForKey("background_restriction_ignore", true);
                break;

        }
    }

    private void onRestrictionDismissed(DialogInterface dialogInterface) {
        activeDialog = null;
    }

    private void onEventResetDismissed(DialogInterface dialogInterface) {
        activeDialog = null;
    }

    /**
     * Steps run in priority order and each one is guarded by startupHandled, so once a step shows
     * something or consumes the intent the rest stand down. The notification handler and the
     * market update request are exceptions. The first runs even when startup is already handled.
     * The second starts an update without setting the flag.
     */
    private void checkStartupDialogs() {

        // When the app is disabled nothing is shown and the rater records no event for this pass.
        if (isAppDisabled()) return;

        Intent intent = getIntent();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        if(!startupHandled) {
            startupHandled = showHelpIfNeeded();
        }
        if(!startupHandled) {
            startupHandled = handleDebugIntent(intent);
        }
        if(!startupHandled) {
            startupHandled = checkIntentForImport(intent);
        }

        // Handle any notifications
        if(NotificationUtils.handleLinkNotification(this, intent)) {
            // Called whatever the flag already holds; its result can only set startupHandled,
            // never clear it.
            startupHandled = true;
        }

        // The extra is removed before acting, so the details sheet opens once for this intent even
        // though the chain runs again on every foreground.
        if(!startupHandled && intent.hasExtra("show_details")) {
            boolean showDetails = intent.getBooleanExtra("show_details",false);
            intent.removeExtra("show_details");
            if(showDetails) {
                AppUtils.showSoundDetails(this, engine.getPlayItem().scene());
                startupHandled = true;
            }
        }

        if(!startupHandled) {
            startupHandled = showBackgroundRestrictionReminder();
        }

        if(!startupHandled) {
            startupHandled = showBackgroundTimerReminder();
        }

        if(!startupHandled) {
            startupHandled = showEventResetDialog();
        }

        if(!startupHandled) {
            // Inside this block settings is a local backed by the default preference store, not
            // the field. The pending stat id is removed whether or not a dialog appears, so the
            // rating is asked about at most once per stored id.
            PreferenceStore settings = PreferenceStore.defaultStore(this);
            if(settings.contains("ask_stat_rating")) {
                String statId = settings.getString("ask_stat_rating", "");
                WNStatsData stat = WhiteNoiseDB.sharedInstance().getEventsByKey(statId);
                // Only an unrated stat (rating 0) gets the dialog, and the flag takes the dialog
                // helper's own return value.
                if(stat.rating == 0) {
                    startupHandled = StatsEngine.showStatRatingDialog(this, stat);
                }
                settings.remove("ask_stat_rating");
            }
        }

        // Check for news
        if(!startupHandled)
        {
            startupHandled = showNewsIfAvailable();
        }

        if(!startupHandled)
        {
            // Here settings is the field again. The update is requested without touching
            // startupHandled, so the upload notice below can still appear in the same pass.
            if(settings.shouldQueryMarketEngine())
            {
                Log.d("WhiteNoiseActivity", "Checking if Market engine needs to update, MarketEngine is enabled.");
                MarketEngine marketEngine = MarketEngine.sharedInstance(this);
                if(marketEngine.shouldRequestUpdate())
                {
                    marketEngine.requestUpdate();
                }
            } else {
                Log.d("WhiteNoiseActivity", "Ignoring MarketEngine update, MarketEngine is disabled or user is from PlayPass.");
            }
        }

        if(!startupHandled)
        {
            // The upload notice requires both market upload enabled in the engine and the market
            // app present on the device.
            boolean isMarketUploadEnabled = engine.isMarketUploadEnabled();
            boolean isMarketAppInstalled = Utils.isMarketInstalled(this);
            if(isMarketUploadEnabled && isMarketAppInstalled)
            {
                boolean mixUploadShown = settings.getBooleanForKey("upload_mix_shown",false);
                boolean soundUploadShown = settings.getBooleanForKey("upload_sound_shown",false);

                MarketDataHelper data = MarketDataReader.getLoginData();
                boolean isUploadSoundEnabled = data.isUploadSoundEnabled();
                boolean isUploadMixEnabled = data.isUploadMixEnabled();

                // res stays 0 when no notice applies. Example: sound and mix uploads both enabled
                // and neither shown picks the combined message and marks both shown. If the sound
                // notice was shown earlier but mix was not, the third branch picks the mix
                // message. Flags are stored before showing, so a notice is not repeated on later
                // passes.
                int res = 0;
                if(isUploadSoundEnabled && isUploadMixEnabled && !mixUploadShown && !soundUploadShown) {
                    settings.setBooleanForKey("upload_mix_shown",true);
                    settings.setBooleanForKey("upload_sound_shown",true);
                    res = PanelIds.upload_sound_mix_message;
                } else if(isUploadSoundEnabled && !soundUploadShown) {
                    settings.setBooleanForKey("upload_sound_shown",true);
                    res = PanelIds.upload_sound_message;
                } else if (isUploadMixEnabled && !mixUploadShown) {
                    settings.setBooleanForKey("upload_mix_shown",true);
                    res = PanelIds.upload_mix_message;
                }

                // This dialog is not stored in activeDialog, so it does not hold back reminder
                // dialogs on later passes.
                if(res != 0) {
                    startupHandled = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(PanelIds.upload_title);
                    builder.setMessage(res);
                    builder.setPositiveButton(PanelIds.ok,null);
                    android.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }

            }
        }

        // Passes true only when no step marked startup as handled during this pass.
        AppRater.sharedInstance(this).recordEvent(this,!startupHandled);

    }

    /**
     * Uses the playing scene's tint color, or white when there is no scene; any exception is
     * logged and the tint is left as it was, so refreshView never fails here.
     */
    private void updateTintColor() {
        try {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            SoundScene scene = engine.getPlayItem().scene();
            if(scene != null) {
                int color = SoundInfoUtils.getTintColorForScene(this, scene);
                setTintColor(color);
            } else {
                setTintColor(Color.WHITE);
            }
        }
        catch(Exception e)
        {
            Log.e("WhiteNoiseActivity", "Error setting tint color: " + e.getMessage());
        }
    }

    /**
     * Copies the stored app-rater setting into the shared AppRater; called from onCreate after
     * settings is assigned.
     */
    private void updateAppRaterEnabled() {
        AppRater.sharedInstance(this).setEnabled(settings.isAppRaterEnabled());
    }

    /**
     * Home is the only top-level destination, so the drawer opens there and other destinations
     * show an Up arrow. The fallback listener always returns true, treating an Up the graph cannot
     * handle as done. If the drawer, toolbar or controller is missing, navigation is not wired and
     * only an error is logged.
     */
    private void setupNavigation() {
        // Create AppBarConfiguration to manage the Up button
        DrawerLayout drawer = findViewById(BlockIds.drawer_layout);
        Toolbar toolbar = findViewById(BlockIds.toolbar);
        NavController controller = NavHelper.findNavController(this, BlockIds.nav_host_fragment);

        if(drawer != null && toolbar != null && controller != null) {
            final int[] TOP_LEVEL_DESTINATIONS = {
                    BlockIds.home_destination
            };

            AppBarConfiguration topLevel = new AppBarConfiguration.Builder(TOP_LEVEL_DESTINATIONS).setOpenableLayout(drawer).setFallbackOnNavigateUpListener(MainActivityBase::isEnabledByDefault).build();
            // Each destination change is routed to the top-level or nested hook by
            // onNavDestinationChanged.
            controller.addOnDestinationChangedListener(this::onNavDestinationChanged);
            NavigationUI.setupWithNavController(toolbar, controller, topLevel);
        } else {
            Log.e("WhiteNoiseActivity", "Failed to setup navigation controller. Drawer, Toolbar, or Navigation Graph is not setup correctly.");
        }
    }

    /**
     * The reminder flag is set by onAppEnteredBackground when audio was playing, and cleared here
     * after the dialog is shown or when the user chose not to see it again. If another reminder is
     * open it returns true without clearing the flag, so the reminder is tried again on a later
     * pass.
     */
    private boolean showBackgroundTimerReminder() {
        boolean showTimerReminder = settings.getBooleanForKey("background_timer_reminder",false);
        if(showTimerReminder) {

            boolean ignoreTimerReminder = settings.getBooleanForKey("background_timer_ignore",false);
            if(ignoreTimerReminder) {
                Log.d("WhiteNoiseActivity", "User wants to ignore background timer warnings.");
                settings.setBooleanForKey("background_timer_reminder",false);
                return false;
            }

            if(activeDialog != null) {
                Log.d("WhiteNoiseActivity", "Ignoring background audio dialog: already displaying alert dialog.");
                return true;
            }

            DialogInterface.OnClickListener listener = this::onTimerDialogButtonClicked;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(PanelIds.background_timer_title);
            builder.setMessage(PanelIds.background_timer_message);
            builder.setPositiveButton(PanelIds.reminder_confirm,listener);
            builder.setNeutralButton(PanelIds.dont_show_again, listener);
            // Not cancelable, so the dialog closes only through a button, and each button
            // dismisses it and triggers the dismiss listener.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            activeDialog = dialog;
            activeDialog.setOnDismissListener(this::onTimerReminderDismissed);
            activeDialog.show();

            settings.setBooleanForKey("background_timer_reminder",false);
            return true;
        }
        return false;
    }

    /**
     * Follows the timer reminder's pattern, but only while the system reports the app as
     * background restricted. When not restricted the flag stays set and is checked again on the
     * next pass.
     */
    private boolean showBackgroundRestrictionReminder() {

        boolean showCastReminder = settings.getBooleanForKey("background_restriction_reminder",false);
        if(Utils.isBackgroundRestricted(this) && showCastReminder) {

            boolean ignoreReminder = settings.getBooleanForKey("background_restriction_ignore",false);
            if(ignoreReminder) {
                Log.i("WhiteNoiseActivity", "User wants to ignore background restriction warning.");
                settings.setBooleanForKey("background_restriction_reminder", false);
                return false;
            }

            if(activeDialog != null) {
                Log.d("WhiteNoiseActivity", "Ignoring background restriction dialog: already displaying alert dialog.");
                return true;
            }

            DialogInterface.OnClickListener listener = this::onRestrictionButtonClicked;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(PanelIds.background_restriction_title);
            builder.setMessage(PanelIds.background_restriction_message);
            builder.setPositiveButton(PanelIds.reminder_confirm,listener);
            // onRestrictionButtonClicked maps each of the three buttons to its action.
            builder.setNegativeButton(PanelIds.open_settings,listener);
            builder.setNeutralButton(PanelIds.dont_show_again,listener);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            activeDialog = dialog;
            activeDialog.setOnDismissListener(this::onRestrictionDismissed);
            activeDialog.show();

            settings.setBooleanForKey("background_restriction_reminder",false);

            return true;
        }

        return false;
    }

    /**
     * Reads event_reset through a local settings that hides the field. Returns the flag itself:
     * false when there is nothing to show, true when the dialog is shown or when another reminder
     * blocks it; in the blocked case the flag is kept for a later pass.
     */
    private boolean showEventResetDialog() {
        AppSettings settings = SettingsStore.getInstance(this);
        boolean doReset = settings.getBooleanForKey("event_reset",false);
        if(doReset) {
            if(activeDialog != null) {
                Log.d("WhiteNoiseActivity", "Ignoring event reset dialog: already displaying alert dialog.");
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(PanelIds.event_reset_title));
            builder.setMessage(getString(PanelIds.event_reset_message));
            builder.setPositiveButton(PanelIds.ok,null);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            activeDialog = dialog;
            activeDialog.setOnDismissListener(this::onEventResetDismissed);
            activeDialog.show();

            settings.setBooleanForKey("event_reset",false);
        }

        return doReset;
    }

    /**
     * By operator precedence the condition is a major upgrade, or a new install, or a plain
     * upgrade where help was neither shown nor disabled. So a major upgrade or new install opens
     * help even when help_disabled is set. help_displayed is stored before navigating.
     */
    private boolean showHelpIfNeeded() {
        WhiteNoiseEngine engine =  WhiteNoiseEngine.sharedInstance(this);
        boolean helpDisplayed = settings.getBooleanForKey("help_displayed",false);
        boolean helpDisabled = settings.getBooleanForKey("help_disabled",false);
        if((engine.isUpgradedMajor() || engine.isUpgraded() && !helpDisplayed && !helpDisabled) || engine.isNewInstall()) {
            settings.setBooleanForKey("help_displayed", true);
            AppUtils.navigateToHelp(this);
            return true;
        }
        return false;
    }

    /**
     * Shows a remote-config news card once per news_id, using the id itself as a boolean settings
     * key. News is skipped when news_ignore is a URI the device can open, when news_require is not
     * installed, or while the image is missing locally. In that last case the download is started,
     * and a later pass shows the card once the photo is present.
     */
    private boolean showNewsIfAvailable() {

        RemoteConfigHelper remoteConfig = RemoteConfigHelper.sharedInstance(this);
        final String newsId = remoteConfig.stringForKey("news_id",null);
        final String newsMessage = remoteConfig.stringForKey("news_msg",null);
        final String newsAction = remoteConfig.stringForKey("news_action",null);
        final String newsUrl = remoteConfig.stringForKey("news_url",null);
        final String newsImage = remoteConfig.stringForKey("news_image",null);
        final String newsIgnore = remoteConfig.stringForKey("news_ignore",null);
        final String newsRequire = remoteConfig.stringForKey("news_require",null);

        if(settings.getBooleanForKey(newsId, false)) {
            Log.d("WhiteNoiseActivity", "User has already seen news with id " + newsId);
            return false;
        }

        if(newsIgnore != null && newsIgnore.length() > 0 && Utils.canOpenUri(this, newsIgnore)) {
            Log.d("WhiteNoiseActivity", "News item " + newsId + " will be ignored as app is already installed (" + newsIgnore + ")");
            return false;
        }

        if(newsRequire != null && newsRequire.length() > 0 && !Utils.isInstalled(this, newsRequire)) {
            Log.w("WhiteNoiseActivity", "News item " + newsId + " will be ignored as app is not installed (" + newsRequire + ").");
            return false;
        }

        MarketEngine.MarketPost post = new MarketEngine.MarketPost();
        post.description = newsMessage;
        post.link = newsUrl;
        post.title = getString(PanelIds.news_title);
        post.imageLink = newsImage;
        post.isNews = true;

        MarketEngine marketEngine = MarketEngine.sharedInstance(this);

        final boolean havePhoto = marketEngine.havePhoto(newsImage);
        if(!havePhoto)
        {
            marketEngine.fetchPhotoIfNeeded(newsImage);
            Log.d("WhiteNoiseActivity", "Not showing news, photo is being fetched from: " + newsImage);
            return false;
        }

        post.localImagePath = marketEngine.getLocalPhotoPath(newsImage);
        if(post.localImagePath == null) {
            Log.d("WhiteNoiseActivity", "Not showing news, unknown error with news photo from: " + newsImage);
            return false;
        }

        // Stays empty for a missing or unknown action; "url" and "store" select their labels,
        // compared without regard to case.
        String btnText = "";
        if(newsAction != null) {
            if(newsAction.equalsIgnoreCase("url")) {
                btnText = getString(PanelIds.news_action_url);
            } else if (newsAction.equalsIgnoreCase("store")) {
                btnText = getString(PanelIds.news_action_store);
            }
        }

        AppUtils.showMarketPostCard(this, post, btnText);
        // Marked seen only after the card is shown, so every earlier return leaves the news
        // eligible for the next pass.
        settings.setBooleanForKey(newsId, true);

        return true;
    }

    /* Google only */
    private void startPurchaseRestoreProgress() {
        // Does nothing unless on a Google build that is not the free version. Dismissing first
        // also cancels any pending timer, so no two spinners or timeouts overlap; the new spinner
        // cannot be cancelled by the user and times out after 20 seconds.
        if (!Utils.isGoogle() || Utils.isFreeVersion(this)) {
            return;
        }

        dismissProgressDialog();

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(PanelIds.restoring_purchases));
        progressDialog.setCancelable(false);
        progressDialog.show();

        scheduleProgressTimeout(20);
    }
    /* Google only */

    private boolean redirectToSleepIfAlarm() {
        // While an alarm plays, opens SleepActivity unless it is already the top activity, and
        // marks startup handled so no startup prompt appears over the alarm. The flags bring an
        // existing SleepActivity in its task to the front rather than stacking another.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isAlarmPlaying()) {
            Application application = getApplication();
            // Without a CoreApp application the top-activity lookup is skipped and no redirect
            // happens.
            if (application != null && application instanceof CoreApp) {
                Activity activity = AppContext.getTopActivity();
                if (activity == null || !(activity instanceof SleepActivity)) {
                    startupHandled = true;
                    Intent i = new Intent();
                    i.setClass(this, SleepActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    return true;
                }
            }
        }
        return false;
    }

    private void scheduleProgressTimeout(int delayInSeconds) {
        if (!Utils.isGoogle() || Utils.isFreeVersion(this)) {
            return;
        }

        // Non-positive delays fall back to 20 seconds: 0 becomes 20, scheduled as 20 * 1000 =
        // 20000 ms. The earlier timer is cancelled first, so only the newest timeout can fire.
        if(delayInSeconds <= 0) delayInSeconds = 20;
        cancelPurchaseTimer();
        this.purchaseTimer = new Timer();
        this.purchaseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the dialog work is posted to the UI
                // thread; the timeout closes the spinner and then shows the timeout alert.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.this);
                        builder.setTitle(getString(PanelIds.restore_timeout_title));
                        builder.setMessage(getString(PanelIds.restore_timeout_message));
                        builder.setPositiveButton(PanelIds.ok,null);
                        android.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        },delayInSeconds * 1000);
    }

    /**
     * Returns true after starting the launcher activity when the engine is not initialized;
     * returns false when it is initialized or when no launcher intent exists, letting onStart go
     * on to the alarm check.
     */
    private boolean launchSplashIfNotInitialized() {
        // Check if we're not initialized
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if(!engine.isInitialized()) {
            Intent launcherIntent = Utils.getLauncherIntent(this);
            if(launcherIntent != null) {
                Log.w("WhiteNoiseActivity","Engine is not initialized while showing MainActivity! Launching SplashActivity...");
                startActivity(launcherIntent);
                return true;
            }
        }
        return false;
    }

    /* Google only */
    private void cancelPurchaseTimer() {
        // Same build gate as the other purchase methods; on other builds the timer field is left
        // untouched.
        if(!Utils.isGoogle() || Utils.isFreeVersion(this)) {
            return;
        }

        if (purchaseTimer != null) {
            purchaseTimer.cancel();
            purchaseTimer = null;
        }
    }
    /* Google only */

    private void dismissProgressDialog() {
        if(!Utils.isGoogle() || Utils.isFreeVersion(this)) {
            return;
        }

        // The timer is cancelled first so the timeout alert cannot appear after a finished restore
        // closed the spinner. An exception from dismiss is swallowed, and progressDialog then
        // remains non-null.
        cancelPurchaseTimer();
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /* Accessors */
    private List getVisibleFragments() {
        // Navigation destinations live in the nav host's child fragment manager, so those
        // fragments are returned; without a nav host the activity's own fragments are used.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(BlockIds.nav_host_fragment);
        if (fragment != null) {
            fragmentManager = fragment.getChildFragmentManager();
            return fragmentManager.getFragments();
        }
        return fragmentManager.getFragments();
    }
    /* Accessors */

    @Override
    protected void onAdStart() {
        // Ad controller calls follow the super call in start, stop, pause and resume, but precede
        // it in onDestroy.
        super.onAdStart();

        // start ad controller
        AppContext.getAdController().start();
    }

    @Override
    protected void onAdStop() {
        super.onAdStop();

        // stop ad controller
        AppContext.getAdController().stop();
    }

    /**
     * Dispatches on the item key, ignoring case except for STATS, which must match exactly. The
     * first four keys change the engine's group and keep playing only if audio was already
     * playing; the rest open screens, dialogs or URLs. Each matched key logs one analytics event,
     * and unknown keys do nothing.
     */
    @Override
    public void onNavigationItemChosen(DrawerItem item) {

        if(item == null) return;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        boolean shouldStartPlaying = engine.isPlaying();

        if(item.key.equalsIgnoreCase("SOUNDS")) {
            engine.changeGroupId("sounds", null, shouldStartPlaying, null);
            TMAnalytics.logEvent("ui_action", "category_button_press",
                    "category_sound_button");

        } else if(item.key.equalsIgnoreCase("MIXES")) {
            engine.changeGroupId("mixes", null, shouldStartPlaying, null);
            TMAnalytics.logEvent("ui_action", "category_button_press",
                    "category_mix_button");

        } else if(item.key.equalsIgnoreCase("FAVORITES")) {
            engine.changeGroupId("favorites", null, shouldStartPlaying, null);
            TMAnalytics.logEvent("ui_action", "category_button_press",
                    "category_favorite_button");

        } else if(item.key.equalsIgnoreCase("PLAYLIST")) {
            engine.changeGroupId("playlist", null, shouldStartPlaying, null);
            TMAnalytics.logEvent("ui_action", "category_button_press",
                    "category_playlist_button");

        } else if(item.key.equalsIgnoreCase("CREATE")) {
            AppUtils.showOptionsDialog(this,false);
            TMAnalytics.logEvent("ui_action", "button_press",
                    "add_button");

        } else if(item.key.equalsIgnoreCase("DOWNLOAD")) {
            AppUtils.openMarketOrDownload(this);
            TMAnalytics.logEvent("ui_action", "button_press",
                    "market_button");

        } else if(item.key.equalsIgnoreCase("CATALOG")) {
            AppUtils.navigateToSoundList(this);
            TMAnalytics.logEvent("ui_action", "button_press",
                    "catalog_button");

        } else if(item.key.equalsIgnoreCase("TIMERS")) {
            AppUtils.navigateToTimers(this);
            TMAnalytics.logEvent("ui_action", "button_press",
                    "timer_button");

        } else if(item.key.equalsIgnoreCase("SLEEP")) {
            AppUtils.navigateToSleep(this);
            TMAnalytics.logEvent("ui_action", "button_press",
                    "sleep_button");

        } else if(item.key.equals("STATS")) {
            AppUtils.navigateToStats(this);
            TMAnalytics.logEvent("ui_action", "button_press",
                    "stats_button");

        } else if(item.key.equalsIgnoreCase("POSTCARD")) {
            MarketEngine marketEngine = MarketEngine.sharedInstance(this);
            if(marketEngine.getLatestPost() != null) {
                AppUtils.showLatestMarketPostCard(this);
            } else {
                Utils.showShortToast(this, getString(PanelIds.no_postcard));
            }
            TMAnalytics.logEvent("ui_action", "button_press",
                    "postcard_button");

        } else if(item.key.equalsIgnoreCase("NEWS")) {
            Utils.openURL(this, "https://www.vendor.example/blog",true);
            TMAnalytics.logEvent("ui_action", "button_press",
                    "news_button");

        } else if(item.key.equalsIgnoreCase("SETTINGS")) {
            AppUtils.navigateToSettings(this);
            TMAnalytics.logEvent("ui_action", "button_press",
                    "settings_button");

        } else if(item.key.equalsIgnoreCase("FOOTER")) {
            // Opens the URL only when non-empty, then remembers it as footerLastUrl and clears the
            // item's highlight; the event is logged either way.
            if(item.url != null && item.url.length() > 0) {
                Utils.openURL(this, item.url);
                settings.setStringForKey("footerLastUrl", item.url);
                item.highlighted = false;
            }
            TMAnalytics.logEvent("ui_action", "button_press",
                    "footer_button");

        } else if(item.key.equalsIgnoreCase("UPGRADE")) {
            Utils.openURL(this, Utils.getAppUpgradeUrl(this));
            TMAnalytics.logEvent("ui_action", "button_press",
                    "upgrade_button");

        }

    }

    /* Startup */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_main);
        // Must be assigned before updateAppRaterEnabled and any startup check; the layout is set
        // first so the toolbar, drawer and nav host lookups find their views.
        settings = SettingsStore.getInstance(this);

        Toolbar toolbar = findViewById(BlockIds.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        applyWindowStyle();

        // Init navigation
        setupDrawer();
        setupNavigation();
        updateAppRaterEnabled();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // This callback runs only for changes the activity declares it handles, so the ad layout
        // is refreshed here instead of on recreation.
        AppContext.getAdController().refreshLayout();
    }

    @Override
    public void onDestroy() {
        AppContext.getAdController().destroy();
        super.onDestroy();
    }

    /* Activity Lifecycle */
    @Override
    protected void onPause() {
        super.onPause();
        AppContext.getAdController().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.getAdController().resume();
    }
    /* Activity Lifecycle */

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent makes getIntent return the new intent on later startup passes. startupHandled
        // is overwritten, not combined, by the debug, import and notification handlers tried in
        // order.
        setIntent(newIntent);

        startupHandled = handleDebugIntent(newIntent);
        if(!startupHandled) {
            startupHandled = checkIntentForImport(newIntent);
        }
        if(!startupHandled) {
            startupHandled = NotificationUtils.handleLinkNotification(this, newIntent);
        }
    }

    /* Google only */
    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Storage results are fully consumed there. Request 200 carries a rating, logged only when
        // positive in a cancelled result. Request 2000 with RESULT_OK opens the post card's URL in
        // the browser for news and in the market otherwise. On Google non-free builds, request
        // 2000 is checked again for result codes 1 (restore) and 2 (buy).
        if (StorageUtils.onActivityResult(this, requestCode, resultCode, data)) {
            return;
        }

        if (requestCode == 200) {
            if (resultCode == RESULT_CANCELED && data != null && data.hasExtra("rating")) {
                int rating = data.getIntExtra("rating", 0);
                if (rating > 0) {
                    TMAnalytics.logEvent("apprater", "rating", rating);
                }
            }
        } else if(requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                if(data == null) {
                    Log.e("WhiteNoiseActivity", "Ignoring invalid response from post card (no data).");
                    // This return also skips the purchase handling and the super call below.
                    return;
                } else if(data.hasExtra("post.url") && data.hasExtra("post.news")) {
                    String url = data.getStringExtra("post.url");
                    boolean isPostNews = data.getBooleanExtra("post.news", false);
                    if (isPostNews) {
                        Utils.openURL(this, url);
                    } else {
                        Utils.openMarket(this, url);
                    }
                }
            }
        }

        if (Utils.isGoogle() && !Utils.isFreeVersion(this)) {
            PurchaseHelper purchaseHelper = GooglePurchaseHelper.sharedInstance(this);
            if (purchaseHelper == null) return;

            if (requestCode == 2000) {
                if (1 == resultCode) {
                    startPurchaseRestoreProgress();
                    purchaseHelper.restoreAppStorePurchases();
                } else if (2 == resultCode) {

                    // The product id is found by resource name at runtime; a missing string
                    // resource yields 0 and no purchase starts.
                    int stringId = getResources().getIdentifier("iap_generator_sku", "string", getPackageName());
                    if (stringId != 0) {
                        String sku = getString(stringId);
                        purchaseHelper.purchaseAppStoreProduct(this, sku);
                    }
                }
            }

            // Runs after every activity result on these builds, reporting a finished restore if
            // the spinner is still up.
            refreshPurchaseStatus();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /* Google only */

    /* Google only */
    @Override
    public void refreshPurchaseStatus() {
        // Reports completion only when a spinner is showing and the helper flags updated
        // purchases. The flag is then cleared so the same update is not reported twice, and the
        // count fills the message format, e.g. 3 purchases passes 3 to String.format.
        super.refreshPurchaseStatus();

        if (!Utils.isGoogle() || Utils.isFreeVersion(this)) return;

        PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(this);
        if (progressDialog != null && helper.isPurchasesUpdated()) {
            dismissProgressDialog();
            helper.clearPurchasesUpdated();
            int purchasesCount = helper.getPurchasesCount();
            String message = String.format(getString(PanelIds.restore_complete_message), purchasesCount);
            Utils.showAlert(this, getString(PanelIds.restore_complete_title), message);
        }
    }
    /* Google only */

    @Override
    public void refreshView() {
        super.refreshView();
        // Tint follows the current scene each time the view is refreshed, including every onStart.
        updateTintColor();
    }

    /* Lifecycle */
    @Override
    public void onAppLaunched() {
        super.onAppLaunched();
        // Startup prompts run once at app launch and again on each foreground entry.
        checkStartupDialogs();
    }

    @Override
    public void onAppEnteredBackground() {
        // Re-arms the startup chain for the next foreground unless a reminder dialog is still
        // open, which keeps later steps from stacking on it. Both reminder flags are set only when
        // audio is playing as the app leaves.
        startupHandled = activeDialog != null;
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        boolean isPlaying = engine.isPlaying();
        if(isPlaying) {
            settings.setBooleanForKey("background_restriction_reminder", true);
            settings.setBooleanForKey("background_timer_reminder", true);
        }
        super.onAppEnteredBackground();
    }

    @Override
    public void onAppEnteredForeground() {
        super.onAppEnteredForeground();
        checkStartupDialogs();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshPurchaseStatus();
        refreshView();
        // screen_lock false, the default, keeps the screen on; true lets it turn off. Applied on
        // every start, so a changed setting takes effect the next time the activity starts.
        boolean isScreenLockDisabled = !settings.getBooleanForKey("screen_lock",false);

        if(isScreenLockDisabled) {
            Log.d("WhiteNoiseActivity", "Screen Lock disabled - adding keep_screen_on flag.");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Log.d("WhiteNoiseActivity", "Screen Lock enabled - removing keep_screen_on flag.");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The alarm redirect is tried only when no splash launch was started.
        if (!launchSplashIfNotInitialized()) {
            redirectToSleepIfAlarm();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        // An enabled back callback takes Up first, as a back press would; otherwise the navigation
        // controller goes up, and only if it cannot does the superclass handle it.
        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        if(dispatcher != null) {
            if(dispatcher.hasEnabledCallbacks()) {
                dispatcher.onBackPressed();
                return true;
            }
        }

        NavController controller = NavHelper.findNavController(this, BlockIds.nav_host_fragment);
        if (controller != null && controller.navigateUp()) {
            return true;
        }

        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every WhiteNoiseFragment among the visible fragments receives the key and handled keeps
        // the last one's result. Back then closes a showing post card or the sleep screen. Volume
        // keys are always consumed and sent to the app's volume control instead of reaching super.
        boolean handled = false;

        // Let the visible fragments handle the key first
        List fragments = getVisibleFragments();
        if (fragments != null && fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = (Fragment) fragments.get(i);
                if (fragment instanceof WhiteNoiseFragment) {
                    WhiteNoiseFragment wr = (WhiteNoiseFragment) fragment;
                    handled = wr.onKey(keyCode, event);
                }
            }

            if (handled) {
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppUtils.dismissPostCardIfShowing()) {
                return true;
            } else if(SleepActivity.isActive) {
                AppUtils.finishSleepActivity();
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AppUtils.increaseVolume(true);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AppUtils.decreaseVolume(true);
            return true;
        }

        // Let Android handle the key
        return super.onKeyDown(keyCode, event);
    }

    // Fallback for navigate up when the navigation graph can't handle it
    private static boolean isEnabledByDefault() {
        // Returning true reports the Up as handled, so nothing further happens.
        return true;
    }

    /**
     * Only the neutral button has an effect; the stored ignore flag makes the next timer check
     * clear the reminder flag instead of showing the dialog.
     */
    private void onTimerDialogButtonClicked(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_NEUTRAL) {
            settings.setBooleanForKey("background_timer_ignore", true);
        }
    }

    /**
     * Matches the AppBarConfiguration, where home is the only top-level destination; every other
     * destination is treated as nested.
     */
    private void onNavDestinationChanged(NavController controller, NavDestination destination, Bundle bundle) {
        if(destination.getId() == BlockIds.home_destination) {
            onTopLevelDestination();
        } else {
            onNestedDestination();
        }
    }
}
