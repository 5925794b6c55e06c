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
    }
