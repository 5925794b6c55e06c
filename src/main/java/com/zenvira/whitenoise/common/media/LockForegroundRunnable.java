/*
 * Delayed task that SimpleMediaService posts on the main looper; when it runs, it releases that
 * service's foreground lock and re-evaluates its foreground state.
 */
package com.zenvira.whitenoise.common.media;

public final class LockForegroundRunnable implements Runnable {

    public final SimpleMediaService service;

    public LockForegroundRunnable(SimpleMediaService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        SimpleMediaService.unlockFromForeground(service);
    }
}
