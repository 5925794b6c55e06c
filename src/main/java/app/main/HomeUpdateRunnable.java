/*
 * Runs HomeFragment.forwardImportsCheck on the stored fragment, so the call can be scheduled
 * wherever a Runnable is accepted.
 */
package app.main;

import com.zenvira.whitenoise.app.home.HomeFragment;

public final class HomeUpdateRunnable implements Runnable {
    public final HomeFragment fragment;

    public HomeUpdateRunnable(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        HomeFragment.forwardImportsCheck(fragment);
    }
}
