/*
 * Hosts the import fragment declared in the import_root layout and sends every exit back to the
 * main screen. When a single sound item is reported updated, it returns to main if AppUtils says
 * sounds can no longer be imported; otherwise it asks the fragment to rescan. The back key and the
 * up button both go through returnToMain.
 */
package com.zenvira.whitenoisebase.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.zenvira.whitenoise.pro.R;
import com.zenvira.whitenoise.library.AppUtils;
import com.zenvira.whitenoise.library.SoundItem;

import java.util.List;

public class ImportFragmentActivity extends BaseActivity {

	private ImportFragment importFragment;
	
	/**
	 * Sets result code 2 and finishes. It then starts the class named by the package name plus
	 * ".MainActivity", and FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward, closing
	 * the activities above it.
	 */
	private void returnToMain(){
		setResult(2);
		finish();
		
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), getPackageName() + ".MainActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

    @Override
    public void onItemUpdated(SoundItem item) {
        super.onItemUpdated(item);
        if(!AppUtils.canImportSounds(this)){
            returnToMain();
        }else{
            // This is null if the layout holds no fragment with that id, and then no rescan
            // happens.
            if(importFragment != null){
                importFragment.refreshFiles();
            }
        }
    }

    @Override
    public void onItemsUpdated(List<SoundItem> items) {
        super.onItemsUpdated(items);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
	    if(actionBar != null){
		    actionBar.setTitle(getString(R.string.import_sounds));
		    actionBar.setDisplayHomeAsUpEnabled(true);
	    }
	    
	    setContentView(R.layout.import_root);

        // The lookup must follow setContentView, because the fragment exists only once its layout
        // has been inflated.
        importFragment = (ImportFragment)getSupportFragmentManager().findFragmentById(R.id.ImportFragment);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, so the default back handling never runs for this activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			returnToMain();
			return true;
	    }else{
	    	return super.onKeyDown(keyCode, event);
	    }		
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                returnToMain();
                handled = true;
                break;
        }
		return handled;
	}

	@Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
			
		handleIntent(this.getIntent());
	}

	@Override
    public void onStop()
    {
    	super.onStop();
    }

}
