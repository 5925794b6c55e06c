/*
 * Base activity for screens with a navigation drawer, whose subclasses handle the chosen
 * destination in onNavigationItemChosen. setupDrawer must run after a layout with the drawer,
 * toolbar, navigation view and list ids is set, because it uses those views without null checks.
 * It builds the drawer toggle and listener, sizes the drawer to the screen, creates the
 * FooterAdapter for the static list, and fills the total-time and footer views. Selections from
 * the list or the menu go through selectItem, which either applies them at once or, while the
 * drawer is open, parks them in pendingPosition until onDrawerClosed. The footer shows
 * remote-config text and link with local defaults and colours the link by whether it differs from
 * the last one opened, which is kept in shared preferences.
 */
package com.zenvira.whitenoise.app.navigation;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;

import app.navigation.DrawerItem;
import app.navigation.FooterAdapter;
import app.res.BlockIds;
import app.res.ColorIds;
import app.res.PanelIds;
import app.utils.AppUtils;

public abstract class NavigationActivity extends WhiteNoiseLicenseActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * -1 means no pending selection. Any value from 0 up is a position waiting to be applied by
     * onDrawerClosed below.
     */
    protected int pendingPosition = -1;
    /**
     * Stays -1 until setCheckedPosition stores a position.
     */
    protected int selectedPosition = -1;

    /**
     * Created in setupDrawer; the methods that use it check for null, so they are no-ops before
     * setup.
     */
    protected FooterAdapter adapter;

    /**
     * Sizes the status bar spacer from the top system window inset and hands the same insets back.
     */
    private WindowInsetsCompat adjustTopInset(View v, WindowInsetsCompat insets)
    {
        // The spacer's height follows the top inset, so a 24 px status bar gives a 24 px spacer.
        View statusBg = findViewById(BlockIds.statusBarSpacer);
        ViewGroup.LayoutParams params = statusBg.getLayoutParams();
        params.height = insets.getSystemWindowInsetTop();
        return insets;
    }

    /**
     * Matches NavigationStaticListView.ItemClickListener; only the position is used.
     */
    private void onListItemClicked(ListAdapter adapter, int position, View view)
    {
        selectItem(position);
    }

    /**
     * Always returns true, so a menu selection routed here is reported as handled.
     */
    private boolean selectItem(int position)
    {
        DrawerLayout drawerLayout = findViewById(BlockIds.drawerLayout);
        // When this check passes, the choice is deferred: the position is stored, and
        // onDrawerClosed below applies it and then resets it to -1.
        if(drawerLayout.isDrawerOpen(8388611))
        {
            pendingPosition = position;
            drawerLayout.closeDrawer(8388611);
        }
        else
        {
            // With the drawer already closed the choice is applied at once; an out-of-range
            // position reaches onNavigationItemChosen as null.
            onNavigationItemChosen(getNavItem(position));
        }

        return true;
    }

    protected DrawerItem getNavItem(int position)
    {
        if(adapter == null)
            return null;

        // With 4 items, positions 0 to 3 return their item and -1 or 4 return null.
        if(position >= 0 && position < adapter.getCount())
        {
            return (DrawerItem)adapter.getItem(position);
        }
        return null;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // The menu item's id is taken directly as an adapter position, so menu ids have to match
        // list positions.
        int position = item.getItemId();
        return selectItem(position);
    }

    /**
     * Empty hooks for subclasses, called by the drawer listener after its own updates.
     */
    protected void onDrawerOpenedHook() { }
    protected void onDrawerClosedHook() { }

    protected void refreshAdapter()
    {
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    protected void updateFooter()
    {
        final TextView view = findViewById(BlockIds.footerText);
        final ViewGroup bottomPanel = findViewById(BlockIds.footerPanel);
        if(view == null || bottomPanel == null)
            return;

        // The banner is hidden and the rest is skipped, so no text or click handler is set for
        // these users.
        if(AppUtils.isNboUser())
        {
            // Hide the whole banner
            bottomPanel.setVisibility(View.GONE);
            return;
        }
        else
        {
            // Enable
            bottomPanel.setVisibility(View.VISIBLE);
        }

        // lastUrl is the link last opened from the footer, saved by the click handler below.
        SharedPreferences prefs = Utils.getDefaultSharedPreferences(this);
        String lastUrl = "";
        if(prefs != null)
            lastUrl = prefs.getString("footerLastUrl", "");

        // Determine what text to show
        String textToUse = getString(PanelIds.footerDefaultText);
        String urlToUse = "http://www.vendor.example/";

        // Setting this text as a default
        RemoteConfigHelper remoteConfigHelper = RemoteConfigHelper.sharedInstance(this);
        // The local text and link are passed as fallbacks for keys that remote config does not
        // provide.
        String textToUseRemote = remoteConfigHelper.stringForKey("footer_text", textToUse);
        String urlToUseRemote = remoteConfigHelper.stringForKey("footer_link", urlToUse);

        view.setVisibility(View.VISIBLE);
        // Remote values replace the defaults only as a pair, so text and link always come from the
        // same source; a remote text with an empty remote link keeps both defaults.
        if(urlToUseRemote.length() != 0 && textToUseRemote.length() != 0)
        {
            textToUse = textToUseRemote;
            urlToUse = urlToUseRemote;
        }

        // The link travels in the view's tag, so the click handler opens the URL set by the most
        // recent updateFooter.
        Bundle bundle = new Bundle();
        bundle.putString("footer_link", urlToUse);

        int openColor = androidx.core.content.ContextCompat.getColor(this, ColorIds.footerLinkVisited);
        // The match ignores case: a link that differs from the saved one shows white, and the one
        // already opened shows the visited colour.
        boolean isNewLink = !lastUrl.equalsIgnoreCase(urlToUse);
        int finalColor = isNewLink ? Color.WHITE : openColor;

        view.setText(textToUse);
        view.setTextColor(finalColor);
        view.setTag(bundle);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Object tag = view.getTag();
                if(tag != null && tag instanceof Bundle)
                {
                    Bundle bundle = (Bundle)tag;

                    // Only footer_link is put into the bundle above, so type reads as 0 here and
                    // appears only in the log message.
                    int type = bundle.getInt("footer_type", 0);

                    // Launch webpage
                    String url = bundle.getString("footer_link", "");
                    if(url != null && url.length() > 0)
                    {
                        Utils.openURL(view.getContext(), url);

                        // Remember the opened link
                        SharedPreferences prefs = Utils.getDefaultSharedPreferences(NavigationActivity.this);
                        if(prefs != null)
                        {
                            // Saving the URL makes the next updateFooter draw this link in the
                            // visited colour; gray marks it straight away.
                            prefs.edit().putString("footerLastUrl", url).apply();
                        }

                        if(view instanceof TextView)
                        {
                            TextView v = (TextView) view;
                            v.setTextColor(Color.GRAY);
                        }
                    }
                    else
                    {
                        Log.d("NavigationActivity", "Unsupported action for footer type: " + type);
                    }
                }
            }
        });
    }

    protected void updateTotalTime()
    {
        View totalTimeView = findViewById(BlockIds.totalTimeContainer);
        // The container is optional in the layout; without it nothing is queried.
        if(totalTimeView == null)
            return;

        final TextView totalTimeText = totalTimeView.findViewById(BlockIds.totalTimeText);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // The total comes back through the callback: onCompleted shows it as a readable duration,
        // and onFailed clears and hides the text.
        engine.getStatsEngine().getTotalMinutes(new WhiteNoiseDBAsync.DatabaseResultCallback<Long>()
        {
            @Override
            public void onCompleted(Long aLong)
            {
                String friendlyName = Utils.getTimeFullDescription(NavigationActivity.this, aLong, false);
                totalTimeText.setText(friendlyName);
                totalTimeText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailed(String err)
            {
                totalTimeText.setText("");
                totalTimeText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAppConfigRefreshed()
    {
        // Remote config may have changed footer_text and footer_link, so the list and the footer
        // are redrawn after the parent handles the refresh.
        super.onAppConfigRefreshed();

        Log.d("NavigationActivity", "Received notification tag container is now open.");

        refreshAdapter();
        updateFooter();
    }

    public void refreshNavigation()
    {
        if(adapter != null)
        {
            // Items are reloaded before the rows are rebuilt.
            adapter.loadItems();
        }

        // Rebuild the entire list
        NavigationStaticListView listView = findViewById(BlockIds.navigationList);
        if(listView != null)
        {
            // Removing every row first makes refreshItems create new rows, and it attaches click
            // listeners only to rows it adds.
            listView.removeAllViews();
            listView.refreshItems();
        }

        // Update the footer
        updateFooter();
    }

    protected void setCheckedPosition(int pos)
    {
        // Kept for the drawer. A position is no colour, so it never becomes the icon tint; the
        // drawer's rows have no checked look to show it with.
        selectedPosition = pos;
    }

    protected void lockDrawer()
    {
        DrawerLayout layout = findViewById(BlockIds.drawerLayout);
        if(layout != null)
        {
            // Keeps the drawer shut and unable to be swiped open until unlockDrawer.
            int newMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            layout.setDrawerLockMode(newMode);
        }
    }

    protected void unlockDrawer()
    {
        DrawerLayout layout = findViewById(BlockIds.drawerLayout);
        if(layout != null)
        {
            int newMode = DrawerLayout.LOCK_MODE_UNLOCKED;
            layout.setDrawerLockMode(newMode);
        }
    }

    /**
     * The drawer's item icons are multiplied by this colour.
     */
    public void setTintColor(int color)
    {
        if(adapter != null)
        {
            adapter.setTintColor(color);
        }
    }

    /**
     * The drawer opens on the top-level destination only; nested destinations show the up arrow.
     */
    protected void onTopLevelDestination()
    {
        // Top-level screens allow the drawer to open and nested ones keep it locked closed.
        unlockDrawer();
    }

    protected void onNestedDestination()
    {
        lockDrawer();
    }

    protected void setupDrawer()
    {
        Toolbar toolbar = findViewById(BlockIds.toolbar);

        DrawerLayout drawer = findViewById(BlockIds.drawerLayout);
        // The toggle is both the toolbar's drawer button and a drawer listener; syncState matches
        // its indicator to the drawer's current state.
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                PanelIds.drawerOpen,
                PanelIds.drawerClose);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        drawer.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // Each opening refreshes the total time and the footer, so they show current stats
                // and config.
                updateTotalTime();
                updateFooter();
                onDrawerOpenedHook();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                // A choice made while the drawer was open is applied here once it has closed, and
                // the reset to -1 keeps it from being applied again on a later close.
                if(pendingPosition >= 0)
                {
                    DrawerItem item = getNavItem(pendingPosition);
                    onNavigationItemChosen(item);
                    pendingPosition = -1;
                }
                onDrawerClosedHook();
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });

        NavigationView navigationView = findViewById(BlockIds.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // The drawer width is a share of the screen width: a 1080 px phone gets round(1080 * 0.85)
        // = 918 px, and a 1600 px tablet gets 720 px.
        float drawerSize = Utils.isTablet(this) ? 0.45f : 0.85f;

        // Resize Drawer
        Point p = Utils.getScreenSize(this);
        ViewGroup.LayoutParams navLayoutParams = navigationView.getLayoutParams();
        navLayoutParams.width = Math.round(p.x * drawerSize);
        navigationView.setLayoutParams(navLayoutParams);

        // Setup the insets handler
        ViewCompat.setOnApplyWindowInsetsListener(navigationView, this::adjustTopInset);

        NavigationStaticListView listView = findViewById(BlockIds.navigationList);
        listView.setOnItemClickListener(this::onListItemClicked);

        // setAdapter registers the list's observer and builds the rows straight away.
        adapter = new FooterAdapter(listView.getContext());
        // Multiplying by white leaves the icons' own colours.
        adapter.setTintColor(Color.WHITE);
        listView.setAdapter(adapter);

        // Update timer counter
        updateTotalTime();

        // Update footer
        updateFooter();
    }

    /**
     * The item can be null when the position is outside the adapter or no adapter exists.
     */
    public abstract void onNavigationItemChosen(DrawerItem item);
}
