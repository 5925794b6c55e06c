package app.navigation;

/**
 * One drawer row, built by FooterAdapter from the drawerTitles, drawerIcons and drawerTypes
 * arrays. key is the row type (SOUNDS, MIXES, ..., TITLE, FOOTER); url and highlighted are set
 * for the FOOTER row only.
 */
public class DrawerItem {
    public String text;
    public int iconRes;
    public String key;
    public String url;
    public boolean highlighted;
}
