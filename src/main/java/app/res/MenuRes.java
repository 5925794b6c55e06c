/*
 * Holds R.menu ids for the options and context menus under the names the code uses. mix_pad keeps
 * its underscore name; the others are camel-case forms of their resource names.
 */
package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Menu resources under the names the code uses (generated R constants).
 */
@SuppressWarnings("ALL")
public abstract class MenuRes
    {
    public static final int homeMenu = R.menu.home_menu;
    public static final int sleepLogMenu = R.menu.sleep_log_menu;
    public static final int statsMenu = R.menu.stats_menu;
    public static final int timerMenu = R.menu.timer_menu;
    public static final int importContextMenu = R.menu.import_context_menu;
    public static final int importMenu = R.menu.import_menu;
    public static final int sceneListMenu = R.menu.scene_list_menu;
    public static final int mix_pad = R.menu.mix_pad;
    public static final int mixCreate = R.menu.mix_create;
    public static final int playlistCreateMenu = R.menu.playlist_create_menu;
    public static final int playlistEdit = R.menu.playlist_edit;
    }
