/*
 * Keeps the help activity it was built with and, on any click of the view it is set on, calls
 * closeHelp.
 */
package com.zenvira.whitenoisebase.app;

import android.view.View;

/**
 * The dismiss button closes help.
 */
public class DismissClickListener implements View.OnClickListener {

    private final HelpActivity activity;

    public DismissClickListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.closeHelp();
    }
}
