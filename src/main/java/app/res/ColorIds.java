package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Color resources under the names the code uses (generated R constants).
 */
@SuppressWarnings("ALL")
public abstract class ColorIds
    {
    public static final int drawerHeaderBackground = R.color.drawerHeaderBackground;
    public static final int footerLinkVisited      = R.color.footerLinkVisited;
    public static final int toolbarBackground      = R.color.toolbarBackground;
    }
