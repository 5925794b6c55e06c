/*
 * Timer task that, when it fires, moves from the timer thread to the UI thread through the
 * fragment's activity to hide the share button. It does nothing when no activity is attached.
 */
package sleep;

import android.app.Activity;

import java.util.TimerTask;

class HideButtonTask extends TimerTask {

    final SleepFragment fragment;

    HideButtonTask(SleepFragment fragment){
        super();

        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity activity = fragment.getActivity();
        if(activity == null){
            return;
        }

        activity.runOnUiThread(() -> hideButton());
    }

    private void hideButton(){
        SleepFragment.hideButtonNow(fragment);
    }
}
