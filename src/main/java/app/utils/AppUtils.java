/*
 * Static helpers for a sound-playing Android app. They navigate between screens through a nav
 * controller, build and email problem reports with log attachments, change the music stream volume
 * and save it, place ad banners, and show the add-sound options dialog. A tap in that dialog goes
 * from DialogButtonListener.onClick to onDialogButtonClicked and then handleDialogTag, which runs
 * an action chosen by the button's tag and then dismisses the dialog. Features are gated by
 * edition and purchase checks (isProVersion, isFreeVersion, hasProAccess, purchase helpers) and by
 * engine limits on mixes, playlists and recordings, each shown as an alert. Every volume change
 * stores the percent read back from getVolumePercent under the "device_volume" setting.
 */
package app.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.billing.GooglePurchaseHelper;
import com.zenvira.library.billing.PurchaseHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.PostCardActivity;
import com.zenvira.whitenoise.app.details.SoundDetailsActivity;
import com.zenvira.whitenoise.app.shared.CustomAdActivity;
import com.zenvira.whitenoise.app.sleep.SleepActivity;
import com.zenvira.whitenoise.generator.GeneratorInAppActivity;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.MarketEngine;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ads.AdController;
import app.res.AnimIds;
import app.res.BlockIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.PanelIds;
import app.res.PickerIds;
import details.SoundDetailsDialog;
import settings.SettingsStore;

/**
 * Declared abstract and holding only static members plus one nested listener class, so callers use
 * it without creating instances.
 */
