/*
 * Collects R.drawable ids under camel-case names, such as generatorAdImage for generator_ad_image.
 * Several names are second names for one resource, so changing that drawable changes every name
 * that points to it.
 */
package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Drawable resources under the names the code uses (generated R constants).
 */
@SuppressWarnings("ALL")
public abstract class DrawableIds
    {
    public static final int generatorAdImage = R.drawable.generator_ad_image;
    public static final int icFavoriteOff    = R.drawable.ic_favorite_off;
    public static final int icFavoriteOn     = R.drawable.ic_favorite_on;
    public static final int icPause          = R.drawable.ic_pause;
    public static final int icPlay           = R.drawable.ic_play;
    public static final int favoriteIcon     = R.drawable.favorite_icon;
    public static final int importIcon       = R.drawable.import_icon;
    /**
     * pausedIcon holds the same id as icPause (ic_pause), and playingIcon the same as icPlay
     * (ic_play).
     */
    public static final int pausedIcon       = R.drawable.ic_pause;
    public static final int playingIcon      = R.drawable.ic_play;
    public static final int showDurationIcon = R.drawable.show_duration_icon;
    public static final int sceneAction      = R.drawable.scene_action;
    public static final int scenePaused      = R.drawable.scene_paused;
    public static final int scenePlaying     = R.drawable.scene_playing;
    /**
     * ic_share and idDrawableShare are the same id.
     */
    public static final int ic_share         = R.drawable.ic_share;
    /**
     * The id-prefixed entries are camel-case forms of their drawable names.
     */
    public static final int idDrawableAmazon = R.drawable.id_drawable_amazon;
    public static final int idDrawableGoogle = R.drawable.id_drawable_google;
    public static final int idDrawableShare  = R.drawable.ic_share;
    public static final int idDrawableSpotify = R.drawable.id_drawable_spotify;
    public static final int idDrawableYoutube = R.drawable.id_drawable_youtube;
    public static final int pinIcon          = R.drawable.pin_icon;
    }
