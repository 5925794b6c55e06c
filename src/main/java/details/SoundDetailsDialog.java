/*
 * Shows the details of one sound scene or scene group, either as a floating dialog or inside a
 * host activity, as chosen by the show_dialog argument. onCreate reads the arguments and starts
 * loadData, which fetches the scene through SceneLoadCallback, MissingSoundsCallback and
 * StatsLoadCallback, or fetches the group and its stats directly. While a load runs, dataLoaded is
 * true and the loading indicator hides the content. Once both the data and the view exist,
 * setupViewsIfReady builds the share and store buttons a single time, and refreshView fills in the
 * text, thumbnail, map pin and action buttons. onClick routes clicks by each button's tag, and
 * finished imports that touch the shown scene trigger a reload.
 */
package details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LogoButton;
import com.zenvira.library.views.TMLeadingMarginSpan;
import com.zenvira.whitenoise.app.details.SoundDetailsMapView;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.library.localization.Localization;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import app.res.BlockIds;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.PanelIds;
import app.res.PickerIds;
import app.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for its own buttons and as the import listener registered with the
 * host CoreActivity between onCreate and onDestroy.
 */
public class SoundDetailsDialog extends DialogFragment implements View.OnClickListener, WhiteNoiseShare.ImportCompleteListener {

    private static final String TAG = "SoundDetailsDialog";

    /**
     * Both values come from the fragment arguments; soundType decides in loadData whether soundId
     * is looked up as a scene or as a group.
     */
    private String soundId = "";
    private int soundType = 0;

    private SoundDetailsMapView mapView;
    /**
     * At most one of scene and group is set after a load, depending on soundType; both stay null
     * while loading or when nothing was found, and most methods return early in that case.
     */
    SoundScene scene;
    SceneGroup group;
    /**
     * Stats of the shown item, filled by the last load step; null when the stats query returned no
     * row.
     */
    WNStatsData stats;
    /**
     * Maps each share button view to the share action text it was created with; onClick looks up
     * the clicked view here.
     */
    private Map shareActions;

    /**
     * Filled by MissingSoundsCallback with the number of missing sounds reported for the scene and
     * the number of imports found for them; updateActionButtons compares the two to label the
     * missing-sounds button, and both stay 0 for groups.
     */
    int sceneCount = 0;
    int missingImportCount = 0;

    /**
     * True for a floating dialog, false when embedded; it decides whether dismiss closes the
     * dialog or finishes the activity, and whether the window is resized.
     */
    private boolean showDialog;
    /**
     * True while a load is running: loadData sets it, and each load path clears it on completion
     * or on not-found; setupViewsIfReady does nothing while it is set.
     */
    boolean dataLoaded = false;
    /**
     * Guards the single creation of the share and store buttons, so a reload after an import
     * refreshes the view without adding the buttons again.
     */
    private boolean viewsInitialized = false;
    /**
     * Fractions of the screen the dialog may cover; these defaults are replaced from dimen
     * resources in onCreate when shown as a dialog.
     */
    private float maxWidthRatio = 0.9f;
    private float maxHeightRatio = 0.75f;
    /**
     * Forces the delete button visible even when SoundInfoUtils would not allow deleting; deleting
     * a scene in onClick still requires canDeleteOrShare.
     */
    private boolean showDelete = false;
    /**
     * Set once refreshView has requested the thumbnail, so later refreshes skip it; a matching
     * import clears it.
     */
    private boolean thumbnailLoaded = false;
    /**
     * Blocks repeated copy taps while a copy runs; see showCopyResult for how it is cleared.
     */
    private boolean copyInProgress = false;

    /**
     * Returns null before the view is created or after it is destroyed.
     */
    private TextView findLocationView() {
        View view = getView();
        if (view == null) {
            return null;
        }
        return view.findViewById(BlockIds.idBlockLocationText);
    }

    /**
     * Shows the map with a pin only when the map reports ready and the scene holds exactly one
     * sound whose stored lat and long are both nonzero; every other case hides the map container.
     */
    private void updateMapLocation() {
        if (null == mapView) {
            hideMapContainer();
            return;
        }

        if (!mapView.isMapReady() || scene == null || !scene.isSound() || scene.size() != 1) {
            hideMapContainer();
            return;
        }

        final SoundInfo info = scene.get(0);
        double latitude = info.getDataDouble("lat", 0);
        double longitude = info.getDataDouble("long", 0);

        // A coordinate of exactly 0.0 on either axis counts as no location, since 0 is also the
        // default returned for a missing key.
        if (latitude != 0.0 && longitude != 0.0) {

            showMapContainer();
            mapView.showPin(latitude, longitude);

            TextView tv = findLocationView();
            if (tv != null) {
                String location = info.getDataString("location", "");
                // Without a stored place name, the label is built by running the coordinates
                // through the location format string.
                if (location == null || location.length() == 0) {
                    location = String.format(getString(PanelIds.idPanelLocationFormat), latitude, longitude);
                }
                tv.setText(location);
            }


        } else {
            hideMapContainer();
        }
    }

    /**
     * Reloads when a successful import brought in a scene whose uid the shown scene contains;
     * group dialogs have no scene and are never reloaded here.
     */
    private void handleImportResults(List<WhiteNoiseShare.ImportConfig> configs) {

        SoundScene targetScene = scene;
        if (targetScene == null) {
            return;
        }

        for (WhiteNoiseShare.ImportConfig config : configs) {
            // A non-zero result is skipped, so failed imports never trigger a reload.
            if (config.result() != 0) {
                continue;
            }

            WNSoundsData info = config.scene();
            if (targetScene.contains(info.uid)) {
                // Clearing the flag makes the next refreshView fetch the thumbnail again.
                thumbnailLoaded = false;

                // Need to reload
                loadData();
                // A single reload covers the whole batch, so later matching configs are not
                // checked.
                break;
            }
        }
    }

