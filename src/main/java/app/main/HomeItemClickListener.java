/*
 * Routes a view click to WhiteNoiseFragment.handleExitClick, passing the fragment stored at
 * construction and the clicked view.
 */
package app.main;

import android.view.View;

import com.zenvira.whitenoise.app.home.WhiteNoiseFragment;

public final class HomeItemClickListener implements View.OnClickListener {
    public final WhiteNoiseFragment owner;

    public HomeItemClickListener(WhiteNoiseFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        WhiteNoiseFragment.handleExitClick(owner, view);
    }
}
