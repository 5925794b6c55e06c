package com.zenvira.whitenoisebase.app;

import androidx.viewpager.widget.ViewPager;

import com.zenvira.whitenoise.pro.R;

import java.util.TimerTask;

/**
 * The hint: if the first page still shows, the pager moves on to the next page, on the UI thread.
 */
public class HelpHintTask extends TimerTask {

    private final HelpActivity activity;

    public HelpHintTask(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            ViewPager pager = activity.findViewById(R.id.Help_ViewPager);
            if (pager.getCurrentItem() == 0) {
                pager.setCurrentItem(1, true);
            }
        });
    }
}
