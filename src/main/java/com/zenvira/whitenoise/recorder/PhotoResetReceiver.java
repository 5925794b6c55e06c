package com.zenvira.whitenoise.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Local broadcast receiver of the photo page: "com.zenvira.recorder.RESET_PHOTO", sent by the
 * recorder's Reset menu, resets the photo.
 */
public final class PhotoResetReceiver extends BroadcastReceiver {
    public final PhotoFragment fragment;

    public PhotoResetReceiver(PhotoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.zenvira.recorder.RESET_PHOTO".equals(intent.getAction())) {
            fragment.resetPhoto();
        }
    }
}
