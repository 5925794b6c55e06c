/*
 * Opens a screen that shows one sound by placing a SoundDetailsFragment into the details
 * container. The sound id comes from the "sound_id" extra and stays empty when the extra is
 * absent. The "show.delete" extra, false by default, is passed on as the fragment's third
 * argument. The action bar's home button closes the screen.
 */
package com.zenvira.core.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import lib.core.app.res.Ids;
import lib.core.app.res.Layouts;
import lib.core.app.res.Strings;

public class SoundDetailsActivity extends AppActivity {

    //-----------------------------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.sound_details_activity);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // The action bar may be null, for example under a theme without one; the title and
            // button setup are then skipped.
            actionBar.c(Strings.sound_details);
            actionBar.d(true);
        }

        Intent intent = getIntent();
        String soundId = "";
        boolean removeOnDismiss = intent.getBooleanExtra("show.delete", false);

        // Checking hasExtra keeps the empty-string default rather than a null id when the key is
        // absent.
        if(intent.hasExtra("sound_id"))
        {
            soundId = intent.getStringExtra("sound_id");
        }

        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().a();
        SoundDetailsFragment detailsFragment = SoundDetailsFragment.newInstance(soundId, false, removeOnDismiss);
        transaction.b(Ids.detailsFragmentContainer, detailsFragment, "SoundDetailsDialog");
        transaction.b();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home only finishes this activity and does not go through parent navigation.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
