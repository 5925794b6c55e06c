/*
 * Groups resource ids by type in nested holders (animations, theme attributes, drawables, view
 * ids, layouts, menus, strings, a style and styleables), so library code reads
 * AppResources.layout.name. Each field is a static final copy of the com.zenvira.whitenoise.pro.R
 * member with the same name, with no computation or check. Renaming a resource in the app breaks
 * compilation of its field here, and each new resource the library uses needs a field in the
 * matching holder.
 */
package com.zenvira.library;

import com.zenvira.whitenoise.pro.R;

/**
 * The library's resources under the names its classes use. Each member is the app's generated R
 * constant, so the ints also work as switch labels.
 */
@SuppressWarnings("ALL")
public final class AppResources {

    /**
     * No instances: the class only carries the nested holders.
     */
    private AppResources() {
    }

    /**
     * Animation resource ids, as taken by AnimationUtils.loadAnimation or an activity transition.
     */
    public static final class anim {
        public static final int fade_in  = R.anim.fade_in;
        public static final int fade_out = R.anim.fade_out;
    }

    /**
     * Theme attribute ids, not values: resolve them against a Theme, for example with
     * Theme.resolveAttribute, to get what the current theme assigns.
     */
    public static final class attr {
        /**
         * An attribute id like this one can also be passed as the defStyleAttr argument of
         * obtainStyledAttributes, so the theme's value for it supplies default attribute values.
         */
        public static final int circularProgressBarStyle = R.attr.circularProgressBarStyle;
        public static final int tm_splashBackgroundColor = R.attr.tm_splashBackgroundColor;
        public static final int tm_splashFooterText      = R.attr.tm_splashFooterText;
        public static final int tm_splashImage           = R.attr.tm_splashImage;
        public static final int tm_splashTextColor       = R.attr.tm_splashTextColor;
        public static final int tm_splashTintColor       = R.attr.tm_splashTintColor;
    }

    /**
     * Drawable resource id, loaded through getDrawable on a Context or ContextCompat.
     */
    public static final class drawable {
        public static final int ic_notification = R.drawable.ic_notification;
    }

    /**
     * View ids set with android:id in layouts; findViewById returns null when the searched
     * hierarchy holds no view with that id, so each id only works with a layout that assigns it.
     */
    public static final class id {
        public static final int buttonText        = R.id.buttonText;
        public static final int emptyView         = R.id.emptyView;
        public static final int inputText         = R.id.inputText;
        public static final int listView          = R.id.listView;
        public static final int loadingLabel      = R.id.loadingLabel;
        public static final int loadingProgress   = R.id.loadingProgress;
        public static final int loadingView       = R.id.loadingView;
        public static final int logoImage         = R.id.logoImage;
        public static final int progressBar       = R.id.progressBar;
        public static final int progressGroup     = R.id.progressGroup;
        public static final int progressText      = R.id.progressText;
        public static final int root              = R.id.root;
        public static final int shareItem         = R.id.shareItem;
        public static final int splashFooter      = R.id.splashFooter;
        public static final int splashImage       = R.id.splashImage;
        public static final int stepperNextButton = R.id.stepperNextButton;
        public static final int stepperPrevButton = R.id.stepperPrevButton;
        public static final int stepperValueLabel = R.id.stepperValueLabel;
        public static final int toolbar           = R.id.toolbar;
        public static final int webView           = R.id.webView;
    }

    /**
     * Layout resource ids for LayoutInflater.inflate or Activity.setContentView.
     */
    public static final class layout {
        public static final int activity_firebase_topics = R.layout.activity_firebase_topics;
        public static final int activity_web             = R.layout.activity_web;
        public static final int input_dialog             = R.layout.input_dialog;
        public static final int loading_view             = R.layout.loading_view;
        public static final int logo_button              = R.layout.logo_button;
        public static final int splash_activity          = R.layout.splash_activity;
        public static final int stepper_view             = R.layout.stepper_view;
    }

    /**
     * Menu resource id, inflated into a Menu with MenuInflater.inflate.
     */
    public static final class menu {
        public static final int web_share = R.menu.web_share;
    }

