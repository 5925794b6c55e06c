/*
 * A horizontal bar of five tappable slots, each with an icon and a label; slots 2 and 3 also have
 * badges. Construction inflates the layout into this view, caches the slot views in ToolbarViews
 * and routes each slot group's clicks to this view. It then sizes icons, labels and height for a
 * tablet or a phone. Each configuration change re-applies height and label visibility from the
 * stored portrait and landscape heights. A click reaches the registered OnItemClickListener with
 * the clicked group's String tag as the item id.
 */
package com.zenvira.whitenoise.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import app.res.BlockIds;
import app.res.ColorIds;
import app.res.LayoutIds;

public class WNToolbar extends LinearLayout implements View.OnClickListener {

    // Toolbar heights in dp for portrait and landscape orientation.
    private int portraitHeight;
    private int landscapeHeight;

    /**
     * Receives the String tag of the tapped slot group.
     */
    public interface OnItemClickListener {
        void onItemClick(String itemId);
    }

    /**
     * Null until initialize builds it; several setters return early in that case.
     */
    private ToolbarViews views;
    private OnItemClickListener itemClickListener;

    /**
     * The whole setup runs from the constructor, so the toolbar is ready as soon as it is
     * inflated.
     */
    public WNToolbar(Context context, AttributeSet attribs) {
        super(context, attribs);
        initialize(context);
    }

    /**
     * Converts the dp size to pixels through Utils.getPixelsForDensity, rounds it, and uses it for
     * both width and height, so each icon is square.
     */
    private void setIconSize(int sizeInDP) {
        if (views == null) {
            return;
        }

        for(ImageView icon : views.getIconViews()) {
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = Math.round(Utils.getPixelsForDensity(getContext(), sizeInDP));
            params.height = Math.round(Utils.getPixelsForDensity(getContext(), sizeInDP));
            icon.setLayoutParams(params);
        }
    }

