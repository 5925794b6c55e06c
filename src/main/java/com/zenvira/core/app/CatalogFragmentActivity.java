/*
 * Hosts the catalog screen: a ViewPager whose pages are fragments created up front by the nested
 * TabPagerAdapter, one per action bar tab (three CatalogFragment lists, plus an ImportFragment
 * when imports are enabled). The adapter keeps tabs and pager pages in step by index and tells
 * every CatalogFragment to refresh whenever the page or tab changes. A single SearchView shared
 * across tabs filters the current CatalogFragment as text changes, and is cleared and collapsed on
 * each page change, which also rebuilds the options menu for the new tab. The add actions (mix,
 * playlist, download, recording, generator) check limits read from the shared WhiteNoiseEngine
 * before opening another activity, and onStart reads one-shot intent extras to pick a starting
 * tab.
 */
package com.zenvira.core.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.b.ab;
import android.support.v4.b.ae;
import android.support.v4.b.s;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.helpers.GAHelper;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.ImportManager;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.recorder.RecorderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Needs onCreate to run before any other member here, since it builds tabAdapter, viewPager and
 * searchView, which the listeners and refreshCatalogViews use.
 */
public class CatalogFragmentActivity extends BaseActivity
{
    //Private Members
    private ViewPager viewPager;
    /**
     * Set in onCreate and set back to null in onDestroy; refreshCatalogViews checks for null
     * before using it.
     */
    private TabPagerAdapter tabAdapter;
    /**
     * One instance serves every tab: onCreateOptionsMenu attaches it to the search menu item, and
     * its query is reapplied as the filter in refreshCatalogViews.
     */
    private SearchView searchView;
    /**
     * Mirrors the SearchView focus from the focus listener in onCreate and is passed on to the
     * current CatalogFragment.
     */
    private boolean searchFocused;

    //================================================
    //region Internal Way
    //================================================
    
    private void closeWithResult()
    {
        // Result code 2 is the same value onKeyDown sets for the back key, so the caller gets one
        // result whichever way the screen is left.
        setResult(2);
        finish();
    }
    
    /**
     * Holds tabs and fragments in two parallel lists filled together by addTab, so index i is both
     * the tab's TabInfo and the pager's page i. It listens to both the pager and the tabs so that
     * a change on either side moves the other.
     */
    public static class TabPagerAdapter extends ab implements ViewPager.OnPageChangeListener, ActionBar.TabListener
    {
        /**
         * Doubles as the tab's tag; a(tab, ft) finds the page by comparing this object by
         * identity, not by value.
         */
        static final class TabInfo
        {
            private final Class<?> tabClass;
            private final Bundle args;

            TabInfo(Class<?> _tabClass, Bundle _args)
            {
                tabClass = _tabClass;
                args = _args;
            }
        }
        
        /**
         * Used only by addTab to build fragments.
         */
        private final Context context;
        private final ActionBar actionBar;
        private final ViewPager viewPager;
        /**
         * Same order and size as fragments; each entry is the tag given to its tab.
         */
        private final ArrayList<TabInfo> tabInfos;
        /**
         * Filled once per addTab and never removed, so b() and c(position) always return the same
         * fragment objects.
         */
        private final ArrayList<s> fragments;

        /**
         * Registers itself on the pager right away, so constructing the adapter is enough to wire
         * the pager; the caller only has to add tabs.
         */
        public TabPagerAdapter(android.support.v7.app.e activity, ViewPager pager)
        {
            super(activity.getSupportFragmentManager());

            tabInfos = new ArrayList<>();
            fragments = new ArrayList<>();

            context = activity;
            actionBar = activity.getSupportActionBar();
            viewPager = pager;
            viewPager.setAdapter(this);
            viewPager.addOnPageChangeListener(this);
        }

