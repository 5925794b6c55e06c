/*
 * Routes a toolbar item click, identified by its name string, to HomeFragment.forwardAction
 * together with the fragment stored at construction.
 */
package app.main;

import com.zenvira.whitenoise.app.WNToolbar;
import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeToolbarCallback implements WNToolbar.OnItemClickListener {
    public final HomeFragment fragment;

    public HomeToolbarCallback(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(String name) {
        HomeFragment.forwardAction(fragment, name);
    }
}
