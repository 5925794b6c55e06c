/*
 * Hosts the catalog as action-bar tabs over a ViewPager: sounds, mixes and playlists always, plus
 * imports when enabled, each fragment told its list by a "listTag" argument. Intent extras read in
 * onStart choose the starting tab or open the mix editor, the add menu item acts on whichever
 * value the bar reports, and creating a mix or playlist is refused with a dialog once the
 * NoiseManager limit is reached. Closing by up or back sets result 2, and manager state is saved
 * on every stop.
 */
package com.zenvira.whitenoisebase.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Button;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.AppUtils;
import com.zenvira.whitenoise.library.NoiseManager;
import com.zenvira.whitenoise.library.SoundItem;

import java.util.List;

public class CatalogFragmentActivity extends BaseActivity {
	
	/**
	 * Set in onCreate and cleared in onDestroy; refreshCatalogViews checks it for null before use.
	 */
	CatalogTabAdapter tabAdapter;
	private ViewPager tabPager;
	boolean searchShown;
	
	/**
	 * Created once in onCreate and attached to the search menu item each time the menu is built.
	 */
	SearchView searchView;
	
	/**
	 * Result 2 is the same code the back key sets, so the caller sees one value whether the screen
	 * is left by up or back.
	 */
	private void closeWithResult() {
		setResult(2);
		finish();
	}
	
	@Override
	public void refreshCatalogViews()
	{
		if (tabAdapter != null && tabAdapter.getCount() != 0 ) {
			
			Log.d("CatalogFragmentActivity", "Refreshing catalog views");
			
			for (int i = 0; i < tabAdapter.getCount(); i++) {
				
				// Each tab fragment is refreshed by its own type: list tabs reload with a null
				// argument and the imports tab rescans its files; other types are left alone.
				Fragment frag = (Fragment)tabAdapter.getItem(i);
				
				if ( frag instanceof CatalogListFragment ) {
					((CatalogListFragment)frag).refreshList(null);
				} else if ( frag instanceof ImportFragment ) {
					((ImportFragment)frag).refreshFiles();
				}
			}
			
		} else {
			
			Log.e("CatalogFragmentActivity", "Tab view has no views!");
		}
	}
	
	/**
	 * An existing scene is sent by id with editMode 1; a null scene starts a new mix with editMode
	 * 2 and asks for the sounds dialog.
	 */
	public void openMixPad(SoundScene soundScene) {
		
		Intent intent = new Intent(this, MixPadActivity.class);
		
		if ( soundScene != null ) {
			
			intent.putExtra("editMode", 1);
			intent.putExtra("soundScene", soundScene.getId());
			
		} else {
			
			intent.putExtra("editMode", 2);
			intent.putExtra("showSoundsDialog", true);
		}
		
		// Launch the editor 
		startActivity(intent);
	}
	
