/*
 * Builds the navigation drawer's rows from three parallel resource arrays of titles, types and
 * icons, then draws each row into a reused row layout. The FOOTER row takes its text and link from
 * remote config. It is highlighted unless its link matches the last link stored in shared
 * preferences. The constructor precomputes layout params and calls loadItems, which rebuilds the
 * items list and notifies the list. getView picks one of four row styles (header, title, footer or
 * ordinary) from each item's icon and key. setTintColor changes the icon filter of clickable rows
 * and triggers a redraw.
 */
package app.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.res.ArrayIds;
import app.res.BlockIds;
import app.res.ColorIds;
import app.res.DimenIds;
import app.res.LayoutIds;
import app.res.PanelIds;
import app.utils.AppUtils;

import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.utils.Utils;

import java.util.ArrayList;

public class FooterAdapter extends BaseAdapter {
    /**
     * Rows in display order, rebuilt in place by loadItems; getCount, getItem and getView all
     * index into it, so a position only stays valid until the next loadItems call.
     */
    private final ArrayList<DrawerItem> items;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * These four params are built once in the constructor and shared by every row view. The row
     * and header params fix the row height, and the icon params fix the icon size.
     */
    private final LinearLayout.LayoutParams rowParams;
    private final LinearLayout.LayoutParams headerParams;
    private final LinearLayout.LayoutParams iconLargeParams;
    private final LinearLayout.LayoutParams iconParams;
    /**
     * Stays 0 until setTintColor is called, and is used as a MULTIPLY color filter only on icons
     * of clickable rows.
     */
    private int tintColor;

