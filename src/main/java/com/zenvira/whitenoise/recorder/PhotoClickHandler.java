package com.zenvira.whitenoise.recorder;

import android.app.AlertDialog;
import android.view.View;

import com.zenvira.whitenoise.pro.R;

/**
 * Tap on the photo of the photo page. With no photo yet it offers the camera or the gallery (only
 * the gallery without a camera); once a photo is there, taps only move its focus point.
 */
public final class PhotoClickHandler implements View.OnClickListener {
    public final PhotoFragment fragment;

    public PhotoClickHandler(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (fragment.pickerActive || fragment.hasPhotoFile()) {
            return;
        }

        if (!fragment.hasCamera()) {
            fragment.startCapture(false);
            return;
        }

        String[] sources = {
                fragment.getString(R.string.recorder_photo_camera),
                fragment.getString(R.string.recorder_photo_gallery)
        };
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.recorder_add_photo)
                .setItems(sources, (dialog, which) -> fragment.startCapture(which == 0))
                .show();
    }
}
