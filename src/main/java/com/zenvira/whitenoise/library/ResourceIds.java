/*
 * Mirrors resource ids from the R class of com.zenvira.whitenoise.pro. Each constant reads the R
 * field with the same name in the nested class of the same name, so ResourceIds.string.cancel
 * yields exactly R.string.cancel. The class holds no logic or state beyond these copies. Renaming
 * or removing a resource in R makes this class fail to compile. A new resource can only be reached
 * through ResourceIds once a matching line is added to the right nested class.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.whitenoise.pro.R;

/**
 * Resources under the names the code uses, as the generated R constants, in R's nested classes.
 */
@SuppressWarnings("ALL")
public final class ResourceIds {

    /**
     * Every member is static, so no instance is ever made.
     */
    private ResourceIds() {
    }

    /**
     * Nested class names are lower case like R's, so a reference reads the same as the R form with
     * only the outer class swapped. This group holds two drawables.
     */
    public static final class drawable {
        public static final int pin = R.drawable.pin;
        public static final int recording_focus = R.drawable.recording_focus;
    }

    /**
     * View ids copied from R.id, so finding a view through these finds the same view as through
     * R.id. The names keep R's mixed capitalization (BackButton next to adContainer) and must be
     * written exactly as R spells them. Entries are in character order, with upper case names
     * before lower case ones.
     */
    public static final class id {
        public static final int BackButton = R.id.BackButton;
        public static final int DescriptionField = R.id.DescriptionField;
        public static final int LabelContainer = R.id.LabelContainer;
        public static final int LocationButton = R.id.LocationButton;
        public static final int LocationGroup = R.id.LocationGroup;
        public static final int LocationLabel = R.id.LocationLabel;
        public static final int MapIndicator = R.id.MapIndicator;
        public static final int MapView = R.id.MapView;
        public static final int Menu_Reset = R.id.Menu_Reset;
        public static final int Menu_Save = R.id.Menu_Save;
        public static final int NextButton = R.id.NextButton;
        public static final int ProgressBar = R.id.ProgressBar;
        public static final int RecordButton = R.id.RecordButton;
        public static final int RecordLabel = R.id.RecordLabel;
        public static final int TipLabel = R.id.TipLabel;
        public static final int TitleField = R.id.TitleField;
        public static final int TitleLabel = R.id.TitleLabel;
        public static final int ViewPager = R.id.ViewPager;
        public static final int adContainer = R.id.adContainer;
        public static final int colorLabelGroup = R.id.colorLabelGroup;
        public static final int label = R.id.label;
        public static final int minusButton = R.id.minusButton;
        public static final int plusButton = R.id.plusButton;
        public static final int recorderRoot = R.id.recorderRoot;
        public static final int seekBar = R.id.seekBar;
        public static final int tabGroup = R.id.tabGroup;
        public static final int timerLabel = R.id.timerLabel;
        public static final int toolbar = R.id.toolbar;
        public static final int valueLabel = R.id.valueLabel;
    }

    /**
     * Six layout ids, all carrying the generator_ or recorder_ prefix. Each one has the same value
     * as its R.layout field.
     */
    public static final class layout {
        public static final int generator_control_view = R.layout.generator_control_view;
        public static final int generator_inapp_activity = R.layout.generator_inapp_activity;
        public static final int recorder_activity = R.layout.recorder_activity;
        public static final int recorder_details = R.layout.recorder_details;
        public static final int recorder_map = R.layout.recorder_map;
        public static final int recorder_sound = R.layout.recorder_sound;
    }

    /**
     * Two menu resource ids, one for each of the generator and recorder prefixes used by the
     * layouts above.
     */
    public static final class menu {
        public static final int menu_generator = R.menu.menu_generator;
        public static final int menu_recorder = R.menu.menu_recorder;
    }

