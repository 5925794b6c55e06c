/*
 * Forwards a click to HomeFragment.forwardEventRowClick with the fragment, layout params and
 * position fixed at construction, so separate listeners can carry different positions.
 */
package app.main;

import android.view.View;
import android.widget.RelativeLayout;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeLayoutClickListener implements View.OnClickListener {
    public final HomeFragment fragment;
    public final int position;
    public final RelativeLayout.LayoutParams params;

    /**
     * Takes params before position, the order in which forwardEventRowClick receives them.
     */
    public HomeLayoutClickListener(HomeFragment fragment, RelativeLayout.LayoutParams params, int position) {
        this.fragment = fragment;
        this.params = params;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment.forwardEventRowClick(fragment, params, position, view);
    }
}
