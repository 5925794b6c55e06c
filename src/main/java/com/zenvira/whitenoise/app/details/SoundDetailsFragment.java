/*
 * Shows the details of one sound scene, either as a dialog sized to a share of the screen or
 * embedded in a host activity. newInstance stores the scene id and display flags as arguments, and
 * onCreate resolves the scene through WhiteNoiseEngine. onCreateView builds the share and store
 * buttons, and onViewCreated starts the map and calls refreshView. refreshView fills the title,
 * play statistics and description around the thumbnail, then calls updateButtons and
 * updateLocation. onClick then dispatches every button press on the clicked view's string tag to
 * playback, copy, store, share or delete actions.
 */
package com.zenvira.whitenoise.app.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.base.res.values.DimenResources;
import app.base.res.values.DrawableResources;
import app.base.res.values.IdResources;
import app.base.res.values.LayoutResources;
import app.base.res.values.StringResources;
import app.base.res.values.StyleResources;

import com.google.android.gms.maps.MapView;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.CommonUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.LogoButton;
import com.zenvira.library.views.TMLeadingMarginSpan;
import com.zenvira.whitenoise.app.AppHelpers;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseShare;
import com.zenvira.whitenoise.library.stats.WhiteNoiseDatabase;
import com.zenvira.whitenoise.library.stats.WhiteNoiseStats;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SoundDetailsFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Fallback fractions of the screen's width and height for the dialog; onCreate replaces both
     * from dimension resources when the fragment runs as a dialog.
     */
    private float widthPercent = 0.9f;
    private float heightPercent = 0.75f;

    /**
     * True when shown as a dialog; false when embedded, in which case dismiss finishes the host
     * activity instead.
     */
    private boolean showDialog;
    private SoundDetailsMapView mapView;
    /**
     * Set from the "show.delete" argument; forces the delete group to show even when
     * SoundInfoUtils would not allow delete or share.
     */
    private boolean showDelete = false;
    /**
     * Maps each share button to its label, which doubles as the share action key; rebuilt on every
     * buildShareButtons call.
     */
    private Map<View, String> shareActionsByView;
    /**
     * Keeps the thumbnail from being loaded again when refreshView runs more than once.
     */
    private boolean thumbnailLoaded = false;
    /**
     * Set after one successful copy, so the copy button stays disabled and half transparent for
     * the rest of this fragment's life.
     */
    private boolean mixCopied = false;
    private SoundScene scene;

    /**
     * Returns null unless the host activity is a CoreActivity; the instanceof check also rejects a
     * null host.
     */
    private CoreActivity getCoreActivity() {
        CoreActivity activity = null;
        FragmentActivity hostActivity = getActivity();
        if(hostActivity != null && hostActivity instanceof CoreActivity) {
            activity = (CoreActivity) hostActivity;
        }
        return activity;
    }

    /**
     * Collapses the map container with GONE so it takes no space; does nothing before the view
     * exists.
     */
    private void hideMap() {
        View parent = getView();
        if(parent == null) return;
        ViewGroup mapContainer = parent.findViewById(IdResources.mapContainer);
        if(mapContainer != null) mapContainer.setVisibility(View.GONE);
    }

    /**
     * Only sizes the window in dialog mode, and only once an activity and window exist.
     */
    final void updateDialogSize() {
        if(!showDialog) return;

        Activity activity = getActivity();
        if(activity == null) return;

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if(window == null)return;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int cHeight = 0;
        View view = getView();
        if(view != null) cHeight = view.getHeight();

        float mWidthPercent = widthPercent;
        float mHeightPercent = heightPercent;

        // In landscape the two fractions trade places, so the narrower one applies to the now
        // wider side: 0.9 and 0.75 become 0.75 for width and 0.9 for height.
        if(Utils.getLayoutOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) {
            mWidthPercent = Math.min(widthPercent, heightPercent);
            mHeightPercent = Math.max(widthPercent, heightPercent);
        }

        int mHeight = Math.round((mHeightPercent * ((float) metrics.heightPixels)));
        int mWidth = Math.round((mWidthPercent * ((float) metrics.widthPixels)));

        // If the content is shorter than the target height, the dialog wraps its content instead.
        // For example, a 2000 px tall screen at 0.75 gives 1500 px; content 900 px tall makes the
        // height WRAP_CONTENT.
        if(cHeight < mHeight) {
            mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = mWidth;
        params.height = mHeight;
        window.setAttributes(params);
    }

    /**
     * Recomputes every action button's visibility and label from the scene's state; called from
     * refreshView and again after a mix copy.
     */
    private void updateButtons() {

        View view = getView();
        if(view == null || scene == null) return;

        FragmentActivity context = getActivity();
        boolean recording = SoundInfoUtils.isRecording(context,scene);
        boolean mix = scene.isMix();
        boolean missingSounds = mix && SoundInfoUtils.hasMissingSounds(context,scene);
        boolean editMode = SoundInfoUtils.canEdit(context,scene);
        boolean deleteMode = SoundInfoUtils.canDeleteOrShare(context,scene) || showDelete;
        boolean marketSound = SoundInfoUtils.isMarketSound(scene);
        boolean stockSound = SoundInfoUtils.isStockSound(context,scene);
        List<SoundInfo> missingSoundInfos = SoundInfoUtils.findMissingSoundsInScene(context,scene);
        List<File> foundSounds = SoundInfoUtils.findImportsForMissingSounds(context,scene);
        String upgradeId = SoundInfoUtils.getUpgradeUrl(scene);
        boolean upgradeMode = upgradeId != null && upgradeId.length() > 0;
        boolean youtubeMode = false;
        String youtubeUrl;
        // A YouTube link is only looked for on a scene holding exactly one sound.
        if(scene.isSound() && scene.getSoundCount() == 1) {
            youtubeUrl = scene.getSound(0).getStringForKey("youtubeUrl");
            if(youtubeUrl != null && youtubeUrl.length() > 0) youtubeMode = true;
        }

        LogoButton edit = view.findViewById(IdResources.editButton);
        // The edit button needs edit permission and either a recording or a mix; its label below
        // picks the recording or the mix text.
        edit.setVisibility(editMode && (recording || mix) ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(this);

        RelativeLayout copy = view.findViewById(IdResources.copyButton);
        copy.setVisibility(mix ? View.VISIBLE : View.GONE);
        copy.setEnabled(!mixCopied);
        copy.setAlpha(mixCopied ? 0.5f : 1.0f);
        copy.setOnClickListener(this);

        String inputName = getString(recording ? StringResources.edit_recording : StringResources.edit_mix);
        edit.setText(inputName);

        LinearLayout deleteGroup = view.findViewById(IdResources.deleteGroup);
        deleteGroup.setVisibility(deleteMode ? View.VISIBLE : View.GONE);

        RelativeLayout delete = view.findViewById(IdResources.deleteButton);
        delete.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(this);

        RelativeLayout market = view.findViewById(IdResources.marketButton);
        // The market button shows for both market and stock sounds, but the download button below
        // also needs a non-empty upgrade URL and a stock sound.
        market.setVisibility(marketSound || stockSound ? View.VISIBLE : View.GONE);
        market.setOnClickListener(this);

        RelativeLayout upgrade = view.findViewById(IdResources.downloadButton);
        upgrade.setVisibility(upgradeMode && stockSound ? View.VISIBLE : View.GONE);
        upgrade.setOnClickListener(this);

        RelativeLayout youtube = view.findViewById(IdResources.youtubeButton);
        youtube.setVisibility(youtubeMode ? View.VISIBLE : View.GONE);
        youtube.setOnClickListener(this);

        LogoButton missing = view.findViewById(IdResources.missingButton);
        missing.setOnClickListener(this);
        missing.setVisibility(missingSounds ? View.VISIBLE : View.GONE);

        int labelId = StringResources.download_missing_sounds;

        // When every missing sound has a matching import file, the button offers to import them
        // instead of downloading.
        if(missingSoundInfos.size() == foundSounds.size()) {
            labelId = StringResources.import_missing_sounds;
        }

        String title = getString(labelId);
        missing.setText(title);
    }

    /**
     * Hides the map unless a map view exists and reports itself available, and the scene holds
     * exactly one sound.
     */
    final void updateLocation() {
        if(mapView == null) {
            hideMap();
            return;
        }
        if(!mapView.isMapAvailable()) {
            hideMap();
            return;
        }
        SoundScene scene = this.scene;
        if(scene == null || !scene.isSound() || scene.getSoundCount() != 1) {
            hideMap();
            return;
        }

        DictionaryObject si = scene.getSound(0);
        double lat = DictionaryObject.getDoubleForKey(si.getDictionary(),"lat",0.0);
        double lng = DictionaryObject.getDoubleForKey(si.getDictionary(),"long",0.0);
        // A latitude or longitude of exactly 0.0, which is also the default for an absent key,
        // counts as no location.
        if(lat == 0 || lng == 0) {
            hideMap();
        } else {
            showMap();
            mapView.setPinLocation(lat, lng);

            TextView locationLabel = getLocationLabel();
            if (locationLabel != null) {
                String label = DictionaryObject.getStringForKey(si.getDictionary(), "location");
                // With no stored place name, the label falls back to the formatted coordinates.
                if (label == null || label.length() == 0) {
                    label = String.format(getString(StringResources.error_location_format), lat, lng);
                }
                locationLabel.setText(label);
            }
        }
    }

    private void showMap() {
        View parent = getView();
        if(parent == null) return;
        ViewGroup mapContainer = parent.findViewById(IdResources.mapContainer);
        if(mapContainer != null) mapContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() {
        // An embedded fragment has no dialog of its own, so closing it means finishing its host
        // activity.
        if(showDialog)super.dismiss();
        else {
            Activity activity = getActivity();
            if(activity != null)activity.finish();
        }
    }

    @Override
    public void onClick(View view) {

        FragmentActivity activity = getActivity();
        String type = (String) view.getTag();

        if(activity == null || type == null) return;
        if(scene == null) return;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);

        if(type.equalsIgnoreCase("google")) {
            String url = getSoundUrl(scene,"playUrl");
            openStoreUrl(url,"play");
        } else if(type.equalsIgnoreCase("amazon")) {
            String url = getSoundUrl(scene,"amazonUrl");
            openStoreUrl(url,"amazon");
        } else if(type.equalsIgnoreCase("spotify")) {
            String url = getSoundUrl(scene,"spotifyUrl");
            openStoreUrl(url,"spotify");
        } else if(type.equalsIgnoreCase("apple")) {
            String url = getSoundUrl(scene,"itunesUrl");
            openStoreUrl(url,"applemusic");
        } else if(type.equalsIgnoreCase("youtube")) {
            String url = getSoundUrl(scene,"youtubeUrl");
            openStoreUrl(url,"youtube");
        } else if(type.equalsIgnoreCase("share")) {
            // The share button's label, stored when it was built, is the action key handed to
            // WhiteNoiseShare.
            if(shareActionsByView != null) {
                String key = shareActionsByView.get(view);
                if(key != null && key.length() > 0) {
                    WhiteNoiseShare.performShareAction(getActivity(), key, scene);
                }
            }
        } else if(type.equalsIgnoreCase("edit")) {
            boolean recording = SoundInfoUtils.isRecording(activity,scene);
            boolean mixScene = scene != null && scene.isMix();
            boolean editMode = SoundInfoUtils.canEdit(activity,scene);

            // An editable recording opens RecorderActivity with the scene's UUID as the "soundId"
            // extra. A mix is first started in the engine's "mixes" list, unless it is already the
            // playing scene, and then opened in the mix editor.
            if(recording && editMode) {
                dismissIfDialog();

                Intent intent = new Intent(activity, RecorderActivity.class);
                intent.putExtra("soundId", scene.getUUID());
                startActivity(intent);
            } else if(mixScene) {
                dismissIfDialog();

                SoundScene playingScene = engine.getPlayingScene();
                if(playingScene == null || !scene.equals(playingScene)) {
                    engine.setActiveList("mixes");
                    engine.setActiveIndex(engine.findIndexForScene(scene,"mixes"));
                    engine.playSound();
                }
                AppHelpers.openMixEditor(getActivity(), scene);
            }
        } else if(type.equalsIgnoreCase("copy")) {

            boolean mixScene = scene != null && scene.isMix();
            boolean success = false;

            if(mixScene && !mixCopied) {
                int maxMixes = engine.getMaxMixes();
                List<SoundScene> mixes = engine.getScenesForList("mixes");

                // A limit of zero or less means unlimited. Otherwise a copy is only made while the
                // size plus one is below the limit: with a limit of 10, a copy is made only while
                // at most 8 mixes exist.
                if(maxMixes <= 0 || (mixes.size() + 1) < maxMixes) {
                    // There is room for another mix, make the copy.
                    try {
                        // The copy gets a fresh UUID so it is a separate scene. It is inserted at
                        // the original's index in "mixes", or at 0 when the original is not found.
                        SoundScene copy = new SoundScene(scene);
                        copy.setUUID(Utils.genUUID());

                        int index = engine.findIndexForScene(scene,"mixes");
                        if(index < 0) index = 0;
                        engine.insertScene(copy,index,"mixes");

                        String info = String.format(getString(StringResources.copy_mix_message),copy.getLabel());
                        Utils.showShortToast(getContext(),info);

                        mixCopied = true;
                        updateButtons();

                        success = true;
                    } catch(Exception ex) {
                        Log.e("SoundDetailsDialog","Failed to make copy of mix: " + ex.getMessage());
                    }
                } else {
                    // Mix limit reached, no copy is made.
                    String format = String.format(getString(StringResources.error_max_mixes), engine.getMaxMixes());
                    Utils.showAlert(getContext(),format);
                    // Returning here skips the generic failure toast, so the user only sees the
                    // limit alert.
                    return;
                }
            }
            // Reached when the scene is not a mix, was already copied, or the copy threw.
            if(!success) {
                String msg = getString(StringResources.copy_mix_error);
                Utils.showShortToast(getContext(),msg);
            }
        } else if(type.equalsIgnoreCase("market") || type.equalsIgnoreCase("download")) {

            String upgradeId = SoundInfoUtils.getUpgradeUrl(scene);
            // The market action links to the scene's own UUID; the download action uses the
            // upgrade URL value as the id.
            if(type.equalsIgnoreCase("market"))upgradeId = scene.getUUID();

            if(upgradeId != null && upgradeId.length() > 0) {

                String slug = SoundInfoUtils.getSoundSlug(scene);

                boolean marketExists = Utils.isMarketInstalled(activity);

                // Uses the market app's URI when that app is installed, otherwise the web URL. For
                // example, the id becomes base + "sound/" + slug + "?id=" + id.
                String baseUrl = marketExists ? Utils.getMarketUri() : Utils.getMarketUrl();
                String url = baseUrl + "sound/" + slug + "?id=" + upgradeId;

                // A null type makes logStoreEvent skip the analytics event for market and download
                // links.
                openStoreUrl(url,null);
            }
        } else if(type.equalsIgnoreCase("missing")) {
            CoreActivity coreActivity = getCoreActivity();
            if (coreActivity != null) {
                coreActivity.resolveMissingSounds();
            }
        } else if(type.equalsIgnoreCase("delete")) {
            // While a playlist is active, delete only removes the scene from "playlist" and leaves
            // it in the library. Otherwise the scene is removed only if deletion is allowed. The
            // fragment closes in every case.
            if(engine.isPlayListActive()) {
                engine.removeSceneFromList(scene, "playlist");
                engine.notifyApp("REFRESH_VIEWS", null);
            } else if(SoundInfoUtils.canDeleteOrShare(activity,scene)) {
                engine.removeScene(scene,true);
                engine.notifyApp("REFRESH_VIEWS", null);
            }
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {

            // Reads the keys written by newInstance; the scene stays null if the id is missing or
            // matches nothing, and onViewCreated then closes the fragment.
            showDialog = args.getBoolean("show.dialog", false);
            showDelete = args.getBoolean("show.delete", false);

            if(args.containsKey("sound_id")) {
                String id = args.getString("sound_id");
                if(id != null) {
                    scene = WhiteNoiseEngine.sharedInstance(getActivity()).findSoundSceneWithId(id);
                }
            }
        }

        if(showDialog) {
            setStyle(DialogFragment.STYLE_NO_TITLE, StyleResources.ThemeSoundDetailsDialog);

            Resources res = getResources();
            TypedValue value = new TypedValue();

            // The dimension resources hold plain floats, read with TypedValue.getFloat.
            res.getValue(DimenResources.sound_details_width_percent, value, true);
            widthPercent = value.getFloat();

            res.getValue(DimenResources.sound_details_height_percent, value, true);
            heightPercent = value.getFloat();

            // Clamps the fractions so neither can exceed the full screen.
            if(widthPercent > 1.0f) widthPercent = 1.0f;
            else if(widthPercent < 0.0f) heightPercent = 0.0f;

            if(heightPercent > 1.0f) heightPercent = 1.0f;
            else if(heightPercent < 0.0f) heightPercent = 0.0f;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Amazon builds inflate a layout without the map; mapView is then null and updateLocation
        // hides the map container.
        int res = Utils.isAmazon() ? LayoutResources.sound_details_linear_no_map : LayoutResources.sound_details_linear;
        View view = inflater.inflate(res, container, false);

        ViewGroup group = view.findViewById(IdResources.shareGroup);
        // Both builders get the same share group, so the store buttons are appended after the
        // share buttons in one container.
        buildShareButtons(view,group);
        buildStoreButtons(view,group);

        return  view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the map with the view and clears the reference, so later updateLocation calls
        // hide the map instead of using a destroyed view.
        if(mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map view is paused, resumed and saved along with the fragment's own lifecycle.
        if(mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing is reapplied on every resume, since the screen size or orientation may have
        // changed while paused.
        updateDialogSize();
        if(mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is given this fragment so it can react to later layout changes of the root
        // view.
        view.addOnLayoutChangeListener(new DetailsLayoutListener(this));

        // Start Map initialization.
        mapView = view.findViewById(IdResources.mapView);
        if(mapView != null) {
            // The map view gets the saved state before being set to zoom to level 10 around the
            // pin once it is ready.
            mapView.onCreate(savedInstanceState);
            mapView.setAutoZoomLevel(10.0f);
            mapView.setAutoZoomToPinLocation(true);
            mapView.initMap(getActivity(), new MapReadyCallback(this));
        }

        // With no scene there is nothing to show, so a toast reports it and the fragment closes.
        if(scene == null) {
            Toast.makeText(getActivity(), StringResources.error_fetching_sound_details,Toast.LENGTH_SHORT).show();
            dismiss();
        } else {
            refreshView();
        }
    }

    /**
     * Rebuilds all text from the scene. The title, play-time line and first description paragraph
     * share one margin that keeps text beside the thumbnail.
     */
    public void refreshView() {

        View root = getView();
        if(root == null || scene == null) return;
        FragmentActivity activity = getActivity();

        ImageView icon = root.findViewById(IdResources.icon);
        // The thumbnail is 80 dp square, converted to pixels for the screen density.
        int largeIconSize = (int) Utils.getPixelsForDensity(activity, 80.0f);

        if(!thumbnailLoaded) {
            thumbnailLoaded = true;
            SoundInfoUtils.loadThumbnailOfSizeForSceneIntoImageView(activity, scene, largeIconSize, false, icon);
        }

        String title = scene.getTitle();
        String subtitle = scene.getDescription();
        SpannableStringBuilder title1 = new SpannableStringBuilder(title);
        SpannableStringBuilder subtitle1 = new SpannableStringBuilder(subtitle);

        AppSettings settings = AppSettings.sharedInstance(getContext());
        // The "service_sound_debug" setting appends scene and sound internals to the description
        // text.
        if(settings.getBooleanForKey("service_sound_debug", false)) {

            String sceneInfo = String.format(Locale.US," Scene Info { version: %d type: %s favorite: %b }", scene.getVersion(), scene.getContentTypeName(), scene.isFavorite());

            if(scene.isSound() && scene.getSoundCount() > 0) {
                SoundInfo info = scene.getSound(0);

                String uuid = info.getUUID();
                int version = SoundInfoUtils.getSoundVersion(getActivity(),info);
                String format = SoundInfoUtils.getAudioTypeName(getActivity(),info);
                int channels = SoundInfoUtils.getSoundChannels(getActivity(),info);
                int samplerate = SoundInfoUtils.getSoundRate(getActivity(),info);
                double duration = SoundInfoUtils.getSoundDuration(getActivity(),info);
                boolean stock = SoundInfoUtils.isStockSound(getActivity(),info);
                boolean market = SoundInfoUtils.isMarketSound(info);
                boolean recording = SoundInfoUtils.isRecording(getActivity(),info);
                boolean generated = SoundInfoUtils.isGeneratedSound(getActivity(),info);
                String path = SoundInfoUtils.findAudioFile(getActivity(),info);

                // Scene info is only shown together with the info of the first sound.
                subtitle1.append(sceneInfo).append(String.format(Locale.US, " Sound Info { uid: %s version: %d format: %s channels: %d rate: %d duration: %f stock: %b market: %b recording: %b generated: %b path: %s }", uuid, version, format, channels, samplerate, duration, stock, market, recording, generated, path));
            }
        }

        int tintColor = SoundInfoUtils.getTintColorForScene(activity,scene);
        // -1 means the scene has no tint color, so links fall back to light blue.
        if(tintColor == -1) tintColor = ColorUtils.LIGHT_BLUE;

        SpannableStringBuilder builder = CommonUtils.parseAndFormatURLs(subtitle1, true, tintColor, new DescriptionLinkListener(this));

        TextView titleLabel = root.findViewById(IdResources.titleLabel);
        TextView listenedToLabel = root.findViewById(IdResources.playTimeLabel);
        TextView subtitleLabel = root.findViewById(IdResources.descriptionLabel);

        float textSize = subtitleLabel.getTextSize();
        // The number of text lines that fit beside the icon. With a 160 px icon and 40 px text
        // this gives 4; a result of 0 or less falls back to 5.
        int lines = Math.round(largeIconSize / textSize);
        if(lines <= 0) lines = 5;

        float iconMargin = Utils.getPixelsForDensity(activity, 10.0f);
        // The indent is the icon width plus 10 dp of gap, for example 160 + 20 = 180 px at density
        // 2.
        int margin = (int) (largeIconSize + iconMargin);

        title1.setSpan(new TMLeadingMarginSpan(lines, margin), 0, title1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleLabel.setText(title1);

        int titleLines = titleLabel.getLineCount();
        // Each label subtracts the lines it used, so the next span gets only the lines still left
        // beside the icon.
        lines -= titleLines;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
        // The play-time line is shown only when the stats engine reports more than zero minutes
        // for this scene; its text comes from the first stats row for the scene's UUID.
        boolean hasPlayTime = engine.getStatsEngine().getPlayTimeMinutes(scene) > 0;
        listenedToLabel.setVisibility(hasPlayTime ? View.VISIBLE : View.GONE);
        if(hasPlayTime) {
            List<WhiteNoiseStats.StatsItem> list = WhiteNoiseDatabase.sharedInstance().getStatsById(scene.getUUID());
            WhiteNoiseStats.StatsItem stats = list.size() > 0 ? list.get(0) : null;
            if(stats != null) {
                SpannableStringBuilder stats1 = new SpannableStringBuilder();

                // The beta setting shows an unlocalized line with the play count and a singular or
                // plural "time", instead of the localized total-time text.
                if(settings.getBooleanForKey("service_beta_enabled", false)) {
                    String playsStr = Utils.longToStringWithCommas(stats.plays);
                    String playsLabel = stats.plays == 1 ? "time" : "times";
                    String totalStr = Utils.getTimeFullDescription(getActivity(), stats.total,false);
                    stats1.append(String.format(Locale.US,"Listened %s %s for total of %s",playsStr,playsLabel,totalStr.toLowerCase()));
                } else {
                    String total = Utils.getTimeFullDescription(getActivity(), stats.total, false);
                    stats1.append(String.format(getString(StringResources.sound_details_listened_format), total));
                }

                stats1.setSpan(new TMLeadingMarginSpan(lines, margin), 0, stats1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                listenedToLabel.setText(stats1);

                lines -= listenedToLabel.getLineCount();
            }
        }

        String sub = builder.toString();
        // The indent only covers the first paragraph, up to the first blank line, or the whole
        // text if there is no blank line.
        int position = sub.indexOf("\n\n",0);
        if(position < 0)position = builder.length();
        builder.setSpan(new TMLeadingMarginSpan(lines, margin),0,position,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        subtitleLabel.setText(builder);
        // LinkMovementMethod makes the link spans that parseAndFormatURLs added respond to taps.
        subtitleLabel.setMovementMethod(LinkMovementMethod.getInstance());

        updateButtons();
        updateLocation();
    }

    /**
     * Packs the id and flags under the argument keys that onCreate reads back.
     */
    public static SoundDetailsFragment newInstance(String id, boolean showDialog, boolean deleteMode) {

        Bundle bundle = new Bundle();
        bundle.putString("sound_id",id);
        bundle.putBoolean("show.dialog", showDialog);
        bundle.putBoolean("show.delete", deleteMode);

        SoundDetailsFragment fragment = new SoundDetailsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Skips logging when either value is null.
     */
    private void logStoreEvent(String type, String scene) {
        if(type == null || scene == null) return;
        TMAnalytics.logEvent("store",type,scene);
    }

    private TextView getLocationLabel() {
        View parent = getView();
        if(parent == null) return null;
        return parent.findViewById(IdResources.locationLabel);
    }

    /**
     * Adds a button for each store URL the single sound carries; a scene with more or fewer sounds
     * gets no store buttons.
     */
    private void buildStoreButtons(View parent, ViewGroup group) {
        if(parent == null)return;

        // With no group passed, the store grid is cleared first so a rebuild does not duplicate
        // buttons.
        if(group == null) {
            group = parent.findViewById(IdResources.storeButtonGrid);
            group.removeAllViews();
        }

        boolean playStore = false;
        boolean spotify   = false;
        boolean amazon    = false;

        if(scene != null && scene.isSound() && scene.getSoundCount() == 1) {
            DictionaryObject item = scene.getSound(0);

            String url = item.getStringForKey("playUrl");
            playStore  = url != null && url.length() > 0;

            url = item.getStringForKey("spotifyUrl");
            spotify  = url != null && url.length() > 0;

            url = item.getStringForKey("amazonUrl");
            amazon  = url != null && url.length() > 0;
        }

        if(playStore) {
            String title = getString(StringResources.listen_on_google);
            int logoId = DrawableResources.logo_play_24;
            RelativeLayout button = createStoreButton(group, "google", title, logoId);
            if(button != null) {
                button.setOnClickListener(this);
                group.addView(button);
            }
        }

        if(spotify) {
            String title = getString(StringResources.listen_on_spotify);
            int logoId = DrawableResources.logo_spotify_24;
            RelativeLayout button = createStoreButton(group, "spotify", title, logoId);
            if(button != null) {
                button.setOnClickListener(this);
                group.addView(button);
            }
        }

        if(amazon) {
            String title = getString(StringResources.listen_on_amazon);
            int logoId = DrawableResources.logo_amazon_24;
            RelativeLayout button = createStoreButton(group, "amazon", title, logoId);
            if(button != null) {
                button.setOnClickListener(this);
                group.addView(button);
            }
        }

        Space space = parent.findViewById(IdResources.storeSpacer);
        if(space != null) {
            // The spacer shows only when at least one store button was added.
            boolean visible = !(!spotify && !amazon && !playStore);
            space.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns null unless the scene holds exactly one sound, matching the store button rules.
     */
    private String getSoundUrl(SoundScene scene, String key) {
        if(scene != null && scene.isSound() && scene.getSoundCount() == 1) {
            return scene.getSound(0).getStringForKey(key);
        }
        return null;
    }

    private void dismissIfDialog() {
        if(showDialog) dismiss();
    }

    /**
     * Opens the URL, logs a "store" analytics event with the scene label, and then closes the
     * dialog; an embedded fragment stays open.
     */
    private void openStoreUrl(String url, String type) {
        FragmentActivity activity = getActivity();
        if(activity == null) return;
        Log.d("SoundDetailsDialog","Opening store url: " + url);
        Utils.openURL(activity,url);

        String sceneName = "";
        if(scene != null) {
            sceneName = scene.getLabel();
        }

        logStoreEvent(type,sceneName);
        dismissIfDialog();
    }

    /**
     * Each call replaces shareActionsByView, so only the buttons from the latest build resolve to
     * share actions.
     */
    private void buildShareButtons(View parent, ViewGroup group) {

        Activity activity = getActivity();
        if(activity == null || parent == null) return;

        if(group == null) {
            group = parent.findViewById(IdResources.shareGroup);
            group.removeAllViews();
        }

        shareActionsByView = new HashMap<>();

        List<CharSequence> labels = WhiteNoiseShare.getShareActionsForScene(getActivity(), scene);
        for(int i = 0; i < labels.size(); i++) {
            String title = labels.get(i).toString();
            int logoId = DrawableResources.logo_share_white_24;
            RelativeLayout button = createStoreButton(group, "share", title, logoId);
            if(button != null) {
                button.setOnClickListener(this);
                group.addView(button);
                shareActionsByView.put(button, title);
            }
        }
    }

    /**
     * The store and share buttons all come from one template; the tag set here is what onClick
     * dispatches on.
     */
    private LogoButton createStoreButton(ViewGroup group, String type, String title, int resId) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LogoButton button = (LogoButton) inflater.inflate(LayoutResources.sound_details_button_template,group,false);

        if(button != null) {
            button.setTag(type);
            button.setText(title);
            button.setLogoResourceId(resId);
        }

        return button;
    }
}