        /**
         * Each call appends one tab, one TabInfo and one fragment at the same index. Example: the
         * third call puts the playlist tab at index 2, its TabInfo at tabInfos[2] and its fragment
         * at page 2.
         */
        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args)
        {
            TabInfo info = new TabInfo(clss, args);
            // The TabInfo set here is what tab.e() returns later in a(tab, ft).
            tab.a(info);
            tab.a(this);
            tabInfos.add(info);
            actionBar.a(tab);

            // The fragment is built immediately with the tab's class name and argument Bundle, not
            // lazily when its page is first shown.
            s fragment = s.instantiate(context, info.tabClass.getName(), info.args);
            fragments.add(fragment);

            // Called after the new fragment is in the list, so the count seen from b() already
            // includes it.
            c();
        }

        /**
         * The page count is the number of fragments added so far, zero before the first addTab.
         */
        @Override
        public int b()
        {
            return fragments.size();
        }

        /**
         * Returns the instance stored by addTab rather than creating a new one; an index outside
         * 0..b()-1 throws from the list.
         */
        @Override
        public s c(int position)
        {
            return fragments.get(position);
        }

        @Override
        public void a(int state)
        {
        }

        @Override
        public void onPageScrolled(int i, float v, int i2)
        {
        }

        /**
         * Called by the pager with the new page index; the action bar is only updated when its b()
         * returns 1 or 2.
         */
        @Override
        public void b(int position)
        {
            //only sync the selection in tab or list navigation
            if (actionBar.b() == 2 || actionBar.b() == 1)
                actionBar.a(position);

            // Refreshes all CatalogFragments, not only the one now shown.
            refreshFragments();
        }

        /**
         * ImportFragment and other fragment types are skipped; only CatalogFragment gets
         * refresh().
         */
        private void refreshFragments()
        {
            for (int i = 0; i < fragments.size();i++)
            {
                s fragment = fragments.get(i);
                if (fragment instanceof CatalogFragment)
                {
                    ((CatalogFragment)fragment).refresh();
                }
            }
        }

        @Override
        public void c(ActionBar.Tab tab, ae ft)
        {
        }

        /**
         * Runs when a tab is picked in the action bar: the loop matches the tab's tag against each
         * stored TabInfo and moves the pager to that index, which in turn makes the pager call
         * b(position).
         */
        @Override
        public void a(ActionBar.Tab tab, ae ft)
        {
            Object tag = tab.e();
            for (int i = 0; i < tabInfos.size(); i++)
            {
                // Reference equality works because the tag is the very TabInfo object created in
                // addTab.
                if (tabInfos.get(i) == tag)
                {
                    viewPager.setCurrentItem(i);
                }
            }
            
            refreshFragments();
        }

        @Override
        public void b(ActionBar.Tab tab, ae ft)
        {
        }
        
