/*
 * Hosts one editor fragment chosen by the "editMode" extra: 0 playlist creation, 1 mix settings, 2
 * mix creation or editing, 3 timer creation or editing. The scene, looked up by the id in
 * "soundScene", and the Event in "event" are read first and handed to the fragments that take
 * them, and the same inputs pick the action-bar title. Up closes with result 2.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.NoiseManager;

public class EditActivity extends BaseActivity {
	
	private SoundScene scene;
	private Event event;

	/**
	 * Stays 0 when the extra is absent, so a bare intent opens playlist creation.
	 */
	private int editMode = 0;
	
    // Handle config changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {       
        // Runs only for configuration changes this activity handles itself; rebuilding the options
        // menu keeps it in step with the new configuration.
        super.onConfigurationChanged(newConfig);
        
        // Update our options.
        supportInvalidateOptionsMenu();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the layout
		setContentView(R.layout.editscene_activity);
		
		Intent intent = getIntent();
		if ( intent.hasExtra("soundScene") ) {
			
			String sceneId = intent.getStringExtra("soundScene");
			
			NoiseManager manager = NoiseManager.getInstance(this);
			// scene stays null when no "soundScene" extra is sent.
			scene = manager.getScene(sceneId);
		}
		
		// Get the mode.
		if ( intent.hasExtra("editMode") ) {
			editMode = intent.getIntExtra("editMode", 0);
		}
		
		if ( intent.hasExtra("event") ) {			
			event = intent.getParcelableExtra("event");
		}
		
		// Stays empty for an editMode outside 0 to 3, which also adds no fragment.
		String actionTitle = "";
		
		// Add the fragment
		FragmentTransaction trans = getSupportFragmentManager().a();
		
		if ( editMode == 0 ) {
			
			// Create Playlist
			actionTitle = getString(R.string.edit_playlist);
		
			PlaylistCreateFragment frag = new PlaylistCreateFragment();
			trans.a(R.id.FragmentContainer, frag, "PlaylistCreateFragment");
			
		} else if ( editMode == 1 ) {
			
			// Edit Mix Settings
			actionTitle = getString(R.string.mix_settings);
			
			MixSettingsFragment frag = new MixSettingsFragment();
			// Mix settings receive the scene as found, even null when no id was given.
			frag.setScene(scene);
			trans.a(R.id.FragmentContainer, frag, "MixSettingsFragment");
			
		} else if ( editMode == 2 ) {
			
			// Create Mix
			actionTitle = scene != null ? getString(R.string.edit_mix) : getString(R.string.create_mix);
			
			MixCreateFragment frag = new MixCreateFragment();
			// The same scene, or null for a new mix, also picked the edit or create title above.
			frag.setScene(scene);
			trans.a(R.id.FragmentContainer, frag, "MixCreateFragment");				
			
		} else if ( editMode == 3 ) {
			
			// Create Timer
			actionTitle = event != null ? getString(R.string.edit_timer) : getString(R.string.create_timer);
				
			TimerAddFragment frag = new TimerAddFragment();
			// A null event, when no "event" extra came, gives the create-timer title.
			frag.setEvent(event);
			trans.a(R.id.FragmentContainer, frag, "TimerAddFragment");			
			
		}
		
		// Commit
		trans.b();
		
		// Setup the action bar
        ActionBar bar = getSupportActionBar();
        // Without an action bar the title is never shown, but the fragment is still added.
        if ( bar != null ) {
        	bar.setDisplayHomeAsUpEnabled(true);
        	bar.setTitle(actionTitle);
        }
			
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		
		// Handle the home icon
		if ( item.getItemId() == android.R.id.home ) {
			
			// Other items return false without reaching the base class; up alone sets result 2 and
			// closes.
			setResult(2);
			finish();
			result = true;
			

		} 
		
		return result;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
