package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Animation resources under the names the code uses (generated R constants).
 */
@SuppressWarnings("ALL")
public abstract class AnimIds
    {
    public static final int enter = R.anim.enter;
    public static final int exit  = R.anim.exit;
    }