    /**
     * String resource ids, kept in character order like the other groups. Each one equals its
     * R.string field, so passing it where a string resource id is expected behaves the same as
     * passing the R constant.
     */
    public static final class string {
        public static final int cancel = R.string.cancel;
        public static final int disable = R.string.disable;
        public static final int do_not_disturb = R.string.do_not_disturb;
        public static final int error = R.string.error;
        public static final int error_location_format = R.string.error_location_format;
        public static final int error_recorder_location_unavailable = R.string.error_recorder_location_unavailable;
        public static final int error_recorder_missing_title = R.string.error_recorder_missing_title;
        public static final int error_recorder_resolving_location = R.string.error_recorder_resolving_location;
        /**
         * The generator_beat_ entries come in pairs of _short_title and _tip, one pair for each of
         * alpha, beta, delta, gamma, mu and theta. A name added to the set appears twice here,
         * once with each suffix.
         */
        public static final int generator_beat_alpha_short_title = R.string.generator_beat_alpha_short_title;
        public static final int generator_beat_alpha_tip = R.string.generator_beat_alpha_tip;
        public static final int generator_beat_beta_short_title = R.string.generator_beat_beta_short_title;
        public static final int generator_beat_beta_tip = R.string.generator_beat_beta_tip;
        public static final int generator_beat_delta_short_title = R.string.generator_beat_delta_short_title;
        public static final int generator_beat_delta_tip = R.string.generator_beat_delta_tip;
        public static final int generator_beat_gamma_short_title = R.string.generator_beat_gamma_short_title;
        public static final int generator_beat_gamma_tip = R.string.generator_beat_gamma_tip;
        public static final int generator_beat_mu_short_title = R.string.generator_beat_mu_short_title;
        public static final int generator_beat_mu_tip = R.string.generator_beat_mu_tip;
        public static final int generator_beat_theta_short_title = R.string.generator_beat_theta_short_title;
        public static final int generator_beat_theta_tip = R.string.generator_beat_theta_tip;
        /**
         * Names ending in _format are copied under R's names like the others. This class only
         * passes the id through and does no formatting of its own.
         */
        public static final int generator_noise_title_format = R.string.generator_noise_title_format;
        public static final int generator_title = R.string.generator_title;
        public static final int generator_title_beat = R.string.generator_title_beat;
        public static final int generator_title_beat_format = R.string.generator_title_beat_format;
        public static final int generator_title_noise = R.string.generator_title_noise;
        public static final int generator_title_tone = R.string.generator_title_tone;
        public static final int generator_title_tone_format = R.string.generator_title_tone_format;
        public static final int generator_tone_tip = R.string.generator_tone_tip;
        /**
         * From here the entries run on in character order through the permission_, recorder_ and
         * set_ names. The order has no effect on the values; it only makes a missing or doubled
         * name easy to spot against R.
         */
        public static final int grant = R.string.grant;
        public static final int ok = R.string.ok;
        public static final int permission_recording_request = R.string.permission_recording_request;
        public static final int permission_required = R.string.permission_required;
        public static final int play = R.string.play;
        public static final int recorder = R.string.recorder;
        public static final int recorder_default_description = R.string.recorder_default_description;
        public static final int recorder_default_description_with_location = R.string.recorder_default_description_with_location;
        public static final int recorder_dnd_message = R.string.recorder_dnd_message;
        public static final int recorder_genius_tip = R.string.recorder_genius_tip;
        public static final int recorder_genius_title = R.string.recorder_genius_title;
        public static final int recorder_listening_title = R.string.recorder_listening_title;
        public static final int recorder_looping = R.string.recorder_looping;
        public static final int recorder_map_title = R.string.recorder_map_title;
        public static final int recorder_meter_tip = R.string.recorder_meter_tip;
        public static final int recorder_meter_title = R.string.recorder_meter_title;
        public static final int recorder_microphone_required_message = R.string.recorder_microphone_required_message;
        public static final int recorder_microphone_required_title = R.string.recorder_microphone_required_title;
        public static final int recorder_no_location = R.string.recorder_no_location;
        public static final int recorder_preview_tip = R.string.recorder_preview_tip;
        public static final int recorder_preview_title = R.string.recorder_preview_title;
        public static final int recorder_record = R.string.recorder_record;
        public static final int recorder_recording_title = R.string.recorder_recording_title;
        public static final int recorder_sound_location = R.string.recorder_sound_location;
        public static final int recorder_stop_tip = R.string.recorder_stop_tip;
        public static final int set = R.string.set;
        public static final int set_frequency = R.string.set_frequency;
        public static final int set_frequency_desc = R.string.set_frequency_desc;
        public static final int sound_details = R.string.sound_details;
        public static final int stop = R.string.stop;
    }
}
