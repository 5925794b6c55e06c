/*
 * Holds R.layout ids for the screens, rows and dialogs, under the names that adapters and
 * fragments inflate. Most names are camel case; activity_main, mix_pad_fragment,
 * mix_settings_dialog, clock_fixed, clock_moving and sleep_fragment keep their underscore names.
 */
package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Layout resources under the names the code uses (generated R constants, usable as switch labels).
 */
@SuppressWarnings("ALL")
public abstract class LayoutIds
    {
    public static final int activity_main       = R.layout.activity_main;
    public static final int addOptionsDialog    = R.layout.add_options_dialog;
    public static final int drawerRow           = R.layout.drawer_row;
    public static final int homeEventItem       = R.layout.home_event_item;
    public static final int homeFragment        = R.layout.home_fragment;
    public static final int homeFragmentCompact = R.layout.home_fragment_compact;
    public static final int sceneItem           = R.layout.scene_item;
    public static final int sleepLogFragment    = R.layout.sleep_log_fragment;
    public static final int statsFragment       = R.layout.stats_fragment;
    public static final int statsHeader         = R.layout.stats_header;
    public static final int statsItem           = R.layout.stats_item;
    public static final int statsMarker         = R.layout.stats_marker;
    public static final int timerItem           = R.layout.timer_item;
    public static final int timerList           = R.layout.timer_list;
    public static final int wnToolbar           = R.layout.wn_toolbar;
    public static final int catalogTabBottom    = R.layout.catalog_tab_bottom;
    public static final int catalogTabTop       = R.layout.catalog_tab_top;
    public static final int importFragment      = R.layout.import_fragment;
    public static final int importListItem      = R.layout.import_list_item;
    /**
     * PlaylistSelectAdapter's row; it must contain the thumbnail, title and subtitle views that
     * getView looks up.
     */
    public static final int playlistSelectItem  = R.layout.playlist_select_item;
    public static final int sceneListFragment   = R.layout.scene_list_fragment;
    public static final int sceneRow            = R.layout.scene_row;
    /**
     * SectionListAdapter inflates this for each header and sets the text of its sectionTitle
     * TextView, so that view must exist in the layout.
     */
    public static final int sectionHeader       = R.layout.section_header;
    /**
     * SoundListAdapter's row; it needs thumbnail, title and an itemCheck CheckBox.
     */
    public static final int soundListItem       = R.layout.sound_list_item;
    public static final int mix_pad_fragment    = R.layout.mix_pad_fragment;
    public static final int mixCreate           = R.layout.mix_create;
    /**
     * mixSettingsDialog and mix_settings_dialog are two names for the same id.
     */
    public static final int mixSettingsDialog   = R.layout.mix_settings_dialog;
    /**
     * Same resource as mixSettingsDialog, so either name inflates the same dialog.
     */
    public static final int mix_settings_dialog = R.layout.mix_settings_dialog;
    public static final int fragmentPlaylistCreate = R.layout.fragment_playlist_create;
    public static final int playlistList        = R.layout.playlist_list;
    public static final int playlistSceneItem   = R.layout.playlist_scene_item;
    public static final int clock_fixed         = R.layout.clock_fixed;
    public static final int clock_moving        = R.layout.clock_moving;
    public static final int idLayoutLogoButton  = R.layout.id_layout_logo_button;
    public static final int idLayoutSoundDetails = R.layout.id_layout_sound_details;
    public static final int idLayoutSoundDetailsAmazon = R.layout.id_layout_sound_details_amazon;
    public static final int layoutSleep         = R.layout.layout_sleep;
    public static final int layoutSoundDetails  = R.layout.layout_sound_details;
    public static final int sleep_fragment      = R.layout.sleep_fragment;
    }