    /**
     * Swaps the loading indicator and the content; while loading, the content is INVISIBLE rather
     * than GONE, so it keeps its space in the layout. A null view, as in loadData before
     * onCreateView, does nothing.
     */
    private void toggleLoadingIndicator(View view, boolean isLoading) {

        if (view == null) {
            return;
        }

        // Both views are expected in every inflated layout, since neither lookup is checked for
        // null.
        View indicator = view.findViewById(BlockIds.idBlockLoading);
        View section = view.findViewById(BlockIds.idBlockContent);

        if (isLoading) {
            indicator.setVisibility(View.VISIBLE);
            section.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
            section.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Meeting point of the two async paths: it is called from onViewCreated and from the last load
     * callback, and proceeds only once the view exists, no load is running and a scene or group is
     * set, so whichever of the two happens last builds the UI.
     */
    void setupViewsIfReady() {
        View view = getView();
        if (view == null) {
            return;
        }

        if (dataLoaded || (scene == null && group == null)) {
            return;
        }

        // The share and store buttons are built on the first pass only; later passes just refresh.
        if (!viewsInitialized) {
            viewsInitialized = true;

            // Populate the share buttons
            ViewGroup parent = view.findViewById(BlockIds.idBlockShareButtons);
            populateShareButtons(view, parent);

            // Populate the store buttons
            parent = view.findViewById(BlockIds.idBlockStoreButtons);
            populateStoreButtons(view, parent);
        }

        // Update and show
        refreshView();
        // Content becomes visible only after refreshView has filled it.
        toggleLoadingIndicator(view, false);

    }

    /**
     * Returns null when detached or when the host is another activity type; callers then skip the
     * CoreActivity features.
     */
    private CoreActivity getCoreActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof CoreActivity) {
            return (CoreActivity)activity;
        }

        return null;
    }

    /**
     * Returns "" for a missing key and null only when there is no scene, so callers test for both.
     */
    private String getSceneDataString(SoundScene scene, String key) {
        if (scene != null) {
            return scene.getDataString(key, "");
        }

        return null;
    }

    /**
     * A null type, as passed for market links, or a null name skips the event; an empty name still
     * logs.
     */
    private void logStoreEvent(String type, String soundName) {
        if (type == null || soundName == null) {
            return;
        }

        TMAnalytics.logEvent("store", type, soundName);
    }

    /**
     * Opens a store url and logs the visit
     * @param urlString The url of the store to visit
     * @param storeType The type of store that the user is visiting, used
     *                  for event tracking. No event is logged when null.
     */
    private void openStoreUrl(final String urlString, final String storeType) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Open
        Log.d(TAG, "Opening store url: " + urlString);
        Utils.openURL(activity, urlString);

