/*
 * Shows a promotion screen whose content and button behaviour come from the launching intent, then
 * closes on any of its three buttons or the up arrow. onCreate applies the extras once and wires
 * the buttons to handlers that read the handleActions flag at click time, and each resume locks
 * the screen to portrait.
 */
package com.zenvira.whitenoise.app.shared;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.pro.R;

/**
 * Ad screen built entirely from intent extras: text, image, background colour, button labels and
 * title. Any extra that is missing leaves the layout's value in place. With "handle.actions" the
 * positive button opens the market app's store page itself; without it the buttons return their
 * choice to the caller: positive 2, neutral 1, negative no result.
 */
public class CustomAdActivity extends AppCompatActivity {

	/**
	 * Defaults to true, so a caller that sends no "handle.actions" extra gets the store-opening
	 * behaviour rather than result codes.
	 */
	boolean handleActions = true;
	
	@Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.custom_adview );
        
        ActionBar bar = getSupportActionBar();
        if ( bar != null ) {
        	bar.setDisplayHomeAsUpEnabled(true);
        }

        // Get the layout parts.
        ViewGroup rootView = findViewById(R.id.AdRootView);
        ImageView adImage = findViewById(R.id.adImageView);
        TextView adText = findViewById(R.id.adTextView);
        Button pb = findViewById(R.id.positiveButton);
        Button nu = findViewById(R.id.neutralButton);
        Button nb = findViewById(R.id.negativeButton);
        
        // Get the intent
        Intent intent = getIntent();
        if ( intent.hasExtra("ad.text") ) {
        	
        	String text = intent.getStringExtra("ad.text");
        	adText.setText(text);
        }
        
        if ( intent.hasExtra("ad.image.id") ) {
        	
        	int imageId = intent.getIntExtra("ad.image.id", 0);
        	// Only positive ids are applied; 0 or less keeps the layout's image.
        	if ( imageId > 0 ) {
        		adImage.setImageResource(imageId);
        	}
        }
        
        if ( intent.hasExtra("ad.background.color") ) {
        	
        	int bkColor = intent.getIntExtra("ad.background.color", 0);
        	// Zero counts as no colour here, so fully transparent black can never be set; any
        	// other value, including opaque colours such as 0xFF000000 that are negative as Java
        	// ints, is applied.
        	if ( bkColor != 0 ) {
        		rootView.setBackgroundColor(bkColor);
        	}
        }
        
        if ( intent.hasExtra("positive.action") ) {
        	
        	String pbText = intent.getStringExtra("positive.action");
        	pb.setText(pbText);
        	
        }
        
        if ( intent.hasExtra("neutral.action")) {
        	
        	String nbText = intent.getStringExtra("neutral.action");
        	nu.setText(nbText);
        }
        
        if ( intent.hasExtra("negative.action")) {
        	
        	String nuText = intent.getStringExtra("negative.action");
        	nb.setText(nuText);
        }
        
        if ( intent.hasExtra("handle.actions") ) {
        	
        	// The click handlers read the field when clicked, so the value stored here decides
        	// every button's behaviour.
        	handleActions = intent.getBooleanExtra("handle.actions", true);
        }
        
        if ( intent.hasExtra("ad.title") ) {
        	
        	String adTitle = intent.getStringExtra("ad.title");
        	
            // The title is dropped silently when the theme gives no action bar.
            if ( bar != null ) {
            	bar.setTitle(adTitle);
            }
        }
        
        pb.setOnClickListener(this::onPositiveClicked);
        nu.setOnClickListener(this::onNeutralClicked);
        nb.setOnClickListener(this::onNegativeClicked);
    }

    private void onPositiveClicked(View v) {
        // When handling actions itself no result is set, so a caller waiting for one sees the
        // default cancelled code; otherwise it receives 2.
        if ( handleActions ) {
            Utils.openURL(this, Utils.getMarketAppUrl());
        } else {
            setResult(2);
        }
        finish();
    }

    private void onNeutralClicked(View v) {
        // In handling mode the neutral button just closes, exactly like the negative one.
        if ( !handleActions ) {
            setResult(1);
        }
        finish();
    }

    private void onNegativeClicked(View v) {
        // Never sets a result, so the caller always gets the default cancelled code from this
        // button.
        finish();
    }
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
		boolean result = false;
		
    	// The up arrow closes without a result, the same as the negative button.
    	if ( item.getItemId() == android.R.id.home ) {
    		
    		finish();
    		
    		result = true;
    		
    	} else {
    		
    		result = super.onOptionsItemSelected(item);
    	}
    	
    	return result;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Re-applied on every resume, allowing either portrait direction by sensor but not
        // landscape.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
    }
}