    /**
     * SP units make the label size follow the user's font scale as well as the screen density.
     */
    private void setLabelTextSize(int sizeInSPs) {
        if (views == null) {
            return;
        }

        for(TextView label : views.getLabelViews()) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeInSPs);
        }

    }

    private void initialize(Context context) {
        // Inflating with this as root must come first, because ToolbarViews looks up the slot
        // views inside it.
        LayoutInflater.from(context).inflate(LayoutIds.wnToolbar, this);
        views = new ToolbarViews(this);

        int textSize;
        int iconSize;

        setBackgroundColor(ContextCompat.getColor(context, ColorIds.toolbarBackground));

        // Only the groups get this listener, and their tags supply the item ids that onClick
        // reports.
        for(ViewGroup group: views.getGroupViews()) {
            group.setOnClickListener(this);
        }

        // Tablets get larger text, icons and heights. For example, a tablet in portrait ends up 95
        // dp tall and a phone in landscape 45 dp.
        if (Utils.isTablet(context)) {
            textSize = 13;
            iconSize = 24;
            portraitHeight = 95;
            landscapeHeight = 65;
        } else {
            textSize = 11;
            iconSize = 20;
            portraitHeight = 65;
            landscapeHeight = 45;
        }

        setIconSize(iconSize);
        setLabelTextSize(textSize);
        // The heights must be assigned above before this call, which reads them.
        applyOrientation(context.getResources().getConfiguration());
    }

    private void applyOrientation(Configuration configuration) {
        // Landscape uses the shorter height and hides labels with GONE so they take no space. Any
        // other orientation value takes the portrait branch.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setHeight(landscapeHeight);
            setLabelsHidden(true);
        } else {
            setHeight(portraitHeight);
            setLabelsHidden(false);
        }
    }

    /**
     * Controls the slot 3 badge. INVISIBLE keeps the badge's layout space, so the slot does not
     * shift when the badge toggles.
     */
    public void setFirstBadgeVisible(boolean visible) {
        if (views == null)
            return;

        views.slot3Badge.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Controls the slot 2 badge, with the same INVISIBLE behaviour.
     */
    public void setSecondBadgeVisible(boolean visible) {
        if (views == null)
            return;

        views.slot2Badge.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // A null or non-String tag is logged and the click is dropped. With no listener set, valid
        // clicks are dropped silently.
        Object tag = v.getTag();
        if (!(tag instanceof String)) {
            Log.w("WNToolbar", "WNToolbar has a view with an incorrect tag: " + v);
            return;
        }

        if (itemClickListener != null)
            itemClickListener.onItemClick((String)tag);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Re-applies height and label visibility for the new orientation.
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    /**
     * The minimum height is always set. Layout params are updated only when the view already has
     * them, so when no params exist yet the minimum height alone takes effect.
     */
    public void setHeight(int heightDP) {
        int pixels = Math.round(Utils.getPixelsForDensity(getContext(), heightDP));
        setMinimumHeight(pixels);

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = pixels;
            setLayoutParams(params);
        }
    }

    public void setLabelsHidden(boolean hidden) {
        int visibility = hidden ? View.GONE : View.VISIBLE;
        for(TextView label : views.getLabelViews()) {
            label.setVisibility(visibility);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * MULTIPLY scales each icon pixel's channels by the colour, so white artwork takes the colour
     * exactly and dark areas stay dark. Labels simply take the colour as their text colour.
     */
    public void setTintColor(int color) {
        if (views == null) {
            return;
        }

        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;

        for (ImageView icon: views.getIconViews()) {
            icon.setColorFilter(color, mode);
        }

        for (TextView text: views.getLabelViews()) {
            text.setTextColor(color);
        }
    }

    /**
     * Holds the slot views found once at construction; slots 2 and 3 also carry badges.
     */
    private static class ToolbarViews {
        ViewGroup slot1Group;
        ImageView slot1Icon;
        TextView slot1Label;

        ViewGroup slot2Group;
        ImageView slot2Icon;
        TextView slot2Label;
        TextView slot2Badge;

        ViewGroup slot3Group;
        ImageView slot3Icon;
        TextView slot3Label;
        TextView slot3Badge;

        ViewGroup slot4Group;
        ImageView slot4Icon;
        TextView slot4Label;

        ViewGroup slot5Group;
        ImageView slot5Icon;
        TextView slot5Label;

        private ViewGroup[] groupViews;
        private TextView[] labelViews;
        private ImageView[] iconViews;

        public ToolbarViews(View view) {

            slot1Group = view.findViewById(BlockIds.toolbarSlot1Group);
            slot1Icon = view.findViewById(BlockIds.toolbarSlot1Icon);
            slot1Label = view.findViewById(BlockIds.toolbarSlot1Label);

            slot2Group = view.findViewById(BlockIds.toolbarSlot2Group);
            slot2Icon = view.findViewById(BlockIds.toolbarSlot2Icon);
            slot2Label = view.findViewById(BlockIds.toolbarSlot2Label);
            slot2Badge = view.findViewById(BlockIds.toolbarSlot2Badge);

            slot3Group = view.findViewById(BlockIds.toolbarSlot3Group);
            slot3Icon = view.findViewById(BlockIds.toolbarSlot3Icon);
            slot3Label = view.findViewById(BlockIds.toolbarSlot3Label);
            slot3Badge = view.findViewById(BlockIds.toolbarSlot3Badge);

            slot4Group = view.findViewById(BlockIds.toolbarSlot4Group);
            slot4Icon = view.findViewById(BlockIds.toolbarSlot4Icon);
            slot4Label = view.findViewById(BlockIds.toolbarSlot4Label);

            slot5Group = view.findViewById(BlockIds.toolbarSlot5Group);
            slot5Icon = view.findViewById(BlockIds.toolbarSlot5Icon);
            slot5Label = view.findViewById(BlockIds.toolbarSlot5Label);
        }

        /**
         * Each of the three array getters builds its array on the first call and then returns the
         * same cached instance. The slot fields are assigned only in the constructor, so the cache
         * stays current.
         */
        ImageView[] getIconViews() {
            if (iconViews == null) {
                iconViews = new ImageView[] {
                        slot1Icon, slot2Icon, slot3Icon, slot4Icon, slot5Icon
                };
            }
            return iconViews;
        }

        /**
         * Groups and labels list slot 5 before slot 4. Every caller here loops over all entries
         * alike, so the order does not change their results.
         */
        ViewGroup[] getGroupViews() {
            if (groupViews == null) {
                groupViews = new ViewGroup[] {
                        slot1Group, slot2Group, slot3Group, slot5Group, slot4Group
                };
            }
            return groupViews;
        }

        TextView[] getLabelViews() {
            if (labelViews == null) {
                labelViews = new TextView[] {
                        slot1Label, slot2Label, slot3Label, slot5Label,  slot4Label
                };
            }
            return labelViews;
        }

    }

}
