package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Array resources under the names the code uses (generated R constants).
 */
@SuppressWarnings("ALL")
public abstract class ArrayIds
    {
    public static final int drawerIcons  = R.array.drawerIcons;
    public static final int drawerTitles = R.array.drawerTitles;
    public static final int drawerTypes  = R.array.drawerTypes;
    }
