/*
 * Republishes a few R constants inside nested drawable, id, layout and string classes, so that
 * code written as res.drawable.x or res.id.x resolves to R. Each field copies the R field of the
 * same name, so renaming a resource means renaming the field here too, or this class will not
 * compile.
 */
package com.app.core;

import com.zenvira.whitenoise.pro.R;

/**
 * Resources under the names the code uses, as the generated R constants, in R's nested classes.
 */
@SuppressWarnings("ALL")
public final class res {

    /**
     * Private so the holder can't be created; it only groups constants.
     */
    private res() {
    }

    public static final class drawable {
        public static final int ic_stat_media_pause = R.drawable.ic_stat_media_pause;
        public static final int ic_stat_media_play = R.drawable.ic_stat_media_play;
        public static final int media_heart = R.drawable.media_heart;
        /**
         * media_heart_off is a separate drawable from media_heart.
         */
        public static final int media_heart_off = R.drawable.media_heart_off;
    }

    /**
     * View ids whose names start with media or error; each equals the R.id field of the same name.
     */
    public static final class id {
        public static final int errorRoot = R.id.errorRoot;
        public static final int errorView = R.id.errorView;
        public static final int mediaFavButton = R.id.mediaFavButton;
        public static final int mediaImage = R.id.mediaImage;
        public static final int mediaInfoButton = R.id.mediaInfoButton;
        public static final int mediaNextButton = R.id.mediaNextButton;
        public static final int mediaPlayButton = R.id.mediaPlayButton;
        public static final int mediaPrevButton = R.id.mediaPrevButton;
        public static final int mediaRoot = R.id.mediaRoot;
        public static final int mediaSubtitle = R.id.mediaSubtitle;
        public static final int mediaTitle = R.id.mediaTitle;
    }

    public static final class layout {
        /**
         * The only layout republished here.
         */
        public static final int playback_widget = R.layout.playback_widget;
    }

    public static final class string {
        /**
         * Error and license strings; each name matches R's own field exactly.
         */
        public static final int android_error_widget_background_audio = R.string.android_error_widget_background_audio;
        public static final int android_error_widget_background_restriction = R.string.android_error_widget_background_restriction;
        public static final int android_error_widget_no_sounds = R.string.android_error_widget_no_sounds;
        public static final int android_license_denied_widget_body = R.string.android_license_denied_widget_body;
    }
}
