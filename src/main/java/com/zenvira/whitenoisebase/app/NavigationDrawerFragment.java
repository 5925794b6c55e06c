/*
 * Shows a navigation list inside a drawer and passes item taps to the host activity, which must
 * implement NavigationDrawerCallbacks. The lifecycle sets it up in order: onAttach binds the
 * callbacks and registers a local broadcast receiver for refreshes, onCreate reads the
 * learned-drawer preference and creates the Facebook callback manager, and onCreateView inflates
 * the list with its adapter. The host then calls setUp with its DrawerLayout, which the lock, open
 * and close helpers rely on; each of these helpers returns early while no layout is set.
 */
package com.zenvira.whitenoisebase.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.pro.R;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment
{
    /**
     * Shared preference key tracking whether the user has learned the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    
    /**
     * A pointer to the current callbacks defined in the Activity.
     */
    private NavigationDrawerCallbacks callbacks;
    
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    ActionBarDrawerToggle drawerToggle;
    
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View drawerView;
    /**
     * Selected row index; it stays -1 until setSelectedPosition is called.
     */
    int currentPosition = -1;
    boolean drawerLearned;
    
    /**
     * True only when onCreate received a saved state bundle, meaning the fragment is being
     * recreated.
     */
    private boolean restored;
    
    private RefreshReceiver refreshReceiver;
    
    // Our Facebook activity callback manager
    private CallbackManager facebookCallbackManager;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Menu participation is turned on here so that onOptionsItemSelected is called and can
        // hand items to the drawer toggle.
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of
        // actions
        // in the ActionBar.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("NavigationDrawerFragment",
            "Navigation drawer received activity result: " + data);
        
        // Forward activity results to facebook
        if (facebookCallbackManager != null)
        {
            // The manager created in onCreate receives every activity result; the null check
            // covers any result that arrives before onCreate has run.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        try
        {
            // The cast acts as the contract check, so an activity without the interface fails when
            // the fragment attaches, with a clearer message, rather than later when an item is
            // selected.
            callbacks = (NavigationDrawerCallbacks)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(
                "Activity must implement NavigationDrawerCallbacks.");
        }
        
        // Register refresh receiver
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("com.zenvira.whitenoise.navigation.refresh");
        
        this.refreshReceiver = new RefreshReceiver(this);
        // The receiver is registered against the activity on attach and unregistered in onDetach,
        // so it lives only while the fragment is attached.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
            this.refreshReceiver,
            refreshFilter);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is used without a null check, so setUp must have run before a configuration
        // change reaches this fragment.
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(getActivity());
        // The default is false, so with no saved preference the drawer counts as not yet learned.
        this.drawerLearned = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null)
        {
            this.restored = true;
        }
        
        // Create the facebook activity callback handler
        facebookCallbackManager = CallbackManager.Factory.create();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // Inflate the actual navigation drawer from a list view
        drawerList = (ListView)inflater.inflate(
            R.layout.fragment_navigation_drawer,
            container,
            false);
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this));
        drawerList.setAdapter(new NavigationAdapter(this));
        
        return drawerList;
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        
        callbacks = null;
        
        if (this.refreshReceiver != null)
        {
            LocalBroadcastManager.getInstance(
                getActivity()).unregisterReceiver(this.refreshReceiver);
            // Clearing the field makes a second detach skip the unregister call.
            this.refreshReceiver = null;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // drawerToggle is created only in setUp, so the same precondition applies here; when the
        // toggle consumes the item, handling stops at this point.
        if (drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        
        // Handle action bar actions click
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    
    final void refreshAdapter()
    {
        if (this.drawerList == null)
            return;
        
        // Refresh the drawer list adapter
        NavigationAdapter adapter = new NavigationAdapter(this);
        // A new adapter built from this fragment replaces the old one instead of notifying it; the
        // method returns early if onCreateView has not yet created the list.
        drawerList.setAdapter(adapter);
    }
    
    public void lockDrawerClosed()
    {
        if (this.drawerLayout == null)
            return;
        
        // An open drawer is closed first so that the lock leaves it shut.
        if (isDrawerOpen())
            closeDrawer();
        
        this.drawerLayout.setDrawerLockMode(
            DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    
    public void setSelectedPosition(int position)
    {
        // The position is stored even if the list does not exist yet; only the adapter refresh is
        // skipped in that case.
        this.currentPosition = position;
        
        if (drawerList != null)
        {
            refreshAdapter();
        }
    }
    
    /**
     * Sets up the navigation drawer interactions.
     * 
     * @param fragmentId
     *            The android:id of this fragment in its activity's layout.
     * @param drawer
     *            The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawer)
    {
        drawerView = getActivity().findViewById(fragmentId);
        drawerLayout = drawer;
        
        drawerLayout.a(R.drawable.drawer_shadow,
            GravityCompat.START);
        
        ActionBar ab = getActionBarCompat();
        ab.a(true);
        ab.b(true);
        
        // The drawer toggle ties together the interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new DrawerToggle(this, getActivity(), drawerLayout,
            R.string.nav_drawer_open, R.string.nav_drawer_close);
        
        // The toggle's state sync is posted to the drawer layout's message queue instead of
        // running now, so it happens after the current layout work.
        drawerLayout.post(new SyncStateRunnable(this));
        
        // The toggle is registered as the drawer listener so that open and close events reach it.
        drawerLayout.setDrawerListener(drawerToggle);
    }
    
    public void unlockDrawer()
    {
        if (this.drawerLayout == null)
            return;
        
        this.drawerLayout.setDrawerLockMode(
            DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    
    public boolean isDrawerOpen()
    {
        return (drawerLayout != null && drawerLayout.j(drawerView));
    }
    
    public void closeDrawer()
    {
        if (drawerLayout == null)
            return;
        
        drawerLayout.i(drawerView);
    }
    
    final void selectItem(int position)
    {
        // The position indexes the current adapter, so it must be within its item count, and the
        // cast requires every item to be a NavigationItem.
        NavigationItem item = (NavigationItem)drawerList.getAdapter().getItem(
            position);
        
        // Taps are filtered before anything changes: a footer with style 1 is ignored, and a
        // non-footer is ignored when its id is 0 or it is at position 0. For example, a non-footer
        // at position 0 returns early, while a footer at position 0 with style 2 closes the drawer
        // and is reported to the activity.
        boolean isFooter = item.type.equalsIgnoreCase("FOOTER");
        if (isFooter && item.style == 1)
            return;
        if ((item.id == 0 || position == 0) && !isFooter)
            return;
        
        // Close drawer
        if (drawerLayout != null)
        {
            drawerLayout.i(drawerView);
        }
        
        // Notify activity to do something with the item
        if (callbacks != null)
        {
            // callbacks is null after onDetach, so a selection made after detaching closes the
            // drawer but notifies nobody.
            callbacks.onNavigationDrawerItemSelected(position, item);
        }
    }
    
    private ActionBar getActionBarCompat()
    {
        return ((android.support.v7.app.ai)getActivity())
            .getSupportActionBar();
    }
}
