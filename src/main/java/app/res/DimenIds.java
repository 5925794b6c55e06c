/*
 * Gives the R.dimen ids for the drawer, list and scene rows. Each field holds only an id, so the
 * real size comes from reading the resource through Resources.
 */
package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Dimension resources under the names the code uses (generated R constants).
 */
@SuppressWarnings("ALL")
public abstract class DimenIds
    {
    public static final int drawerHeaderHeight  = R.dimen.drawerHeaderHeight;
    public static final int drawerIconSize      = R.dimen.drawerIconSize;
    public static final int drawerRowHeight     = R.dimen.drawerRowHeight;
    public static final int drawerTextSize      = R.dimen.drawerTextSize;
    public static final int drawerTitleIconSize = R.dimen.drawerTitleIconSize;
    public static final int drawerTitleTextSize = R.dimen.drawerTitleTextSize;
    public static final int listItemHeight      = R.dimen.listItemHeight;
    public static final int sceneItemHeight     = R.dimen.sceneItemHeight;
    /**
     * These two keep their id-prefixed names exactly as they appear in R.
     */
    public static final int idDimenMaxHeightRatio = R.dimen.idDimenMaxHeightRatio;
    public static final int idDimenMaxWidthRatio = R.dimen.idDimenMaxWidthRatio;
    }
