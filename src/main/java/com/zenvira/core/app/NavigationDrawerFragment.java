/*
 * Builds and drives a side-drawer list. The adapter reads parallel label, tag and icon resource
 * arrays, plus a remote-config footer text and link, into DrawerItem rows, and getView styles each
 * row as a header, divider, footer or normal entry. A row tap goes through selectItem. When
 * isDrawerOpen is false, the item goes straight to the hosting activity's
 * NavigationDrawerCallbacks; otherwise it is parked in pendingPosition/pendingItem and dispatched
 * later by the toggle's override b. The host must call setUp, because drawerLayout,
 * fragmentContainerView and drawerToggle stay null until then, and onConfigurationChanged and
 * onOptionsItemSelected use drawerToggle directly. A local broadcast registered in onAttach, and
 * setSelectedColor, both rebuild the adapter through reloadItems.
 */
package com.zenvira.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.whitenoise.pro.R;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the hosting activity, which onAttach casts its context to. It receives the
     * list position and the adapter's DrawerItem; selectItem keeps back header and divider rows
     * unless they are tagged FOOTER.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationItemSelected(int position, DrawerItem item);
    }

    private ListView listView;
    private NavigationDrawerCallbacks callbacks;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    /**
     * Selection parked while the drawer is open, where -1 and null mean nothing is pending. Both
     * are set together in selectItem and reset together after dispatch, and the toggle's override
     * b dispatches only when both are set.
     */
    private int pendingPosition = -1;
    private DrawerItem pendingItem = null;

    // Set once the user has opened the drawer; persisted in the default preferences.
    private boolean userLearnedDrawer;
    private boolean fromSavedInstanceState;
    private View fragmentContainerView;

    /**
     * Multiplied into the icons of ordinary rows in getView. The default -1 is 0xFFFFFFFF as an
     * ARGB int, so a MULTIPLY filter leaves icon colours unchanged until setSelectedColor is
     * called.
     */
    private int selectedColor = -1;

    /**
     * Before onCreateView has created listView, this only stores the colour. The first adapter
     * still picks it up, because getView reads the field on every bind.
     */
    public void setSelectedColor( int color ) {
        this.selectedColor = color;
        if ( listView != null ) {
            reloadItems();
        }
    }

    /**
     * Non-null only between onAttach and onDetach; the null check in onDetach prevents a second
     * unregister.
     */
    private RefreshReceiver refreshReceiver;

    /**
     * Does nothing before setUp. If isDrawerOpen reports true, closeDrawer runs first, and then
     * LOCK_MODE_LOCKED_CLOSED is set.
     */
    public void lockDrawer() {
        if ( drawerLayout != null ) {
            if ( this.isDrawerOpen() ) {
                this.closeDrawer();
            }

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void unlockDrawer() {
        if ( drawerLayout != null ) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Registered with LocalBroadcastManager for a single action, which is checked again here
     * ignoring case. A match rebuilds every row via reloadItems, so changed remote-config footer
     * values and the stored last footer URL are picked up.
     */
    private class RefreshReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( action != null && action.equalsIgnoreCase("com.zenvira.whitenoise.navigation.refresh") ) {
                Log.d("ContainerReceiver", "Received notification tag container is now open.");
                reloadItems();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            fromSavedInstanceState = true;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    /**
     * The inflated root is cast to ListView, so fragment_navigation_drawer must have a ListView at
     * its root. A fresh DrawerItemAdapter is built each time the view is created, rereading
     * resources and remote config.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate( R.layout.fragment_navigation_drawer,container, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
                selectItem(position);
            }
        });
        listView.setAdapter(new DrawerItemAdapter());
        return listView;
    }

    /**
     * Returns false before setUp, while drawerLayout is still null; otherwise the result comes
     * from drawerLayout.j for fragmentContainerView.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.j(fragmentContainerView);
    }

    public void closeDrawer() {
        if ( drawerLayout != null ) {
            drawerLayout.i(fragmentContainerView);
        }
    }

    /**
     * Must run after the activity has a view with id fragmentId and, through getActionBarCompat, a
     * non-null support action bar. Otherwise the cast or setDisplayHomeAsUpEnabled fails. It
     * stores the container view and layout that isDrawerOpen, closeDrawer and selectItem depend
     * on.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {

        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.a(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.b(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                0,  /* "open drawer" description for accessibility */
                0  /* "close drawer" description for accessibility */
        ) {
            // isAdded is checked first because getActivity() can return null once the fragment is
            // detached. The override refreshes the menu, then delivers any selection parked by
            // selectItem and resets the pending pair, so each parked item is dispatched at most
            // once.
            @Override
            public void b(View drawerView) {
                super.b(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()

                if ( pendingPosition >= 0 && pendingItem != null ) {
                    dispatchItemSelected(pendingPosition, pendingItem);
                    pendingPosition = -1;
                    pendingItem = null;
                }
            }

            // On the first call it writes navigation_drawer_learned as true to the default
            // preferences, the flag onCreate reads; apply() writes it asynchronously. Later calls
            // only refresh the menu.
            @Override
            public void a(View drawerView) {
                super.a(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!userLearnedDrawer) {
                    // The user opened the drawer; store this flag.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Deferred with post, so drawerToggle.a runs on a later turn of the UI thread's queue,
        // after setUp has returned.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.a();
            }
        });

        this.drawerLayout.a(drawerToggle);
    }

    /**
     * Rows with no icon, and position 0, are ignored unless tagged FOOTER. For example, an icon
     * row at position 0 is ignored, a divider with iconRes 0 at position 4 is ignored, and a
     * FOOTER row with iconRes 0 is dispatched.
     */
    private void selectItem(int position) {
        DrawerItem item = (DrawerItem)listView.getAdapter().getItem(position);
        if ( (item.iconRes == 0 || position == 0) && item.tag.equalsIgnoreCase("FOOTER") == false ) {
            Log.d("NavigationDrawerFragment", "Ignoring drawer header selection.");
            return;
        }

        // When isDrawerOpen is true, the item is parked and drawerLayout.i is called on the
        // container, the same call closeDrawer makes; the toggle's override b then dispatches it.
        // Otherwise the host is called at once.
        if ( this.isDrawerOpen() ) {
            pendingPosition = position;
            pendingItem = item;
            drawerLayout.i(fragmentContainerView);
        } else {
            dispatchItemSelected(position, item);
        }
    }

    /**
     * Drops the selection silently when callbacks is null, as it is after onDetach.
     */
    private void dispatchItemSelected(int position, DrawerItem item) {
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(position, item);
        }
    }

    /**
     * The cast doubles as the host check: a context that does not implement the interface gets a
     * ClassCastException with a clearer message. Because the receiver is registered here and
     * unregistered in onDetach, refreshes arrive only while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.whitenoise.navigation.refresh");
        refreshReceiver = new RefreshReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, filter);
    }

    /**
     * Clears callbacks, so any selection dispatched after detaching is dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        if ( refreshReceiver != null ) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * drawerToggle is set only by setUp, so this method and onOptionsItemSelected assume setUp has
     * already run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The toggle gets the first chance at the item; true means it consumed it, and the menu item
     * goes no further.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Helpers for the ActionBar.
     */
    private ActionBar getActionBarCompat() {
        // Casts the host activity to android.support.v7.app.e; a host of another type throws
        // ClassCastException.
        return ((android.support.v7.app.e) getActivity()).getSupportActionBar();
    }

    /**
     * One drawer row. tag comes from navigation_tags and selects behaviour: FOOTER rows take label
     * and url from remote config, and hasNewLink is set when url differs, ignoring case, from the
     * stored footerLastUrl. For non-footer rows, iconRes 0 marks a divider.
     */
    public class DrawerItem
    {
        public String tag = "";
        public String label = "";
        public int iconRes = 0;
        public String url = "";
        public boolean hasNewLink = false;
    }

    /**
     * Created by onCreateView and reloadItems. All rows are read in the constructor, so later data
     * changes need a new adapter.
     */
    private class DrawerItemAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private ArrayList<DrawerItem> items;
        private ViewGroup.LayoutParams itemParams;
        private LinearLayout.LayoutParams iconParams;
        private ViewGroup.LayoutParams smallItemParams;
        private LinearLayout.LayoutParams smallIconParams;


        /**
         * Dimensions are truncated to whole pixels. Row heights come in two sizes: itemParams
         * serves icon rows and the footer, smallItemParams serves dividers. Icon sizes also come
         * in two: iconParams for position 0 and smallIconParams for the rest.
         */
        public DrawerItemAdapter()
        {
            inflater = LayoutInflater.from(getContext());

            Resources res = getResources();
            int itemHeight = (int)res.getDimension(R.dimen.navigation_item_height_normal);
            int smallItemHeight = (int)res.getDimension(R.dimen.navigation_item_height_small);
            int imgSize = (int)res.getDimension(R.dimen.navigation_item_image_size_normal);
            int smallImgSize = (int)res.getDimension(R.dimen.navigation_item_image_size_small);

            itemParams = new AbsListView.LayoutParams(-1, itemHeight);
            smallItemParams = new AbsListView.LayoutParams(-1, smallItemHeight);
            iconParams = new LinearLayout.LayoutParams(imgSize,imgSize);
            smallIconParams = new LinearLayout.LayoutParams(smallImgSize,smallImgSize);

            // One density-scaled margin is applied to all four sides of both icon sizes.
            int margin = (int)Utils.getPixelsForDensity(getActivity(), 5.0f);
            iconParams.gravity = Gravity.CENTER;
            iconParams.setMargins(margin, margin, margin, margin);
            smallIconParams.gravity = Gravity.CENTER;
            smallIconParams.setMargins(margin, margin, margin, margin);

            items = new ArrayList<>();
            // The arrays are read by index up to labels.length, so navigation_tags must have at
            // least as many entries as navigation_labels.
            TypedArray imagesTA = res.obtainTypedArray(R.array.navigation_images);
            String[] labels = res.getStringArray(R.array.navigation_labels);
            String[] tags = res.getStringArray(R.array.navigation_tags);

            String prefsName = Utils.getPrefsName(getActivity());
            // Read from the app's own preferences file in private mode 0, not from the default
            // preferences used in onCreate.
            String lastFooterUrl = getActivity().getSharedPreferences(prefsName, 0).getString("footerLastUrl", "");

            RemoteConfigHelper rch = RemoteConfigHelper.sharedInstance(getActivity());
            // Both values are read once per adapter build and applied only to FOOTER rows.
            String footerText = rch.stringForKey( "footer_text", getString(R.string.created_by_zenvira) );
            String footerUrl = rch.stringForKey( "footer_link", "http://www.vendor.example/" );

            for ( int i = 0; i < labels.length; i++ )
            {
                String label = labels[i];
                String tag   = tags[i];
                int iconRes = imagesTA.getResourceId(i, 0 );
                DrawerItem item = new DrawerItem();
                item.label = label;
                item.iconRes = iconRes;
                item.tag = tag;
                if ( item.tag.equalsIgnoreCase("FOOTER") ) {
                    item.label = footerText;
                    item.url = footerUrl;
                    // The comparison ignores case. A differing link sets the flag, and getView
                    // then draws the footer text white instead of grey.
                    if ( !item.url.equalsIgnoreCase(lastFooterUrl) ) {
                        item.hasNewLink = true;
                    }
                }

                items.add(item);
            }
            // Recycled after the loop, since only resource ids were needed from it.
            imagesTA.recycle();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep state from earlier binds, so each branch resets the visibility,
         * enabled state, layout params and colours it relies on. A non-FOOTER row with iconRes 0
         * becomes a small disabled divider with its icon hidden. Position 0 becomes a disabled
         * header with a full-size white-tinted icon. All other rows are enabled, small and tinted
         * with selectedColor.
         */
        @Override
        public View getView(int position, View v, ViewGroup group) {
            if ( v == null ) {
                v = inflater.inflate(R.layout.navigation_drawer_row, group, false);
            }

            DrawerItem item = items.get(position);

            TextView label = (TextView)v.findViewById(R.id.label);
            ImageView img = (ImageView)v.findViewById(R.id.image);
            label.setText(item.label);
            img.setImageResource(item.iconRes);

            Resources res = getResources();

            if ( item.iconRes == 0 && item.tag.equalsIgnoreCase("FOOTER") == false ) {
                v.setLayoutParams(smallItemParams);
                v.setEnabled(false);
                v.setBackgroundResource(R.color.navigation_item_background_light);
                img.setVisibility(View.GONE);
                label.setVisibility(View.VISIBLE);
                label.setTextColor(0xffffffff);
                label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.navigation_item_text_size_small));
            } else {
                v.setLayoutParams(itemParams);
                img.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                if ( position == 0 ) {
                    v.setEnabled(false);
                    v.setBackgroundResource(R.color.navigation_item_background_light);
                    img.setColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);
                    img.setLayoutParams(iconParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.navigation_item_text_size_normal));
                    label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    label.setTextColor(0xffffffff);
                } else {
                    v.setEnabled(true);
                    v.setBackgroundColor(0);
                    img.setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
                    img.setLayoutParams(smallIconParams);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.navigation_item_text_size_small));
                    // The footer hides its icon and centres its text; other ordinary rows stay
                    // left-aligned.
                    if ( item.tag.equalsIgnoreCase("FOOTER") ) {
                        img.setVisibility(View.GONE);
                        label.setGravity(Gravity.CENTER);
                        // White when hasNewLink is true, otherwise grey 0xff888888.
                        label.setTextColor((item.hasNewLink) ? 0xffffffff : 0xff888888);
                    } else {
                        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        label.setTextColor(0xffffffff);
                    }
                }
            }

            return v;
        }

        /**
         * Reports every position as enabled to the ListView; which taps take effect is decided in
         * selectItem.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Replaces the adapter rather than notifying it, because items are fixed at construction. The
     * new adapter rereads resources, remote config and the stored footer URL.
     */
    private void reloadItems()
    {
        if (listView != null) {
            listView.setAdapter(new DrawerItemAdapter());
        }
    }
}
