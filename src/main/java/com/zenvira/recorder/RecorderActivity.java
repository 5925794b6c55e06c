/*
 * Hosts the recorder as a sequence of pages in a LockedViewPager: sound, photo, an optional hidden
 * page, and a final page. The page indices are static fields set in onCreate according to
 * Utils.isGoogle(). When an existing scene is being edited, every index comparison subtracts one.
 * Back and forward navigation, the options menu, the reset actions and the photo crosshair
 * broadcasts all use that shifted numbering. Pages share temporary files named recording.* in the
 * data directory, which are deleted when the recorder closes from its first page.
 */
package com.zenvira.recorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenvira.library.LockedViewPager;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.SoundFileUtils;
import com.zenvira.whitenoise.library.SoundManager;
import com.zenvira.whitenoisebase.app.BaseActivity;

import java.util.List;

public class RecorderActivity extends BaseActivity {	
	
    
	public static native String nativeLoop(String appStr,String res);
	
	/**
	 * A local broadcast reaches only receivers registered in this app's process.
	 */
	private void sendBroadcastAction(String action) {
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Static, so these indices outlive any one activity; onCreate reassigns them every time.
	 */
	public static int pageSound = 0;
	public static int pagePhoto = 1;
	public static int pageHidden = 2;
	public static int pageFinal = 3;
	public static int pageCount = 4;
	
	LockedViewPager viewPager = null;
	
	boolean editing = false;
	
	/**
	 * Built in onCreate, then extended with the edited sound's properties when editing.
	 */
	private com.b.a.h metadata;
	private com.b.a.h buildMetadata() {
		com.b.a.h md = new com.b.a.h();
		
		String appVersion = "";
		
		// If the version lookup fails, the error is logged and appVersion keeps its initial value.
		try {
			appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (Exception e ) {
			Log.e("RecorderActivity", "Error fetching package info: " + e.getMessage() );
		}
		
		md.a("deviceid", Utils.getDeviceId(this));
		md.a("recordingVersion", appVersion);
		md.a("recordingDevice", android.os.Build.MODEL);
		md.a("recorderOSVersion", android.os.Build.VERSION.RELEASE);
		md.a("recordingDate", Utils.getCreationDate());
		md.a("source", "recorder");
		
		return md;
	}
	
	public com.b.a.h getMetadata() {
		
		// Built lazily only if onCreate has not yet set it.
		if ( metadata == null ) { // Build the metadata
			metadata = buildMetadata();
		}
		
		return metadata;
	}
	
	private SoundScene sound = null;
	
	public SoundScene getSound() {
		return sound;
	}
	
	public boolean isEditing() {
		return editing;
	}
	
	public void goBack() {
		onBack(null);
	}
	
	public void goNextPage() {
		Log.d("RecorderActivity", "goNextPage (recording exists = " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + ")");
		
		int editMod = editing ? 1 : 0;		
		int currentItem = viewPager.getCurrentItem();
		
		// Moves forward unless already on the final page. Example: pageFinal 3 stops at item 3, or
		// at item 2 when editing.
		if ( currentItem != pageFinal - editMod ) {
			viewPager.setCurrentItem(currentItem+1, true);
			// The menu depends on the current page, so it is rebuilt after each move.
			this.supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Deletes both the raw and the encoded recording.
	 */
	public void removeSoundFiles() {
		
		Log.d("RecorderActivity", "Removing temporary sound files.");
		
		String soundPath = Utils.getDataDirWithFile(this, "recording.wav");
		String encodedPath = Utils.getDataDirWithFile(this, "recording.wnd");
		
		Utils.fileRemove(soundPath);
		Utils.fileRemove(encodedPath);
	}
	
	public void removePhotoFiles() {
		
		Log.d("RecorderActivity", "Removing temporary photo files.");
		
		String photoPath = Utils.getDataDirWithFile(this, "recording.jpg");
		String tempPath = Utils.getDataDirWithFile(this, "recording_temp.jpg");
		
		Utils.fileRemove(photoPath);
		Utils.fileRemove(tempPath);
	}
	
	public boolean saveRecording() {
		
		// Any playing recording scene is stopped before the new one is started.
		stopRecordingScene();
		
		SoundInfo info = new SoundInfo();
		
		info.getProperties().a("label", "Recording");
		info.getProperties().a("description", "Recording");
		// Other code adds the extension to this filename.
		info.getProperties().a("filename", "recording"); // No extension
		
		SoundManager.getInstance(this).playSound(info, false);
		
		// Always returns true.
		return true;
	}
	
	public void stopRecordingScene()
	{
		SoundManager manager = SoundManager.getInstance(this);
		SoundScene curScene = manager.getCurrentScene();
		// Stops only a scene whose id matches "recording", ignoring case; any other scene keeps
		// playing.
		if ( curScene != null && curScene.getId().equalsIgnoreCase("recording") ) {
			manager.stopCurrentScene(); // Stop current scene
		}
	}
	
	public boolean isPlayingRecording() {
		// Reports whether the manager is playing anything, not only the recording.
		return SoundManager.getInstance(this).isPlaying();
		
	}
	
	/**
	 * The View parameter is unused, so this works as a click handler and is also called with null.
	 * The first page closes the recorder: index 0 when editing, because pagePhoto - 1 is 0, and
	 * pageSound otherwise.
	 */
	public void onBack(View w) {
		Log.d("RecorderActivity", "onBack (recording exists = " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + ")");
		
		int editMod = editing ? 1 : 0;		
		
		int currentItem = viewPager.getCurrentItem();
		if ( editing ) {
			if ( currentItem == pagePhoto - editMod ) {
				
				Log.d("RecorderActivity", "Closing recorder.");
				// Clean up any leftover files
				removeSoundFiles();
				removePhotoFiles();
				
				// Result code 2 tells the caller that the recorder closed without saving from this
				// screen.
				setResult(2);
		        this.finish();
			}
			else { // Go back a page
				Log.d("RecorderActivity", "Going back a page.");
				viewPager.setCurrentItem(currentItem-1, true);
			}
		}
		else if ( currentItem == pageSound - editMod ) {
			
			Log.d("RecorderActivity", "Closing recorder.");
			
			// Stop recording scene
			stopRecordingScene();
			
			// Clean up any leftover files
			removeSoundFiles();
			removePhotoFiles();
			
			setResult(2);
	        this.finish();
		}
		else { // Go back a page
			Log.d("RecorderActivity", "Going back a page.");
			viewPager.setCurrentItem(currentItem-1, true);
		}
		
		// Runs even after finish(), so the menu is always rebuilt.
		supportInvalidateOptionsMenu();
	}
		
	@Override
	public void onBackPressed() {
		this.onBack(null);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("RecorderActivity", "OnCreate");
		
		// These are reset on every create, because the static values may remain from an earlier
		// instance.
		pageSound = 0;
		pagePhoto = 1;
		pageHidden = 2;
		pageFinal = 3;
		pageCount = 4;
		if ( !Utils.isGoogle() ) {
			pageSound = 0;
			pagePhoto = 1;
			pageFinal = 2;
			pageCount = 3;
			// With no hidden page, pageHidden is -1, so comparisons against it never match a real
			// item.
			pageHidden = -1;
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder_activity);
		
		ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setTitle(getString(R.string.recorder));
		
		// Rebuilt on every create, which replaces any lazily built copy.
		metadata = buildMetadata();	
		
		// Decide if we are editing an existing sound
		Intent startIntent = getIntent();
		if ( startIntent.hasExtra("soundId") ) {
			String soundId = startIntent.getStringExtra("soundId");
			
			sound = SoundManager.getInstance(this).getSceneById(soundId);
		}
		
		if ( sound != null ) { // Editing
			List<SoundInfo> infoList = sound.getSoundInfoList();
			
			// A scene with no sound info is treated as a new recording rather than an edit.
			if ( infoList.size() <= 0 ) { // Sound does not have info - !fail!
				sound = null;
			}
			else {
				editing = true;
				SoundInfo info = infoList.get(0);
				
				// Add data to metadata
				metadata.putAll(info.getProperties());
				
				// Copy the photo and recording into the data dir
				String photoFile = SoundFileUtils.getPhotoPath(this, sound);
				String encodedFile = SoundFileUtils.getSoundFilePath(this, sound.getFilename());
				
				String photoTemp = Utils.getDataDirWithFile(this, "recording_temp.jpg");
				// The audio goes to recording.wnd, the same file whose existence the navigation
				// logs report.
				String encodedTemp = Utils.getDataDirWithFile(this, "recording.wnd");
				
				// Copy failures are only logged, and editing goes on. A failed audio copy leaves no
				// recording in the data directory. The photo goes to recording_temp.jpg, not recording.jpg.
				try {
					Utils.copyFile(photoFile, photoTemp);
				} catch (Exception e) {
					Log.e("RecorderActivity", "Failed to copy sound photo! " + e.getMessage());
				}
				
				try {
					Utils.copyFile(encodedFile, encodedTemp);
				} catch (Exception e) {
					Log.e("RecorderActivity", "Failed to copy sound audio file! " + e.getMessage());
					Utils.fileRemove(encodedTemp);
				}
			}
		}
		
		viewPager = (LockedViewPager) findViewById(R.id.ViewPager);
		viewPager.setAdapter(new RecorderPagerAdapter(this, getSupportFragmentManager()));
		
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int arg0) {
				RecorderActivity.this.supportInvalidateOptionsMenu(); // Update menu
				
				// Enable crosshair if on photo page
				if ( arg0 == pagePhoto - (editing ? 1 : 0) ) { // Photo page came into view
					// Every page change sends exactly one of these two broadcasts. The crosshair
					// is therefore enabled only while the photo page is selected.
					sendBroadcastAction("com.zenvira.recorder.PHOTO_ENABLE_CROSSHAIR");
				}
				else {
					sendBroadcastAction("com.zenvira.recorder.PHOTO_DISABLE_CROSSHAIR");
				}
			}
		});
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;
		super.onCreateOptionsMenu(menu);
		
		int currentItem = viewPager.getCurrentItem();
		int editMod = editing ? 1 : 0;
		
		// The menu is hidden on the final and hidden pages. Returning false with no inflated items
		// leaves the options menu empty.
		if ( currentItem != pageFinal - editMod && currentItem != pageHidden - editMod ) { // Not on final page
			getMenuInflater().inflate(R.menu.menu_recorder, menu);
			
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("RecorderActivity", "RecorderActivity Destroyed");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		
		boolean ret = false;
		
		if ( itemId == android.R.id.home ) {
			onBack(null);
			ret = true;
		}
		else if ( itemId == R.id.Menu_Reset ) {
			int currentItem = viewPager.getCurrentItem();
			int editMod = editing ? 1 : 0;
			
			// When editing, pageSound - 1 is -1, so reset can only reach the photo page.
			if ( currentItem == pagePhoto - editMod ) { // Tell photo frag to reset
				this.sendBroadcastAction("com.zenvira.recorder.RESET_PHOTO");
			}
			else if ( currentItem == pageSound - editMod ) {
				// The sound page receives its reset through this broadcast; ret stays false for
				// reset.
				this.sendBroadcastAction("com.zenvira.recorder.RESET_SOUND");
			}
		}
		
		return ret;
	}
	
	@Override
	public void onPause() {

		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The orientation is locked to portrait again on every resume.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if ( !Utils.isExternalStorageAvailable() ) {
			// The dialog only warns; the recorder stays open either way.
			AlertDialog.Builder error = new AlertDialog.Builder(this);
			
			error.setTitle(this.getString(R.string.error));
			error.setMessage(this.getString(R.string.recorder_sdcard_required));
			error.setPositiveButton(R.string.ok, null);
			error.create().show();
		}
		
		Log.d("RecorderActivity", "RecorderActivity started. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + " Editing= " + editing);
		
		// Native library test
		if( !SoundManager.isNativeLibraryLoaded() ) {
			// Only logged; nothing else here depends on the native library.
			Log.e("RecorderActivity", "Native library test cannot be performed");
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		Log.d("RecorderActivity", "RecorderActivity stopped. Recording exists= " + Utils.fileExists(Utils.getDataDirWithFile(this, "recording.wnd")) + " Editing= " + editing);
		
		// Stop recording scene
		stopRecordingScene();
	}

}
