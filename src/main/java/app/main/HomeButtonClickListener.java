/*
 * Routes a view click to HomeFragment.forwardInfo, passing the fragment stored at construction and
 * the clicked view.
 */
package app.main;

import android.view.View;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeButtonClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public HomeButtonClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment.forwardInfo(fragment, view);
    }
}
