/*
 * Hosts a SettingsFragment in the fragmentContainer layout and finishes with result code 2 whether
 * the user leaves with the back key or with the action bar home item.
 */
package com.zenvira.whitenoisebase.app;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zenvira.whitenoise.pro.R;

public class SettingsActivity extends BaseActivity
{
    private void finishWithResult()
    {
        // The result is set before finish so that it is the one delivered to the launching
        // activity.
        setResult(2);
        finish();
    }
    
    @Override
    public void onBackPressed()
    {
        finishWithResult();
        // finish has already been called, so the default back handling runs on an activity that is
        // already finishing.
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_layout);
        
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.b(R.string.settings);
            ab.a(true);
        }
        
        // Create and assign the static fragment
        SettingsFragment newFragment = new SettingsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The fragment is added through the framework fragment manager into fragmentContainer,
        // which the layout set above provides, and the open transition animates it in.
        transaction.add(R.id.fragmentContainer, newFragment);
        
        transaction.commit();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home)
        {
            // Home button always returns to main app
            finishWithResult();
            handled = true;
        }
        
        // Any item other than home returns false and is not passed on to the superclass.
        return handled;
    }
}
