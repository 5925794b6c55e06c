/*
 * Runs the app's settings screen: it loads the preference XML into a named preferences file, shows
 * or hides entries by edition and device, writes the live value into list summaries, and turns
 * clicks and stored changes into calls on the audio engine, the stats database, the ad controller
 * and shared helpers. Clicks go through onPreferenceClick and stored changes through
 * onSharedPreferenceChanged, both choosing work by preference key. A hidden service menu opens
 * after ten taps on the version entry, and its static unlock flag is reapplied each time
 * onCreatePreferences runs. Handlers that write preferences themselves re-enter
 * onSharedPreferenceChanged, so they compare before writing or write keys that no branch handles.
 */
package com.zenvira.whitenoise.app.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import settings.SettingsStore;
import res.ArrayIds;
import app.res.PanelIds;
import app.utils.AppUtils;

import com.zenvira.library.AppRater;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.firebase.FirebaseTopicsActivity;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.navigation.NavigationActivity;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WNLogger;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as its own click, change and shared-preference listener, so every handler below dispatches
 * on the preference key. onCreatePreferences runs before onCreateView, which looks up entries such
 * as clockType_str and bufferSize_str3 without null checks and so depends on the XML loaded there.
 */
public class SettingsFragment extends PreferenceFragmentCompat  implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private static final String TAG = "SettingsFragment";
    /**
     * Held in a field so the category can be put back on the screen after updateServiceMenu has
     * removed it.
     */
    private PreferenceCategory serviceMenuCategory;
    /**
     * Counts taps on the version entry toward the unlock. It is an instance field, so a recreated
     * fragment starts again from zero.
     */
    private int buildTapCount =0;
    /**
     * Request code passed when asking for the do-not-disturb permission and matched again in
     * onActivityResult.
     */
    private static final int DND_PERMISSION_REQUEST_CODE = 100;
    /**
     * Kept as one field so that the exact reference added in onCreateView is the one removed in
     * onDestroyView.
     */
    private final PurchaseHelper.PurchaseUpdateListener purchaseUpdateListener = this::checkPurchasesUpdated;
    /**
     * Created lazily by showProgressDialog and cleared by dismissProgressDialog, so at most one
     * dialog is held at a time.
     */
    private ProgressDialog progressDialog;
    /**
     * Static, so once unlocked the service menu stays open for every new instance of this fragment
     * until the process ends.
     */
    private static boolean serviceMenuUnlocked = false;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // The file name is set before the XML is inflated so that every preference reads and
        // persists through that file rather than the default one.
        String prefsName = Utils.getPrefsName(getActivity());
        getPreferenceManager().setSharedPreferencesName(prefsName);

        // The resource is resolved by the name "preferences" of type xml in the running package,
        // not by a compiled constant.
        addPreferencesFromResource(getResources().getIdentifier("preferences", "xml", CoreApp.getApp().getPackageName()));

        FragmentActivity activity = getActivity();
        // Paid builds hide the upgrade entry, the ad and consent service items and the privacy
        // category. Free builds instead hide the market-engine and rater toggles and show privacy
        // only when the ad controller reports it is required.
        if(!Utils.isFreeVersion(activity))
        {
            Preference pref = this.findPreference("upgrade_app");
            if(pref != null)
            {
                pref.setVisible(false);
            }

            pref = this.findPreference("service_banner_debug");
            if(pref != null)
            {
                pref.setVisible(false);
            }

            pref = this.findPreference("service_consent_debug");
            if(pref != null)
            {
                pref.setVisible(false);
            }

            pref = this.findPreference("service_banner_mediation");
            if(pref != null)
            {
                pref.setVisible(false);
            }

            pref = this.findPreference("service_banner_mediation_debugger");
            if(pref != null)
            {
                pref.setVisible(false);
            }

            pref = this.findPreference("service_banner_amazon");
            if(pref != null)
            {
                pref.setVisible(false);
            }

            pref = this.findPreference("privacy_category");
            if(pref != null)
            {
                pref.setVisible(false);
            }
        }
        else
        {
            Preference pref = this.findPreference("disable_market_engine");
            if(pref != null)
            {
                pref.setVisible(false);
            }

            pref = this.findPreference("disable_apprater");
            if(pref != null)
            {
                pref.setVisible(false);
            }

            pref = this.findPreference("privacy_category");
            if(pref != null)
            {
                pref.setVisible(AppContext.getAdController().isPrivacyOptionsRequired());
            }
        }

        // Free builds on phones show only the sleep variant of the portrait lock. Tablets and paid
        // builds show only the plain one, so exactly one of the two is visible when both exist.
        if(Utils.isFreeVersion(activity) && !Utils.isTablet(activity))
        {
            Preference pref = this.findPreference("portrait_orientation_lock");
            if(pref != null)
            {
                pref.setVisible(false);
            }

            pref = this.findPreference("portrait_orientation_lock_sleep");
            if(pref != null)
            {
                pref.setVisible(true);
            }
        }
        else
        {
            Preference pref = this.findPreference("portrait_orientation_lock");
            if(pref != null)
            {
                pref.setVisible(true);
            }

            pref = this.findPreference("portrait_orientation_lock_sleep");
            if(pref != null)
            {
                pref.setVisible(false);
            }
        }

        // If the XML has no service_menu entry this is null, and updateServiceMenu then does
        // nothing.
        serviceMenuCategory = (PreferenceCategory)this.findPreference("service_menu");
        // Reapplies the static unlock flag on every creation, adding or removing the category to
        // match.
        updateServiceMenu();
    }

    private void clearPreferenceListeners(String key) {
        // Looked up inside the category, so it still works while the category is detached from the
        // screen.
        Preference preference = serviceMenuCategory.findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceChangeListener(null);
            preference.setOnPreferenceClickListener(null);
        }
    }

    private void dismissProgressDialog() {
        // Any exception from dismiss is logged rather than thrown. The field is cleared only after
        // dismiss returns, so the next showProgressDialog builds a fresh dialog.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to dismiss progress dialog: " + e.getMessage());
        }
    }

    private void addDemoData() {
        // generateDemoStats is the task body, and the callbacks bracket it with the blocking
        // progress dialog, shown before the work and dismissed after it.
        BackgroundTask.run(this::generateDemoStats, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                dismissProgressDialog();
            }

            @Override
            public void onTaskStarting() {
                showProgressDialog("Generating Demo Data. This may take awhile.");
            }
        });
    }

    private void generateDemoStats() {
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();

        // Demo days are written before the oldest stored event. An absent event, or one with an
        // empty date, leaves the calendar at the current time.
        WNStatsData lastEvent = db.getOldestEvent();
        Date lastDay = null;
        if(lastEvent != null && lastEvent.date.length() > 0) {
            lastDay = DBUtils.getDateFromSqlDate(lastEvent.date);
        }

        // Start from the oldest recorded day
        Calendar calendar = Calendar.getInstance();
        if(lastDay != null) {
            calendar.setTime(lastDay);
        }

        // Each row is built by the engine's stats engine, and its scene comes from the combined
        // list of type 0 and type 1 scenes.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        List<SoundScene> sounds = db.getScenesByType(0);
        List<SoundScene> mixes = db.getScenesByType(1);
        // Sounds come first and mixes after, so one random index picks uniformly over both. An
        // empty combined list makes nextInt throw, which the per-day catch logs, and the loop goes
        // on to the next day.
        List<SoundScene> combinedScenes = new ArrayList(sounds.size() + mixes.size());
        combinedScenes.addAll(sounds);
        combinedScenes.addAll(mixes);

        List<WNStatsData> stats = new ArrayList<WNStatsData>();

        Random rng = new Random();
        for(int i = 0; i < 30; i++) {
            try {
                // The day is stepped back before generating, so the first demo day is the one
                // before the oldest event. Thirty passes cover thirty earlier days.
                calendar.add(Calendar.DAY_OF_YEAR, -1);

                // Generate 1 hour to 8 hours worth of sounds
                int minutes = 60 + rng.nextInt(420);

                int curMinute = 0;
                while(curMinute < minutes) {
                    int randomHour = rng.nextInt(24);
                    int randomMinute = rng.nextInt(60);

                    // Each entry gets its own random hour and minute on that day, so entries
                    // within a day are unordered and may overlap.
                    calendar.set(Calendar.HOUR_OF_DAY, randomHour);
                    calendar.set(Calendar.MINUTE, randomMinute);

                    // Each chunk runs from 1 up to the minutes still remaining. For example,
                    // minutes=120 and curMinute=0 gives 1..120, and curMinute=50 gives 1..70.
                    // Inside the loop curMinute < minutes, so the nextInt bound is always at least
                    // 1. No chunk passes the remainder, so the day's total ends exactly at minutes,
                    // and since a draw takes about half the remainder a day takes only a few entries.
                    int minutesToGen = rng.nextInt(minutes - curMinute) + 1;
                    int index = rng.nextInt(combinedScenes.size());
                    SoundScene scene = combinedScenes.get(index);
                    WNStatsData s = engine.getStatsEngine().createPlayStat(scene);
                    s.minutes = minutesToGen;
                    s.date = DBUtils.getSqlDateFromDate(calendar.getTime());
                    // Flag value 4 marks a row as demo data. removeDemoStats deletes by this same
                    // bit.
                    s.flags = 4;
                    curMinute += minutesToGen;
                    stats.add(s);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to generate minutes for day: " + e.getMessage());
            }
        }

        // All generated rows go to the database in one call after the loop, so nothing is written
        // if the process ends before then.
        db.putStats(stats);
    }

    private void checkPurchasesUpdated()
    {
        // Only store builds that are not free register this listener, and this check matches that
        // condition.
        if(Utils.isGoogle() && !Utils.isFreeVersion(getActivity()))
        {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(getActivity());
            if(helper.isPurchasesUpdated())
            {
                Utils.showShortToast(getActivity(), "Purchases have been updated.");
                // Clearing the flag keeps later listener calls from repeating the toast until the
                // helper sets it again.
                helper.clearPurchasesUpdated();
            }
        }
    }

    /**
     * Invoked as the export callback started in the report_problem branch. It dismisses that
     * branch's dialog and sends the exported file as the only attachment.
     */
    private void shareLogFile(String logFile)
    {
        dismissProgressDialog();
        String[] uris = { logFile };
        AppUtils.sendProblemEmail(getActivity(), uris, 0L);
    }

    /**
     * Matches the dialog click-listener signature so it can serve as the stats-reset confirm
     * button. Both arguments are ignored.
     */
    private void deleteStatsWithToast(DialogInterface dialogInterface, int i)
    {
        // delStats reports success as a boolean, and that picks which localized toast appears.
        if(WhiteNoiseDB.sharedInstance().delStats())
        {
            String info = getString(PanelIds.statsResetSuccess);
            Utils.showShortToast(getContext(), info);
        }
        else
        {
            String info = getString(PanelIds.statsResetFailed);
            Utils.showShortToast(getContext(), info);
        }
    }

    private void updateClockMeridiemVisibility()
    {
        // Reads the 24-hour flag through SettingsStore rather than this fragment's preference
        // manager. Runs on view creation and whenever time24Hour changes.
        SettingsStore settings = SettingsStore.sharedInstance(getActivity());
        boolean time24Hour = settings.getBooleanForKey("time24Hour", false);
        Preference meridiem = findPreference("clock_show_meridiem");
        if (meridiem != null) {
            // The meridiem option only matters on a 12-hour clock, so it is disabled while 24-hour
            // time is on.
            meridiem.setEnabled(!time24Hour);
        }
    }

    private void removeDemoStats() {
        // Gives "(flags & 4) = 4", which matches rows with the demo bit set whatever their other
        // flag bits are.
        String whereClause = String.format(Locale.US, "(flags & %d) = %d",
                4,
                4);
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        // Deletes from the events table with no bound arguments, and the returned row count is
        // shown to the user.
        int count = db.delByWhere(whereClause, null, "events");
        Utils.showShortToast(getActivity(), String.format(Locale.US, "Removed %d demo stats.", count));
    }

    /**
     * Keeps three copies of the setting in step: the stored boolean, the on-screen switch and the
     * engine's ringer handling.
     */
    private void applyIgnoreEvents(boolean enabled) {
        SharedPreferences myPrefs = getPreferenceManager().getSharedPreferences();
        if (myPrefs != null) {
            boolean current = myPrefs.getBoolean("ignore_events", false);
            // Writing only on a difference matters because the write calls
            // onSharedPreferenceChanged for ignore_events, which calls back here. The second pass
            // finds the value equal and stops.
            if (current != enabled) {
                myPrefs.edit().putBoolean("ignore_events", enabled).apply();
            }
        }

        Preference pref = findPreference("ignore_events");
        if (pref != null) {
            // setChecked also persists the value, so it too is guarded to avoid another change
            // callback.
            if(pref instanceof TwoStatePreference) {
                TwoStatePreference tPref = (TwoStatePreference)pref;
                boolean current = tPref.isChecked();
                if (current != enabled) {
                    tPref.setChecked(enabled);
                }
            }
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        engine.setAutoManageRinger(enabled);

        // The ringer is touched only while sound is playing. Otherwise the engine just records the
        // new mode through setAutoManageRinger.
        if(engine.isPlaying())
        {
            if(enabled)
            {
                engine.silenceRingerIfNeeded();
            }
            else
            {
                engine.restoreRingerIfNeeded();
            }
        }
    }

    /**
     * While unlocked, the category is attached once and this fragment is bound as click and change
     * listener on each service key. While locked, the category is removed and those listeners are
     * cleared.
     */
    private void updateServiceMenu() {
        if (serviceMenuCategory != null) {
            PreferenceGroup rootGroup = getPreferenceScreen();
            if (serviceMenuUnlocked) {
                // The presence check keeps the category from being added twice when this runs
                // again after an unlock.
                boolean isCategoryAdded = rootGroup.findPreference("service_menu") != null;
                if (!isCategoryAdded) {
                    rootGroup.addPreference(serviceMenuCategory);
                }

                bindPreferenceListeners("service_firebase_debug");
                bindPreferenceListeners("service_firebase_topics");
                bindPreferenceListeners("service_banner_debug");
                bindPreferenceListeners("service_consent_debug");
                bindPreferenceListeners("service_banner_mediation");
                bindPreferenceListeners("service_banner_mediation_debugger");
                bindPreferenceListeners("service_banner_amazon");
                bindPreferenceListeners("service_sound_debug");
                bindPreferenceListeners("service_licensing_debug");
                bindPreferenceListeners("service_nbo_debug");
                bindPreferenceListeners("service_background_restriction");
                bindPreferenceListeners("service_simulate_audio_errors");
                bindPreferenceListeners("service_reset_iap");
                bindPreferenceListeners("service_apprater_view");
                bindPreferenceListeners("service_apprater_activate");
                bindPreferenceListeners("service_add_demo_data");
                bindPreferenceListeners("service_remove_demo_data");
                bindPreferenceListeners("service_reset_stats");
                bindPreferenceListeners("service_beta_enabled");
                bindPreferenceListeners("service_force_crash");
            } else {
                rootGroup.removePreference(serviceMenuCategory);

                clearPreferenceListeners("service_firebase_debug");
                clearPreferenceListeners("service_firebase_topics");
                clearPreferenceListeners("service_banner_debug");
                clearPreferenceListeners("service_consent_debug");
                clearPreferenceListeners("service_banner_mediation");
                clearPreferenceListeners("service_banner_mediation_debugger");
                clearPreferenceListeners("service_banner_amazon");
                clearPreferenceListeners("service_sound_debug");
                clearPreferenceListeners("service_licensing_debug");
                clearPreferenceListeners("service_nbo_debug");
                clearPreferenceListeners("service_background_restriction");
                clearPreferenceListeners("service_simulate_audio_errors");
                clearPreferenceListeners("service_reset_iap");
                clearPreferenceListeners("service_apprater_view");
                clearPreferenceListeners("service_apprater_activate");
                clearPreferenceListeners("service_add_demo_data");
                clearPreferenceListeners("service_remove_demo_data");
                clearPreferenceListeners("service_reset_stats");
                clearPreferenceListeners("service_beta_enabled");
                clearPreferenceListeners("service_force_crash");
            }
        }
    }

    private void bindPreferenceListeners(String key) {
        // Keys missing from the category are skipped, so the key list may name entries that an
        // edition's XML leaves out.
        Preference pref = serviceMenuCategory.findPreference(key);
        if(pref != null) {
            pref.setOnPreferenceChangeListener(this);
            pref.setOnPreferenceClickListener(this);
        }
    }

    private void showProgressDialog(String message) {
        // A dialog that already exists is reused and only its message changes. It is not
        // cancelable, so it stays up until dismissProgressDialog runs.
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void updateThreadedPlaybackSummary(SharedPreferences myPrefs) {
        // Set threaded playback summary
        String[] threadedPlaybacks = getResources().getStringArray(ArrayIds.threadedPlaybackModes);
        // The stored string is an index into the threadedPlaybackModes array, for example "0"
        // picks the first mode. No clamp is applied here.
        int threadedPlaybackIdx = Integer.parseInt(myPrefs.getString("threadedPlayback2", "0"));
        String threadedPlayback = threadedPlaybacks[threadedPlaybackIdx];

        String summaryFmt = getString(PanelIds.currentValueFormat);
        // The description, a blank line, then the current-value format, whose "[n]" placeholder is
        // replaced by the chosen label.
        String summary = String.format("%1$s\n\n%2$s", getString(PanelIds.threadedPlaybackDescription), summaryFmt);
        summary = summary.replace("[n]", threadedPlayback);

        findPreference("threadedPlayback2").setSummary(summary);
    }

    private void refreshView() {
        // The same intent is reused to restart the host activity. Zero transitions after both
        // finish and startActivity make the reload look instant.
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Returning true accepts every change, so each value is persisted and reaches
        // onSharedPreferenceChanged.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context activity = getActivity();

        // Somehow we lost the activity?
        if(activity == null)
        {
            // Returning false leaves the click unhandled when the fragment is detached.
            return false;
        }

        String key = preference.getKey();
        // Some keys are compared ignoring case and others exactly. The stats_reset, privacy,
        // mediation-debugger and topics branches go on to the final return false after acting.
        if(key.equalsIgnoreCase("view_help"))
        {
            AppUtils.navigateToHelp(getActivity());
            return true;
        }
        else if(key.equalsIgnoreCase("send_feedback"))
        {
            Utils.sendFeedback(activity);
            return true;
        }
        else if(key.equalsIgnoreCase("more_apps"))
        {
            Utils.openURL(activity, "http://apps.example/more/?store=google&osv=" + Build.VERSION.RELEASE);
            return true;
        }
        else if(key.equalsIgnoreCase("upgrade_app"))
        {
            Utils.openURL(activity, Utils.getAppUpgradeUrl(activity));
            return true;
        }
        else if(key.equalsIgnoreCase("report_problem"))
        {
            // The dialog stays up while the log exports, and shareLogFile dismisses it when the
            // export's callback runs.
            showProgressDialog(this.getString(PanelIds.reportProblemProgress));
            AppUtils.logProblemReport(getActivity());

            String logDir = Utils.getPreferredDataDirWithFile(getContext(), "shared", "logdb.txt");
            WNLogger.exportLog(logDir, 0, 2048, () -> shareLogFile(logDir));
            return true;
        }
        else if(key.equalsIgnoreCase("restore_defaults"))
        {
            // Clear all preferences
            String pref_name = Utils.getPrefsName(activity);
            // Clearing the stored values can deliver a change callback with a null key on newer
            // platforms, which onSharedPreferenceChanged skips.
            getPreferenceManager().getSharedPreferences().edit().clear().apply();
            // readAgain set to true makes the XML defaults apply again even though they were
            // applied before. refreshView then rebuilds the screen from the reset values.
            PreferenceManager.setDefaultValues(activity, pref_name, Context.MODE_PRIVATE, this.getResources().getIdentifier("preferences", "xml", activity.getPackageName()), true);
            this.refreshView();
            return true;
        }
        else if(key.equalsIgnoreCase("rate_app"))
        {
            AppRater rater = AppRater.sharedInstance(activity);
            rater.rateApp(getActivity());
            return true;
        }
        else if("stats_reset".equalsIgnoreCase(key))
        {
            // Deletion waits for the confirm button, and cancel just closes the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(PanelIds.statsResetTitle)
                    .setMessage(PanelIds.statsResetMessage)
                    .setPositiveButton(PanelIds.statsResetConfirm, this::deleteStatsWithToast)
                    .setNegativeButton(PanelIds.cancel, null)
                    .create()
                    .show();
        }
        else if("privacy_ads_privacy".equalsIgnoreCase(key))
        {
            AppContext.getAdController().showPrivacyOptions(getActivity());
        }
        // Begin Service Menu Commands
        else if(key.equalsIgnoreCase("build_version"))
        {
            // For example, nine taps do nothing. The tenth sets the static flag, resets the count
            // to zero and attaches the menu at once.
            buildTapCount++;
            if(buildTapCount >= 10)
            {
                buildTapCount = 0;
                serviceMenuUnlocked = true;
                updateServiceMenu();
                Utils.showShortToast(getActivity(), "Service menu enabled");
            }
            return true;
        }
        else if(key.equalsIgnoreCase("service_apprater_view"))
        {
            AppRater rater = AppRater.sharedInstance(getActivity());
            Utils.showLongToast(getActivity(), rater.description());
            return true;
        }
        else if(key.equalsIgnoreCase("service_apprater_activate"))
        {
            AppRater rater = AppRater.sharedInstance(getActivity());
            rater.setReadyToRate();
            Utils.showLongToast(getActivity(), rater.description());
            return true;
        }
        else if(key.equalsIgnoreCase("service_reset_iap"))
        {
            // Purchases reset only on store builds that are not free, and the click counts as
            // handled either way.
            if(Utils.isGoogle() && !Utils.isFreeVersion(getActivity()))
            {
                PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(getActivity());
                helper.resetAllPurchases();
            }
            return true;
        }
        else if(key.equals("service_add_demo_data"))
        {
            addDemoData();
            return true;
        }
        else if(key.equals("service_remove_demo_data"))
        {
            removeDemoStats();
            return true;
        }
        else if(key.equals("service_reset_stats"))
        {
            // The same deletion as stats_reset, but with no confirmation and with fixed English
            // toasts.
            boolean success = WhiteNoiseDB.sharedInstance().delStats();
            if(success)
            {
                Utils.showShortToast(getContext(), "Stats database reset successfully.");
            }
            else
            {
                Utils.showShortToast(getContext(), "Stats database reset failed.");
            }
            return true;
        }
        else if("service_force_crash".equals(key))
        {
            FirebaseUtils.forceCrash();
            return true;
        }
        else if("service_banner_mediation_debugger".equals(key))
        {
            AppContext.getAdController().showMediationDebugger();
        }
        else if("service_firebase_topics".equals(key))
        {
            // The tag list is passed as an extra so the opened screen can show the app's topics.
            Intent intent = new Intent(getContext(), FirebaseTopicsActivity.class);
            intent.putExtra("firebase_extra_topics", AppUtils.getTagsList());
            startActivity(intent);
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code falls through to the superclass only.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DND_PERMISSION_REQUEST_CODE) {
            // The result code is ignored and the permission is checked directly, since the
            // settings screen the user returns from may not report a meaningful result.
            boolean granted = PermissionUtils.hasDNDPermission(getActivity());

            applyIgnoreEvents(granted);

            if (!granted) {
                String permsDeniedError = getString(PanelIds.dndPermissionDenied);
                Utils.showShortToast(getActivity(), permsDeniedError);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        SharedPreferences myPrefs = getPreferenceManager().getSharedPreferences();
        // Registered each time the view is created and removed in onDestroy.
        myPrefs.registerOnSharedPreferenceChangeListener(this);

        // Sync clock summary
        int clockType = Integer.parseInt(myPrefs.getString("clockType_str", "0"));
        String[] clockTypes = getResources().getStringArray(ArrayIds.clockTypes);
        // Clamps the stored index into the array. For example, a stored 7 with four clock types
        // shows the fourth, and a negative value shows the first.
        if(clockType >= clockTypes.length)
        {
            clockType = clockTypes.length - 1;
        }else if(clockType < 0)
        {
            clockType = 0;
        }
        String summaryFmt = getString(PanelIds.currentValueFormat);
        String clockConfigType = clockTypes[clockType];
        String clockConfigSummary = String.format("%1$s\n\n%2$s", getString(PanelIds.clockTypeDescription), summaryFmt);
        clockConfigSummary = clockConfigSummary.replace("[n]", clockConfigType);
        ListPreference clockPref = (ListPreference)findPreference("clockType_str");
        clockPref.setSummary(clockConfigSummary);

        // Sync buffer size summary
        int bufferSize = Integer.parseInt(myPrefs.getString("bufferSize_str3", "2"));
        String[] bufferSizeTypes = getResources().getStringArray(ArrayIds.bufferSizes);
        // Stored buffer values are 1-based, so the pre-decrement turns them into array indexes.
        // The default "2" shows index 1, and a stored 5 with three sizes is clamped to index 2.
        if (--bufferSize >= bufferSizeTypes.length) {
            bufferSize = bufferSizeTypes.length - 1;
        }

        String bufferSizeType = bufferSizeTypes[bufferSize];
        String bufferSizeConfigSummary = String.format("%1$s\n\n%2$s", getString(PanelIds.bufferSizeDescription), summaryFmt);
        bufferSizeConfigSummary = bufferSizeConfigSummary.replace("[n]", bufferSizeType);
        ListPreference bufferSizePref = (ListPreference) findPreference("bufferSize_str3");
        bufferSizePref.setSummary(bufferSizeConfigSummary);

        updateThreadedPlaybackSummary(myPrefs);

        // A snooze of 0 or less is treated as off.
        Integer snoozeDuration = Integer.parseInt(myPrefs.getString("alarm_snooze_time_str", "5"));

        // The minutes word follows the format text, giving for example "[n] Minutes" before
        // replacement.
        String alarmSnoozeSummary = String.format("%1$s\n\n%2$s %3$s", getString(PanelIds.snoozeTimeDescription), summaryFmt, getString(PanelIds.minutes));
        ListPreference alarmSnoozePreference = (ListPreference)findPreference("alarm_snooze_time_str");
        if(snoozeDuration > 0) {
            alarmSnoozeSummary = alarmSnoozeSummary.replace("[n]", snoozeDuration.toString());
        }else
        {
            // This replacement takes effect only when the composed text contains exactly "[n]
            // Minutes". Otherwise the summary is left with its placeholder.
            alarmSnoozeSummary = alarmSnoozeSummary.replace("[n] Minutes", getString(PanelIds.snoozeOff));
        }

        alarmSnoozePreference.setSummary(alarmSnoozeSummary);

        try {
            // Set version info
            Preference versionPref = findPreference("build_version");
            if (versionPref != null) {
                // Lookup failures such as a missing package are caught below and leave the title
                // and summary as the XML set them.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                String appTitle = getString(PanelIds.appName);
                // The free check comes first, so a build reporting more than one edition gets the
                // free title. If no check matches, the generic app name stays.
                if (Utils.isFreeVersion(getActivity())) {
                    appTitle = getString(PanelIds.appNameFree);
                }
                else if(Utils.isProVersion(getActivity()))
                {
                    appTitle = getString(PanelIds.appNamePro);
                }
                else if(Utils.isFullVersion(getActivity()))
                {
                    appTitle = getString(PanelIds.appNameFull);
                }

                versionPref.setTitle(appTitle);
                versionPref.setSummary(pInfo.versionName);
            }
        }catch (Exception e)
        {
            Log.e(TAG, "Unable to retrieve package information: " + e.getMessage());
        }

        // These entries are bound here rather than in updateServiceMenu because they sit outside
        // the service category and are always shown.
        findPreference("view_help").setOnPreferenceClickListener(this);
        findPreference("send_feedback").setOnPreferenceClickListener(this);
        findPreference("restore_defaults").setOnPreferenceClickListener(this);
        findPreference("rate_app").setOnPreferenceClickListener(this);
        findPreference("report_problem").setOnPreferenceClickListener(this);
        findPreference("more_apps").setOnPreferenceClickListener(this);
        findPreference("build_version").setOnPreferenceClickListener(this);

        // The stats category is always made visible, whatever the XML default is.
        PreferenceCategory stats = (PreferenceCategory) findPreference("stats_category");
        if (stats != null) {
            stats.setVisible(true);
        }

        Preference statsReset = findPreference("stats_reset");
        if (statsReset != null) {
            statsReset.setOnPreferenceClickListener(this);
        }

        Preference privacy = findPreference("privacy_ads_privacy");
        if (privacy != null) {
            privacy.setOnPreferenceClickListener(this);
        }

        Preference upgrade = findPreference("upgrade_app");
        if (upgrade != null) {
            upgrade.setOnPreferenceClickListener(this);
        }

        // Remove the more apps entry for NBO users.
        if(AppUtils.isNboUser()) {
            PreferenceCategory appCategory = (PreferenceCategory) findPreference("about_category");
            if (appCategory != null) {
                Preference morePref = appCategory.findPreference("more_apps");
                if (morePref != null) {
                    appCategory.removePreference(morePref);
                }
            }
        }

        updateClockMeridiemVisibility();

        // Check the do not disturb permissions and disable setting if permission missing
        boolean ignoreEvents = myPrefs.getBoolean("ignore_events", false);
        boolean hasDNDPermission = PermissionUtils.hasDNDPermission(getActivity());
        // applyIgnoreEvents(false) writes the preference, and the listener registered above runs
        // the ignore_events branch once more. That second pass is a no-op because the values
        // already match.
        if (ignoreEvents && !hasDNDPermission) {
            Log.d(TAG, "Disabling ignore events setting because permission has been revoked.");
            applyIgnoreEvents(false);
        }

        // Uses the same condition as onDestroyView, so the listener is removed exactly when it was
        // added.
        if(Utils.isGoogle() && !Utils.isFreeVersion(getActivity()))
        {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(getActivity());
            helper.addPurchaseListener(purchaseUpdateListener);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered here and not in onDestroyView, pairing with the registration made in
        // onCreateView.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // The same build check as in onCreateView keeps add and remove balanced.
        if(Utils.isGoogle() && !Utils.isFreeVersion(getActivity()))
        {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(getActivity());
            helper.removePurchaseListener(purchaseUpdateListener);
        }

        super.onDestroyView();
    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences myPrefs, String key) {
        FragmentActivity activity = getActivity();
        // A null key is skipped, as delivered when the whole file is cleared. A detached fragment
        // is skipped too.
        if(activity != null && myPrefs != null && key != null) {

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);

            String summaryFmt = getString(PanelIds.currentValueFormat);

            if (key.equalsIgnoreCase("portrait_orientation_lock")) {
                AppUtils.applyOrientationLock(getActivity());
            }
            else if (key.equalsIgnoreCase("portrait_orientation_lock_sleep")) {
                AppUtils.applyOrientationLock(getActivity());
            }
            else if(key.equalsIgnoreCase("sound_volume"))
            {
                engine.applyVolume();
            }
            else if(key.equalsIgnoreCase("sound_balance"))
            {
                engine.applyVolume();
            }
            else if(key.equalsIgnoreCase("sound_pitch"))
            {
                // The stored pitch is an int with 50 as its default when missing.
                int pitch = myPrefs.getInt(key, 50);
                engine.setPitch(pitch);
            }
            else if(key.equalsIgnoreCase("bufferSize_str3"))
            {
                // The list value is mirrored into the int key bufferSize3. That write re-enters
                // this method with a key that no branch matches.
                int bufferSize = Integer.parseInt(myPrefs.getString(key, "2"));
                myPrefs.edit().putInt("bufferSize3", bufferSize).apply();

                // A playing sound is stopped and restarted so the new buffer size takes effect.
                if(engine.isPlaying())
                {
                    engine.stopSound();
                    engine.playSound();
                }

                ListPreference pref = (ListPreference)findPreference(key);
                String bufferConfigSummary = String.format("%1$s\n\n%2$s", getString(PanelIds.bufferSizeDescription), summaryFmt);
                String[] bufferSizeTypes = getResources().getStringArray(ArrayIds.bufferSizes);
                // The same 1-based to index mapping as in onCreateView, clamped only at the top.
                int index = bufferSize-1;
                if(index >= bufferSizeTypes.length)
                {
                    index = bufferSizeTypes.length - 1;
                }

                String configType = bufferSizeTypes[index];
                bufferConfigSummary = bufferConfigSummary.replace("[n]", configType);
                pref.setSummary(bufferConfigSummary);
            }
            else if(key.equalsIgnoreCase("clockType_str"))
            {
                int cType = Integer.parseInt(myPrefs.getString(key, "0"));
                // The clock type is mirrored into the int key clockType, and its re-entry also
                // matches no branch.
                myPrefs.edit().putInt("clockType", cType).apply();

                ListPreference pref = (ListPreference)findPreference(key);
                String clockConfigSummary = String.format("%1$s\n\n%2$s", getString(PanelIds.clockTypeDescription), summaryFmt);
                String[] clockTypes = getResources().getStringArray(ArrayIds.clockTypes);

                if(cType >= clockTypes.length)
                {
                    cType = clockTypes.length - 1;
                }else if(cType < 0)
                {
                    cType = 0;
                }
                String clockConfigType = clockTypes[cType];
                clockConfigSummary = clockConfigSummary.replace("[n]", clockConfigType);
                pref.setSummary(clockConfigSummary);
            } else if (key.equalsIgnoreCase("time24Hour")) {
                updateClockMeridiemVisibility();
            }
            else if(key.equalsIgnoreCase("screen_lock"))
            {
                boolean enable = myPrefs.getBoolean(key, false);
                // Turning the lock on lets the screen sleep by clearing keep-screen-on. Turning it
                // off keeps the screen on.
                if(enable)
                {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
            else if(key.equalsIgnoreCase("ignore_events")) {
                boolean enabled = myPrefs.getBoolean(key, false);
                boolean hasPerms = PermissionUtils.hasDNDPermission(activity);

                // Turning the option on without permission shows a dialog that the user cannot
                // cancel. Grant opens the system request and returns through onActivityResult, and
                // cancel turns the option back off.
                if(enabled && !hasPerms) {

                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(PanelIds.dndPermissionTitle)
                            .setMessage(PanelIds.dndPermissionMessage)
                            .setPositiveButton(PanelIds.grantPermission, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PermissionUtils.requestDNDPermissionCompat(SettingsFragment.this, DND_PERMISSION_REQUEST_CODE);
                                }
                            })
                            .setNegativeButton(PanelIds.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    applyIgnoreEvents(false);
                                }
                            }).setCancelable(false);

                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
                else {
                    // Covers turning the option off and turning it on with permission already
                    // held.
                    applyIgnoreEvents(enabled);
                }
            }
            else if(key.equalsIgnoreCase("alarm_snooze_time_str"))
            {
                int aType = Integer.parseInt(myPrefs.getString(key, "5"));
                Integer snoozeDuration = aType;
                // Mirrored into alarm_snooze_time. The summary then follows the same off rule as
                // in onCreateView.
                myPrefs.edit().putInt("alarm_snooze_time", aType).apply();

                ListPreference alarmSnoozePreference = (ListPreference)findPreference(key);
                String alarmSnoozeSummary = String.format("%1$s\n\n%2$s %3$s", getString(PanelIds.snoozeTimeDescription), summaryFmt, getString(PanelIds.minutes));
                if(snoozeDuration > 0) {
                    alarmSnoozeSummary = alarmSnoozeSummary.replace("[n]", snoozeDuration.toString());
                }else
                {
                    alarmSnoozeSummary = alarmSnoozeSummary.replace("[n] Minutes", getString(PanelIds.snoozeOff));
                }

                alarmSnoozePreference.setSummary(alarmSnoozeSummary);
            }
            else if(key.equalsIgnoreCase("disable_remote_controls"))
            {
                SimpleAudioSession audioSession = SimpleAudioSession.sharedInstance(getActivity());

                // The default true means remote controls are ignored when no value is stored.
                boolean disableRemote  = myPrefs.getBoolean(key, true);
                if(!disableRemote)
                {
                    audioSession.setIgnoreRemoteControls(false);
                }
                else
                {
                    audioSession.setIgnoreRemoteControls(true);
                }
            }
            else if(key.equalsIgnoreCase("threadedPlayback2"))
            {
                // A playing sound is restarted after the summary updates so the new threading mode
                // is used.
                updateThreadedPlaybackSummary(myPrefs);

                if(engine.isPlaying()) {
                    engine.stopSound();
                    engine.playSound();
                }
            }
            else if(key.equalsIgnoreCase("battery_saver"))
            {
                boolean value = myPrefs.getBoolean(key, false);
                // Decode caching follows the battery saver switch, and a playing sound restarts so
                // the change takes effect.
                engine.setDecodeCaching(value);
                if(engine.isPlaying()) {
                    engine.stopSound();
                    engine.playSound();
                }
            }
            else  if("stats_detailed".equalsIgnoreCase(key))
            {
                boolean detailedLogging = myPrefs.getBoolean(key, false);
                // Detailed logging selects stats level 2, and otherwise level 1.
                engine.getStatsEngine().setStatsLevel((!detailedLogging) ? 1 : 2);
            }
            else if(key.equalsIgnoreCase("service_banner_debug"))
            {
                boolean enabled = myPrefs.getBoolean(key, false);
                AppContext.getAdController().setBannerDebug(enabled);
            }
            else if("service_consent_debug".equals(key))
            {
                AppContext.getAdController().updateConsentDebug();
            }
            else if(key.equalsIgnoreCase("service_banner_mediation"))
            {
                AppContext.getAdController().reloadAds();
            }
            else if(key.equalsIgnoreCase("service_banner_amazon"))
            {
                AppContext.getAdController().reloadAds();
            }
            else if("service_beta_enabled".equals(key))
            {
                FragmentActivity act = getActivity();
                // Navigation is rebuilt only when the host is a NavigationActivity. Other hosts
                // ignore the change.
                if (act instanceof NavigationActivity) {
                    ((NavigationActivity) act).refreshNavigation();
                }
            }
            else if("service_nbo_debug".equals(key))
            {
                FragmentActivity act = getActivity();
                if (act instanceof NavigationActivity) {
                    ((NavigationActivity) act).refreshNavigation();
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The banner request is made on every start of the fragment.
        AppUtils.showAdBanner(getActivity());
    }
}