        // Group dialogs have no scene, so their event is logged with an empty name.
        WNSoundsData soundsData = scene;
        String soundName = soundsData != null ? soundsData.name : "";
        logStoreEvent(storeType, soundName);
        // Only a floating dialog closes after opening the link; in embedded mode the activity
        // stays open.
        dismissIfDialog();
    }

    // Handles the click events for the dialog
    @Override
    public void onClick(View view) {

        // Clicks with no tag, clicks after detaching and clicks before any scene or group is
        // loaded are ignored.
        FragmentActivity activity = getActivity();
        String tag = (String)view.getTag();
        if (activity == null || tag == null || (scene == null && group == null)) {
            return;
        }

        // Load the engine
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);

        // The store tags are the ones populateStoreButtons assigns. Each branch reads its own URL
        // key from the scene data and passes a store type that is used only for analytics.
        if (tag.equalsIgnoreCase("google")) {
            // Check for google url
            String urlString = getSceneDataString(scene, "playUrl");
            openStoreUrl(urlString, "play");
        } else if (tag.equalsIgnoreCase("amazon")) {
            // Check for amazon url
            String urlString = getSceneDataString(scene, "amazonUrl");
            openStoreUrl(urlString, "amazon");
        } else if (tag.equalsIgnoreCase("spotify")) {
            // Check for spotify url
            String urlString = getSceneDataString(scene, "spotifyUrl");
            openStoreUrl(urlString, "spotify");
        } else if (tag.equalsIgnoreCase("apple")) {
            // Check for apple url
            String urlString = getSceneDataString(scene, "itunesUrl");
            openStoreUrl(urlString, "applemusic");
        } else if (tag.equalsIgnoreCase("youtube")) {
            // Check for youtube url
            String urlString = getSceneDataString(scene, "youtubeUrl");
            openStoreUrl(urlString, "youtube");
        } else if (tag.equalsIgnoreCase("share")) {

            // All share buttons carry the same tag, so the clicked view itself selects its action
            // text through shareActions; a missing or empty text does nothing.
            if (shareActions != null) {
                String text = (String)shareActions.get(view);
                if (text != null && text.length() > 0) {
                    WhiteNoiseShare.performShareAction(getActivity(), text, scene);
                }
            }

        } else if (tag.equalsIgnoreCase("edit")) {

            // The edit target is picked in order: an editable recording opens the recorder,
            // otherwise a mix opens the mix editor, otherwise a type 3 group opens the playlist by
            // its uid; anything else does nothing.
            boolean isRecording = SoundInfoUtils.isRecording(activity, scene);
            boolean isMix = scene != null && scene.isMix();
            boolean isPlaylist = group != null && group.type == 3;
            boolean canEdit = SoundInfoUtils.canEdit(activity, scene);

            if (isRecording && canEdit) {
                // Open editor
                dismissIfDialog();

                // The recorder receives the scene uid under the soundId extra.
                Intent intent = new Intent(activity, RecorderActivity.class);
                intent.putExtra("soundId", scene.uid);
                startActivity(intent);

            } else if (isMix) {
                // Open Mixer
                dismissIfDialog();

                // Invoke editor
                AppUtils.navigateToMixEditor(getActivity(), scene, false);

            } else if (isPlaylist) {
                // Open Playlist
                dismissIfDialog();

                // Invoke playlist editor
                AppUtils.navigateToPlaylistById(getActivity(), group.uid);
            }

        } else if (tag.equalsIgnoreCase("copy")) {
            // Setting the flag and refreshing the buttons before the copy starts disables the copy
            // button, so a second tap during the asynchronous copy is ignored.
            if (!copyInProgress) {
                copyInProgress = true;
                updateActionButtons();
                duplicateSceneOrGroup();
            }
        } else if ( tag.equals( "market" ) || tag.equals( "download" ) || tag.equals("classic") ) {

            String uid;
            // Copies carry a copyUid that points the market page at their source; otherwise the
            // scene's own uid is used.
            if ( tag.equals( "market" ) ) {
                uid = scene.getDataString( "copyUid", "" );
                if ( uid.length() == 0 ) {
                    uid = scene.uid;
                }
            } else {
                if (tag.equals("download")) {
                    uid = SoundInfoUtils.getUpgradeUid(scene);
                } else {
                    uid = SoundInfoUtils.getClassicUid(scene);
                }
            }

            // An empty or null uid opens nothing. For example, slug "rain" and uid "42" give the
            // market base followed by "sound/rain?id=42"; the base is the market URI when the
            // market app is installed and its web URL otherwise.
            if ( uid != null && uid.length() > 0 ) {
                String slug = SoundInfoUtils.createSlug(scene);
                String url = ( Utils.isMarketInstalled( activity ) ? Utils.getMarketUri() : Utils.getMarketUrl() ) + "sound/" + slug + "?id=" + uid;
                // A null store type means no analytics event is logged for market links.
                openStoreUrl( url, null );
            }

        } else if (tag.equalsIgnoreCase("missing")) {

            // Missing-sound resolution is handed to the host CoreActivity; with another host the
            // tap does nothing.
            CoreActivity coreActivity = getCoreActivity();
            if (coreActivity != null) {
                coreActivity.resolveMissingSounds(scene);
            }

        } else if (tag.equalsIgnoreCase("delete")) {

            // With showDelete the button can appear for a scene that canDeleteOrShare rejects;
            // that scene is left in place, but the dialog still closes.
            if (scene != null) {
                boolean canDelete = SoundInfoUtils.canDeleteOrShare(activity, scene);
                if (canDelete) {
                    engine.deleteScene(scene);
                }
            } else {
                if (group != null && group.type == 3) {
                    engine.deleteGroup(group);
                }
            }


            // Every delete tap reaches dismiss, whether or not anything was deleted; in embedded
            // mode this finishes the host activity.
            dismiss();
        }
    }

    /**
     * Copies the shown mix or type 3 group under a fresh uid and timestamps, after the engine's
     * limit check inside a database callback, and reports the outcome through showCopyResult; for
     * any other item nothing is started.
     */
    private void duplicateSceneOrGroup() {

        boolean isMix = scene != null && scene.isMix();
        boolean isPlaylist = group != null && group.type == 3;
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
        WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();

        try {

            if (isMix) {

                // Read up front so the limit can be shown in the alert if canCreateMix refuses.
                final int maxMixes = engine.getMaxMixes();

                // The limit check and the copy run in the completion of the type 1 scene query.
                db.getScenesByType(1, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                    @Override
                    public void onCompleted(List objects) {
                        if (engine.canCreateMix()) {

                            // Install Scene
                            final SoundScene newScene = new SoundScene(scene);
                            newScene.uid = Utils.genUUID();
                            newScene.created = DBUtils.getNowSqlDateString();
                            newScene.updated = DBUtils.getNowSqlDateString();
                            // Clear the flags that must not carry over to the copy
                            newScene.delFlag(4);
                            newScene.delFlag(2);
                            newScene.delFlag(1);

                            // Check for copy uid first, in case scene was derived from an install
                            // if the copy uid is not set, then the uuid of the scene is the uid of it
                            // in the market
                            String sceneCopyUid = scene.getDataString("copyUid", "");
                            if (sceneCopyUid == null || sceneCopyUid.length() == 0) {
                                sceneCopyUid = scene.uid;
                            }

                            // Tag the scene
                            newScene.setData("copyUid", sceneCopyUid);

                            // Create
                            engine.installSceneAsync(newScene, false, new BackgroundTask.Callback() {
                                @Override public void onTaskCompleted() {
                                    showCopyResult(true);
                                }
                                @Override public void onTaskFailed(String message) {
                                    showCopyResult(false);
                                }
                            });

                        } else {
                            String message = String.format(getString(PanelIds.idPanelMaxMixes), maxMixes);
                            Utils.showAlert(getContext(), message);
                            showCopyResult(false);
                        }
                    }
                });

            } else if (isPlaylist) {

                // Read up front for the alert message in case canCreatePlaylist refuses.
                final int maxPlaylistItems = engine.getMaxPlaylistItems();

                db.getGroupsByType(3, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                    @Override
                    public void onCompleted(List objects) {
                        if (engine.canCreatePlaylist()) {

                            // Copy playlist
                            final SceneGroup newGroup = new SceneGroup(group);
                            newGroup.uid = Utils.genUUID();
                            newGroup.created = DBUtils.getNowSqlDateString();
                            newGroup.updated = DBUtils.getNowSqlDateString();

                            // Check for copy uid first, in case scene was derived from an install
                            // if the copy uid is not set, then the uuid of the scene is the uid of it
                            // in the market
                            String groupCopyUid = group.getDataString("copyUid", "");
                            // Same copyUid chaining as for mixes, keyed on the group's own uid.
                            if (groupCopyUid == null || groupCopyUid.length() == 0) {
                                groupCopyUid = group.uid;
                            }

                            // Tag the group
                            newGroup.setData("copyUid", groupCopyUid);

                            // Scene group
                            db.putGroup(newGroup, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                                @Override
                                public void onCompleted(Long result) {
                                    // putGroup reports a failed write as a count of 0, not through onFailed.
                                    showCopyResult(result > 0);
                                }

                                @Override
                                public void onFailed(String reason) {
                                    Log.e(TAG, "Failed to make copy of mix: " + reason);
                                    showCopyResult(false);
                                }
                            });

                        } else {
                            String message = String.format(getString(PanelIds.idPanelMaxPlaylistItems), maxPlaylistItems);
                            Utils.showAlert(getContext(), message);
                            showCopyResult(false);
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Anything thrown while this method runs, such as while starting a query, is reported
            // as a failed copy.
            Log.e(TAG, "Failed to make a copy: " + e.getMessage());
            showCopyResult(false);
        }
    }

    /**
     * A success leaves copyInProgress set, so the refreshed copy button stays disabled. A failure
     * clears the flag, and the refresh enables the button again.
     */
    private void showCopyResult(boolean isSuccess) {

        copyInProgress = isSuccess;
        updateActionButtons();

        if (isSuccess) {
            // The toast names the copied item by its localized name, or uses an empty name when
            // neither scene nor group is set.
            String name = "";
            if (scene != null) {
                name = Localization.name(scene);
            } else if (group != null) {
                name = Localization.name(group);
            }

            String msgFormat = getString(PanelIds.idPanelCopySuccess);
            String msg = String.format(msgFormat, name);
            Utils.showShortToast(getContext(), msg);
        } else {
            String msg = getString(PanelIds.idPanelCopyFailed);
            Utils.showShortToast(getContext(), msg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When Utils.isAmazon() holds, a separate details layout is inflated.
        int layout = LayoutIds.idLayoutSoundDetails;
        if (Utils.isAmazon()) {
            layout = LayoutIds.idLayoutSoundDetailsAmazon;
        }

        final View view = inflater.inflate(layout, container, false);
        // loadData ran in onCreate, before this view existed, and could not toggle the indicator
        // then; this shows it if that load is still running.
        toggleLoadingIndicator(view, dataLoaded );

        return view;
    }

    /**
     * Closes only a floating dialog; unlike dismiss, it never finishes the host activity in
     * embedded mode.
     */
    private void dismissIfDialog() {
        if (showDialog) {
            dismiss();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout listener below recomputes the size on each later layout change.
        resizeDialogWindow();

        // Covers the case where every load step finished before the view was created.
        setupViewsIfReady();

        // Listen for resize events
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            }
        });

        // Set up the map view
        mapView = view.findViewById(BlockIds.idBlockMapView);
        // Only layouts that contain a map view get a map; every later map call is guarded for
        // null.
        if ( null != mapView ) {
            mapView.onCreate( savedInstanceState );
            mapView.setAutoZoomLevel( 10f );
            mapView.setAutoZoomToPinLocation( true );
            // Once the map is ready, updateMapLocation runs again.
            mapView.init( getActivity(), event -> onLocationChanged( event ) );
        }
    }

    /**
     * Forwards the state bundle to the map view as well.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( null != mapView ) {
            mapView.onSaveInstanceState( outState );
        }
    }

    /**
     * Runs when the map view reports its map; updateMapLocation checks readiness itself.
     */
    private void onLocationChanged(final GoogleMap event) {
        updateMapLocation();
    }

    /**
     * Each layout change re-runs resizeDialogWindow, so the height cap follows the content.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        resizeDialogWindow();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unpack arguments
        Bundle args = getArguments();
        if (args != null) {

            // Grab all args
            showDialog = args.getBoolean("show_dialog", false);
            showDelete = args.getBoolean("show_delete", false);
            soundId = args.getString("sound_id", "");
            soundType = args.getInt("sound_type", 0);
        }

        // Style and size limits apply only in dialog mode.
        if (showDialog) {
            setStyle(STYLE_NO_TITLE, PickerIds.idPickerDialog);

            // Determine desired size of dialog
            Resources res = getResources();

            // Load from the resource file all dimen values
            TypedValue value = new TypedValue();
            // The dimen resources must hold plain floats for getFloat to read them.
            res.getValue(DimenIds.idDimenMaxWidthRatio, value, true);
            maxWidthRatio = value.getFloat();
            res.getValue(DimenIds.idDimenMaxHeightRatio, value, true);
            maxHeightRatio = value.getFloat();

            // A width ratio above 1 is capped at 1, so the dialog never asks for more than the
            // screen width.
            if (maxWidthRatio > 1.0f) {
                maxWidthRatio = 1.0f;
            } else if (maxWidthRatio < 0.0f) {
                maxHeightRatio = 0.0f;
            }

            // The height ratio is clamped into the range 0 to 1.
            if (maxHeightRatio > 1.0f) {
                maxHeightRatio = 1.0f;
            } else if (maxHeightRatio < 0.0f) {
                maxHeightRatio = 0.0f;
            }
        }

        // Load all data
        loadData();

        // Get the core activity and add this listener
        CoreActivity core = getCoreActivity();
        // The listener added here is removed in onDestroy, so import results reach this fragment
        // only while it lives.
        if (core != null) {
            core.addImportListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizing is applied again on start, once the dialog window exists.
        resizeDialogWindow();
    }

    /**
     * Caps the dialog window at a share of the screen. The width is set to its cap on every call,
     * while the height stays WRAP_CONTENT until the window grows to reach its cap.
     */
    private void resizeDialogWindow() {

        // Only resize when shown as a dialog
        if (!showDialog) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // Fetch display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The window's own height, padding included, since that is what the cap applies to. Before
        // layout the height is 0, so the first pass wraps the content.
        int current_height = window.getDecorView().getHeight();

        int orientation = Utils.getLayoutOrientation(activity);
        float width_ratio = maxWidthRatio;
        float height_ratio = maxHeightRatio;
        // In landscape the smaller ratio goes to the width and the larger to the height; with
        // ratios 0.9 and 0.75 on a 1920x1080 screen, the width is 1920*0.75 = 1440 and the height
        // cap is 1080*0.9 = 972.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width_ratio = Math.min(maxWidthRatio, maxHeightRatio);
            height_ratio = Math.max(maxWidthRatio, maxHeightRatio);
        }

        // Compute desire size
        int screen_width = metrics.widthPixels;
        int screen_height = metrics.heightPixels;
        // Portrait example with ratios 0.9 and 0.75 on 1080x1920: the width is 1080*0.9 = 972 and
        // the height cap is 1920*0.75 = 1440; a window 800 high wraps, while one of 1440 or more
        // is pinned at 1440.
        int max_width = Math.round(screen_width * width_ratio);
        int max_height = Math.round(screen_height * height_ratio);
        if (current_height < max_height) {
            max_height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Resize the dialog
        window.setLayout(max_width, max_height);
    }

    /**
     * Recomputes the visibility, labels and listeners of every action button from the current
     * scene or group; it runs on each refresh and whenever a copy starts or ends.
     */
    private void updateActionButtons() {

        View view = getView();
        if (view == null) {
            return;
        }

        if (group == null && scene == null) {
            return;
        }

        // We want to hide these buttons if the scene is unedittable
        FragmentActivity activity = getActivity();

        boolean isEditable = false;
        boolean isRecording = false;
        boolean isMix = false;
        boolean hasMissingSounds = false;
        boolean isDeletable = false;
        boolean isStockSound = false;
        boolean isPlaylist = false;
        boolean isMarketSound = false;
        boolean hasUpgrade = false;
        boolean hasClassic = false;

        // A group always counts as editable, and it is deletable when it is type 3 or showDelete
        // is set.
        if (group != null) {
            isPlaylist = group.type == 3;
            isDeletable = isPlaylist || showDelete;
            isEditable = true;
        } else if (scene != null) {

            isRecording = SoundInfoUtils.isRecording(activity, scene);
            isMix = scene.isMix();

            // Missing sounds are looked for only in mixes, so the missing button never shows for
            // other scenes or for groups.
            if ( isMix ) {
                if ( SoundInfoUtils.hasMissingSounds( activity, scene ) ) {
                    hasMissingSounds = true;
                }
            }

            isEditable = SoundInfoUtils.canEdit(activity, scene);
            isDeletable = SoundInfoUtils.canDeleteOrShare(activity, scene) || showDelete;
            isMarketSound = SoundInfoUtils.isMarketSound(scene);
            isStockSound = SoundInfoUtils.isStockSound(activity, scene);
            String upgradeUid = SoundInfoUtils.getUpgradeUid(scene);
            hasUpgrade =  upgradeUid != null && upgradeUid.length() > 0;
            String classicUid = SoundInfoUtils.getClassicUid(scene);
            hasClassic =  classicUid != null && classicUid.length() > 0;
        }

        // Configure Buttons
        LogoButton bEdit = view.findViewById(BlockIds.idBlockEditButton);
        // Edit shows only for editable recordings, mixes or type 3 groups, the targets onClick's
        // edit handler can open.
        if (isEditable && (isRecording || isMix || isPlaylist)) {
            bEdit.setVisibility(View.VISIBLE);
        } else {
            bEdit.setVisibility(View.GONE);
        }
        bEdit.setOnClickListener(this);

        LogoButton bPlay = view.findViewById(BlockIds.idBlockCopyButton);

        // The copy button shows only for mixes and type 3 groups, and its label follows the same
        // split.
        if (!isMix && !isPlaylist) {
            bPlay.setVisibility(View.GONE);
        } else {
            bPlay.setVisibility(View.VISIBLE);
        }

        // Set proper button title
        bPlay.setText(getString(isPlaylist ? PanelIds.idPanelCopyPlaylist : PanelIds.idPanelCopyMix));

        // Disabled and faded to half opacity while copyInProgress is set.
        bPlay.setEnabled(!copyInProgress);
        bPlay.setAlpha(copyInProgress ? 0.5f : 1);
        bPlay.setOnClickListener(this);

        // Set proper button title
        String editFormat;
        if (isPlaylist) {
            editFormat = getString(PanelIds.idPanelEditPlaylist);
        } else if (isRecording) {
            editFormat = getString(PanelIds.idPanelEditRecording);
        } else if (isMix) {
            editFormat = getString(PanelIds.idPanelEditMix);
        } else {
            editFormat = getString(PanelIds.idPanelEdit);
        }
        bEdit.setText(editFormat);

        LinearLayout deleteLayout = view.findViewById(BlockIds.idBlockDeleteContainer);
        deleteLayout.setVisibility(isDeletable ? View.VISIBLE : View.GONE);

        LogoButton bDelete = view.findViewById(BlockIds.idBlockDeleteButton);
        bDelete.setVisibility(isDeletable ? View.VISIBLE : View.GONE);
        bDelete.setOnClickListener(this);
        bDelete.setText(getString(PanelIds.idPanelDelete));

        // A copyUid in the data marks a copy, which can still link to its source's market page.
        boolean hasCopyUid = scene != null && scene.dataContains("copyUid");

        LogoButton bMarket = view.findViewById(BlockIds.idBlockMarketButton);
        bMarket.setVisibility((isMarketSound || hasCopyUid || isStockSound) ? View.VISIBLE : View.GONE);
        bMarket.setOnClickListener(this);

        LogoButton bDownload = view.findViewById(BlockIds.idBlockDownloadButton);
        // Download and classic both need a stock sound and a non-empty uid from SoundInfoUtils.
        bDownload.setVisibility((hasUpgrade && isStockSound) ? View.VISIBLE : View.GONE);
        bDownload.setOnClickListener(this);

        LogoButton bClassic = view.findViewById(BlockIds.idBlockClassicButton);
        bClassic.setVisibility((hasClassic && isStockSound) ? View.VISIBLE : View.GONE);
        bClassic.setOnClickListener(this);

        LogoButton bCopy = view.findViewById(BlockIds.idBlockMissingButton);
        bCopy.setOnClickListener(this);
        bCopy.setVisibility(hasMissingSounds ? View.VISIBLE : View.GONE);

        String format;
        // Matching counts mean every missing sound has an import, which gives the import label;
        // otherwise the find label is used. Example: 3 missing with 3 imports found gives import,
        // and 3 with 2 gives find; groups keep both counts at 0 but hide this button.
        if (sceneCount == missingImportCount) {
            format = getString(PanelIds.idPanelImportMissing);
        } else {
            format = getString(PanelIds.idPanelFindMissing);
        }
        bCopy.setText(format);
    }

    /**
     * Inflates a logo button without attaching it to parent, because the caller adds it. The tag
     * lets onClick route the click; a null inflate result is returned as is.
     */
    private LogoButton createActionButton(ViewGroup parent, String tag, String label, int res) {

        LogoButton button = (LogoButton)getLayoutInflater().inflate(LayoutIds.idLayoutLogoButton, parent, false);
        if (button != null) {
            button.setTag(tag);
            button.setText(label);
            button.setLogoResourceId(res);
        }

        return button;

    }

    /**
     * Builds one share button per share action offered for the scene and records each button's
     * text in shareActions; the ViewGroup parameter group hides the field of the same name.
     */
    private void populateShareButtons(View view, ViewGroup group) {

        FragmentActivity activity = getActivity();
        if (activity == null || view == null) {
            return;
        }

        // Without a given container, the share button block is used and cleared first.
        if ( group == null ) {
            group = view.findViewById( BlockIds.idBlockShareButtons );
            group.removeAllViews();
        }

        // Replacing the map drops the actions of earlier buttons; the local list below hides this
        // field, which is why the put goes through this.
        shareActions = new HashMap();
        List<CharSequence> shareActions = WhiteNoiseShare.getShareActionsForScene(activity, scene);

        for(int i = 0; i < shareActions.size(); i++) {
            String text = shareActions.get(i).toString();

            // Create the button to toggle the share options
            LogoButton button = createActionButton(group, "share", text, DrawableIds.idDrawableShare);
            if (button != null) {
                button.setOnClickListener(this);
                group.addView(button);
                this.shareActions.put(button, text);
            }

        }
    }

    /**
     * Adds a button for each store URL stored on a single-sound scene, in the order youtube,
     * google, spotify, amazon; mixes and groups get none.
     */
    private void populateStoreButtons(View view, ViewGroup group) {

        if (view == null) {
            return;
        }

        // Without a given container, the store list block is used and cleared first.
        if ( group == null ) {
            group = view.findViewById( BlockIds.idBlockStoreList );
            group.removeAllViews();
        }

        boolean hasGoogle = false, hasYoutube = false, hasSpotify = false, hasAmazon = false;
        if (scene != null && scene.isSound()) {
            String urlString = getSceneDataString(scene, "youtubeUrl");
            if (urlString != null && urlString.length() > 0) {
                hasYoutube = true;
            }

            urlString = getSceneDataString(scene, "playUrl");
            if (urlString != null && urlString.length() > 0) {
                hasGoogle = true;
            }

            urlString = getSceneDataString(scene, "spotifyUrl");
            if (urlString != null && urlString.length() > 0) {
                hasSpotify = true;
            }

            urlString = getSceneDataString(scene, "amazonUrl");
            if (urlString != null && urlString.length() > 0) {
                hasAmazon = true;
            }
        }

        LogoButton button;

        if (hasYoutube) {
            button = createActionButton(group, "youtube", getString(PanelIds.idPanelYoutube), DrawableIds.idDrawableYoutube);
            if (button != null) {
                button.setOnClickListener(this);
                group.addView(button);
            }
        }

        if (hasGoogle) {
            button = createActionButton(group, "google", getString(PanelIds.idPanelGooglePlay), DrawableIds.idDrawableGoogle);
            if (button != null) {
                button.setOnClickListener(this);
                group.addView(button);
            }
        }

        if (hasSpotify) {
            button = createActionButton(group, "spotify", getString(PanelIds.idPanelSpotify), DrawableIds.idDrawableSpotify);
            if (button != null) {
                button.setOnClickListener(this);
                group.addView(button);
            }
        }

        if (hasAmazon) {
            button = createActionButton(group, "amazon", getString(PanelIds.idPanelAmazon), DrawableIds.idDrawableAmazon);
            if (button != null) {
                button.setOnClickListener(this);
                group.addView(button);
            }
        }
    }

    /**
     * Starts an asynchronous load of the item named by soundId; results come back through
     * callbacks that end in setupViewsIfReady, or in dismiss when nothing is found. It runs from
     * onCreate and again after a matching import.
     */
    private void loadData() {

        // Marks a load as running, which holds setupViewsIfReady back until a callback clears the
        // flag.
        dataLoaded = true;

        // Before onCreateView, getView() returns null and this does nothing; onCreateView shows
        // the indicator instead.
        toggleLoadingIndicator( getView(), dataLoaded );

        final WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        // Types 0 and 1 load as scenes, other types as groups
        if (soundType == 0 || soundType == 1) {

            // Load data about the soundscene
            db.getScenes( soundId, new SceneLoadCallback( this, db ) );

        } else {

            // The group path inlines the scene chain's steps: group lookup, then stats, then view
            // setup, without the missing-sounds step.
            db.getGroups( soundId, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                @Override
                public void onCompleted(List objects) {
                    group = objects.size() > 0 ? (SceneGroup)objects.get( 0 ) : null;

                    // No matching group ends the load, shows a not-found toast and closes.
                    if (group == null) {
                        Utils.showShortToast( getActivity(), getString( PanelIds.idPanelNotFound ) );
                        dataLoaded = false;
                        dismiss();
                    } else {
                        db.getStatsById( group.uid, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                            @Override
                            public void onCompleted(List objects) {
                                stats = objects.size() > 0 ? (WNStatsData)objects.get( 0 ) : null;
                                // The flag must be cleared before setupViewsIfReady, which returns
                                // early while a load is marked running.
                                dataLoaded = false;
                                setupViewsIfReady();
                            }
                        } );
                    }
                }
            } );
        }
    }

    /**
     * In dialog mode this closes the dialog; otherwise it finishes the host activity. Every close
     * path, including not-found and delete, goes through here.
     */
    @Override
    public void dismiss() {

        if (showDialog) {
            super.dismiss();
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Get the core activity and remove this listener
        CoreActivity core = getCoreActivity();
        if (core != null) {
            core.removeImportListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the field makes later map calls skip until onViewCreated finds a new map view.
        if ( null != mapView ) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies window sizing and forwards resume to the map view; onPause forwards pause the
        // same way.
        resizeDialogWindow();
        if ( null != mapView ) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( null != mapView ) {
            mapView.onPause();
        }
    }

    /**
     * Target of the links that parseAndFormatURLs finds in the description; desc is only logged.
     */
    private void openDescriptionLink( final String href, final String desc ) {
        Log.d( TAG, "Clicked description url: " + href + " with label: " + desc );
        Utils.openURL( getActivity(), href );
    }

    /**
     * Does nothing without a view or without a map container in the layout, like showMapContainer.
     */
    private void hideMapContainer() {
        View view = getView();
        if(null == view) {
            return;
        }
        ViewGroup mapContainer = view.findViewById( BlockIds.idBlockMapContainer );
        if ( null != mapContainer ) {
            mapContainer.setVisibility( View.GONE );
        }
    }

    private void showMapContainer() {
        View view = getView();
        if(null == view) {
            return;
        }
        ViewGroup mapContainer = view.findViewById( BlockIds.idBlockMapContainer );
        if ( null != mapContainer ) {
            mapContainer.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Creates the dialog-mode variant.
     */
    public static SoundDetailsDialog newInstance(WNSoundsData soundInfo, boolean showDelete) {
        return newInstanceWithFlags(soundInfo, showDelete, true);
    }

    public static SoundDetailsDialog newInstanceWithFlags(WNSoundsData soundInfo, boolean showDelete, boolean showDialog) {
        Bundle args = new Bundle();
        // Only these four values travel in the arguments, so after recreation the fragment reloads
        // its item from the database; sound_type selects the scene or group path.
        args.putString("sound_id", soundInfo.uid);
        args.putInt("sound_type", soundInfo.type);
        args.putBoolean("show_dialog", showDialog);
        args.putBoolean( "show_delete", showDelete );

        SoundDetailsDialog dialog = new SoundDetailsDialog();
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Fills the view from the loaded scene or group: action buttons, map, thumbnail, name,
     * optional stats and description. The text beside the thumbnail is indented through
     * TMLeadingMarginSpan line budgets.
     */
    public void refreshView() {

        View view = getView();
        if (view == null) {
            return;
        }

        if (group == null && scene == null) {
            return;
        }

        updateActionButtons();
        updateMapLocation();

        FragmentActivity activity = getActivity();

        // Lookup the elements
        ImageView iv = view.findViewById(BlockIds.idBlockThumbnail);

        // The thumbnail side is 80dp in pixels, for example 160 at a density of 2.
        int imageSize = (int) Utils.getPixelsForDensity(activity, 80);

        String soundName = "";
        String soundDescription = "";

        if ( group != null ) {

            soundName = group.localizedName();
            soundDescription = group.localizedDescription();

            // The thumbnail is requested only the first time refreshView runs after
            // thumbnailLoaded was last cleared.
            if (thumbnailLoaded == false) {
                SoundInfoUtils.loadThumbnailOfSizeIntoImageView(group.type, group.uid, imageSize, false, iv);
                thumbnailLoaded = true;
            }

        } else if ( scene != null ) {

            // Update the thumbnail icon
            soundName = scene.localizedName();
            soundDescription = scene.localizedDescription();

            if (thumbnailLoaded == false) {
                SoundInfoUtils.loadThumbnailOfSizeForSceneIntoImageView(scene, imageSize, false, iv);
                thumbnailLoaded = true;
            }
        }

        SpannableStringBuilder stringName = new SpannableStringBuilder(soundName);
        SpannableStringBuilder stringDesc = new SpannableStringBuilder(soundDescription);

        // Do we have to show debug info?
        AppSettings settings = AppSettings.sharedInstance(getContext());
        // Debug text is appended only when the service_sound_debug setting is on and the scene is
        // a sound with at least one asset.
        if (scene != null && settings.getBooleanForKey("service_sound_debug", false)) {

            // Get the scene data
            int soundVersion = scene.getDataInt("version", 0);

            // Scene debug information, shown together with the sound information
            StringBuilder debugInfo = new StringBuilder();
            debugInfo.append(String.format(Locale.US, " Scene Info { version: %d type: %d favorite: %b }",
                    soundVersion, scene.type, WhiteNoiseDefs.Flags.hasFlag(scene.flags, 4L)));

            // Do we have any assets?
            if (scene.isSound() && scene.size() > 0) {

                // Only the first asset is described.
                SoundInfo asset = scene.get(0);
                String soundUid = asset.uid;
                int version = SoundInfoUtils.getSoundVersion(getActivity(), asset);
                String type = SoundInfoUtils.getAudioTypeName(getActivity(), asset);
                int channels = SoundInfoUtils.getSoundChannels(getActivity(), asset);
                int rate = SoundInfoUtils.getSoundRate(getActivity(), asset);
                double duration = SoundInfoUtils.getSoundDuration(getActivity(), asset);
                boolean isStock = SoundInfoUtils.isStockSound(getActivity(), asset);
                boolean isCustom = SoundInfoUtils.isMarketSound(asset);
                boolean isRecording = SoundInfoUtils.isRecording(getActivity(), asset);
                boolean isGenerated = SoundInfoUtils.isGeneratedSound(getActivity(), asset);
                String path = SoundInfoUtils.findAudioFile(getActivity(), asset);
                stringDesc.append(debugInfo.append(String.format(Locale.US, " Sound Info { uid: %s version: %d format: %s channels: %d rate: %d duration: %f stock: %b market: %b recording: %b generated: %b path: %s }", soundUid, version, type, channels, rate, duration, isStock, isCustom, isRecording, isGenerated, path)));
            }
        }

        int tintColor = SoundInfoUtils.getTintColorForScene(activity, scene);
        // A tint of -1 falls back to light blue for formatting the description's URLs.
        if (tintColor == -1) {
            tintColor = ColorUtils.LIGHT_BLUE;
        }

        SpannableStringBuilder stringFinal = CommonUtils.parseAndFormatURLs(stringDesc, true, tintColor, (href, desc) -> openDescriptionLink(href, desc));

        TextView tv = view.findViewById(BlockIds.idBlockName);
        TextView statsText = view.findViewById(BlockIds.idBlockStats);
        TextView tvDesc = view.findViewById(BlockIds.idBlockDescription);

        // The line budget beside the thumbnail is the image height over the text height, rounded.
        // Example: a 160px image and 32px text give 5 lines; a result of 0, when the text is more
        // than twice the image height, falls back to 5.
        int detailsLines = Math.round(imageSize / tvDesc.getTextSize());
        if (detailsLines <= 0) {
            detailsLines = 5;
        }

        TMLeadingMarginSpan span;
        int indent = (int) Utils.getPixelsForDensity(activity, 10);
        // Each span indents by the thumbnail width plus a 10dp gap.
        int marginWidth = imageSize + indent;

        // Update the span for the format of the name
        span = new TMLeadingMarginSpan(detailsLines, marginWidth);
        stringName.setSpan( span, 0, stringName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

        // Apply to the view
        tv.setText(stringName);

        // Remove the number of lines avail (from font size) by the lines taken by the view h
        detailsLines -= tv.getLineCount();

        // If we have stats, then show them
        boolean hasStats = stats != null && stats.total>0;
        statsText.setVisibility(hasStats ? View.VISIBLE : View.GONE);
        // Stats show only when the total listening time is above 0; the text is fixed English in
        // US format, with the singular word only for exactly 1 play.
        if (hasStats) {
            SpannableStringBuilder stats = new SpannableStringBuilder();

            String plays = Utils.longToStringWithCommas(this.stats.plays);
            String term = this.stats.plays == 1 ? "time" : "times";
            String duration = Utils.getTimeFullDescription(getActivity(), this.stats.total, false);

            stats.append(String.format(Locale.US, "Listened %s %s for total of %s", plays, term, duration.toLowerCase()));

            // Name, stats and description each get a span sized to the budget left after the views
            // above them; for example, a budget of 5 with a one-line name and one-line stats
            // leaves 3 for the description.
            span = new TMLeadingMarginSpan( detailsLines, marginWidth );
            stats.setSpan( span, 0, stats.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            statsText.setText(stats);

            detailsLines -= statsText.getLineCount();
        }

        // Update the span for the format of the description
        int index = stringFinal.toString().indexOf("\n\n", 0);
        // The indent span stops at the first blank line, or covers the whole text when there is
        // none, so later paragraphs get no indent span.
        if (index < 0) {
            index = stringFinal.length();
        }

        span = new TMLeadingMarginSpan( detailsLines, marginWidth );
        stringFinal.setSpan( span, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

        // Apply to the view
        tvDesc.setText(stringFinal);
        // LinkMovementMethod makes the clickable spans from parseAndFormatURLs respond to taps.
        tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onImportComplete(WhiteNoiseShare.ImportConfig importConfig) {
        // A single import is wrapped in a one-item list so it takes the batch path.
        List<WhiteNoiseShare.ImportConfig> imports = new ArrayList(1);
        imports.add(importConfig);
        handleImportResults(imports);
    }

    @Override
    public void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> results) {
        handleImportResults(results);
    }

    @Override
    public void onImportException(Exception exception) { }

}