public abstract class AppUtils {
    public static void navigateToMainMenu(Activity activity) {
        if (activity == null) return;

        // Uses the nav host found in this activity and passes null for both the argument bundle
        // and the navigation options.
        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.mainMenuDestination, null, null);
    }

    // Log problem report details
    public static void logProblemReport(Context context) {
        // Writes one debug line that joins the app label, version, OS release, every stored
        // preference, whether external storage is available, free space, permission state and the
        // scene list. Any exception from these steps is caught here, including one thrown by a
        // helper such as getSoundsInfo. Whatever step failed, the catch writes the same "Failed to
        // get PackageInfo" message.
        try {
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);

            // The app name comes from the label's string resource, read through
            // context.getString(labelRes), not from the package manager's loaded label.
            Log.d("AppUtils", "Reporting problem for " + context.getString(pi.applicationInfo.labelRes) + " v" + pi.versionName + " Android Version: " + Build.VERSION.RELEASE + " Settings: " + getSettingsInfo() + " SDCard: " + Utils.isExternalStorageAvailable() + " Disk Space: " + getStorageInfo() + " Permissions: " + getPermissionsInfo() + " Sounds: \n" + getSoundsInfo());
        }
        catch(Exception ex) {
            Log.e("AppUtils","Failed to get PackageInfo: " + ex.getMessage());
        }
    }

    // Send log files by email
    public static void sendLogFiles(Context context) {
        // Both logs are looked up under the "shared" subfolder of the preferred data directory. A
        // log that does not exist or cannot be read is skipped later in sendProblemEmail, not
        // here.
        String file1 = Utils.getPreferredDataDirWithFile(context,"shared","log.txt");
        String file2 = Utils.getPreferredDataDirWithFile(context,"shared","log2.txt");

        String[] files = new String[] {
                file1,file2
        };

        // The 1024 KB cap means any log larger than 1 MB (1,048,576 bytes plus at least one full
        // KB) is left out of the email.
        sendProblemEmail(context,files,1024);
    }

    // Send problem report by email
    public static void sendProblemEmail(Context context,String[] files,long maxFileSizeKB) {
        // Builds an email intent with the app name, version, store and device details, attaches
        // each readable file within the size cap through FileProvider URIs, and opens a chooser.
        // Any exception, including no app able to handle the chooser, is logged and shown to the
        // user as a long toast. A null or empty files array gives an email with no attachments.
        try {
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);

            String appName = context.getString(pi.applicationInfo.labelRes);

            // ACTION_SEND_MULTIPLE is needed because EXTRA_STREAM carries a list of URIs. The
            // rfc822 type tells the chooser to offer email apps.
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
            String title = "Problem with " + context.getString(pi.applicationInfo.labelRes) + " " + pi.versionName + " on Android";
            // The body opens with blank lines so the user can type above the separator and the
            // device details.
            String text = "\n\n\n---------------\nApplication: "
                    + context.getString(pi.applicationInfo.labelRes) + "\nApplication Version: "
                    + pi.versionName + " (" + pi.versionCode + ")\nApplication Store: "
                    + Utils.capitalizeString("google")
                    + "\nDevice Firmware: " + Build.VERSION.RELEASE + "\nDevice Model: " + Build.MODEL;

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);

            if(files != null && files.length > 0) {
                // The authority must match a FileProvider declared in the manifest as the package
                // name plus ".fileprovider". getUriForFile throws IllegalArgumentException for a
                // file outside its configured paths, and the outer catch handles that.
                String authority = context.getPackageName() + ".fileprovider";

                ArrayList<Uri> uris = new ArrayList<>();
                for (String filename : files) {
                    File f = new File(filename);
                    if (f.exists() && f.canRead()) {
                        long fileSize = f.length();
                        // Integer division truncates the size. A 1,049,599-byte file counts as
                        // 1024 KB and is attached under a 1024 KB cap. A 1,049,600-byte file
                        // counts as 1025 KB and is skipped. A cap of zero or less turns the check
                        // off.
                        if(maxFileSizeKB > 0 && fileSize / 1024L > maxFileSizeKB) {
                            Log.w("AppUtils","Skipping attachment that exceeds max file size of "+maxFileSizeKB+"KB: "+filename);
                            continue;
                        }

                        Uri uri = FileProvider.getUriForFile(context, authority, f);
                        if (uri == null) {
                            Log.w("AppUtils", "Skipping attachment that cannot be shared (FileProvider): " + filename);
                        } else {
                            uris.add(uri);
                            // When Utils.isAmazon() is true, read access to each URI is also
                            // granted to every installed app, on top of the intent flag added
                            // below.
                            if (Utils.isAmazon()) {
                                Utils.grantUriPermissionToInstalledApps(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                    } else {
                        Log.w("AppUtils", "Skipping attachment that cannot be read: " + filename);
                    }
                }

                // The grant flag and the stream extra are set only when at least one file got
                // through. If every file is skipped, the email goes out without attachments.
                if (uris.size() > 0) {
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
            }

            context.startActivity(Intent.createChooser(emailIntent, "Report Problem..."));
        }

        catch(Exception ex) {
            Log.exception("AppUtils","Error reporting problem: ",ex);
            Toast.makeText(context, "Error reporting problem", Toast.LENGTH_LONG).show();
        }
    }

    // Increase device media player volume
    public static int increaseVolume(boolean showUI) {
        // Raises the music stream by one device-defined step. With showUI true the system volume
        // panel is shown. Returns the new level as a percent, or 0 when there is no app context or
        // audio service.
        Context context = AppContext.getApp();

        if(context == null) return 0;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    showUI ? AudioManager.FLAG_SHOW_UI : 0);

            // Save updated volume setting
            AppSettings settings = SettingsStore.get(context);
            // The percent is read back from the stream, not computed, because the size of one step
            // depends on the device's maximum volume.
            int vol = getVolumePercent();
            settings.setIntForKey("device_volume", vol);

            return vol;
        }

        return 0;
    }

    // Decrease device media player volume
    public static int decreaseVolume(boolean showUI) {
        // Mirrors increaseVolume. It lowers the music stream by one step, saves the resulting
        // percent and returns it, or returns 0 when context or audio service is missing.
        Context context = AppContext.getApp();

        if(context == null) return 0;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    showUI ? AudioManager.FLAG_SHOW_UI : 0);

            // Save updated volume setting
            AppSettings settings = SettingsStore.get(context);
            int vol = getVolumePercent();
            settings.setIntForKey("device_volume",vol);

            return vol;
        }

        return 0;
    }

    // Set device media player volume (0-100%)
    public static void setDeviceVolume(int percent) {
        // Converts a 0–100 percent into a stream index and applies it with no flags, so no system
        // volume panel appears.
        Context context = AppContext.getApp();

        if(context == null) return;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            int upperLimit = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // The fraction is truncated toward zero. With a maximum of 15 and percent 50, 15 × 0.5
            // = 7.5 becomes 7. The stored value is then 7/15 ≈ 46.7, rounded to 47, not the 50
            // that was requested.
            int amount = (int)(upperLimit * (percent / 100.0f));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    amount,
                    0);

            // Save updated volume setting
            AppSettings settings = SettingsStore.get(context);
            int vol = getVolumePercent();
            settings.setIntForKey("device_volume",vol);
        }
    }

    // Show ad banner
    public static void showAdBanner(Activity activity) {
        // Looks up the ad container in the activity and, when it is a ViewGroup, enables the ad
        // controller before attaching a banner with the adBanner id. Nothing happens for a null
        // activity or a container that is not a ViewGroup.
        if(activity != null) {
            View view = activity.findViewById(BlockIds.adContainer);

            if(view != null && (view instanceof ViewGroup)) {
                AdController controller = AppContext.getAdController();
                controller.setEnabled(true);

                controller.attachBanner((ViewGroup) view, BlockIds.adBanner);
            }
        }
    }

    /**
     * A null view fails the instanceof test, so this does nothing for a fragment with no view.
     */
    private static void loadAdInto(View view, int adBlockId) {
        if(view instanceof ViewGroup) {
            AdController controller = AppContext.getAdController();
            controller.setEnabled(true);

            controller.attachBanner((ViewGroup) view, adBlockId);
        }
    }

    // Hide ad banner
    public static void hideAdBanner(Activity activity) {
        // Only hides the banner view inside the container. GONE also frees its layout space. The
        // ad controller stays enabled, unlike in showAdBanner, which switches it on.
        if(activity != null) {
            View view = activity.findViewById(BlockIds.adContainer);
            if(view != null) {
                view = view.findViewById(BlockIds.adBanner);

                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    // Show ad banner in a fragment
    public static void showAdInFragment(Fragment fragment) {
        // getView returns null before the fragment's view is created or after it is destroyed, and
        // loadAdInto then does nothing.
        if(fragment != null) {
            View view = fragment.getView();
            loadAdInto(view,BlockIds.fragmentAdBanner);
        }
    }

    // Show the dialog of options for adding sounds
    public static void showOptionsDialog(final Activity activity, boolean playable) {
        // Builds a title-less dialog from the add-options layout and picks visible buttons by the
        // playable flag. With playable true, import, download and upgrade are hidden, and cancel
        // shows only in the pro version. Otherwise import and download show, upgrade shows only in
        // the free version, and cancel is hidden. A button gets the listener only when it is
        // shown.
        if(activity == null) return;

        final Dialog dialog = new Dialog(activity, PickerIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // One listener serves every button. The action is chosen by each button's tag, which must
        // match a name compared in handleDialogTag.
        final DialogButtonListener listener = new DialogButtonListener(activity, dialog);

        // Inflating with a null root means the layout params of the layout's root element are not
        // applied until setContentView attaches it.
        View dialogLayout = LayoutInflater.from(activity).inflate(LayoutIds.addOptionsDialog, null);

        Button mixButton = dialogLayout.findViewById(BlockIds.mixButton);
        Button downloadButton = dialogLayout.findViewById(BlockIds.downloadButton);
        Button importButton = dialogLayout.findViewById(BlockIds.importButton);
        Button recorderButton = dialogLayout.findViewById(BlockIds.recorderButton);
        Button generatorButton = dialogLayout.findViewById(BlockIds.generatorButton);
        Button upgradeButton = dialogLayout.findViewById(BlockIds.upgradeButton);
        Button cancelButton = dialogLayout.findViewById(BlockIds.cancelButton);
        Button settingsButton = dialogLayout.findViewById(BlockIds.settingsButton);

        if(playable) {
            boolean canRecord = Utils.isProVersion(activity);
            cancelButton.setVisibility(canRecord ? View.VISIBLE : View.GONE);
            if(canRecord) {
                cancelButton.setOnClickListener(listener);
            }

            upgradeButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            importButton.setVisibility(View.GONE);
        }
        else {
            importButton.setVisibility(View.VISIBLE);
            importButton.setOnClickListener(listener);

            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(listener);

            boolean supportsUpgrade = Utils.isFreeVersion(activity);
            upgradeButton.setVisibility(supportsUpgrade ? View.VISIBLE : View.GONE);
            if(supportsUpgrade) {
                upgradeButton.setOnClickListener(listener);
            }

            cancelButton.setVisibility(View.GONE);
        }

        // Recorder, mix and settings buttons are shown and wired in both modes. The generator
        // button depends only on hasProAccess, not on the playable flag.
        recorderButton.setVisibility(View.VISIBLE);
        recorderButton.setOnClickListener(listener);

        boolean hasPro = AppUtils.hasProAccess();
        generatorButton.setVisibility(hasPro ? View.VISIBLE : View.GONE);
        if(hasPro) {
            generatorButton.setOnClickListener(listener);
        }

        mixButton.setVisibility(View.VISIBLE);
        mixButton.setOnClickListener(listener);

        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setOnClickListener(listener);

        dialog.setContentView(dialogLayout);
        dialog.show();
    }

    // Handle a button click in the options dialog
    public static void onDialogButtonClicked(Activity activity, Dialog dialog, View view) {
        // Public entry point used by DialogButtonListener. All the work is done in
        // handleDialogTag.
        handleDialogTag(activity, dialog, view);
    }

    public static void showSoundDetails(Activity activity, WNSoundsData sound) {
        // Always chooses the dialog form of the details view.
        showSoundDetailsDialogOrActivity(activity,sound,true);
    }

    /**
     * The delete option is decided first. A SoundScene asks SoundInfoUtils.canDeleteOrShare, any
     * other sound gets it only when its type is 3, and all others get false. The dialog path casts
     * the activity to AppCompatActivity. For any other activity class the ClassCastException is
     * caught and logged, so nothing is shown.
     */
    public static void showSoundDetailsDialogOrActivity(Activity activity, WNSoundsData sound, boolean showAsDialog) {
        if(activity == null || sound == null) return;

        try {
            boolean showDelete = false;
            if (sound instanceof SoundScene) {
                SoundScene scene = (SoundScene)sound;
                showDelete = SoundInfoUtils.canDeleteOrShare(activity,scene);
            }
            else if(sound.type == 3) {
                showDelete = true;
            }

            if(showAsDialog) {
                // The custom enter and exit animations must be set before add() so they apply to
                // this fragment.
                FragmentTransaction transaction = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(AnimIds.enter, AnimIds.exit);
                // The fragment is added under the tag "SoundDetailsDialog". commit() schedules the
                // transaction and does not run it at once.
                transaction.add(SoundDetailsDialog.newInstance(sound, showDelete), "SoundDetailsDialog");
                transaction.commit();
            }
            else {
                // The activity form passes only the uid, type and delete flag as extras, not the
                // sound object.
                Intent intent = new Intent(activity, SoundDetailsActivity.class);
                intent.putExtra("sound_id", sound.uid);
                intent.putExtra("sound_type", sound.type);
                intent.putExtra("show_delete", showDelete);

                activity.startActivity(intent);
            }
        }
        catch(Exception ex) {
            Log.e("AppUtils","Failed to show sound details: "+ex.getMessage());
        }
    }

    public static void navigateToNewPlaylist(Activity activity) {
        if(activity == null) return;

        // When the engine refuses a new playlist, an alert is shown with the engine's maximum
        // formatted into the message, and the method returns without navigating.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        if(!engine.canCreatePlaylist()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(PanelIds.playlistLimitTitle));
            builder.setMessage(String.format(activity.getString(PanelIds.playlistLimitMessage), engine.getMaxPlaylistItems()));
            builder.setPositiveButton(PanelIds.ok, null);
            builder.create().show();

            return;
        }

        Bundle args = new Bundle();
        // A new playlist is requested with the fixed id "playlist". navigateToPlaylist passes an
        // existing group's uid instead.
        args.putString("playlist_id", "playlist");

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.playlistEditorDestination, args, null);
    }

    public static void navigateToPlaylist(Activity activity, SceneGroup group) {
        if(activity == null || group == null) return;

        // This path applies the same canCreatePlaylist limit as creating a new playlist, even when
        // an existing group is opened.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        if(!engine.canCreatePlaylist()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(PanelIds.playlistLimitTitle));
            builder.setMessage(String.format(activity.getString(PanelIds.playlistLimitMessage), engine.getMaxPlaylistItems()));
            builder.setPositiveButton(PanelIds.ok, null);
            builder.create().show();

            return;
        }

        Bundle args = new Bundle();
        args.putString("playlist_id", group.uid);

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.playlistEditorDestination, args, null);
    }

    /**
     * Goes to playlistDestination, not the editor, with no null checks and no limit check.
     */
    public static void navigateToPlaylistById(Activity activity, String uid) {
        Bundle args = new Bundle();
        args.putString("playlist_id", uid);

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.playlistDestination, args, null);
    }

    /**
     * Opens the sound list in its default mode, which sets launch_activelist.
     */
    public static void navigateToSoundList(Activity activity) {
        openSoundList(activity, false, false);
    }

    public static void navigateToHome(Activity activity) {
        if(activity == null) return;

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.homeDestination, null, null);
    }

    public static void navigateToNewMix(Activity activity, SoundScene scene) {
        if(activity == null) return;

        // Same limit pattern as for playlists, using canCreateMix and getMaxMixes. The scene is
        // optional, and without one the bundle is empty.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        if(!engine.canCreateMix()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(PanelIds.mixLimitTitle));
            builder.setMessage(String.format(activity.getString(PanelIds.mixLimitMessage), engine.getMaxMixes()));
            builder.setPositiveButton(PanelIds.ok, null);
            builder.create().show();

            return;
        }

        Bundle args = new Bundle();
        if(scene != null) {
            args.putString("mix_uid", scene.uid);
        }

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.newMixDestination, args, null);
    }

    /**
     * Runs no mix-limit check. mix_create is added only when cloning, and mix_uid only when a
     * scene is given.
     */
    public static void navigateToMixEditor(Activity activity, SoundScene scene, boolean clone) {
        if(activity == null) return;

        Bundle args = new Bundle();
        if(scene != null) {
            args.putString("mix_uid", scene.uid);
        }
        if(clone) {
            args.putBoolean("mix_create", true);
        }

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.mixEditorDestination, args, null);
    }

    public static void navigateToSettings(Activity activity) {
        if(activity == null) return;

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.settingsDestination, null, null);
    }

    public static void navigateToAbout(Activity activity) {
        if(activity == null) return;

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.aboutDestination, null, null);
    }

    public static void navigateToHelp(Activity activity) {
        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.helpDestination, null, null);
    }

    public static void navigateToUpgrade(Activity activity) {
        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.upgradeDestination, null, null);
    }

    // The list of timers and alarms
    public static void navigateToTimers(Activity activity) {
        if(activity == null) return;

        // Uses R.id directly for this destination, while most other destinations come from
        // BlockIds.
        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), R.id.timerListDestination, null, null);
    }

    public static void navigateToStats(Activity activity) {
        if(activity == null) return;

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), R.id.statsDestination, null, null);
    }

    // The sleep clock screen
    public static void navigateToSleep(Activity activity) {
        if(activity == null) return;

        // Sleep is a separate activity started by intent, not a destination in the nav graph.
        Intent intent = new Intent(activity, SleepActivity.class);
        activity.startActivity(intent);
    }

    // Open the main menu (the navigation drawer) from the options menu
    public static void openFromMenu(Activity activity) {
        if(activity == null) return;

        // Opens the drawer from the start edge, which follows the layout direction. Nothing
        // happens if the activity's layout has no drawer with that id.
        DrawerLayout drawer = activity.findViewById(BlockIds.drawerLayout);
        if(drawer != null) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Picks one action in a fixed order. First, a new post that has no sound shows the post card
     * and marks it viewed. Next, if the market app is installed, it opens. Next, if isNboUser is
     * true, a web page opens. Otherwise a promo screen opens through CustomAdActivity.
     */
    public static void openMarketOrDownload(Activity activity) {
        if(activity == null) return;

        MarketEngine engine = MarketEngine.sharedInstance(activity);

        if(engine.hasNewPost() && !engine.havePostSound()) {
            showLatestMarketPostCard(activity);
            engine.recordPostViewed();
        }
        else if(Utils.isMarketInstalled(activity)) {
            String sound = "";
            Utils.openMarket(activity, sound);
        }
        else if(isNboUser()) {
            Utils.openURL(activity, "https://sounds.example");
        }
        else {
            Intent intent = new Intent(activity, CustomAdActivity.class);
            intent.putExtra("ad.title", activity.getString(PanelIds.marketAdTitle));
            intent.putExtra("ad.text", activity.getString(PanelIds.marketAdText));
            intent.putExtra("positive.action", activity.getString(PanelIds.marketAdPositive));
            intent.putExtra("neutral.action", activity.getString(PanelIds.marketAdNeutral));
            activity.startActivity(intent);
        }
    }

    /**
     * Returns early when a post card is already up or the engine has no latest post, so two cards
     * never stack.
     */
    public static void showLatestMarketPostCard(Activity activity) {
        if(activity == null) return;

        boolean showing = PostCardActivity.isShowing;
        if(showing) return;

        MarketEngine engine = MarketEngine.sharedInstance(activity);
        MarketEngine.MarketPost post = engine.getLatestPost();
        if(post == null) return;

        String actionText = activity.getString(PanelIds.postAction);

        showMarketPostCard(activity,post,actionText);
    }

    public static void showMarketPostCard(Activity activity, MarketEngine.MarketPost post, String actionText) {
        if(activity == null) return;

        if(PostCardActivity.isShowing) return;

        Bundle args = new Bundle();

        // Create a resized postcard image and pass it to the post card
        ImageUtils.Size size = new ImageUtils.Size(320, 480);
        // The post's local image is resized toward a 320×480 target. If resizing or saving fails,
        // the card is still launched, just without a "post.image" extra.
        Bitmap scaledPostcardImage = SoundInfoUtils.createResizedImage(post.localImagePath, size, .50f, .50f);

        if (scaledPostcardImage != null) {
            // Every card writes to the same cache file name, so each new card overwrites the
            // previous image.
            String imagePath = Utils.getCacheDirWithFile(activity, "", "postcard.jpg");
            if (ImageUtils.saveBitmap(scaledPostcardImage, imagePath, Bitmap.CompressFormat.JPEG)) {
                args.putString("post.image", imagePath);
            }
        }

        // The post link serves as both the tracking name and the URL the card opens.
        args.putString("tracking.name", post.link);
        args.putString("post.text", post.description);
        args.putString("post.url", post.link);
        args.putString("post.action", actionText);
        args.putString("post.subaction", activity.getString(PanelIds.postSubaction));
        args.putBoolean("post.news", post.isNews);

        Intent intent = new Intent(activity, PostCardActivity.class);
        intent.putExtras(args);
        // Uses request code 2000, the same code openGenerator uses for its ad screen. A result
        // handler cannot tell the two apart by code alone.
        activity.startActivityForResult(intent, 2000);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        // The market sound effect plays after the card activity has been started.
        engine.playSoundEffect("market.wav");
    }

    // Dismiss any active market post card that is showing (if any)
    public static boolean dismissPostCardIfShowing() {
        // Returns true only when a card was showing and finishIfActive was asked to close it.
        if(PostCardActivity.isShowing) {
            PostCardActivity.finishIfActive();
            return true;
        }

        return false;
    }

    /**
     * A given event is first removed from the scheduler, and its add-to-scheduler flag is cleared
     * before it goes into the bundle. The destination therefore gets a copy that will not be
     * scheduled again. With a null event the destination gets an empty bundle.
     */
    public static void navigateToScheduledEvent(Activity activity, Event event) {
        if(activity == null) return;

        if(event != null) {
            // Make sure this event is no longer scheduled
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
            engine.unscheduleEvent(event);
            event.setAddToScheduler(false);
        }

        Bundle args = new Bundle();
        if(event != null) {
            args.putParcelable("event", event);
        }

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.eventDestination, args, null);
    }

    // Free phone builds stay in portrait unless the sleep screen allows rotation
    public static void applyOrientationLock(Activity activity) {
        // On a free edition phone, portrait is forced except in SleepActivity, where the
        // "portrait_orientation_lock_sleep" setting decides (default false). On tablets and
        // non-free editions, "portrait_orientation_lock" decides (default false). An unlocked
        // screen follows the sensor.
        if(activity == null) return;

        boolean lockOrientation;
        if(Utils.isFreeVersion(activity) && !Utils.isTablet(activity)) {
            lockOrientation = (activity instanceof SleepActivity) ?
                    SettingsStore.get(activity).getBooleanForKey("portrait_orientation_lock_sleep", false) :
                    true;
        }
        else {
            lockOrientation = SettingsStore.get(activity).getBooleanForKey("portrait_orientation_lock", false);
        }

        int orientation = lockOrientation ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        activity.setRequestedOrientation(orientation);
    }

    // Close the sleep activity (if active)
    public static void finishSleepActivity() {
        SleepActivity.finishIfActive();
    }

    /**
     * Exactly one launch flag is set. mixMode wins over importMode, and with neither set the
     * active list is requested.
     */
    public static void openSoundList(Activity activity, boolean mixMode, boolean importMode) {
        if(activity == null) return;

        Bundle args = new Bundle();
        if(mixMode) {
            args.putBoolean("launch_mix_create", true);
        }
        else if(importMode) {
            args.putBoolean("launch_imports",true);
        }
        else {
            args.putBoolean("launch_activelist", true);
        }

        NavHelper.navigateTo(NavHelper.findNavController(activity, BlockIds.navHost), BlockIds.soundListDestination, args, null);
    }

    /**
     * Returns silently without pro access. A user who has access but is neither on the pro version
     * nor has bought the generator sees a purchase ad with the current price. Everyone else has
     * playback stopped and the generator opened.
     */
    public static void openGenerator(Activity activity) {
        if(activity == null) return;

        if(!hasProAccess()) {
            return;
        }

        boolean generatorPurchased = isGeneratorPurchased();

        if ((!Utils.isProVersion(activity) && !generatorPurchased)) {
            // Despite its name, this variable holds a display price string from getProductPrice,
            // which is formatted into the ad text.
            String sku_id = getProductPrice();

            String message = String.format(activity.getString(PanelIds.generatorAdText), sku_id);

            Intent intent = new Intent(activity, CustomAdActivity.class);
            intent.putExtra("ad.title", activity.getString(PanelIds.generatorAdTitle));
            intent.putExtra("ad.text", message);
            intent.putExtra("positive.action", activity.getString(PanelIds.generatorAdPositive));
            intent.putExtra("neutral.action", activity.getString(PanelIds.generatorAdNeutral));
            intent.putExtra("negative.action", activity.getString(PanelIds.generatorAdNegative));
            intent.putExtra("ad.image.id", DrawableIds.generatorAdImage);
            intent.putExtra("ad.background.color", 0xFF1B1B1B);
            intent.putExtra("handle.actions", false);
            // The ad screen is started for a result with request code 2000.
            activity.startActivityForResult(intent, 2000);
        } else {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
            // The current sound is stopped before the generator activity starts.
            engine.stopSound();

            Intent intent = new Intent(activity, GeneratorInAppActivity.class);
            activity.startActivity(intent);
        }
    }

    public static boolean hasProAccess() {
        // True for the pro version, or on Google builds that are not the free version. A free
        // build, or a non-Google build that is not pro, gets false.
        return Utils.isProVersion(CoreApp.getApp()) ||
                (Utils.isGoogle() && !Utils.isFreeVersion(CoreApp.getApp()));
    }


    public static boolean isNboUser() {
        // The "service_nbo_debug" preference, when true, short-circuits to true. Otherwise only
        // Google builds ask the purchase helper. A missing helper, or any non-Google build, gives
        // false.
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(CoreApp.getApp());
        if (prefs != null) {
            boolean debug = prefs.getBoolean("service_nbo_debug", false);
            if (debug) return true;
        }

        boolean isUser = false;

        if(Utils.isGoogle()) {
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(CoreApp.getApp());

            if(helper == null) return false;

            isUser = helper.haveAppStorePurchased("nbo_user", true);
        }

        return isUser;
    }

    public static String getProductPrice() {
        Context context = CoreApp.getApp();

        // The fallback text comes from a string resource. The generator item id is then looked up
        // by resource name at runtime. getIdentifier returns 0 when no such resource exists, which
        // skips the store query.
        String sku_str = context.getString(PanelIds.generatorDefaultPrice);
        int sku_id = context.getResources().getIdentifier("iap_generator_sku", "string", context.getPackageName());
        if (sku_id != 0) {
            String sku = context.getString(sku_id);

            String price = GooglePurchaseHelper.sharedInstance(context).getAppStoreInfoPrice(sku);
            // The store price replaces the fallback only when it is non-null and non-empty.
            if(price != null && !price.isEmpty()) {
                sku_str = price;
            }
        }

        return sku_str;
    }

    public static boolean isGeneratorPurchased() {
        Context context = CoreApp.getApp();

        boolean generatorPurchased = false;
        // Uses the same runtime resource lookup as getProductPrice. The result stays false when
        // the resource is absent or no purchase helper is available.
        int sku_id = context.getResources().getIdentifier("iap_generator_sku", "string", context.getPackageName());
        if (sku_id != 0) {
            String sku = context.getString(sku_id);
            PurchaseHelper helper = GooglePurchaseHelper.sharedInstance(context);
            if (helper != null) {
                generatorPurchased = helper.haveAppStorePurchased(sku);
            }
        }

        return generatorPurchased;
    }

    public static String[] getTagsList() {
        // A new array is built on every call, so a caller can change it without affecting later
        // calls.
        return new String[] {
                "all",
                "android",
                "ios",
                "free",
                "full",
                "pro",
                "beta",
                "dev"
        };
    }

    /**
     * Rounds current/max to a whole percent: 7 of 15 gives 46.67, which rounds to 47. A zero
     * maximum, a missing context or a missing audio service returns 0, which also avoids dividing
     * by zero.
     */
    public static int getVolumePercent() {
        Context context = AppContext.getApp();

        if(context == null) return 0;

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if(maxVolume > 0) {
                float percent = currentVolume / (float)maxVolume;
                return Math.round(percent * 100.0f);
            }
        }

        return 0;
    }

    // Run the action for the tapped dialog button and log it to analytics
    private static void handleDialogTag(Activity activity, Dialog dialog, View view) {
        // Tags are expected to be Strings, and a non-String tag would throw ClassCastException. A
        // null tag is treated as the cancel button. Comparisons ignore case, and an unknown tag
        // matches no branch and only dismisses the dialog.
        String tag = (String)view.getTag();
        if(tag == null) {
            tag = "CancelButton";
        }

        // Mix creator
        if (tag.equalsIgnoreCase("MixButton")) {
            Log.d("AppUtils", "User tapped mix button");

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
            if(!engine.canCreateMix()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(PanelIds.mixLimitTitle));
                builder.setMessage(String.format(activity.getString(PanelIds.mixLimitMessage), engine.getMaxMixes()));
                builder.setPositiveButton(PanelIds.ok, null);
                builder.create().show();
            }
            else {
                openSoundList(activity, true, false);
            }

            // The analytics event is logged whether or not the mix-limit alert blocked the action.
            TMAnalytics.logEvent("ui_action", "button_press", "add_mix_button");
        }

        // Download button
        else if (tag.equalsIgnoreCase("DownloadButton")) {
            Log.d("AppUtils", "User tapped download button");

            openMarketOrDownload(activity);

            TMAnalytics.logEvent("ui_action", "button_press", "add_download_button");
        }

        // Import button
        else if (tag.equalsIgnoreCase("ImportButton")) {
            Log.d("AppUtils", "User tapped import button");

            // Open the sounds list to import
            openSoundList(activity, false, true);

            TMAnalytics.logEvent("ui_action", "button_press", "add_import_button");
        }

        // Recorder button
        else if (tag.equalsIgnoreCase("RecorderButton")) {
            Log.d("AppUtils", "User tapped recording button");

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);

            // Check cap on recordings
            int maxRecorderAllStores = WhiteNoiseEngine.Config.maxRecordings;
            // A configured cap of zero or less means recordings are unlimited. When the cap is
            // reached, the alert is shown and the method returns early. The options dialog then
            // stays open and no analytics event is logged.
            if (maxRecorderAllStores > 0) {
                int recorderCount = engine.getRecordingCount();
                if (recorderCount >= maxRecorderAllStores) {
                    String message = String.format(activity.getString(PanelIds.recordingLimitMessage), maxRecorderAllStores);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(PanelIds.recordingLimitTitle));
                    builder.setMessage(message);
                    builder.setPositiveButton(PanelIds.ok, null);
                    builder.create().show();
                    return;
                }
            }

            // Stop any current sound
            engine.stopSound();

            Intent intent = new Intent(activity, RecorderActivity.class);
            // Ads in the recorder are turned on exactly when the app is the free version.
            intent.putExtra("ads_enabled", Utils.isFreeVersion(activity));
            activity.startActivity(intent);

            TMAnalytics.logEvent("ui_action", "button_press", "add_recorder_button");
        }

        // Generator button
        else if (tag.equalsIgnoreCase("GeneratorButton")) {
            Log.d("AppUtils", "User tapped generate button");

            AppUtils.openGenerator(activity);

            TMAnalytics.logEvent("ui_action", "button_press", "add_generator_button");
        }

        // Upgrade button
        else if (tag.equalsIgnoreCase("UpgradeButton")) {
            // The upgrade URL comes from Utils.getAppUpgradeUrl. This branch writes no debug log
            // line, unlike the others.
            String url = Utils.getAppUpgradeUrl(activity);
            Utils.openURL(activity, url);

            TMAnalytics.logEvent("ui_action", "button_press", "add_upgrade_button");
        }

        // Settings button
        else if (tag.equalsIgnoreCase("SettingsButton")) {
            Log.d("AppUtils", "User tapped settings button");

            // Settings is the only action branch that logs no analytics event.
            navigateToSettings(activity);
        }

        // Cancel button, only logged
        else if (tag.equalsIgnoreCase("CancelButton")) {
            Log.d("AppUtils", "User tapped cancel button");
        }

        // Dismiss dialog
        dialog.dismiss();
    }

    /**
     * Free space on each volume is available blocks times block size. Both factors are held as
     * long, so 4096-byte blocks × 1,000,000 blocks = 4,096,000,000 bytes does not overflow an int.
     * The totals are formatted for display by Formatter.formatFileSize.
     */
    private static String getStorageInfo() {
        File path = Environment.getDataDirectory();
        File sdPath = Environment.getExternalStorageDirectory();

        StatFs stat = new StatFs(path.getPath());
        StatFs sdStat = new StatFs(sdPath.getPath());

        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        long sdBlockSize = sdStat.getBlockSize();
        long sdAvailableBlocks = sdStat.getAvailableBlocks();

        CoreApp app = CoreApp.getApp();
        String freeSpace = "Internal= " + Formatter.formatFileSize(app, availableBlocks * blockSize) + " External= " + Formatter.formatFileSize(app, sdAvailableBlocks * sdBlockSize);

        return freeSpace;
    }

    private static String getPermissionsInfo() {
        // Location counts as granted when either the coarse or the fine permission is held.
        boolean hasRecordPermission = PermissionUtils.hasPermission(CoreApp.getApp(), Manifest.permission.RECORD_AUDIO);
        boolean hasDNDPermission = PermissionUtils.hasDNDPermission(CoreApp.getApp());
        boolean hasLocationInfo = PermissionUtils.hasPermission(CoreApp.getApp(), Manifest.permission.ACCESS_COARSE_LOCATION);
        hasLocationInfo |= PermissionUtils.hasPermission(CoreApp.getApp(),Manifest.permission.ACCESS_FINE_LOCATION);

        return String.format(Locale.US,"{ Record: %b, Location: %b, DND: %b }", hasRecordPermission,hasLocationInfo,hasDNDPermission);
    }

    /**
     * Starts with the group name of the engine's current play item. No newline follows it, so
     * "Single Scenes:" continues on the same line. Then every type 0 scene is listed under "Single
     * Scenes" and every type 1 scene under "Mix Scenes", one " name (uid)" per line.
     */
    private static String getSoundsInfo() {
        StringBuilder formatter = new StringBuilder();

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(CoreApp.getApp());
        String groupName = engine.getPlayItem().group().name;

        formatter.append(String.format(Locale.US,"Engine Category: %s", groupName));

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        List<SoundScene> scenes = db.getScenesByType(0);
        List<SoundScene> mixes = db.getScenesByType(1);

        formatter.append("Single Scenes:\n");
        for(int i = 0; i < scenes.size(); i++) {
            SoundScene scene = scenes.get(i);

            formatter.append(String.format(Locale.US," %s (%s)\n",scene.name,scene.uid));
        }

        formatter.append("Mix Scenes:\n");
        for(int i = 0; i < mixes.size(); i++) {
            SoundScene mix = mixes.get(i);

            formatter.append(String.format(Locale.US," %s (%s)\n",mix.name,mix.uid));
        }

        return formatter.toString();
    }

    /**
     * Dumps every key=value pair from the app's named preferences file, separated by single spaces
     * with no leading space. getAll makes no ordering promise, so the key order can vary between
     * runs.
     */
    private static String getSettingsInfo() {
        Context context = CoreApp.getApp();

        StringBuilder sb = new StringBuilder();

        String name = Utils.getPrefsName(context);
        SharedPreferences settings = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        Map<String, ?> prefs = settings.getAll();
        for(String key : prefs.keySet()) {
            Object obj = prefs.get(key);
            if(sb.length() > 0) {
                sb.append(" ");
            }

            sb.append(String.format(Locale.US,"%s=%s",key,obj));
        }

        String result = sb.toString();

        return result;
    }

    /**
     * Forwards a click on a button of the options dialog to onDialogButtonClicked.
     */
    public static class DialogButtonListener implements View.OnClickListener {
        /**
         * The listener holds the activity and dialog it was built with. Each click acts on those,
         * not on anything taken from the clicked view.
         */
        private final Activity activity;
        private final Dialog dialog;

        public DialogButtonListener(Activity activity, Dialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // Passes the clicked view through, so its tag picks the action in handleDialogTag.
            onDialogButtonClicked(activity, dialog, view);
        }
    }
}
