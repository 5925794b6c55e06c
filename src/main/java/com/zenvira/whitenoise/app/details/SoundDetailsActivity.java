/*
 * Activity that reads a sound id, a type and a delete flag from its launching intent, fetches the
 * matching scene or group from the shared async database, and places a details dialog in the
 * layout's container when the result arrives. The database callbacks reach the instance through
 * the static helper, passing the first result or null when the list is empty, and a null result
 * leaves the container empty. The up arrow finishes the activity, and every activity result goes
 * to the superclass and then to StorageUtils.
 */
package com.zenvira.whitenoise.app.details;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.utils.StorageUtils;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.util.List;

import details.SoundDetailsDialog;
import app.res.BlockIds;
import app.res.LayoutIds;
import app.res.PanelIds;

public class SoundDetailsActivity extends WhiteNoiseLicenseActivity {

    /**
     * Called from the anonymous database callbacks with SoundDetailsActivity.this, which hands the
     * instance to the private method.
     */
    static void showDetailsFragment(SoundDetailsActivity activity, WNSoundsData data, boolean showDelete) {
        activity.addDetailsDialog(data, showDelete);
    }

    private void addDetailsDialog(WNSoundsData data, boolean showDelete) {

        // Null arrives when the lookup returned an empty list, so no dialog is created for missing
        // data.
        if(data == null) return;

        // Show the details in their container view
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        SoundDetailsDialog dialog = SoundDetailsDialog.newInstanceWithFlags(data, showDelete, false);
        // Replace swaps out any dialog already in the container instead of stacking a second one,
        // and the tag lets it be found again by name.
        transaction.replace(BlockIds.detailsContainer, dialog, "SoundDetailsDialog");
        // The commit runs from an async database callback that can arrive after the activity saved
        // its state, where a plain commit would throw IllegalStateException.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, whatever its request or result code, after the superclass has
        // handled it.
        StorageUtils.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the layout
        setContentView(LayoutIds.layoutSoundDetails);

        // Create the action bar
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(PanelIds.detailsTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Pull sound from intent
        Intent intent = getIntent();
        String sndId = intent.getStringExtra("sound_id");
        // A missing extra becomes an empty string so the database lookups never receive a null id.
        if(sndId == null) sndId = "";
        // Types 0 (sound) and 1 (mix) look up a scene and any other value looks up a group, as in
        // SoundDetailsDialog. An absent extra also reads as 0.
        int type = intent.getIntExtra("sound_type", 0);
        boolean showDelete = intent.getBooleanExtra("show_delete", false);

        // Pull sound data
        WhiteNoiseDBAsync db = WhiteNoiseDBAsync.sharedInstance();
        if(type == 0 || type == 1) {
            db.getScenes(sndId, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                @Override
                public void onCompleted(List results) {
                    // Only the first match is used, and the raw List is cast to the scene type.
                    SoundScene scene = results.size() > 0 ? (SoundScene)results.get(0) : null;
                    SoundDetailsActivity.showDetailsFragment(SoundDetailsActivity.this, scene, showDelete);
                }
            });
        } else {
            db.getGroups(sndId, new WhiteNoiseDBAsync.DatabaseResultsCallback() {
                @Override
                public void onCompleted(List results) {
                    SceneGroup group = results.size() > 0 ? (SceneGroup)results.get(0) : null;
                    SoundDetailsActivity.showDetailsFragment(SoundDetailsActivity.this, group, showDelete);
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handles the up arrow enabled in onCreate by closing the activity; other items go to the
        // superclass.
        if(id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
