/*
 * Maps animation names to R.anim constants so that code reaches them through this class. enterAnim
 * and exitAnim hold the same ids as enter and exit.
 */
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
    public static final int fade_in = R.anim.fade_in;
    public static final int fade_out = R.anim.fade_out;
    public static final int enterAnim = R.anim.enter;
    public static final int exitAnim = R.anim.exit;
    public static final int slide_in_left = R.anim.slide_in_left;
    public static final int slide_in_right = R.anim.slide_in_right;
    public static final int slide_out_left = R.anim.slide_out_left;
    public static final int slide_out_right = R.anim.slide_out_right;
    }
