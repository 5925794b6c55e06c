package com.zenvira.whitenoise.recorder;

import com.zenvira.whitenoise.common.DictionaryObject;

import plist.DataMap;

/**
 * Joins the photo view to the recording: once the view is laid out it gets the focus point kept
 * in the metadata and the photo is loaded; every focus change is kept as "focusX" and "focusY".
 */
public final class PhotoUpdateHandler implements PhotoView.PhotoUpdateListener {
    public final PhotoFragment fragment;
    public final PhotoView photoView;

    public PhotoUpdateHandler(PhotoFragment fragment, PhotoView photoView) {
        this.fragment = fragment;
        this.photoView = photoView;
    }

    @Override
    public final void onLayoutReady() {
        RecorderActivity activity = (RecorderActivity) fragment.getActivity();
        if (activity != null) {
            // Both are read first, because each setter reports both values to onFocusChanged.
            DataMap data = activity.getMetadata();
            float x = DictionaryObject.getFloatForKey(data, "focusX", 0.5f);
            float y = DictionaryObject.getFloatForKey(data, "focusY", 0.5f);
            photoView.setFocusX(x);
            photoView.setFocusY(y);
        }

        fragment.loadPhoto();
    }

    @Override
    public final void onFocusChanged(float x, float y) {
        RecorderActivity activity = (RecorderActivity) fragment.getActivity();
        if (activity == null) {
            return;
        }

        DataMap data = activity.getMetadata();
        data.put("focusX", x);
        data.put("focusY", y);
    }
}
