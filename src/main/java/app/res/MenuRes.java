package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Menu resources under the names the code uses (generated R constants).
 */
@SuppressWarnings("ALL")
public abstract class MenuRes
    {
    public static final int homeMenu = R.menu.home_menu;
    }
