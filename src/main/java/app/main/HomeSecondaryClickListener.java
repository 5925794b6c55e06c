/*
 * Routes a view click to WhiteNoiseFragment.handleOpenClick, passing the fragment stored at
 * construction and the clicked view.
 */
package app.main;

import android.view.View;

import com.zenvira.whitenoise.app.home.WhiteNoiseFragment;

public final class HomeSecondaryClickListener implements View.OnClickListener {
    public final WhiteNoiseFragment owner;

    public HomeSecondaryClickListener(WhiteNoiseFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        WhiteNoiseFragment.handleOpenClick(owner, view);
    }
}
