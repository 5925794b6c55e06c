/*
 * Routes a view click to HomeFragment.forwardFavorite, passing the fragment stored at construction
 * and the clicked view.
 */
package app.main;

import android.view.View;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeActionClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public HomeActionClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment.forwardFavorite(fragment, view);
    }
}