	public void startPlaylistEdit() {
		
		NoiseManager manager = NoiseManager.getInstance(this);		
		List<SoundScene> scenes = manager.getScenes("playlist");
		
		// The limit is checked against the current count, so with a maximum of 3 and 3 playlists
		// saved the error dialog shows and no editor opens.
		if ( scenes.size() >= manager.getMaxPlaylists() ) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle( getString(R.string.error_playlist_title) );
			builder.setMessage( String.format( getString(R.string.error_max_playlist), manager.getMaxPlaylists() ) );
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			
		} else {
						
			Intent intent = new Intent(CatalogFragmentActivity.this, EditActivity.class);
			// EditActivity treats editMode 0 as playlist creation.
			intent.putExtra("editMode", 0);
			
			// Launch the editor 
			startActivity(intent);
		}
	}
	
	public void startMixEdit( SoundScene scene ) {
		
		NoiseManager manager = NoiseManager.getInstance(this);
		List<SoundScene> scenes = manager.getScenes("mixes");
		
		// Same guard as for playlists, using the mix count and mix maximum; otherwise openMixPad
		// runs, where a null scene means a new mix.
		if ( scenes.size() >= manager.getMaxMixes() ) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle( getString(R.string.mixes) );
			builder.setMessage( String.format( getString(R.string.error_max_mixes), manager.getMaxMixes() ) );
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			
		} else {
		
			openMixPad(scene);			
		}
	}
	
	
	@Override
	public void onListChanged( List<SoundItem> soundItems ) {
		super.onListChanged(soundItems);
		
		// Every list change from the base class is pushed to all tabs.
		refreshCatalogViews();	
	}	
	
	public void showAddDialog() {
		
		// Create the dialog
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		AddDialogClickListener listener = new AddDialogClickListener(this, dialog);
		
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View view = inflater.inflate(R.layout.dialog_add, null);

		Button importButton = (Button)view.findViewById(R.id.Dialog_Add_ImportButton);
		Button downloadButton = (Button)view.findViewById(R.id.Dialog_Add_DownloadButton);
		Button cancelButton = (Button)view.findViewById(R.id.Dialog_Add_CancelButton);
		Button recordButton = (Button)view.findViewById(R.id.Dialog_Add_RecorderButton);
		Button createMixButton = (Button)view.findViewById(R.id.Dialog_Add_CreateMixButton);
		Button upgradeButton = (Button)view.findViewById(R.id.Dialog_Add_UpgradeButton);
		Button generatorButton = (Button)view.findViewById(R.id.Dialog_Add_GeneratorButton);
		
		// Hide the unused options
		importButton.setVisibility(View.GONE);
		createMixButton.setVisibility(View.GONE);
		upgradeButton.setVisibility(View.GONE);
		generatorButton.setVisibility(View.GONE);
		
		// Set the listeners
		cancelButton.setOnClickListener(listener);
		// Only cancel, download and record get the shared listener, the three buttons left
		// visible.
		downloadButton.setOnClickListener(listener);
		recordButton.setOnClickListener(listener);
		
		// Show the dialog
		dialog.setContentView(view);
		dialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("CatalogFragmentActivity", "Creating Catalog Activity");
		
		// Set our layout
		setContentView(R.layout.catalog_ab_tabs);

		tabPager = (ViewPager) findViewById(R.id.Catalog_ViewPager);

		// Setup the abbar tabs
		ActionBar bar = getSupportActionBar();
		bar.setTitle(getString(R.string.catalog_title));
		bar.c(2);
		bar.setDisplayHomeAsUpEnabled(true);

		tabAdapter = new CatalogTabAdapter(this, tabPager);
		
		// The first three tabs share one fragment class; the "listTag" argument is what tells them
		// apart.
		Bundle b1 = new Bundle();
		b1.putString("listTag", "SoundTab");
		
		Bundle b2 = new Bundle();
		b2.putString("listTag", "MixTab");
		
		Bundle b3 = new Bundle();
		b3.putString("listTag", "PlaylistTab");
		
		// The add order here, sounds, mixes, playlist, then imports, is the same order as the
		// values 0 to 3 that onStart passes for those lists.
		tabAdapter.addTab(bar.d().a(getString(R.string.sounds)), CatalogListFragment.class, b1);	
		tabAdapter.addTab(bar.d().a(getString(R.string.mixes)), CatalogListFragment.class, b2);
		tabAdapter.addTab(bar.d().a(getString(R.string.playlist)), CatalogListFragment.class, b3);
		
		if ( AppUtils.isImportsEnabled(this) ) {

			Bundle bImports = new Bundle();
			bImports.putString("listTag", "ImportsTab");
			tabAdapter.addTab(bar.d().a(getString(R.string.imports)), ImportFragment.class, bImports);
		}
		
		bar.c(2);
			
		// Setup the search view
		searchView = new SearchView(bar.f());
		searchView.setOnQueryTextListener(new SearchQueryListener(this));
		searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));		
		searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
	
		// Setup the page change listener
		tabPager.addOnPageChangeListener(new CatalogPageChangeListener(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.catalog, menu);
		
		// Remove options depending on the action bar state
		ActionBar bar = getSupportActionBar();
		int nav = 0;
		
		if ( bar != null ) {
			// With no action bar, nav stays 0 and the full menu with search is shown.
			nav = bar.a();
		}
		
		// For value 2, the playlist list, only search goes; for 3, the imports list, add and
		// add-mix go too, so nothing can be created there from the menu.
		if ( nav == 2 ) {
			
			menu.removeItem(R.id.searchItem);
			
		} else if ( nav == 3 ) {
		
			menu.removeItem(R.id.searchItem);
			menu.removeItem(R.id.Menu_Add);		
			menu.removeItem(R.id.Menu_AddMix);		
		
		} else {
			
			// Grab the search item
			MenuItem searchItem = menu.findItem(R.id.searchItem);
			if ( searchItem != null ) {
		
				MenuItemCompat.a(searchItem, 2);
		 
				// Set our search view
				MenuItemCompat.setActionView(searchItem, searchView);
			}
		}
		
		return true;
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		tabAdapter = null;
		tabPager = null;
		
		Log.d("CatalogFragmentActivity", "Destroying Catalog Activity");
	}

	@Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            
        	// Only sets the result; the base handling still runs and closes the screen, so back
        	// returns 2 just like the up arrow.
        	setResult(2);
        }
        
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		
		int itemId = item.getItemId();
		
		if ( itemId == android.R.id.home ) {
			
			closeWithResult();			
			
			result = true;
			
		} else if ( itemId ==  R.id.Menu_AddMix ) {			
			
			ActionBar bar = getSupportActionBar();
			// The add item follows the value the bar reports: 0 opens the add dialog, 1 a new mix,
			// 2 a new playlist; any other value does nothing but still consumes the click.
			int mode = bar.a();
			
			if ( mode == 0 ) {
			
				showAddDialog();
			
			} else  if ( mode == 1 ) {
				
				startMixEdit(null);
				
			} else if ( mode == 2 ) {
				
				startPlaylistEdit();
			}
			
			result = true; 
			
		} else if ( itemId == R.id.searchItem )  {
			
			// Consumed here with no action of its own.
			result = true;
		}

		// Unhandled items return false without reaching the base class.
		return result;
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	
	@Override
	public void onStart() {
		super.onStart();		
		
		Log.d("CatalogFragmentActivity", "Starting Catalog Activity");		
		
		Intent intent = getIntent();
		// Each extra is removed once read, so a later onStart, for example on returning from an
		// editor, does not act on it again; only the first present extra in this order is handled.
		if ( intent.hasExtra("launch_mix_create") ) {
			
			intent.removeExtra("launch_mix_create");
			
			ActionBar bar = getSupportActionBar();
			if ( bar != null ) {
				// The mixes value is set before the editor or the limit dialog appears.
				bar.a(1);
			}
			
			startMixEdit(null);
			
		} else if (intent.hasExtra("activelist")) {
			
			String activeList = intent.getStringExtra("activelist");
			intent.removeExtra("activelist");
			
			if ( activeList != null ) {
			
				// Matched case-insensitively; favorites share the sounds value, and an unknown
				// name leaves the bar as it was.
				if ( activeList.equalsIgnoreCase("sounds") || activeList.equalsIgnoreCase("favorites") ) {
					
					// Default to sounds
					getSupportActionBar().a(0);
					
				} else if ( activeList.equalsIgnoreCase("mixes") ) {
					
					getSupportActionBar().a(1);
					
				} else if ( activeList.equalsIgnoreCase("playlist") ) {
				
					getSupportActionBar().a(2);
				}
			}
			
		} else if (intent.hasExtra("launch_imports") ) {
			
			intent.removeExtra("launch_imports");
			getSupportActionBar().a(3);
		}
		

	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Save state.
		NoiseManager.getInstance(this).saveState();
		
		Log.d("CatalogFragmentActivity", "Stopping Catalog Activity");
	}
}