        /**
         * Uses the pager's current index as a fragment index; with no tabs added the list lookup
         * throws IndexOutOfBoundsException.
         */
        public s getCurrentFragment()
        {
            int index = viewPager.getCurrentItem();
            return fragments.get(index);
        }
        
    }

    //endregion
    
    //================================================
    //region Public API
    //================================================

    public void openMixEditor(SoundScene mix)
    {
        Intent editIntent = new Intent(CatalogFragmentActivity.this, MixPadActivity.class);

        // A given mix opens the editor with editMode 1 and the scene data; a null mix opens an
        // empty editor with editMode 2 and asks it to show the sounds dialog first.
        if (mix != null)
        {
            editIntent.putExtra("editMode", 1);
            editIntent.putExtra("soundScene", mix.getSceneData());
        }
        else
        {
            editIntent.putExtra("editMode", 2);
            editIntent.putExtra("showSoundsDialog", true);
        }

        startActivity(editIntent);
    }

    @Override
    public void onItemsLoaded(List<ImportManager.ImportItem> items)
    {
        super.onItemsLoaded(items);

        // Runs after the base class has handled the loaded items, so the tabs see the updated
        // data.
        refreshCatalogViews();

    }
    
    @Override
    public void refreshCatalogViews()
    {
        // Both a null adapter and an adapter with no pages fall into the error log below.
        if (tabAdapter != null && tabAdapter.b() != 0)
        {
            Log.d("CatalogFragmentActivity", "Refreshing catalog views");
                    
            //Update views
            for (int i = 0; i < tabAdapter.b(); i++)
            {
                s frag = tabAdapter.c(i);               
                 
                if (frag instanceof CatalogFragment)
                {
                    CatalogFragment catalogFragment = (CatalogFragment) frag;
                    // The current search text is applied to every catalog tab, not just the
                    // visible one, so switching tabs keeps the same filter.
                    String keyword = this.searchView.getQuery().toString();
                    catalogFragment.filter(keyword);                    
                }
                else if (frag instanceof ImportFragment)
                {
                    ImportFragment importFragment = (ImportFragment)frag;                    
                    importFragment.refresh();
                }
                
            }              
        }
        else
        {
            Log.e("CatalogFragmentActivity", "Tab view has no views!");
        }      
    }
    
    public void addMix(SoundScene mix)
    {
        WhiteNoiseEngine settings = WhiteNoiseEngine.sharedInstance(CatalogFragmentActivity.this);
        // The limit counts the entries in the engine's "mixes" list. Example: with a maximum of 5
        // and 5 saved mixes, 5 >= 5 shows the alert and no editor opens.
        int numMixes = settings.getList("mixes").size();
        if (numMixes >= settings.getMaxMixes())
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(CatalogFragmentActivity.this);
            dialog.setTitle(getString(R.string.mixes));
            dialog.setMessage(String.format(getString(R.string.error_max_mixes), settings.getMaxMixes()));
            dialog.setPositiveButton(R.string.ok, null);
            AlertDialog alert = dialog.create();
            alert.show();
        }
        else
        {
            openMixEditor(mix);
        }
    }

    public void showAddDialog()
    {
        // The listener below closes over this dialog so every branch that does not return can
        // dismiss it.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View.OnClickListener click = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Buttons are told apart by their view tag string; a button without a tag is
                // handled as Cancel.
                String tag = (String) v.getTag();
                if (tag == null)
                {
                    tag = "CancelButton";
                }

                if (tag.equalsIgnoreCase("DownloadButton"))
                {
                    Log.d("CatalogFragmentActivity", "User tapped download button");
                    
                    WhiteNoiseEngine settings = WhiteNoiseEngine.sharedInstance(getApplicationContext());
                    int maxDownlaods = settings.getMaxDownloads();
                    // A maximum of zero or less skips the count check, so downloads are then not
                    // limited here.
                    if (maxDownlaods > 0)
                    {
                        if (settings.getDownloadCount() >= maxDownlaods)
                        {
                            String message = String.format(getString(R.string.error_max_downloads), maxDownlaods);

                            AlertDialog.Builder alert = new AlertDialog.Builder(CatalogFragmentActivity.this);
                            alert.setTitle(getString(R.string.error_import_title));
                            alert.setMessage(message);
                            alert.setPositiveButton(R.string.ok, null);
                            alert.create().show();

                            // Returning here skips dialog.dismiss(), so the add dialog stays open
                            // behind the error alert.
                            return;
                        }
                    }

                    Utils.openMarket(CatalogFragmentActivity.this, null);
                    GAHelper.sendEvent("ui_action", "button_press", "add_download_button");
                }
                else if (tag.equalsIgnoreCase("RecorderButton"))
                {
                    Log.d("CatalogFragmentActivity", "User tapped recording button");
                 
                    WhiteNoiseEngine settings = WhiteNoiseEngine.sharedInstance(getApplicationContext());
                    int maxRecordings = settings.getMaxRecordings();
                    if (maxRecordings > 0)
                    {
                        if (settings.getRecordingCount() >= maxRecordings)
                        {
                            String message = String.format(getString(R.string.error_max_recordings), maxRecordings);

                            AlertDialog.Builder alert = new AlertDialog.Builder(CatalogFragmentActivity.this);
                            alert.setTitle(getString(R.string.recording_error));
                            alert.setMessage(message);
                            alert.setPositiveButton(R.string.ok, null);
                            alert.create().show();

                            return;
                        }
                    }

                    // Called before RecorderActivity starts; request code 5 is the value its
                    // result comes back with in onActivityResult.
                    settings.prepareForRecording();
                    
                    Intent intent = new Intent(CatalogFragmentActivity.this, RecorderActivity.class);
                    startActivityForResult(intent, 5);
                    GAHelper.sendEvent("ui_action", "button_press", "add_recorder_button");
                }
                else if (tag.equalsIgnoreCase("GeneratorButton"))
                {
                    Log.d("CatalogFragmentActivity", "User tapped generator button");
                    openGenerator();
                    GAHelper.sendEvent("ui_action", "button_press", "add_generator_button");
                }
                else if (tag.equalsIgnoreCase("OriginalsButton"))
                {
                    // The base is chosen by whether the market app is installed, then
                    // "/tag/original" is appended to it in both cases.
                    String url = Utils.isMarketInstalled(CatalogFragmentActivity.this) ? Utils.getMarketUri() : Utils.getMarketUrl();
                    url += "/tag/original";
                    Log.d("CatalogFragmentActivity", "Opening market with url: " + url);
                    Utils.openURL(CatalogFragmentActivity.this, url);
                    GAHelper.sendEvent("ui_action", "button_press", "add_originals_button");
                }
                else if (tag.equalsIgnoreCase("CancelButton"))
                {
                    Log.d("CatalogFragmentActivity", "User tapped cancel button");                    
                }

                // Reached by every tag that does not return early, including Cancel and tags that
                // match no branch.
                dialog.dismiss();
            }
        };

        Context context = this.getApplicationContext();
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_add, null);

        Button importButton = (Button) layout.findViewById(R.id.Dialog_Add_ImportButton);
        Button downloadButton = (Button) layout.findViewById(R.id.Dialog_Add_DownloadButton);
        Button cancelButton = (Button) layout.findViewById(R.id.Dialog_Add_CancelButton);
        Button recordingButton = (Button) layout.findViewById(R.id.Dialog_Add_RecorderButton);
        Button createMixButton = (Button) layout.findViewById(R.id.Dialog_Add_CreateMixButton);
        Button upgradeButton = (Button) layout.findViewById(R.id.Dialog_Add_UpgradeButton);
        Button generatorButton = (Button) layout.findViewById(R.id.Dialog_Add_GeneratorButton);
        Button originalsButton = (Button)layout.findViewById(R.id.Dialog_Add_OriginalsButton);

        // Generator and Originals get the click listener only when shown; hidden buttons get none.
        if (isGeneratorAvailable())
        {
            generatorButton.setVisibility(View.VISIBLE);
            generatorButton.setOnClickListener(click);
        }
        else
        {
            generatorButton.setVisibility(View.GONE);
        }

        if (Utils.isProVersion(this))
        {
            originalsButton.setVisibility(View.VISIBLE);
            originalsButton.setOnClickListener(click);
        }
        else
        {
            originalsButton.setVisibility(View.GONE);
        }
        
        // Import, create-mix and upgrade buttons are always hidden and never get a listener.
        importButton.setVisibility(View.GONE);
        createMixButton.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.GONE);

        cancelButton.setOnClickListener(click);
        downloadButton.setOnClickListener(click);
        recordingButton.setOnClickListener(click);

        // The dialog is only shown after the layout is set, so the visibility choices above are in
        // place on first display.
        dialog.setContentView(layout);
        dialog.show();

    }

    public void addPlaylist()
    {
        WhiteNoiseEngine settings = WhiteNoiseEngine.sharedInstance(CatalogFragmentActivity.this);
        // Same limit pattern as addMix, but against the engine's "playlist" list and
        // getMaxPlaylists(); editMode 0 is passed to EditActivity.
        int numLists = settings.getList("playlist").size();
        if (numLists >= settings.getMaxPlaylists())
        {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(CatalogFragmentActivity.this);
            errorDialog.setTitle(getString(R.string.error_playlist_title));
            errorDialog.setMessage(String.format(getString(R.string.error_max_playlist), settings.getMaxPlaylists()));
            errorDialog.setPositiveButton(R.string.ok, null);
            AlertDialog alert = errorDialog.create();
            alert.show();
        }
        else
        {
            Intent intent = new Intent(CatalogFragmentActivity.this, EditActivity.class);
            intent.putExtra("editMode", 0);
            startActivity(intent);
        }

    }
    //endregion
    
    //================================================
    //region Activity life cycle
    //================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class must run its setup before setContentView and getSupportActionBar are used
        // below.
        super.onCreate(savedInstanceState);
        Log.d("CatalogFragmentActivity", "Creating Catalog Activity");

        this.setContentView(R.layout.catalog_ab_tabs);

        //find the pager view
        viewPager = (ViewPager) findViewById(R.id.Catalog_ViewPager);

        //Setup action bar        
        ActionBar bar = getSupportActionBar();
        bar.setTitle(getString(R.string.catalog_title));
        // The same call is made again after the tabs are added.
        bar.c(2);
        bar.setDisplayHomeAsUpEnabled(true);

        //Create Tab nav        
        tabAdapter = new TabPagerAdapter(this, viewPager);
        
        // Each tab's Bundle carries a "listTag" string that is handed to its fragment through
        // addTab.
        Bundle tab1Args = new Bundle();
        tab1Args.putString("listTag", "SoundTab");

        Bundle tab2Args = new Bundle();
        tab2Args.putString("listTag", "MixTab");

        Bundle tab3Args = new Bundle();
        tab3Args.putString("listTag", "PlaylistTab");

        // Tab order fixes the indexes that onStart and the menu code use: sounds 0, mixes 1,
        // playlist 2, and imports 3 when added.
        tabAdapter.addTab(bar.d().a(getString(R.string.sounds)), CatalogFragment.class, tab1Args);
        tabAdapter.addTab(bar.d().a(getString(R.string.mixes)), CatalogFragment.class, tab2Args);
        tabAdapter.addTab(bar.d().a(getString(R.string.playlist)), CatalogFragment.class, tab3Args);

        // The imports tab is the only optional one; without it there are three pages.
        if (ImportManager.isImportEnabled(this))
        {
            Bundle importTabArgs = new Bundle();
            importTabArgs.putString("listTag", "ImportsTab");
            tabAdapter.addTab(bar.d().a(getString(R.string.imports)), ImportFragment.class, importTabArgs);
        }
        
        bar.c(2);
        
        // Built here, before the menu exists, so onCreateOptionsMenu can attach the same view each
        // time the menu is rebuilt.
        searchView = new SearchView(bar.f());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean a(String query)
                    {
                        //hide the keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Submitting only hides the keyboard; filtering already happened as the
                        // text changed.
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        
                        return true;
                    }

                    @Override
                    public boolean b(String newText)
                    {
                        // Works on the page shown at the moment, not on all tabs.
                        boolean handled = false;
                        s frag = tabAdapter.getCurrentFragment();
                        
                        if (frag instanceof CatalogFragment)
                        {
                            // Blank or whitespace-only text calls filter with an empty string,
                            // and returns true on a catalog tab. Other tabs return false.
                            newText = newText.trim();
                            if (newText.length() > 0)
                            {
                                ((CatalogFragment)frag).filter(newText);
                            }
                            else
                            {
                                ((CatalogFragment)frag).filter("");
                            }
                            handled = true;
                        }

                        return handled;
                    }
                });
        
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        // Stored before use so the fragment and the branch below see the same
                        // value.
                        searchFocused = hasFocus;
                        s frag = tabAdapter.getCurrentFragment();

                        if (frag instanceof CatalogFragment)
                        {
                            ((CatalogFragment)frag).setSearchFocused(searchFocused);
                        }                        

                        // Losing focus also collapses the search view back to its icon.
                        if (!searchFocused)
                        {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            
                            searchView.setIconified(true);
                        }
                    }
                });
        
        // Sets the keyboard action to Done instead of a search action.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Registered after the adapter's own listener, so both run on a page change: the adapter
        // refreshes the fragments and this one resets the search.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void a(int index)
                {
                }

                @Override
                public void onPageScrolled(int index, float offset, int pixels)
                {
                }

                // setQuery with false clears the text without submitting it, and the text-change
                // listener then filters the current catalog tab with an empty string.
                @Override
                public void b(int index)
                {                    
                    //clear search and reset
                    searchView.setQuery("", false);
                    // The invalidate below makes onCreateOptionsMenu run again, so the menu items
                    // match the new tab.
                    searchView.setIconified(true);
                    searchView.clearFocus();
                    
                    //Force menu refresh
                    supportInvalidateOptionsMenu();
                }
            });
    }

    @Override
    public void onDestroy()
    {
        // The references are dropped after the base class has torn down.
        super.onDestroy();

        //unhook classes
        tabAdapter = null;
        viewPager = null;

        Log.d("CatalogFragmentActivity", "Destroying Catalog Activity");        
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.d("CatalogFragmentActivity", "Starting Catalog Activity");                
        
        // Only one of the three extras is handled per start, checked in this order.
        Intent intent = getIntent();
        //Handle any incoming intents
        if (intent.hasExtra("launch_mix_create"))
        {
            // Each extra is removed once handled so a later onStart on the same intent does not
            // act on it again.
            intent.removeExtra("launch_mix_create");

            //force mix tab
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.a(1);

            addMix(null);
        }
        else if (intent.hasExtra("activelist"))
        {
            String currentList = intent.getStringExtra("activelist");
            intent.removeExtra("activelist");

            if (currentList != null)
            {
                // "favorites" maps to the same index as "sounds"; unknown names leave the current
                // tab as it is.
                if (currentList.equalsIgnoreCase("sounds") || currentList.equalsIgnoreCase("favorites"))
                {
                    getSupportActionBar().a(0);
                }
                else if (currentList.equalsIgnoreCase("mixes"))
                {
                    getSupportActionBar().a(1);
                }
                else if (currentList.equalsIgnoreCase("playlist"))
                {
                    getSupportActionBar().a(2);
                }
            }
        }
        else if (intent.hasExtra("launch_imports"))
        {
            // Index 3 refers to the imports tab, which exists only when imports were enabled in
            // onCreate.
            intent.removeExtra("launch_imports");
            
            getSupportActionBar().a(3);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The shared engine state is saved each time the screen stops.
        WhiteNoiseEngine settings = WhiteNoiseEngine.sharedInstance(this);
        settings.saveState();

        Log.d("CatalogFragmentActivity", "Stopping Catalog Activity");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only sets the result; the base class still handles the key and closes the screen.
            setResult(2);
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.catalog, menu);

        ActionBar ab = getSupportActionBar();
        // Stays 0 when there is no action bar, which leads to the default branch and keeps the
        // search item.
        int navMode = 0;

        if (ab != null)
        {
            navMode = ab.a();
        }
        
        //index 2 is the playlist tab, index 3 the imports tab
        if (navMode == 2)
        {
            // Value 2 keeps the add items but drops search.
            menu.removeItem(R.id.searchItem);
        }
        else if (navMode == 3)
        {
            // Value 3 drops search and both add items.
            menu.removeItem(R.id.searchItem);
            menu.removeItem(R.id.Menu_Add);
            menu.removeItem(R.id.Menu_AddMix);
        }
        else
        {
            // Other values keep search, show it always and put the shared searchView into the menu
            // item.
            MenuItem searchMenu = menu.findItem(R.id.searchItem);
            if (searchMenu != null)
            {
                MenuItemCompat.a(searchMenu, MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.a(searchMenu, searchView);
            }

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        // The home button returns the same result code 2 as the back key.
        if (id == android.R.id.home)
        {
            closeWithResult();
            handled = true;
        }
        else if (id == R.id.Menu_AddMix)
        {
            ActionBar ab = getSupportActionBar();
            // The add item's action depends on ab.a(): 0 opens the add dialog, 1 starts a new mix
            // and 2 a new playlist.
            int navMode = ab.a();

            if (navMode == 0)
            {
                showAddDialog();
            }
            else if (navMode == 1)
            {
                addMix(null);
            }
            else if (navMode == 2)
            {
                addPlaylist();
            }

            // Reported as handled even when ab.a() matches none of the three cases and nothing
            // happens.
            handled = true;
        }
        else if (id == R.id.searchItem)
        {
            // Nothing to do here because the action view set in onCreateOptionsMenu handles the
            // search.
            handled = true;
        }

        // Any other item id returns false.
        return handled;
    }
    //endregion

}
