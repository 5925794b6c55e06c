package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Layout resources under the names the code uses (generated R constants, usable as switch labels).
 */
@SuppressWarnings("ALL")
public abstract class LayoutIds
    {
    public static final int activity_main       = R.layout.activity_main;
    public static final int addOptionsDialog    = R.layout.add_options_dialog;
    public static final int drawerRow           = R.layout.drawer_row;
    public static final int homeEventItem       = R.layout.home_event_item;
    public static final int homeFragment        = R.layout.home_fragment;
    public static final int homeFragmentCompact = R.layout.home_fragment_compact;
    public static final int sceneItem           = R.layout.scene_item;
    public static final int wnToolbar           = R.layout.wn_toolbar;
    }
