package com.zenvira.whitenoise.recorder;

import android.view.View;

/**
 * Next button of the photo page: goes on to the next page.
 */
public final class PhotoNextClickHandler implements View.OnClickListener {
    public final PhotoFragment fragment;

    public PhotoNextClickHandler(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        RecorderActivity activity = (RecorderActivity) fragment.getActivity();
        if (activity != null) {
            activity.goNextPage();
        }
    }
}