    /**
     * String resource ids, not text: Context.getString(id) returns the localized string,
     * getString(id, args) fills its format placeholders, and TextView.setText and Toast.makeText
     * have int overloads that do the lookup.
     */
    public static final class string {
        public static final int android_export_location              = R.string.android_export_location;
        public static final int android_export_location_invalid      = R.string.android_export_location_invalid;
        public static final int android_export_location_not_writable = R.string.android_export_location_not_writable;
        public static final int app_channel_description              = R.string.app_channel_description;
        public static final int app_channel_name                     = R.string.app_channel_name;
        public static final int cancel                               = R.string.cancel;
        public static final int error_unknown                        = R.string.error_unknown;
        public static final int firebase_topics                      = R.string.firebase_topics;
        public static final int loading                              = R.string.loading;
        public static final int media_channel_description            = R.string.media_channel_description;
        public static final int media_channel_name                   = R.string.media_channel_name;
        public static final int not_now                              = R.string.not_now;
        public static final int ok                                   = R.string.ok;
        public static final int permission_required                  = R.string.permission_required;
        public static final int push_channel_description             = R.string.push_channel_description;
        public static final int push_channel_name                    = R.string.push_channel_name;
        public static final int rate_app                             = R.string.rate_app;
        public static final int rating_appname                       = R.string.rating_appname;
        public static final int rating_negative_button               = R.string.rating_negative_button;
        public static final int rating_negative_text                 = R.string.rating_negative_text;
        public static final int rating_negative_title                = R.string.rating_negative_title;
        public static final int rating_neutral_text                  = R.string.rating_neutral_text;
        public static final int rating_positive_text                 = R.string.rating_positive_text;
        public static final int rating_positive_title                = R.string.rating_positive_title;
        public static final int settings                             = R.string.settings;
        public static final int share_to                             = R.string.share_to;
        public static final int web_info                             = R.string.web_info;
    }

    /**
     * Style resource id, passed where an API takes a theme or style resource, such as a dialog's
     * theme argument.
     */
    public static final class style {
        public static final int durationPickerDialog = R.style.durationPickerDialog;
    }

    /**
     * Styleables come in pairs: each int[] lists the attribute ids to pass to
     * obtainStyledAttributes, and the ints after it are positions in the resulting TypedArray,
     * valid only for a TypedArray obtained with that same array.
     */
    public static final class styleable {
        public static final int[] HoloCircularProgressBar                          = R.styleable.HoloCircularProgressBar;
        /**
         * The android_ prefix marks the framework attribute android:gravity included in this set;
         * it is read by index like the others.
         */
        public static final int HoloCircularProgressBar_android_gravity            = R.styleable.HoloCircularProgressBar_android_gravity;
        public static final int HoloCircularProgressBar_marker_progress            = R.styleable.HoloCircularProgressBar_marker_progress;
        public static final int HoloCircularProgressBar_marker_visible             = R.styleable.HoloCircularProgressBar_marker_visible;
        /**
         * Read with the TypedArray getter that fits the attribute's declared format, giving a
         * default for XML that leaves the attribute out.
         */
        public static final int HoloCircularProgressBar_progress                   = R.styleable.HoloCircularProgressBar_progress;
        public static final int HoloCircularProgressBar_progress_background_color  = R.styleable.HoloCircularProgressBar_progress_background_color;
        public static final int HoloCircularProgressBar_progress_color             = R.styleable.HoloCircularProgressBar_progress_color;
        public static final int HoloCircularProgressBar_stroke_width               = R.styleable.HoloCircularProgressBar_stroke_width;
        public static final int HoloCircularProgressBar_thumb_visible              = R.styleable.HoloCircularProgressBar_thumb_visible;

        /**
         * Attribute array for LogoButton; recycle the TypedArray it yields once the values at the
         * indexes below are read.
         */
        public static final int[] LogoButton          = R.styleable.LogoButton;
        public static final int LogoButton_logoAlign  = R.styleable.LogoButton_logoAlign;
        public static final int LogoButton_logoSrc    = R.styleable.LogoButton_logoSrc;
        public static final int LogoButton_showLogo   = R.styleable.LogoButton_showLogo;
        /**
         * Indexes, not attribute values: the value comes from the TypedArray getter called with
         * the index and is absent when the XML does not set it, so pass a default.
         */
        public static final int LogoButton_text       = R.styleable.LogoButton_text;
        public static final int LogoButton_textAlign  = R.styleable.LogoButton_textAlign;
        public static final int LogoButton_textColor  = R.styleable.LogoButton_textColor;
        public static final int LogoButton_textSize   = R.styleable.LogoButton_textSize;
    }
}
