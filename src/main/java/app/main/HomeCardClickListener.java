/*
 * Routes a view click to HomeFragment.forwardPrev, passing the stored fragment and the clicked
 * view.
 */
package app.main;

import android.view.View;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeCardClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public HomeCardClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment.forwardPrev(fragment, view);
    }
}
