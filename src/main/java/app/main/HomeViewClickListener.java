/*
 * Routes a view click to HomeFragment.forwardPlayPause, passing the fragment stored at
 * construction and the clicked view.
 */
package app.main;

import android.view.View;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeViewClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public HomeViewClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment.forwardPlayPause(fragment, view);
    }
}