    public FooterAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        int rowHeight = (int) resources.getDimension(DimenIds.drawerRowHeight);
        int headerHeight = (int) resources.getDimension(DimenIds.drawerHeaderHeight);
        int iconLargeSize = (int) resources.getDimension(DimenIds.drawerTitleIconSize);
        int iconSize = (int) resources.getDimension(DimenIds.drawerIconSize);
        // Heights are dimension pixels truncated to int.
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
        headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
        iconLargeParams = new LinearLayout.LayoutParams(iconLargeSize, iconLargeSize);
        iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        // Converts 5 density-independent units to pixels with the library helper, then truncates
        // the result to int.
        int margin = (int) com.zenvira.library.utils.Utils.getPixelsForDensity(context, 5.0f);
        // Both icon sizes get the same margin on all four sides.
        iconLargeParams.gravity = Gravity.CENTER;
        iconLargeParams.setMargins(margin, margin, margin, margin);
        iconParams.gravity = Gravity.CENTER;
        iconParams.setMargins(margin, margin, margin, margin);
        // The list must exist before loadItems runs, because loadItems clears it and then fills
        // it.
        this.items = new ArrayList<>();
        loadItems();
    }

    /**
     * Gives a clickable row the theme's selectableItemBackground by resolving the attribute to a
     * resource id. If the view, its context or its theme is null, it returns without changing the
     * background.
     */
    private void applySelectableBackground(View view) {
        if (view == null) {
            return;
        }
        Context viewContext = view.getContext();
        if (viewContext == null) {
            return;
        }
        Resources.Theme theme = viewContext.getTheme();
        if (theme == null) {
            return;
        }
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
    }

    /**
     * Walks the arrays by index, so drawerTypes and drawerIcons need at least as many entries as
     * drawerTitles. An icon entry with no resource yields 0, and getView then draws that row as a
     * header unless its type is FOOTER. Clearing first means repeated calls do not duplicate rows.
     */
    public void loadItems() {
        items.clear();
        Resources resources = context.getResources();
        TypedArray ids = resources.obtainTypedArray(ArrayIds.drawerIcons);
        String[] names = resources.getStringArray(ArrayIds.drawerTitles);
        String[] types = resources.getStringArray(ArrayIds.drawerTypes);
        String prefsName = com.zenvira.library.utils.Utils.getPrefsName(context);
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The last footer link stored under footerLastUrl; this class only reads it and compares
        // it below to decide the footer highlight.
        String lastLink = prefs.getString("footerLastUrl", "");
        RemoteConfigHelper configHelper = RemoteConfigHelper.sharedInstance(context);
        String fallbackText = context.getString(PanelIds.defaultFooterText);
        // fallbackText and the fixed link are passed to stringForKey as the defaults for the
        // footer_text and footer_link keys.
        String footerText = configHelper.stringForKey("footer_text", fallbackText);
        String footerLink = configHelper.stringForKey("footer_link", "http://www.footer-vendor.example/");
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            String type = types[i];
            int icon = ids.getResourceId(i, 0);
            // When AppUtils.isNboUser() is true, rows typed exactly FOOTER or POSTCARD are
            // dropped. Otherwise every row is kept.
            if (!AppUtils.isNboUser() || (!"FOOTER".equals(type) && !"POSTCARD".equals(type))) {
                DrawerItem item = new DrawerItem();
                item.text = name;
                item.iconRes = icon;
                item.key = type;
                if (type.equalsIgnoreCase("FOOTER")) {
                    item.text = footerText;
                    item.url = footerLink;
                    // The two links are compared ignoring case. If the stored link equals
                    // footer_link, highlighted is false and the text is gray. A new footer_link
                    // value from config turns it true (white) again.
                    if (footerLink.equalsIgnoreCase(lastLink)) {
                        item.highlighted = false;
                    } else {
                        item.highlighted = true;
                    }
                }
                items.add(item);
            }
        }
        // The icon ids were already copied into the items, so the TypedArray can be recycled here.
        ids.recycle();
        // Makes any attached list redraw with the rebuilt rows.
        notifyDataSetChanged();
    }

    public void setTintColor(int color) {
        // Skips the redraw when the color is unchanged.
        if (tintColor != color) {
            tintColor = color;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position is reported as enabled here. Header and title rows are made non-clickable
        // on their views in getView instead.
        return true;
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids shift whenever loadItems filters out rows.
        return index;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        // A recycled row is reused when given. Because of that, each branch below resets enabled
        // state, visibility, text color, text size and background, so no look carries over from
        // the row the view last showed.
        if (view == null) {
            view = inflater.inflate(LayoutIds.drawerRow, parent, false);
        }
        DrawerItem item = items.get(pos);
        View layoutRow = view.findViewById(BlockIds.rowContainer);
        TextView primary = view.findViewById(BlockIds.rowTitle);
        TextView secondary = view.findViewById(BlockIds.rowSubtitle);
        AppCompatImageView icon = view.findViewById(BlockIds.rowIcon);
        primary.setText(item.text);
        icon.setImageResource(item.iconRes);
        secondary.setText("");
        secondary.setVisibility(View.GONE);
        Resources resources = context.getResources();
        // Header style applies when the icon is 0 and the key is not FOOTER in any case, such as a
        // section label with no icon. It uses headerHeight, zero padding and no icon, and it
        // cannot be clicked. A FOOTER row with icon 0 goes to the else branch instead.
        if (item.iconRes == 0 && !item.key.equalsIgnoreCase("FOOTER")) {
            view.setLayoutParams(headerParams);
            view.setEnabled(false);
            view.setClickable(false);
            view.setFocusable(false);
            view.setBackgroundResource(ColorIds.drawerHeaderBackground);
            icon.setVisibility(View.GONE);
            primary.setVisibility(View.VISIBLE);
            primary.setTextColor(Color.WHITE);
            primary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            primary.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenIds.drawerTextSize));
            layoutRow.setPadding(0, 0, 0, 0);
        } else {
            view.setLayoutParams(rowParams);
            icon.setVisibility(View.VISIBLE);
            primary.setVisibility(View.VISIBLE);
            // 16 density-independent units of horizontal padding for icon rows, truncated to
            // pixels.
            int pad = (int) com.zenvira.library.utils.Utils.getPixelsForDensity(context, 16.0f);
            layoutRow.setPadding(pad, 0, pad, 0);
            // A TITLE key (exact case) makes a non-clickable banner row, with the large icon size,
            // a white MULTIPLY filter and the larger title text size.
            if (item.key.equals("TITLE")) {
                view.setEnabled(false);
                view.setClickable(false);
                view.setFocusable(false);
                view.setBackgroundResource(ColorIds.drawerHeaderBackground);
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                icon.setLayoutParams(iconLargeParams);
                primary.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenIds.drawerTitleTextSize));
                primary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                primary.setTextColor(Color.WHITE);
            } else {
                // Ordinary and footer rows are clickable, get press feedback and have their icon
                // filtered by tintColor.
                view.setEnabled(true);
                view.setClickable(true);
                view.setFocusable(true);
                applySelectableBackground(view);
                icon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
                icon.setLayoutParams(iconParams);
                primary.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenIds.drawerTextSize));
                // The footer row hides its icon and centers its text.
                if (item.key.equalsIgnoreCase("FOOTER")) {
                    icon.setVisibility(View.GONE);
                    primary.setGravity(Gravity.CENTER);
                    // An unvisited footer link is shown in white, a visited one in gray.
                    primary.setTextColor(item.highlighted ? Color.WHITE : Color.GRAY);
                } else {
                    // START rather than LEFT, so the text follows the layout direction.
                    primary.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    primary.setTextColor(Color.WHITE);
                }
                secondary.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
