/*
 * Routes a view click to HomeFragment.forwardNext, passing the stored fragment and the clicked
 * view.
 */
package app.main;

import android.view.View;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeMenuClickListener implements View.OnClickListener {
    public final HomeFragment fragment;

    public HomeMenuClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment.forwardNext(fragment, view);
    }
}
