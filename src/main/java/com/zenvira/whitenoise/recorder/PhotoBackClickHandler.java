package com.zenvira.whitenoise.recorder;

import android.view.View;

/**
 * Back button of the photo page: one page back, or closes the recorder on its first page.
 */
public final class PhotoBackClickHandler implements View.OnClickListener {
    public final PhotoFragment fragment;

    public PhotoBackClickHandler(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        RecorderActivity activity = (RecorderActivity) fragment.getActivity();
        if (activity != null) {
            activity.goBack();
        }
    }
}
